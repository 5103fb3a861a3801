/*
 * Tests of the game list, the screen a signed-in user reaches first. Static helpers sign a user in
 * and open the list, create invitations and games on the server, and read rows back as strings
 * joined by " / "; the settings and premium tests reuse them. The tests cover the list's sections,
 * accepting and rejecting the invitation dialog shown on load, cancelling a random search,
 * clearing completed games, the quit dialog and the one-time tutorial. Actions that leave the
 * screen mid-request hold background work with holdTasks, pause the list, release it and resume,
 * checking that a reload arriving meanwhile still runs.
 */
package welbenix.game.numbs.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import welbenix.game.numbs.NumbsTestCase;
import welbenix.game.numbs.util.NumbsUtil;
import welbenix.game.numbsandroid.R;

public class NumbsStartGameActivityTest extends NumbsTestCase {

	/**
	 * Opens the game list as the stored user, as the app does after a login, and waits for it to load. Pause it
	 * before switching the stored user, as leaving the screen does, so its reload stops.
	 */
	static ActivityController<NumbsStartGameActivity> showList(String id, String name) {
		signIn(id, name);
		NumbsUtil.storeReloadProperty(context());
		ActivityController<NumbsStartGameActivity> list = Robolectric.buildActivity(NumbsStartGameActivity.class).setup();
		// The list clears the reload flag once it has loaded, so waiting for that marks the load;
		// the round tests' openList waits for a given row instead.
		waitFor(() -> !NumbsUtil.isReloadNeeded(list.get()));
		return list;
	}

	static NumbsStartGameActivity gameList(String id, String name) {
		return showList(id, name).get();
	}

	/** The shown rows of the list, each as its visible texts but the game's age joined by " / ". */
	static List<String> rows(NumbsStartGameActivity list) {
		ListView lv = (ListView) list.findViewById(R.id.lv_start_game);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View row = lv.getAdapter().getView(i, null, lv);
			// Views from getView are not laid out on screen, so the row's own visibility decides
			// whether it counts.
			if (row.getVisibility() == View.VISIBLE)
				rows.add(texts(row));
		}
		return rows;
	}

	static String texts(View v) {
		// Hidden views and the age label contribute nothing, so a row reads like "bob / Round 1"
		// whatever the game's age.
		if (v.getVisibility() != View.VISIBLE || v.getId() == R.id.tv_time_passed)
			return "";
		if (v instanceof TextView)
			return ((TextView) v).getText().toString();
		String s = "";
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			String t = texts(((ViewGroup) v).getChildAt(i));
			// The separator goes only between two non-empty parts: children "bob", "" and "Round
			// 1" give "bob / Round 1".
			s += s.isEmpty() || t.isEmpty() ? t : " / " + t;
		}
		return s;
	}

	/** Taps the first row showing the text. */
	static void tap(NumbsStartGameActivity list, String text) {
		ListView lv = (ListView) list.findViewById(R.id.lv_start_game);
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View row = lv.getAdapter().getView(i, null, lv);
			if (texts(row).contains(text)) {
				// Clicking by the matched row and its position fires the list's item click
				// listener as a real tap would.
				lv.performItemClick(row, i, i);
				return;
			}
		}
		throw new AssertionError("no row " + text);
	}

	static void answer(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Idling the main looper lets the answer's effects run before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String invite(String from, String to) throws JSONException {
		return post("/games/create", "user_id", from, "opponent_id", to, "invitation_type", "free", "timezone", TimeZone.getDefault().getID())
				.getString("code");
	}

	/** An accepted invitation: a game in both players' turn lists. Returns its id. */
	static String game(String a, String b) throws JSONException {
		invite(a, b);
		String invitation = post("/games/pending_accept", "user_id", b).getJSONArray("pending_accept").getJSONObject(0).getString("invitation_id");
		post("/games/accept_reject_invitation", "user_id", b, "invitation_id", invitation, "accept_game", "1");
		JSONArray mine = post("/games/currents", "user_id", a).getJSONObject("data").getJSONArray("my_turn");
		// Takes the last entry of a's my_turn list as the game just accepted, so repeated calls
		// within one test each return the newest game.
		return mine.getJSONObject(mine.length() - 1).getString("id");
	}

	static int sent(String id) {
		try {
			return post("/games/pending_invitations", "user_id", id).getJSONArray("pending_invitations").length();
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	/** Confirms the tapped row's dialog and leaves before the server answers; back on the list, a reload that came meanwhile runs. */
	static void leaveAndReturn(ActivityController<NumbsStartGameActivity> list) {
		// The positive answer starts a server call; holding tasks keeps it pending until after the
		// list has paused.
		CountDownLatch hold = holdTasks();
		answer(DialogInterface.BUTTON_POSITIVE);
		list.pause();
		hold.countDown();
		// Lets the released task's completion reach the main thread while the list is paused.
		shadowOf(Looper.getMainLooper()).idle();
		// A reload is requested while away, and resume must act on it.
		NumbsUtil.storeReloadProperty(context());
		list.resume();
		waitFor(() -> !NumbsUtil.isReloadNeeded(list.get()));
	}

	@Test
	public void listShowsMyTurnTheirTurnWaitingAndCompletedGames() throws Exception {
		String alice = signUp("alice"), bob = signUp("bob");
		String chat = game(alice, bob);
		post("/messages/message", "game_id", chat, "user_id", bob, "message", "hi");
		String theirs = game(alice, bob);
		// In this game both have played round 1 and alice round 2, so it is bob's turn and it
		// appears under Their turn at Round 2.
		for (String[] turn : new String[][] { { "1", alice }, { "1", bob }, { "2", alice } })
			post("/games/report", "game_id", theirs, "round", turn[0], "user_id", turn[1], "score", "4", "combinations", "[[4]]");
		// A third game, cancelled by bob, moves to completed as a 300 - 0 win for alice.
		post("/games/cancel", "game_id", game(alice, bob), "user_id", bob);
		// A create with no opponent is a random search; the last invitation stays pending as
		// Waiting for bob.
		post("/games/create", "user_id", alice, "invitation_type", "free");
		invite(alice, bob);

		NumbsStartGameActivity list = gameList(alice, "alice");
		assertEquals(Arrays.asList("New game", "Your turn", "bob / Round 1", "Their turn", "bob / Round 2",
				"Waiting for opponents", "Looking for a random opponent", "Waiting for bob", "Completed games", "bob / Won 300 - 0"),
				rows(list));
		ListView lv = (ListView) list.findViewById(R.id.lv_start_game);
		// Position 2 is the chat game's row, after New game and the Your turn header; bob's
		// message shows its chat icon, while the game at position 4 has none.
		View chatting = lv.getAdapter().getView(2, null, lv);
		assertEquals("0mn", ((TextView) chatting.findViewById(R.id.tv_time_passed)).getText().toString());
		assertEquals(View.VISIBLE, chatting.findViewById(R.id.iv_pending_chat).getVisibility());
		assertEquals(View.GONE, lv.getAdapter().getView(4, null, lv).findViewById(R.id.iv_pending_chat).getVisibility());
		// Position 8 is the Completed games header, which carries the delete icon.
		assertEquals(View.VISIBLE, lv.getAdapter().getView(8, null, lv).findViewById(R.id.iv_delete).getVisibility());
	}

	@Test
	public void inviteeAcceptsOneInvitationAndRejectsAnother() throws Exception {
		String alice = signUp("alice"), bob = signUp("bob");
		invite(alice, bob);
		ActivityController<NumbsStartGameActivity> bobs = showList(bob, "bob");
		// Bob's list shows the pending invitation as a dialog as soon as it loads.
		assertEquals("alice invites you to a game. Do you accept?", latestDialog());
		answer(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> rows(bobs.get()).contains("Your turn"));
		assertEquals(Arrays.asList("New game", "Your turn", "alice / Round 1"), rows(bobs.get()));
		bobs.pause();
		assertEquals(Arrays.asList("New game", "Your turn", "bob / Round 1"), rows(gameList(alice, "alice")));

		invite(alice, bob);
		ActivityController<NumbsStartGameActivity> again = showList(bob, "bob");
		// Rejecting empties alice's sent invitations, while bob keeps only the first, accepted
		// game.
		answer(DialogInterface.BUTTON_NEGATIVE);
		waitFor(() -> sent(alice) == 0);
		assertEquals(Arrays.asList("New game", "Your turn", "alice / Round 1"), rows(again.get()));
		again.pause();
		assertEquals(Arrays.asList("New game", "Your turn", "bob / Round 1"), rows(gameList(alice, "alice")));
	}

	@Test
	public void randomRequestIsCancelledFromItsRow() throws Exception {
		String alice = signUp("alice");
		signUp("bob");
		post("/games/create", "user_id", alice, "invitation_type", "free");
		ActivityController<NumbsStartGameActivity> controller = showList(alice, "alice");
		NumbsStartGameActivity list = controller.get();
		// The first tap's dialog is confirmed and the screen left before the reply; the second tap
		// checks the row again after the reload and this time cancels.
		tap(list, "Looking for a random opponent");
		leaveAndReturn(controller);
		tap(list, "Looking for a random opponent");
		assertEquals("Cancel the search for a random opponent?", latestDialog());
		answer(DialogInterface.BUTTON_POSITIVE);
		// Only the New game row remains, and the server's random queue count is 0.
		waitFor(() -> rows(list).size() == 1);
		assertEquals(0, post("/games/pending_invitations", "user_id", alice).getInt("random_match_queue"));
	}

	@Test
	public void deleteButtonClearsMyCompletedGamesOnly() throws Exception {
		String alice = signUp("alice"), bob = signUp("bob");
		post("/games/cancel", "game_id", game(alice, bob), "user_id", bob);
		ActivityController<NumbsStartGameActivity> list = showList(alice, "alice");
		tap(list.get(), "Completed games");
		leaveAndReturn(list);
		tap(list.get(), "Completed games");
		assertEquals("Clear the completed games?", latestDialog());
		answer(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> rows(list.get()).size() == 1);
		list.pause();
		// Clearing applies to alice only: bob's list still shows the same game as lost.
		assertEquals(Arrays.asList("New game", "Completed games", "alice / Lost 300 - 0"), rows(gameList(bob, "bob")));
	}

	@Test
	public void backAsksBeforeQuitting() throws Exception {
		NumbsStartGameActivity list = gameList(signUp("alice"), "alice");
		list.onBackPressed();
		assertEquals("Do you want to quit Numbs?", latestDialog());
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(list.isFinishing());
		list.onBackPressed();
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(list.isFinishing());
	}

	@Test
	public void newGameShowsTheTutorialTheFirstTimeOnly() throws Exception {
		NumbsStartGameActivity list = gameList(signUp("alice"), "alice");
		ListView lv = (ListView) list.findViewById(R.id.lv_start_game);
		// getChildAt(0) is the New game row laid out by setup; the first tap on its button opens
		// the tutorial.
		lv.getChildAt(0).findViewById(R.id.btn_start_game).performClick();
		NumbsTutorialActivity tutorial = open(list, NumbsTutorialActivity.class);
		ViewPager pager = (ViewPager) tutorial.findViewById(R.id.vp_tutorial);
		assertEquals(3, pager.getAdapter().getCount());
		View exit = tutorial.findViewById(R.id.exit_tuto);
		for (int page = 0; page < 3; page++) {
			pager.setCurrentItem(page);
			// The exit control shows only on the last of the three pages.
			assertEquals(page == 2, exit.isShown());
		}
		exit.performClick();
		assertTrue(tutorial.isFinishing());
		// The tutorial's result is handed back by hand, after which the list goes on to create a
		// game.
		shadowOf(list).receiveResult(tutorial.getIntent(), shadowOf(tutorial).getResultCode(), null);
		open(list, NumbsCreateGameActivity.class);

		// A second tap skips the tutorial and opens game creation directly.
		lv.getChildAt(0).findViewById(R.id.btn_start_game).performClick();
		open(list, NumbsCreateGameActivity.class);
	}
}
