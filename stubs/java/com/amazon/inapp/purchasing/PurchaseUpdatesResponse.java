/*
 * Stand-in for the Amazon in-app purchasing service, which is not rebuilt: only what
 * IabAmazonUtils uses. It never answers SUCCESSFUL to a purchase (see PurchasingManager).
 */
package com.amazon.inapp.purchasing;

import java.util.Set;

public class PurchaseUpdatesResponse {

	public enum PurchaseUpdatesRequestStatus { SUCCESSFUL, FAILED }

	private final Set<Receipt> receipts;

	PurchaseUpdatesResponse(Set<Receipt> receipts) {
		this.receipts = receipts;
	}

	public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus() {
		return PurchaseUpdatesRequestStatus.SUCCESSFUL;
	}

	public Set<Receipt> getReceipts() {
		return receipts;
	}
}
