/*
 * Filled by IabHelper.queryInventory through the package-private map; getPurchase returns null for
 * an sku not owned.
 */
package welbenix.game.numbs.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * The items the user owns, by sku.
 */
public class Inventory {
	final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}
}
