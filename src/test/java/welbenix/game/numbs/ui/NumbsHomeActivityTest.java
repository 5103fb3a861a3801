/*
 * Robolectric tests of the home screen, each building the activity through its full start-up with
 * setup() and checking what a first launch shows or does. One checks that the four login and
 * practice buttons are visible and use a typeface other than the platform default. One waits until
 * a push registration id is stored in the USER_NUMBS preferences. The last taps offline practice
 * as a user without premium and expects the premium screen, opened with origin practice_mode.
 */
package welbenix.game.numbs.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.Robolectric;

import welbenix.game.numbs.NumbsTestCase;
import welbenix.game.numbsandroid.R;

public class NumbsHomeActivityTest extends NumbsTestCase {

	@Test
	public void startShowsTheLoginButtonsInTheAppFont() {
		NumbsHomeActivity home = Robolectric.buildActivity(NumbsHomeActivity.class).setup().get();
		for (int id : new int[] { R.id.btn_login_fb, R.id.btn_login_numbs, R.id.btn_create_account, R.id.btn_offline_practice }) {
			Button button = (Button) home.findViewById(id);
			assertTrue(button.isShown());
			assertNotNull(button.getTypeface());
			// assertNotSame compares references, so any typeface object other than the shared
			// Typeface.DEFAULT instance passes; assertNotNull alone would also accept the default.
			assertNotSame(Typeface.DEFAULT, button.getTypeface());
		}
	}

	@Test
	public void firstStartRegistersForPush() {
		NumbsHomeActivity home = Robolectric.buildActivity(NumbsHomeActivity.class).setup().get();
		// Registration finishes after setup returns, so waitFor polls the stored registration_id;
		// reading it returns the empty default until an id has been written.
		waitFor(() -> !home.getSharedPreferences("USER_NUMBS", Context.MODE_PRIVATE).getString("registration_id", "").isEmpty());
	}

	@Test
	public void practiceForAFreeUserOpensThePremiumScreen() {
		NumbsHomeActivity home = Robolectric.buildActivity(NumbsHomeActivity.class).setup().get();
		home.findViewById(R.id.btn_offline_practice).performClick();
		NumbsPremiumActivity premium = open(home, NumbsPremiumActivity.class);
		// The origin extra tells the premium screen which entry sent the user there; the premium
		// tests check the same key for the statistics entry.
		assertEquals("practice_mode", premium.getIntent().getStringExtra("origin"));
		assertTrue(premium.findViewById(R.id.btn_upgrade_premium).isShown());
	}
}
