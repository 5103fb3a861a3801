/*
 * Wraps BillingStore for the game. Setup, inventory, purchase and consume calls run at once on the
 * caller's thread, and post hands each result to its listener through the main looper, so a
 * listener always runs after the call that started it has returned. A purchase spans two calls:
 * launchPurchaseFlow keeps the request code and listener and starts the store activity, and
 * handleActivityResult matches the result to them, clears the listener and reports the parsed
 * Purchase. Every listener gets an IabResult, and inventory queries return owned items in an
 * Inventory keyed by sku.
 */
package welbenix.game.numbs.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.BillingStore;

import org.json.JSONException;

import java.util.List;

/**
 * In-app billing helper: talks to the billing service and calls every listener back on the main thread.
 */
public class IabHelper {
	/**
	 * Bound to the main looper, so callbacks run on the main thread whichever thread called in.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean debugLog;
	/**
	 * Set together with purchaseListener by launchPurchaseFlow; handleActivityResult checks a
	 * result against this pair.
	 */
	private int purchaseRequestCode;
	/**
	 * Non-null only while a purchase is pending; handleActivityResult and dispose clear it, so
	 * each purchase is reported at most once.
	 */
	private OnIabPurchaseFinishedListener purchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public IabHelper(Context context, String base64PublicKey) {
	}

	public void enableDebugLogging(boolean enable) {
		debugLog = enable;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		// The result is decided now from isBillingSupported, and only the listener call is
		// deferred to the main thread.
		final IabResult result = BillingStore.isBillingSupported() ? new IabResult(true, "Setup successful.")
				: new IabResult(false, "Error checking for billing v3 support.");
		post(result, new Runnable() {
			public void run() {
				listener.onIabSetupFinished(result);
			}
		});
	}

	/**
	 * Keys each purchase JSON from the store by its sku, so a later entry with the same sku
	 * replaces an earlier one; one unparsable entry aborts the whole query with JSONException.
	 */
	public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws JSONException {
		Inventory inventory = new Inventory();
		for (String json : BillingStore.getPurchases()) {
			Purchase purchase = new Purchase(json);
			inventory.purchases.put(purchase.getSku(), purchase);
		}
		return inventory;
	}

	/**
	 * On a parse failure the listener gets a failing result and a null inventory instead of an
	 * exception.
	 */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		Inventory inventory = null;
		IabResult result;
		try {
			inventory = queryInventory(false, null);
			result = new IabResult(true, "Inventory refresh successful.");
		} catch (JSONException e) {
			result = new IabResult(false, "Error parsing purchase data: " + e.getMessage());
		}
		final Inventory inv = inventory;
		final IabResult res = result;
		post(res, new Runnable() {
			public void run() {
				listener.onQueryInventoryFinished(res, inv);
			}
		});
	}

	/** Throws when the item is owned already: it has to be consumed, not bought. */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
			String extraData) throws JSONException {
		// The store's purchases are read first, so a parse failure there throws JSONException
		// before any activity starts.
		if (queryInventory(false, null).getPurchase(sku) != null) {
			throw new IllegalStateException("Item already owned: " + sku);
		}
		// Stored before the activity starts so the later result can be matched; a second launch
		// before that result replaces the first listener.
		purchaseRequestCode = requestCode;
		purchaseListener = listener;
		act.startActivityForResult(new Intent(act, BillingStore.class).putExtra(BillingStore.SKU, sku)
				.putExtra(BillingStore.DEVELOPER_PAYLOAD, extraData), requestCode);
	}

	/**
	 * Returns false when the result is not for the pending purchase, leaving it to the caller.
	 * Only RESULT_OK with data whose purchase JSON parses counts as success; RESULT_CANCELED
	 * reports "User canceled.", and any other case names the code, e.g. RESULT_OK with null data
	 * gives "Purchase failed (result -1).".
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (purchaseListener == null || requestCode != purchaseRequestCode) {
			return false;
		}
		final OnIabPurchaseFinishedListener listener = purchaseListener;
		// Cleared before reporting, so a repeated result for the same code returns false.
		purchaseListener = null;
		Purchase bought = null;
		IabResult res;
		if (resultCode == Activity.RESULT_OK && data != null) {
			try {
				bought = new Purchase(data.getStringExtra(BillingStore.PURCHASE_DATA));
				res = new IabResult(true, "Success");
			} catch (JSONException e) {
				res = new IabResult(false, "Failed to parse purchase data.");
			}
		} else {
			res = new IabResult(false, resultCode == Activity.RESULT_CANCELED ? "User canceled."
					: "Purchase failed (result " + resultCode + ").");
		}
		final Purchase purchase = bought;
		final IabResult result = res;
		post(result, new Runnable() {
			public void run() {
				listener.onIabPurchaseFinished(result, purchase);
			}
		});
		return true;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		// Consumes by the purchase's token and picks the result from the store's answer; the
		// listener gets the same Purchase back.
		final IabResult result = BillingStore.consumePurchase(purchase.token)
				? new IabResult(true, "Successful consume of sku " + purchase.getSku())
				: new IabResult(false, "Error consuming sku " + purchase.getSku());
		post(result, new Runnable() {
			public void run() {
				listener.onConsumeFinished(purchase, result);
			}
		});
	}

	public void dispose() {
		// Drops the pending listener, so a later purchase result makes handleActivityResult return
		// false and nothing is reported.
		purchaseListener = null;
	}

	private void post(IabResult result, Runnable callback) {
		// The message is logged when debug logging is on; the callback is only queued here and
		// does not run yet.
		if (debugLog) {
			Log.d("IabHelper", result.getMessage());
		}
		handler.post(callback);
	}
}
