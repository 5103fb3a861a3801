/*
 * Tests the settings screen, reached from the game list's settings button as a freshly signed-up
 * user. Rows are read by asking the list adapter for a view at a position: row 0 holds the sound
 * checkbox, which must follow the stored sound setting even when a row view is rebound, and row 1
 * opens the tutorial. Logging out clears the stored user and, once its result reaches the list,
 * sends the list to the home screen. Restoring a purchase finds nothing until the store owns one
 * for the account.
 */
package welbenix.game.numbs.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static welbenix.game.numbs.ui.NumbsStartGameActivityTest.gameList;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.android.vending.billing.BillingStore;

import org.junit.Test;

import welbenix.game.numbs.NumbsTestCase;
import welbenix.game.numbs.util.NumbsUtil;
import welbenix.game.numbsandroid.R;

public class NumbsSettingsActivityTest extends NumbsTestCase {

	/**
	 * Kept so the logout test can deliver the settings result to the list that opened the screen.
	 */
	NumbsStartGameActivity list;

	NumbsSettingsActivity settings() throws Exception {
		list = gameList(signUp("alice"), "alice");
		list.findViewById(R.id.btn_settings).performClick();
		return open(list, NumbsSettingsActivity.class);
	}

	static View item(Activity settings, int position) {
		ListView lv = (ListView) settings.findViewById(android.R.id.list);
		// With no recycled view, getView builds a fresh row for the position each time it is
		// called.
		return lv.getAdapter().getView(position, null, lv);
	}

	@Test
	public void soundSwitchTurnsTheSoundsOffAndOn() throws Exception {
		CheckBox sounds = (CheckBox) item(settings(), 0).findViewById(R.id.cb_preference);
		assertTrue(sounds.isChecked());
		assertTrue(NumbsUtil.isSoundEnabled(context()));
		sounds.performClick();
		assertFalse(NumbsUtil.isSoundEnabled(context()));
		sounds.performClick();
		assertTrue(NumbsUtil.isSoundEnabled(context()));
	}

	@Test
	public void soundChoiceStaysWhenTheRowIsBoundAgain() throws Exception {
		NumbsSettingsActivity settings = settings();
		ListView lv = (ListView) settings.findViewById(android.R.id.list);
		View row = item(settings, 0);
		row.findViewById(R.id.cb_preference).performClick();
		// Passing the old row back as the recycled view rebinds it, as scrolling does; the
		// checkbox must then show the stored off state.
		row = lv.getAdapter().getView(0, row, lv);
		assertFalse(((CheckBox) row.findViewById(R.id.cb_preference)).isChecked());
		assertFalse(NumbsUtil.isSoundEnabled(context()));
	}

	@Test
	public void tutorialItemOpensTheTutorial() throws Exception {
		NumbsSettingsActivity settings = settings();
		ListView lv = (ListView) settings.findViewById(android.R.id.list);
		// Row 1 is the tutorial entry; clicking it by position fires the list's item click
		// listener.
		lv.performItemClick(item(settings, 1), 1, 1);
		open(settings, NumbsTutorialActivity.class);
	}

	@Test
	public void logOutForgetsTheUserAndReturnsToTheFirstScreen() throws Exception {
		NumbsSettingsActivity settings = settings();
		settings.findViewById(R.id.btn_logout).performClick();
		waitFor(settings::isFinishing);
		assertEquals("", NumbsUtil.getUserId(context()));
		assertEquals("", NumbsUtil.getUsername(context()));
		// Robolectric does not pass results between activities, so the settings result is
		// delivered by hand; the list then opens the home screen and finishes.
		shadowOf(list).receiveResult(settings.getIntent(), shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
		open(list, NumbsHomeActivity.class);
		assertTrue(list.isFinishing());
	}

	@Test
	public void restoreFindsNothingUntilThePurchaseIsOwned() throws Exception {
		// The same account name appears in the payload given to setOwned below.
		shadowOf(AccountManager.get(context())).addAccount(new Account("alice@gmail.com", "com.google"));
		NumbsSettingsActivity settings = settings();
		View restore = settings.findViewById(R.id.btn_restore_purchase);
		restore.performClick();
		waitFor(() -> "No purchase to restore.".equals(latestDialog()));
		assertFalse(NumbsUtil.isPremiumUser(context()));

		BillingStore.setOwned("numbs_practice_mode", "alice@gmail.com/numbs_practice_mode");
		restore.performClick();
		waitFor(() -> "Your purchase was restored.".equals(latestDialog()));
		assertTrue(NumbsUtil.isPremiumUser(context()));
	}
}
