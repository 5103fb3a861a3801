/* Stand-in for Google Play's in-app billing service (the store). It answers unpaid: billing is supported,
 * nothing is owned, and its buy screen (this activity) closes at once as canceled by the user, so a purchase
 * flow never buys. Only tests call setOwned/clear, to mark a purchase owned as if bought earlier. */
package com.android.vending.billing;

import android.app.Activity;
import android.os.Bundle;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BillingStore extends Activity {
	private static final Map<String, String> owned = new LinkedHashMap<String, String>();
	private static final Map<String, String> tokens = new HashMap<String, String>();

	/** Test only: marks sku owned, bought with developerPayload. */
	public static synchronized void setOwned(String sku, String developerPayload) {
		String token = UUID.randomUUID().toString();
		Map<String, String> purchase = new HashMap<String, String>();
		purchase.put("productId", sku);
		purchase.put("developerPayload", developerPayload);
		purchase.put("purchaseToken", token);
		owned.put(sku, new JSONObject(purchase).toString());
		tokens.put(token, sku);
	}

	/** Test only: forgets every owned purchase. */
	public static synchronized void clear() {
		owned.clear();
		tokens.clear();
	}

	public static boolean isBillingSupported() {
		return true;
	}

	/** The owned purchases, as JSON in the shape the real service returns them. */
	public static synchronized List<String> getPurchases() {
		return new ArrayList<String>(owned.values());
	}

	public static synchronized boolean consumePurchase(String purchaseToken) {
		String sku = tokens.remove(purchaseToken);
		return sku != null && owned.remove(sku) != null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		finish();
	}
}
