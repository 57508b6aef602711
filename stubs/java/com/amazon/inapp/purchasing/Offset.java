/*
 * Stand-in for the Amazon in-app purchasing service, which is not rebuilt: only what
 * IabAmazonUtils uses. It never answers SUCCESSFUL to a purchase (see PurchasingManager).
 */
package com.amazon.inapp.purchasing;

public final class Offset {

	public static final Offset BEGINNING = new Offset();

	private Offset() {
	}
}
