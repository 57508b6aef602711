/*
 * Stand-in for the Amazon in-app purchasing service, which is not rebuilt: only what
 * IabAmazonUtils uses. It never answers SUCCESSFUL to a purchase (see PurchasingManager).
 */
package com.amazon.inapp.purchasing;

public class PurchaseResponse {

	public enum PurchaseRequestStatus { SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_ENTITLED }

	private final String requestId;
	private final PurchaseRequestStatus status;

	PurchaseResponse(String requestId, PurchaseRequestStatus status) {
		this.requestId = requestId;
		this.status = status;
	}

	public String getRequestId() {
		return requestId;
	}

	public PurchaseRequestStatus getPurchaseRequestStatus() {
		return status;
	}

	/** No purchase goes through here, so there is never a receipt. */
	public Receipt getReceipt() {
		return null;
	}
}
