/*
 * Stand-in for the Amazon in-app purchasing service, which is not rebuilt: only what
 * IabAmazonUtils uses. It never answers SUCCESSFUL to a purchase (see PurchasingManager).
 */
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Answers each request on the main thread. A purchase is never paid for: it answers FAILED,
 * INVALID_SKU for a SKU not in the catalogue, and ALREADY_ENTITLED for one already granted. The
 * catalogue and the grants start empty; only a test's own call fills them.
 */
public final class PurchasingManager {

	/** The store's items, by SKU. */
	public static final Map<String, Item> catalogue = new HashMap<String, Item>();
	/** The purchase token of each SKU that the user owns, by SKU. */
	public static final Map<String, String> grants = new HashMap<String, String>();

	private static final String userId = UUID.randomUUID().toString();
	private static BasePurchasingObserver observer;

	public static void registerObserver(BasePurchasingObserver _observer) {
		observer = _observer;
		post(new Runnable() {
			public void run() {
				observer.onSdkAvailable(true);
			}
		});
	}

	public static String initiateGetUserIdRequest() {
		return post(new Runnable() {
			public void run() {
				observer.onGetUserIdResponse(new GetUserIdResponse(userId));
			}
		});
	}

	public static String initiateItemDataRequest(final Set<String> skus) {
		return post(new Runnable() {
			public void run() {
				Map<String, Item> items = new HashMap<String, Item>();
				for (String sku : skus) {
					if (catalogue.containsKey(sku)) {
						items.put(sku, catalogue.get(sku));
					}
				}
				observer.onItemDataResponse(new ItemDataResponse(items));
			}
		});
	}

	public static String initiatePurchaseRequest(final String sku) {
		final String requestId = UUID.randomUUID().toString();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				observer.onPurchaseResponse(new PurchaseResponse(requestId,
						!catalogue.containsKey(sku) ? PurchaseResponse.PurchaseRequestStatus.INVALID_SKU
						: grants.containsKey(sku) ? PurchaseResponse.PurchaseRequestStatus.ALREADY_ENTITLED
						: PurchaseResponse.PurchaseRequestStatus.FAILED));
			}
		});
		return requestId;
	}

	public static String initiatePurchaseUpdatesRequest(Offset offset) {
		return post(new Runnable() {
			public void run() {
				Set<Receipt> receipts = new HashSet<Receipt>();
				for (Map.Entry<String, String> grant : grants.entrySet()) {
					receipts.add(new Receipt(grant.getKey(), grant.getValue()));
				}
				observer.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(receipts));
			}
		});
	}

	private static String post(Runnable answer) {
		new Handler(Looper.getMainLooper()).post(answer);
		return UUID.randomUUID().toString();
	}
}
