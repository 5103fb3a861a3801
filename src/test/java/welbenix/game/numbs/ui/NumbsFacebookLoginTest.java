/*
 * Checks login through Facebook from Home. A click starts the SDK's `LoginActivity` for a result;
 * the test builds that activity, and its result code is passed back to Home. With a Facebook user
 * set, Home registers the user, stores the session in preferences and opens the game list. With no
 * user set, nothing else happens: no dialog, no extra screen, and Home stays open.
 */
package welbenix.game.numbs.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.LoginActivity;
import com.facebook.Session;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import welbenix.game.numbs.NumbsTestCase;
import welbenix.game.numbsandroid.R;

public class NumbsFacebookLoginTest extends NumbsTestCase {

	/** Clicks the Facebook button and hands Home what the login screen answers. */
	private static void logInWithFacebook(NumbsHomeActivity home) {
		home.findViewById(R.id.btn_login_fb).performClick();
		// Home must start `LoginActivity` with the SDK's default authorize request code.
		ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), request.intent.getComponent().getClassName());
		assertEquals(Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE, request.requestCode);
		Activity login = Robolectric.buildActivity(LoginActivity.class, request.intent).setup().get();
		// Only the result code is handed back, with no data intent.
		shadowOf(home).receiveResult(request.intent, shadowOf(login).getResultCode(), null);
	}

	@Test
	public void facebookUserIsRegisteredAndSeesTheGameList() throws Exception {
		Session.setUser("1001", "Ann Lee", "ann.lee");
		NumbsHomeActivity home = Robolectric.buildActivity(NumbsHomeActivity.class).setup().get();
		logInWithFacebook(home);
		waitFor(home::isFinishing);
		NumbsStartGameActivity games = open(home, NumbsStartGameActivity.class);
		assertTrue(games.findViewById(R.id.lv_start_game).isShown());

		// The stored session must hold the server's id for Facebook user 1001, the display name,
		// the type and the Facebook id.
		SharedPreferences prefs = home.getSharedPreferences("USER_NUMBS", Context.MODE_PRIVATE);
		String id = post("/users/mobile_login", "username", "1001", "type", "facebook", "device_token", "")
				.getJSONObject("data").getString("user_id");
		assertEquals(id, prefs.getString("id_user", ""));
		assertEquals("Ann Lee", prefs.getString("username", ""));
		assertEquals("facebook", prefs.getString("type", ""));
		assertEquals("1001", prefs.getString("fb_id", ""));
	}

	@Test
	public void withoutFacebookUserLoginFailsQuietly() {
		NumbsHomeActivity home = Robolectric.buildActivity(NumbsHomeActivity.class).setup().get();
		logInWithFacebook(home);
		// Without a Facebook user the session stays closed and Home stays open.
		assertFalse(Session.getActiveSession().isOpened());
		assertFalse(home.isFinishing());
		assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		// `LoginActivity` must be the only activity started, with no dialog shown and the Facebook
		// button still visible.
		assertNull(shadowOf(home).getNextStartedActivity());
		assertNull(latestDialog());
		assertTrue(home.findViewById(R.id.btn_login_fb).isShown());
	}
}
