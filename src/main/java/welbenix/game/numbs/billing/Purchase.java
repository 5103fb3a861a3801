/*
 * The constructor throws JSONException when productId or purchaseToken is missing, while a missing
 * developerPayload becomes an empty string.
 */
package welbenix.game.numbs.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An owned item, read from the purchase JSON of the billing service.
 */
public class Purchase {
	private final String sku;
	private final String developerPayload;
	/**
	 * Package-private so IabHelper.consumeAsync can pass it to the store.
	 */
	final String token;

	Purchase(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		sku = o.getString("productId");
		developerPayload = o.optString("developerPayload");
		token = o.getString("purchaseToken");
	}

	public String getSku() {
		return sku;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}
}
