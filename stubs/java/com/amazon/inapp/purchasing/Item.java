/*
 * Stand-in for the Amazon in-app purchasing service, which is not rebuilt: only what
 * IabAmazonUtils uses. It never answers SUCCESSFUL to a purchase (see PurchasingManager).
 */
package com.amazon.inapp.purchasing;

public class Item {

	public enum ItemType { CONSUMABLE, ENTITLED, SUBSCRIPTION }

	private final String price;
	private final ItemType itemType;
	private final String title;
	private final String description;

	public Item(String price, ItemType itemType, String title, String description) {
		this.price = price;
		this.itemType = itemType;
		this.title = title;
		this.description = description;
	}

	public String getPrice() {
		return price;
	}

	public ItemType getItemType() {
		return itemType;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}
}
