/*
 * Exercises IabAmazonUtils against the com.amazon.inapp.purchasing classes, which answer each
 * request on the main looper from the static catalogue and grants maps. Every call into
 * IabAmazonUtils is followed by idling the main looper, so the answer reaches the observer and its
 * result reaches Engine.calls.
 */
package ubisoft.mobile.mobileSDK.Iab.Amazon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.PurchasingManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import ubisoft.mobile.mobileSDK.Iab.IabUtils;
import ubisoft.mobile.mobileSDK.Iab.Sku;
import uaf.engine.Calls;
import uaf.engine.Engine;

@RunWith(RobolectricTestRunner.class)
public class IabAmazonUtilsTest {

	@Before
	public void init() {
		// Engine.calls and both store maps are static, so each test starts by clearing them.
		Engine.calls.clear();
		PurchasingManager.catalogue.clear();
		PurchasingManager.grants.clear();
		// One item of each store type, with one price in dot format and one in comma format with a
		// trailing symbol.
		PurchasingManager.catalogue.put("gold", new Item("$0.99", Item.ItemType.CONSUMABLE, "Gold", "A bag of gold"));
		PurchasingManager.catalogue.put("map", new Item("1,99 €", Item.ItemType.ENTITLED, "Map", "The map"));
		PurchasingManager.catalogue.put("club", new Item("$4.99", Item.ItemType.SUBSCRIPTION, "Club", "Monthly"));
		// Initialization's answers are posted to the main looper, hence the idle.
		IabAmazonUtils.Iab_Initialization();
		ShadowLooper.idleMainLooper();
	}

	@SuppressWarnings("unchecked")
	private static Sku sku(String callback, String id) {
		for (Sku sku : (List<Sku>) Calls.last(callback)[2]) {
			if (sku.id.equals(id)) {
				return sku;
			}
		}
		return null;
	}

	@Test
	public void initReportsTheUserId() {
		assertNotNull(Calls.last("AmazonInitCallback")[1]);
	}

	@Test
	public void getSkusMapsTypesAndParsesPrices() {
		// The unknown id is not in the catalogue, so only three Skus come back, with 0 at index 1.
		IabAmazonUtils.Iab_AsynchGetSkus(new ArrayList<String>(Arrays.asList("gold", "map", "club", "unknown")));
		ShadowLooper.idleMainLooper();
		assertEquals(0, Calls.last("AmazonGetSkusCallback")[1]);
		assertEquals(3, ((List<?>) Calls.last("AmazonGetSkusCallback")[2]).size());
		assertEquals(Sku.SkuType.Consumable, sku("AmazonGetSkusCallback", "gold").type);
		assertEquals(Sku.SkuType.Managed, sku("AmazonGetSkusCallback", "map").type);
		assertEquals(Sku.SkuType.Subscription, sku("AmazonGetSkusCallback", "club").type);
		// "1,99 €" parses to 1.99, with the comma read as the decimal mark and the symbol kept as
		// the currency.
		assertEquals(1.99f, sku("AmazonGetSkusCallback", "map").price, 0.001);
		assertEquals("€", sku("AmazonGetSkusCallback", "map").currency);
		assertEquals("Gold", sku("AmazonGetSkusCallback", "gold").title);
	}

	@Test
	public void purchasesAreNeverPaid() {
		// The store answers gold with FAILED, unknown with INVALID_SKU, and map with
		// ALREADY_ENTITLED because it is granted. The callbacks arrive in request order and carry
		// 1, 2 and 3 after the request number.
		PurchasingManager.grants.put("map", "token-1");
		IabAmazonUtils.Iab_PurchaseSku(11, "gold");
		IabAmazonUtils.Iab_PurchaseSku(12, "unknown");
		IabAmazonUtils.Iab_PurchaseSku(13, "map");
		ShadowLooper.idleMainLooper();
		List<Object[]> buys = new ArrayList<Object[]>();
		for (Object[] call : Engine.calls) {
			if (call[0].equals("AmazonBuyCallback")) {
				buys.add(call);
			}
		}
		assertEquals("[11, 1]", Arrays.toString(Arrays.copyOfRange(buys.get(0), 1, 3)));
		assertEquals("[12, 2]", Arrays.toString(Arrays.copyOfRange(buys.get(1), 1, 3)));
		assertEquals("[13, 3]", Arrays.toString(Arrays.copyOfRange(buys.get(2), 1, 3)));
	}

	@Test
	public void purchasedSkusAreTheGrantedOnes() {
		IabAmazonUtils.Iab_purchasedSkus();
		ShadowLooper.idleMainLooper();
		// With no grants, the result is code 0 and an empty list.
		assertEquals("[AmazonPurchasedSkusCallback, 0, []]", Arrays.deepToString(Calls.last("AmazonPurchasedSkusCallback")));
		PurchasingManager.grants.put("map", "token-1");
		IabAmazonUtils.Iab_purchasedSkus();
		ShadowLooper.idleMainLooper();
		// The grant's token is carried into the Sku, and an item that is not granted is left out.
		assertEquals("token-1", sku("AmazonPurchasedSkusCallback", "map").purchaseToken);
		assertNull(sku("AmazonPurchasedSkusCallback", "gold"));
	}

	@Test
	public void pricesAndCurrenciesAreRead() {
		assertEquals(0.99f, IabUtils.findPrice("$0.99"), 0.001);
		assertEquals(1.99f, IabUtils.findPrice("1,99 €"), 0.001);
		assertEquals("$", IabUtils.findCurrency("$0.99"));
		assertEquals("€", IabUtils.findCurrency("1,99 €"));
		// A price with no digits reads as 0.
		assertEquals(0f, IabUtils.findPrice("free"), 0);
	}
}
