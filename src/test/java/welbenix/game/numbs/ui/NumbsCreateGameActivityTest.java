/*
 * Checks the ways of starting a game from the create-game screen: a random match, a search by name
 * with a challenge, and an invitation through the share sheet. `createGame` signs a user in before
 * building the screen, so the screen works as that user. `tapItem` clicks a row of its menu by
 * position: 1 is random, 2 is search and 3 is share. Server state is read back through `post` to
 * confirm what each action did.
 */
package welbenix.game.numbs.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static welbenix.game.numbs.ui.NumbsStartGameActivityTest.answer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import gameserver.GameServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import welbenix.game.numbs.NumbsTestCase;
import welbenix.game.numbsandroid.R;

public class NumbsCreateGameActivityTest extends NumbsTestCase {

	static NumbsCreateGameActivity createGame(String id, String name) {
		signIn(id, name);
		return Robolectric.buildActivity(NumbsCreateGameActivity.class).setup().get();
	}

	static void tapItem(NumbsCreateGameActivity screen, int position) {
		ListView lv = (ListView) screen.findViewById(R.id.lv_create_games);
		// The row is built fresh and passed with its position used as both position and id.
		lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
	}

	static int myTurns(String id) throws Exception {
		return post("/games/currents", "user_id", id).getJSONObject("data").getJSONArray("my_turn").length();
	}

	@Test
	public void randomRequestWaitsUntilASecondPlayerAsks() throws Exception {
		String alice = signUp("alice"), bob = signUp("bob");
		tapItem(createGame(alice, "alice"), 1);
		// The first random request only joins the queue: Alice is counted there and has no game
		// yet.
		waitFor(() -> "Invitation sent!".equals(latestDialog()));
		assertEquals(1, post("/games/pending_invitations", "user_id", alice).getInt("random_match_queue"));
		assertEquals(0, myTurns(alice));

		// Both random requests end with the same "Invitation sent!" text, so the earlier dialog is
		// kept to detect when a new one appears.
		AlertDialog sent = ShadowAlertDialog.getLatestAlertDialog();
		tapItem(createGame(bob, "bob"), 1);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != sent);
		assertEquals("Invitation sent!", latestDialog());
		// The second request empties the queue and gives each player one game in which it is their
		// turn.
		assertEquals(0, post("/games/pending_invitations", "user_id", alice).getInt("random_match_queue"));
		assertEquals(1, myTurns(alice));
		assertEquals(1, myTurns(bob));
	}

	@Test
	public void searchByNameAndChallenge() throws Exception {
		String alice = signUp("alice"), bob = signUp("bob");
		NumbsCreateGameActivity screen = createGame(alice, "alice");
		tapItem(screen, 2);
		NumbsSearchUserActivity search = open(screen, NumbsSearchUserActivity.class);
		EditText field = (EditText) search.findViewById(R.id.et_search);
		ListView users = (ListView) search.findViewById(R.id.lv_users);
		field.setText("bob");
		// Sends the keyboard's search action, which is what starts the query.
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitFor(() -> users.getAdapter() != null);
		assertEquals(1, users.getAdapter().getCount());
		View row = users.getAdapter().getView(0, null, users);
		assertEquals("bob", ((TextView) row.findViewById(R.id.tv_username)).getText().toString());
		row.findViewById(R.id.btn_play).performClick();
		assertEquals("Do you want to play a game with bob?", latestDialog());
		answer(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> "Invitation sent!".equals(latestDialog()));
		// The challenge must reach Bob as a pending invitation from Alice.
		JSONObject invitation = post("/games/pending_accept", "user_id", bob).getJSONArray("pending_accept").getJSONObject(0);
		assertEquals("alice", invitation.getString("opponent_name"));

		HttpServer page = answerWithAPage();
		try {
			field.setText("bo");
			field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
			// While `answerWithAPage` runs, the search fails with the general error followed by "
			// (-1)".
			waitFor(() -> (search.getString(R.string.str_general_error) + " (-1)").equals(latestDialog()));
		} finally {
			page.stop(0);
		}
		// A failed search keeps the earlier results, so Bob's row can still be challenged.
		users.getAdapter().getView(0, null, users).findViewById(R.id.btn_play).performClick(); // bob is still listed
		assertEquals("Do you want to play a game with bob?", latestDialog());

		server = GameServer.start(8765);
		field.setText("zed");
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// A search that finds no match shows its message and empties the list.
		waitFor(() -> "No players found.".equals(latestDialog()));
		assertEquals(0, users.getAdapter().getCount());
	}

	@Test
	public void inviteThroughTheShareSheet() throws Exception {
		NumbsCreateGameActivity screen = createGame(signUp("alice"), "alice");
		tapItem(screen, 3);
		Intent chooser = Shadows.shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("Play Numbs with me! My username is alice"));
	}
}
