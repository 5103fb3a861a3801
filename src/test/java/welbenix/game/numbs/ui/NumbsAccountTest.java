/*
 * Walks the account screens against the game server: creating an account, logging in with a Numbs
 * account, resetting a password and resuming a saved session. Small helpers fill `EditText` fields
 * and click buttons. `expect` waits for the server's answer as a dialog and checks that the screen
 * stays open. `gameListOpens` confirms that each successful path ends in a loaded game list. Each
 * error path is retried on the same screen until it succeeds, so the tests also cover the fields
 * being reset between attempts.
 */
package welbenix.game.numbs.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import welbenix.game.numbs.NumbsTestCase;
import welbenix.game.numbs.util.NumbsUtil;
import welbenix.game.numbsandroid.R;

public class NumbsAccountTest extends NumbsTestCase {

	private static NumbsHomeActivity home() {
		// `setup` takes Home through create, start and resume, so a saved session is already acted
		// on when this returns.
		return Robolectric.buildActivity(NumbsHomeActivity.class).setup().get();
	}

	private static void type(Activity a, int field, String text) {
		((EditText) a.findViewById(field)).setText(text);
	}

	private static String text(Activity a, int field) {
		return ((EditText) a.findViewById(field)).getText().toString();
	}

	private static void click(Activity a, int button) {
		a.findViewById(button).performClick();
	}

	/** Waits for the server's answer to show the given message in a dialog; the screen stays. */
	private static void expect(Activity a, int message) {
		waitFor(() -> a.getString(message).equals(latestDialog()));
		assertFalse(a.isFinishing());
	}

	/** Opens the game list the given screen started and lets its first load run to its end. */
	private static void gameListOpens(Activity from) {
		NumbsStartGameActivity list = open(from, NumbsStartGameActivity.class);
		// The list counts as loaded once its reload flag has been cleared.
		waitFor(() -> !NumbsUtil.isReloadNeeded(list));
		assertTrue(list.findViewById(R.id.lv_start_game).isShown());
	}

	@Test
	public void createAnAccount() throws Exception {
		// Registers "taken" first so that reusing that name later hits the duplicate-username
		// answer.
		signUp("taken");
		NumbsHomeActivity home = home();
		click(home, R.id.btn_create_account);
		NumbsCreateAccountActivity create = open(home, NumbsCreateAccountActivity.class);
		type(create, R.id.et_username, "taken");
		type(create, R.id.et_password, "secret1");
		click(create, R.id.btn_register);
		// Without an email the register button yields the missing-fields message.
		expect(create, R.string.str_missing_fiels);
		type(create, R.id.et_email, "ann@example.com");
		click(create, R.id.btn_register);
		expect(create, R.string.str_username_registered);
		// The refused username is cleared from its field.
		assertEquals("", text(create, R.id.et_username));
		type(create, R.id.et_username, "ann");
		click(create, R.id.btn_register);
		// A successful registration finishes the screen and stores the new user's id, which must
		// equal the id the server returns for a login.
		waitFor(create::isFinishing);
		String id = post("/users/mobile_login", "username", "ann", "password", "secret1", "type", "numbs").getJSONObject("data").getString("user_id");
		assertEquals(id, NumbsUtil.getUserId(context()));
		gameListOpens(create);
	}

	@Test
	public void aTakenEmailIsRefusedAndCleared() throws Exception {
		// Registers bea, whose email the next screen reuses in upper case.
		signUp("bea");
		NumbsCreateAccountActivity create = Robolectric.buildActivity(NumbsCreateAccountActivity.class).setup().get();
		type(create, R.id.et_username, "other");
		type(create, R.id.et_password, "secret1");
		type(create, R.id.et_email, "BEA@example.com");
		click(create, R.id.btn_register);
		expect(create, R.string.str_email_registered);
		// Only the email field is cleared; the username is kept.
		assertEquals("other", text(create, R.id.et_username));
		assertEquals("", text(create, R.id.et_email));
	}

	@Test
	public void logInWithANumbsAccount() throws Exception {
		String id = signUp("cid");
		NumbsHomeActivity home = home();
		click(home, R.id.btn_login_numbs);
		NumbsLoginNumbsActivity login = open(home, NumbsLoginNumbsActivity.class);
		type(login, R.id.et_username, "nobody");
		type(login, R.id.et_password, "secret1");
		click(login, R.id.btn_login);
		// An unknown name and then a wrong password each give their own message, and the screen
		// stays open for another try.
		expect(login, R.string.str_unknown_username);
		type(login, R.id.et_username, "cid");
		type(login, R.id.et_password, "wrong1");
		click(login, R.id.btn_login);
		expect(login, R.string.str_incorrect_password);
		type(login, R.id.et_password, "secret1");
		click(login, R.id.btn_login);
		waitFor(login::isFinishing);
		// The login screen's result is handed back to Home by hand, and Home must finish when it
		// receives it.
		shadowOf(home).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		assertTrue(home.isFinishing());
		assertEquals(id, NumbsUtil.getUserId(context()));
		gameListOpens(home);
	}

	@Test
	public void resetAPassword() throws Exception {
		signUp("dee");
		NumbsLoginNumbsActivity login = Robolectric.buildActivity(NumbsLoginNumbsActivity.class).setup().get();
		click(login, R.id.btn_forgot_password);
		NumbsResetPasswordActivity reset = open(login, NumbsResetPasswordActivity.class);
		type(reset, R.id.et_email, "nobody@example.com");
		click(reset, R.id.btn_reset);
		// An unknown address is refused, while dee's address finishes the screen and shows the
		// restored-password toast.
		expect(reset, R.string.str_unknown_email);
		type(reset, R.id.et_email, "dee@example.com");
		click(reset, R.id.btn_reset);
		waitFor(reset::isFinishing);
		assertEquals(reset.getString(R.string.str_password_restored), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aFacebookUsersPasswordIsNotReset() throws Exception {
		// Registers a Facebook-type account directly, without a password.
		post("/users/mobile_register", "username", "1001", "name", "Eve", "email", "eve@facebook.com", "type", "facebook");
		NumbsResetPasswordActivity reset = Robolectric.buildActivity(NumbsResetPasswordActivity.class).setup().get();
		type(reset, R.id.et_email, "eve@facebook.com");
		click(reset, R.id.btn_reset);
		expect(reset, R.string.str_not_allowed_fb_users);
	}

	@Test
	public void aSavedSessionResumesInTheGameList() throws Exception {
		// With a user already stored, Home finishes during its setup and opens the game list
		// straight away.
		signIn(signUp("fay"), "fay");
		NumbsHomeActivity home = home();
		assertTrue(home.isFinishing());
		gameListOpens(home);
	}
}
