/* Stand-in for Google Play's in-app billing service (the store). It answers unpaid: billing is supported,
 * nothing is owned, and its buy screen (this activity) closes at once as canceled by the user, so a purchase
 * flow never buys. Only tests call setOwned/clear, to mark a purchase owned as if bought earlier, and
 * sellNext, to let the next buy screen sell. */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BillingStore extends Activity {
	/** Extras of the buy screen's intent, and of its answer. */
	public static final String SKU = "sku", DEVELOPER_PAYLOAD = "developerPayload", PURCHASE_DATA = "INAPP_PURCHASE_DATA";

	private static final Map<String, String> owned = new LinkedHashMap<String, String>();
	private static final Map<String, String> tokens = new HashMap<String, String>();
	private static boolean sell;

	/** Test only: marks sku owned, bought with developerPayload. */
	public static synchronized void setOwned(String sku, String developerPayload) {
		own(sku, developerPayload);
	}

	/** Test only: the next buy screen sells what it is handed instead of closing as canceled. */
	public static synchronized void sellNext() {
		sell = true;
	}

	/** Test only: forgets every owned purchase and a sale allowed. */
	public static synchronized void clear() {
		owned.clear();
		tokens.clear();
		sell = false;
	}

	private static String own(String sku, String developerPayload) {
		String token = UUID.randomUUID().toString();
		Map<String, String> purchase = new HashMap<String, String>();
		purchase.put("productId", sku);
		purchase.put("developerPayload", developerPayload);
		purchase.put("purchaseToken", token);
		// The purchase JSON carries only productId, developerPayload and purchaseToken; the real
		// store's purchase data also has orderId, packageName, purchaseTime and purchaseState, and
		// comes signed.
		String json = new JSONObject(purchase).toString();
		owned.put(sku, json);
		tokens.put(token, sku);
		return json;
	}

	public static boolean isBillingSupported() {
		// Always true whatever the device, while the real service answers with a response code.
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
		synchronized (BillingStore.class) {
			if (sell) {
				sell = false;
				String json = own(getIntent().getStringExtra(SKU), getIntent().getStringExtra(DEVELOPER_PAYLOAD));
				setResult(RESULT_OK, new Intent().putExtra(PURCHASE_DATA, json));
			} else {
				setResult(RESULT_CANCELED);
			}
		}
		finish();
	}
}
