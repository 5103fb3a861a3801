/*
 * Tests that the premium-only entries, statistics in the game list and item 4 of the create-game
 * screen, send a free user to the premium screen with an origin extra naming the entry. The
 * purchase test drives the upgrade button through BillingStore and feeds each store result back to
 * the premium screen by hand with receiveResult. The first pass is answered as cancelled and must
 * leave the user free, with no dialog and the screen still open. After sellNext, the next pass
 * must mark the user premium and record a purchase whose payload joins the account name and the
 * product id.
 */
package welbenix.game.numbs.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static welbenix.game.numbs.ui.NumbsCreateGameActivityTest.createGame;
import static welbenix.game.numbs.ui.NumbsCreateGameActivityTest.tapItem;
import static welbenix.game.numbs.ui.NumbsStartGameActivityTest.gameList;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;

import com.android.vending.billing.BillingStore;

import org.json.JSONObject;
import org.junit.Test;

import welbenix.game.numbs.NumbsTestCase;
import welbenix.game.numbs.util.NumbsUtil;
import welbenix.game.numbsandroid.R;

public class NumbsPremiumActivityTest extends NumbsTestCase {

	@Test
	public void premiumEntriesLeadAFreeUserToThePremiumScreen() throws Exception {
		String alice = signUp("alice");
		NumbsStartGameActivity list = gameList(alice, "alice");
		list.findViewById(R.id.btn_stats).performClick();
		assertEquals("statistics", open(list, NumbsPremiumActivity.class).getIntent().getStringExtra("origin"));

		NumbsCreateGameActivity create = createGame(alice, "alice");
		// Position 4 of the create-game list is the practice entry, which checks premium before
		// opening anything.
		tapItem(create, 4);
		assertEquals("practice_mode", open(create, NumbsPremiumActivity.class).getIntent().getStringExtra("origin"));
	}

	@Test
	public void storeAnswersUnpaidSoTheUserStaysFreeWithoutAnErrorUnlessItSells() throws Exception {
		// The account is added before the purchase so its name is available for the developer
		// payload checked at the end.
		shadowOf(AccountManager.get(context())).addAccount(new Account("alice@gmail.com", "com.google"));
		NumbsCreateGameActivity create = createGame(signUp("alice"), "alice");
		tapItem(create, 4);
		NumbsPremiumActivity premium = open(create, NumbsPremiumActivity.class);
		premium.findViewById(R.id.btn_upgrade_premium).performClick();
		BillingStore store = open(premium, BillingStore.class);
		// With no sale queued the store finishes with RESULT_CANCELED, which the premium screen
		// must treat as a plain refusal rather than an error.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(store).getResultCode());
		// The result is handed back manually, passing the store's own intent, code and result
		// intent as onActivityResult would receive them.
		shadowOf(premium).receiveResult(store.getIntent(), shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
		assertNull(latestDialog());
		assertFalse(NumbsUtil.isPremiumUser(context()));
		assertFalse(premium.isFinishing());

		// sellNext makes the next store visit a sale, so the same tap on the same screen now
		// succeeds.
		BillingStore.sellNext();
		premium.findViewById(R.id.btn_upgrade_premium).performClick();
		store = open(premium, BillingStore.class);
		shadowOf(premium).receiveResult(store.getIntent(), shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
		// The premium flag may be stored after the result is delivered, so the test polls for it
		// before checking the dialog.
		waitFor(() -> NumbsUtil.isPremiumUser(context()));
		assertEquals(premium.getString(R.string.str_premium_upgraded), latestDialog());
		// Only one purchase exists, so index 0 is this sale; its payload reads account name,
		// slash, product id.
		assertEquals("alice@gmail.com/numbs_practice_mode", new JSONObject(BillingStore.getPurchases().get(0)).getString("developerPayload"));
	}
}
