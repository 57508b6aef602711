/*
 * Plain holder of one product's store details, order data and purchase token, kept in public
 * mutable fields with no checks or behavior.
 */
package ubisoft.mobile.mobileSDK.Iab;

/**
 * A product as the engine sees it.
 */
public class Sku {

	public enum SkuType { Consumable, Managed, Subscription }

	public String id;
	public String title;
	public String description;
	public SkuType type;
	public String formattedPrice;
	public float price;
	public String currency;
	public String completeReceipt;
	public String orderId;
	public String purchaseToken;
}
