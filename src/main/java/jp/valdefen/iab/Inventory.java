/*
 * Holds two sku-keyed maps that IabHelper fills directly through their package-level fields.
 * Readers get a lookup of item details and a fresh list copy of the purchases.
 */
package jp.valdefen.iab;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The verified purchases owned and the details of their items, as queryInventoryAsync found them. */
public class Inventory {
	final Map<String, SkuDetails> skuMap = new HashMap<String, SkuDetails>();
	final Map<String, Purchase> purchaseMap = new HashMap<String, Purchase>();

	public SkuDetails getSkuDetails(String sku) {
		return skuMap.get(sku);
	}

	public List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>(purchaseMap.values());
	}
}
