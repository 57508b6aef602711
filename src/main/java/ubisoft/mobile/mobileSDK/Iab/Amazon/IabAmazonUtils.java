/*
 * Connects the Amazon in-app purchasing client to native code. Static entry points start
 * item-data, purchase-history and purchase requests through PurchasingManager. A registered
 * observer receives the asynchronous answers, turns them into Sku objects and passes them to the
 * native callbacks. Iab_Initialization must run first, so that an observer exists to receive any
 * answer. Purchases are matched by storing Amazon's request id against the caller's id in a shared
 * table, which the purchase response reads and then clears.
 */
package ubisoft.mobile.mobileSDK.Iab.Amazon;

import android.os.Handler;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;

import ubisoft.mobile.mobileSDK.Iab.IabUtils;
import ubisoft.mobile.mobileSDK.Iab.Sku;
import ubisoft.mobile.mobileSDK.Utils;

public class IabAmazonUtils {
	
	/**
	 * Maps the id returned by initiatePurchaseRequest to the caller's request id; Hashtable
	 * synchronizes each put, get and remove.
	 */
	static Hashtable<String, Integer> BuyRequestTable = new Hashtable<String, Integer>();
	
	public static void Iab_Initialization()
	{
	    IabAmazonUtils.MsdkAmazonObserver amazonObserver = new IabAmazonUtils.MsdkAmazonObserver();
	    PurchasingManager.registerObserver(amazonObserver);
	}
	
	/**
	 * Copying into a set collapses duplicate ids into one entry; the answer comes later through
	 * onItemDataResponse, not through the return value of 0.
	 */
	public static int Iab_AsynchGetSkus(ArrayList<String> p_productIds)
	{		
		HashSet<String> skuSet = new HashSet<String>();
		for(String s : p_productIds)
			skuSet.add(s);
		
		Utils.LogT("MSDK", 1, "Iab_AsynchGetSkus: initiateItemDataRequest");
    	PurchasingManager.initiateItemDataRequest(skuSet);
    	
		return 0;
	}
	
	public static int Iab_purchasedSkus()
	{		
    	// Offset.BEGINNING asks for receipts from the start of the purchase history, so each call
    	// can return every past purchase; the answer arrives in onPurchaseUpdatesResponse.
    	PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
		return 0;
	}
	
	public static int Iab_PurchaseSku(int p_requestId, String p_skuId)
	{
		String amazonBuyReqId = PurchasingManager.initiatePurchaseRequest(p_skuId);
		// Lets onPurchaseResponse hand p_requestId back to native code; a caller id of 0 is
		// treated there the same as a missing entry.
		BuyRequestTable.put(amazonBuyReqId, p_requestId);
		return 0;
	}
	
	native static void AmazonInitCallback(String p_userId);
	native static void AmazonGetSkusCallback(int p_error, ArrayList<Sku> p_skus);
	native static void AmazonBuyCallback(int p_requestId, int p_error, Sku p_responses);
	native static void AmazonPurchasedSkusCallback(int p_error, ArrayList<Sku> p_purchasedSkus);
	
	private static class MsdkAmazonObserver extends BasePurchasingObserver{
		
		public MsdkAmazonObserver()
		{
			super(Utils.GetGameActivity());
		}
		
		/**
		 * Set by onGetUserIdResponse and read by the 30-second timer in onSdkAvailable to decide
		 * whether to report a null user id.
		 */
		static boolean		UserIdFound;
		
		@Override
		public void onSdkAvailable(final boolean isSandboxMode) {
			Utils.LogT("MSDK", 1, "onSdkAvailable("+isSandboxMode+")");
			PurchasingManager.initiateGetUserIdRequest();
			UserIdFound = false;

			// A Handler built with no arguments posts to the current thread's Looper, so the
			// delayed check runs on the thread that called onSdkAvailable.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
			     public void run() {
			    	 // if no user id arrived within 30 s, report a null user id to the init callback
			    	 if (!UserIdFound)
			    		 IabAmazonUtils.AmazonInitCallback(null);
			     }
			}, 30*1000); // Timer - 30 seconds			
		}
		
		@Override
		public void onGetUserIdResponse(final GetUserIdResponse getUserIdResponse) {
			UserIdFound = true;
			// If the id arrives after the timer has already fired, AmazonInitCallback runs a
			// second time, now with the real id.
			IabAmazonUtils.AmazonInitCallback(getUserIdResponse.getUserId());
		}
		
		@Override
		public void onItemDataResponse(final ItemDataResponse itemDataResponse) {
			Utils.LogT("MSDK", 1, "onItemDataResponse: " + itemDataResponse.getItemData().size());
			ArrayList<Sku> skus = new ArrayList<Sku>();
			for (Map.Entry<String,Item> entry : itemDataResponse.getItemData().entrySet())
			{
			    Sku sku = new Sku();
			    sku.id = entry.getKey();
			    sku.description = entry.getValue().getDescription();
			    sku.title = entry.getValue().getTitle();
			    Item.ItemType type = entry.getValue().getItemType();
				// Maps Amazon item kinds onto Sku kinds, with ENTITLED items becoming Managed.
				switch (type)
				{
					case CONSUMABLE:
						sku.type = Sku.SkuType.Consumable;
						break;
					case ENTITLED:
						sku.type = Sku.SkuType.Managed;
						break;
					case SUBSCRIPTION:
						sku.type = Sku.SkuType.Subscription;
						break;
					default:
						Utils.LogT("MSDK", 4, "onItemDataResponse: case not handled for item type");
						IabAmazonUtils.AmazonGetSkusCallback(-1, null);
						break;
				}
			    sku.formattedPrice = entry.getValue().getPrice();
			    // Price and currency are both parsed out of the one formatted price string that
			    // Amazon supplies.
			    sku.price = IabUtils.findPrice(entry.getValue().getPrice());
			    sku.currency = IabUtils.findCurrency(entry.getValue().getPrice());
			    // Item data describes catalogue entries, not purchases, so the receipt, order and
			    // token fields stay null.
			    sku.completeReceipt = null;
			    sku.orderId = null;
			    sku.purchaseToken = null;
			    skus.add(sku);
			}
						
			IabAmazonUtils.AmazonGetSkusCallback(0, skus);
		}
		
	    @Override
	    public void onPurchaseResponse(PurchaseResponse p_purchaseResponse)
	    {
	        Utils.LogT("MSDK", 1, "onPurchaseResponse: status("+p_purchaseResponse.getPurchaseRequestStatus().ordinal()+")");
			Sku skuResponse = new Sku();
	    	// With no receipt, the Sku is passed back with a null id and token.
	    	if (p_purchaseResponse.getReceipt() != null)
			{
				Utils.LogT("MSDK", 0, "onPurchaseResponse: received purchaseToken");
	            skuResponse.id = p_purchaseResponse.getReceipt().getSku();
	            skuResponse.purchaseToken = p_purchaseResponse.getReceipt().getPurchaseToken();
	        }
	    	Integer msdkReqId = IabAmazonUtils.BuyRequestTable.get(p_purchaseResponse.getRequestId());
	    	// A missing entry and a stored 0 both end up as 0, so native code gets request id 0
	    	// for an unmatched response.
	    	if (msdkReqId==null || msdkReqId == 0)
	    	{
	    		Utils.LogT("MSDK", 4, "amazon onPurchaseResponse BuyRequestTable doesn't contain the request id: "+p_purchaseResponse.getRequestId());
	    		msdkReqId = 0;	    		
	    	}

	    	// Error codes sent to native code: SUCCESSFUL 0, FAILED 1, INVALID_SKU 2,
	    	// ALREADY_ENTITLED 3, any other status -1 with a null Sku.
	    	switch (p_purchaseResponse.getPurchaseRequestStatus())
	    	{
	    		case SUCCESSFUL:
	    			IabAmazonUtils.AmazonBuyCallback(msdkReqId, 0, skuResponse);
	    			break;
	    		case FAILED:
	    			IabAmazonUtils.AmazonBuyCallback(msdkReqId, 1, skuResponse);
	    			break;
	    		case INVALID_SKU:
	    			IabAmazonUtils.AmazonBuyCallback(msdkReqId, 2, skuResponse);
	    			break;
	    		case ALREADY_ENTITLED:
	    			IabAmazonUtils.AmazonBuyCallback(msdkReqId, 3, skuResponse);
	    			break;	    			
	    		default:
	    			Utils.LogT("MSDK", 4, "default case reached in Amazon IAP onPurchaseResponse");
	    			IabAmazonUtils.AmazonBuyCallback(msdkReqId, -1, null);
	    			break;
	    	}
	    		    	
	    	// Removing the entry after the callback keeps the table from growing with finished
	    	// requests.
	    	IabAmazonUtils.BuyRequestTable.remove(p_purchaseResponse.getRequestId());
	    }
	    
	    @Override
	    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse p_purchaseUpdatesResponse)
	    {
	    	Utils.LogT("MSDK", 1, "onPurchaseUpdatesResponse: receipts("+p_purchaseUpdatesResponse.getReceipts().size()+")");
	    	// Only a successful status builds a list, with each receipt becoming a Sku that
	    	// carries just its id and purchase token; any other status reports -1 with a null
	    	// list.
	    	if (p_purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus() == PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL)
	    	{
		    	ArrayList<Sku> result = new ArrayList<Sku>();
		    	for (Receipt rcp : p_purchaseUpdatesResponse.getReceipts())
		    	{
		    		Sku sku = new Sku();
		    		sku.id = rcp.getSku();
		    		sku.purchaseToken = rcp.getPurchaseToken();
		    		result.add(sku);
		    	}
		    	IabAmazonUtils.AmazonPurchasedSkusCallback(0, result);
	    	}
	    	else
	    	  	IabAmazonUtils.AmazonPurchasedSkusCallback(-1, null);
	    }

	}
}
