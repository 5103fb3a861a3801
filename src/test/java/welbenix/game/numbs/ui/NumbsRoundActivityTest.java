/*
 * Robolectric tests of the round screen, run against a game server on port 8765 that the test case
 * talks to through post. Static helpers create a game over HTTP, open the game list and tap a
 * game's row, and read screens back as text; the other test classes reuse them. A round is played
 * by searching the board for a path whose numbers sum to the target with path, then replaying it
 * as touch events with swipe. The results screen then reports to the server, and the round screen
 * shows the stored score. Other tests cover reports saved in the ROUND_NUMBS preferences while the
 * server is down, resigning, and play again.
 */
package welbenix.game.numbs.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import gameserver.GameServer;

import welbenix.game.numbs.NumbsTestCase;
import welbenix.game.numbs.board.NumbsGameActivity;
import welbenix.game.numbs.board.NumbsGameCubeSprite;
import welbenix.game.numbs.board.NumbsGameScene;
import welbenix.game.numbs.board.NumbsSceneManager;
import welbenix.game.numbs.util.N_StartGame;
import welbenix.game.numbs.util.NSG_Completed;
import welbenix.game.numbs.util.NSG_Turn;
import welbenix.game.numbs.util.NumbsUtil;
import welbenix.game.numbsandroid.R;

public class NumbsRoundActivityTest extends NumbsTestCase {

	/** Signs up alice and bob, and bob accepts alice's invitation: {alice, bob, game}. */
	static String[] newGame() throws JSONException {
		// The first pending invitation and the first my_turn game are taken, so this expects bob
		// and alice to have nothing else pending or in progress.
		String a = signUp("alice"), b = signUp("bob");
		post("/games/create", "user_id", a, "opponent_id", b, "invitation_type", "free", "timezone", TimeZone.getDefault().getID());
		String invitation = post("/games/pending_accept", "user_id", b).getJSONArray("pending_accept").getJSONObject(0).getString("invitation_id");
		post("/games/accept_reject_invitation", "user_id", b, "invitation_id", invitation, "accept_game", "1");
		return new String[] { a, b, post("/games/currents", "user_id", a).getJSONObject("data").getJSONArray("my_turn").getJSONObject(0).getString("id") };
	}

	/**
	 * Posts one player's result for a 1-based round straight to the server, bypassing the board;
	 * combinations is a JSON array of combinations, each a list of cells, where a cell is a number
	 * or a [number, bonus] pair.
	 */
	static void report(String user, String game, int round, String score, String combinations) throws JSONException {
		post("/games/report", "game_id", game, "round", String.valueOf(round), "user_id", user, "score", score, "combinations", combinations);
	}

	static JSONObject round(String game, int round) {
		try {
			// Rounds are numbered from 1 by callers while the Round array is 0-based, hence round
			// - 1.
			return post("/games/get_game_info", "game_id", game).getJSONObject("data").getJSONArray("Round").getJSONObject(round - 1);
		} catch (JSONException e) {
			// The checked JSONException is rethrown unchecked so this helper can be called where
			// no checked exception is declared, as inside the waitFor conditions below.
			throw new RuntimeException(e);
		}
	}

	/** Taps the positive button of the dialog shown last. */
	static void accept() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Running the main looper's queued work lets the click's effects, such as a follow-up
		// dialog, happen before the caller continues.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Signs the user in and opens the game list; it has loaded once the game's row shows. */
	static ActivityController<NumbsStartGameActivity> openList(String user, String name, String game) {
		signIn(user, name);
		// Marks the list as needing a reload, so the new activity fetches the user's games from
		// the server.
		NumbsUtil.storeReloadProperty(context());
		ActivityController<NumbsStartGameActivity> list = Robolectric.buildActivity(NumbsStartGameActivity.class).setup();
		waitFor(() -> row(list.get(), game) != null);
		return list;
	}

	static N_StartGame row(Activity list, String game) {
		ListView lv = (ListView) list.findViewById(R.id.lv_start_game);
		for (int i = 0; i < lv.getCount(); i++) {
			Object o = lv.getItemAtPosition(i);
			// A row matches when it is a turn entry or a completed entry with this game id;
			// headers and other row types never match. && binds tighter than ||, so each
			// instanceof guards its own cast.
			if (o instanceof NSG_Turn && game.equals(((NSG_Turn) o).getGameId()) || o instanceof NSG_Completed && game.equals(((NSG_Completed) o).gameId))
				return (N_StartGame) o;
		}
		return null;
	}

	/** Taps the game's row in the list and opens the round screen, which has loaded once it shows the totals. */
	static ActivityController<NumbsRoundActivity> tapGame(Activity list, String game) {
		ListView lv = (ListView) list.findViewById(R.id.lv_start_game);
		int i = 0;
		// Advances until the item at position i is the same object row returned, compared by
		// reference, so the row must already be present in the list.
		while (lv.getItemAtPosition(i) != row(list, game))
			i++;
		// Clicking the row starts the round activity; Robolectric records the started intent
		// instead of launching it, and getNextStartedActivity hands it to buildActivity.
		lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
		ActivityController<NumbsRoundActivity> round = Robolectric.buildActivity(NumbsRoundActivity.class, shadowOf(list).getNextStartedActivity()).setup();
		// The user's total shows "-" until the game info has arrived, so its change marks the
		// screen as loaded.
		waitFor(() -> !text(round.get().findViewById(R.id.tv_user_score)).equals("-"));
		return round;
	}

	static ActivityController<NumbsRoundActivity> openGame(String user, String name, String game) {
		return tapGame(openList(user, name, game).get(), game);
	}

	/** The texts a view shows, joined by "|". */
	static String text(View v) {
		// Recurses depth-first through ViewGroups; for example, a round row holding two TextViews
		// showing 5 and 2 yields "5|2", and a row with one TextView child gives just its text.
		if (v instanceof TextView)
			return ((TextView) v).getText().toString();
		String s = "";
		for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
			s += (i > 0 ? "|" : "") + text(((ViewGroup) v).getChildAt(i));
		return s;
	}

	static void idle(int seconds) {
		// idleFor advances the paused main looper's clock, running every delayed task, such as the
		// board's timers, that falls within the span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/** The first path of neighbouring cells (numbered row * 4 + column) whose numbers add up to the target. */
	static int[] path(JSONArray board, int target, int[] p, int n, int sum) throws JSONException {
		// Depth-first search: p holds the n cells chosen so far and sum is their total. Once the
		// sum reaches the target the branch ends, returning the path on an exact hit and null
		// otherwise so the caller tries the next cell. For target 7 with cell 0 holding 3 and its
		// neighbour 1 holding 4, the result is [0, 1].
		if (sum >= target)
			return sum == target ? Arrays.copyOf(p, n) : null;
		for (int c = 0; c < 16; c++) {
			// A cell may follow the last one only if it lies within one row and one column of it,
			// diagonals included; the first cell can be any of the 16.
			boolean next = n == 0 || Math.abs(c / 4 - p[n - 1] / 4) <= 1 && Math.abs(c % 4 - p[n - 1] % 4) <= 1;
			// Cells already on the path are excluded, so no cell is used twice.
			for (int k = 0; k < n; k++)
				next &= p[k] != c;
			// The board is an array of four rows of four cells; a cell is either a plain number or
			// an array whose first element is its number.
			Object cell = board.getJSONArray(c / 4).get(c % 4);
			// p[n] is simply overwritten on the next try, so no undo step is needed when a branch
			// fails.
			p[n] = c;
			int[] found = next ? path(board, target, p, n + 1, sum + (cell instanceof JSONArray ? ((JSONArray) cell).getInt(0) : (Integer) cell)) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	/** Drags a finger over the board's cells in order and lifts it. */
	static void swipe(NumbsGameActivity board, int[] cells) {
		View view = board.findViewById(R.id.game_board_view);
		NumbsGameScene scene = (NumbsGameScene) NumbsSceneManager.getInstance().getCurrentScene();
		// For each wanted cell in order, every child of the scene is scanned for the cube sprite
		// at that row and column.
		for (int k = 0; k < cells.length; k++)
			for (int i = 0; i < scene.getChildCount(); i++)
				if (scene.getChildByIndex(i) instanceof NumbsGameCubeSprite) {
					NumbsGameCubeSprite cube = (NumbsGameCubeSprite) scene.getChildByIndex(i);
					// Converts scene coordinates to view pixels: x is scaled by view width over
					// camera width, and y is flipped against CAMERA_HEIGHT before scaling because
					// view y grows downward.
					float x = cube.getX() * view.getWidth() / NumbsGameActivity.CAMERA_WIDTH;
					float y = (NumbsGameActivity.CAMERA_HEIGHT - cube.getY()) * view.getHeight() / NumbsGameActivity.CAMERA_HEIGHT;
					if (cube.getRow() * 4 + cube.getColumn() == cells[k]) {
						// The first cell sends DOWN and later cells MOVE, and the last also sends
						// UP, so the whole path forms one gesture.
						view.dispatchTouchEvent(MotionEvent.obtain(0, 0, k == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
						if (k == cells.length - 1)
							view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
					}
				}
	}

	@Test
	public void aGameOpenedFromTheListShowsItsRoundsAndTotals() throws Exception {
		String[] g = newGame();
		// Alice reports rounds 1 and 2 and bob only round 1, so alice totals 5 + 7 = 12 against 2,
		// and her round 2 waits on bob.
		report(g[0], g[2], 1, "5", "[[3,[4,\"DC\"]]]");
		report(g[1], g[2], 1, "2", "[[9]]");
		report(g[0], g[2], 2, "7", "[[3,4]]");
		NumbsRoundActivity round = openGame(g[0], "alice", g[2]).get();
		assertEquals("5|2", text(round.findViewById(R.id.ll_round1)));
		assertEquals("7|" + round.getString(R.string.str_waiting), text(round.findViewById(R.id.ll_round2)));
		assertEquals("-|-", text(round.findViewById(R.id.ll_round3)));
		assertEquals("12", text(round.findViewById(R.id.tv_user_score)));
		assertEquals("2", text(round.findViewById(R.id.tv_opponent_score)));
		assertEquals("bob", text(round.findViewById(R.id.tv_player2)));

		// From bob's side the columns swap and round 2 is his to play, so it shows only the Play
		// button.
		round = openGame(g[1], "bob", g[2]).get();
		assertEquals("2|5", text(round.findViewById(R.id.ll_round1)));
		assertEquals("Play", text(round.findViewById(R.id.ll_round2)));
		assertEquals("2", text(round.findViewById(R.id.tv_user_score)));
		assertEquals("12", text(round.findViewById(R.id.tv_opponent_score)));
	}

	@Test
	public void playingMyRoundReportsTheScoreAndCombinationsAndTheRoundScreenShowsMyScore() throws Exception {
		String[] g = newGame();
		JSONObject r1 = round(g[2], 1);
		ActivityController<NumbsRoundActivity> rc = openGame(g[0], "alice", g[2]);
		rc.get().getSharedPreferences("ROUND_NUMBS", Context.MODE_PRIVATE).edit().putString("unreported_rounds", "1" + g[2] + "_1").commit(); // another game's round
		rc.get().findViewById(R.id.btn_play_turn).performClick();
		// Pausing the round screen, as opening the board does, lets it refresh when resumed after
		// the results screen closes.
		rc.pause();
		NumbsGameActivity board = open(rc.get(), NumbsGameActivity.class);
		// The board receives round 1's board, target and solution count as intent extras, copied
		// from the server's round data.
		assertEquals(r1.getJSONArray("board_info").toString(), board.getIntent().getStringExtra("board_info"));
		assertEquals(r1.getInt("objective"), board.getIntent().getIntExtra("target_info", 0));
		assertEquals(r1.getInt("possible_solutions"), board.getIntent().getIntExtra("solutions_info", 0));
		// Lets the board's start-up delays run before any touch event is sent.
		idle(3);
		int[] cells = path(r1.getJSONArray("board_info"), r1.getInt("objective"), new int[16], 0, 0);
		swipe(board, cells);
		String score = text(board.findViewById(R.id.tv_score));
		assertTrue(Integer.parseInt(score) > 0);
		// Advances a minute so the round's time runs out and the offer with its No, thanks button
		// appears.
		idle(60);
		waitFor(() -> text(board.findViewById(R.id.bu_buy_no)).equals("No, thanks"));
		board.findViewById(R.id.bu_buy_no).performClick();
		// Declining lets the board's closing delay run, after which it starts the results screen.
		idle(4);
		NumbsRoundResultsActivity results = open(board, NumbsRoundResultsActivity.class);
		// The results screen reports in the background, so the test polls the server until round 1
		// has a user score.
		waitFor(() -> !round(g[2], 1).isNull("user_score"));
		JSONArray combination = new JSONArray();
		// The expected combination is the board's cells along the path, each a number or
		// number-bonus pair exactly as stored, and the whole report holds just this one
		// combination.
		for (int c : cells)
			combination.put(r1.getJSONArray("board_info").getJSONArray(c / 4).get(c % 4));
		assertEquals(score, round(g[2], 1).getString("user_score"));
		assertEquals(new JSONArray().put(combination).toString(), round(g[2], 1).getJSONArray("user_combinations").toString());
		assertEquals(results.getString(R.string.str_your_score) + " " + score, text(results.findViewById(R.id.tv_score)));
		assertEquals("1 " + results.getString(R.string.str_combinations), text(results.findViewById(R.id.tv_number_combinations)));
		results.findViewById(R.id.btn_done).performClick();
		assertTrue(results.isFinishing());
		rc.resume();
		// On resume the round screen fetches again, so round 1 shows the new score with the
		// opponent still waiting.
		waitFor(() -> text(rc.get().findViewById(R.id.ll_round1)).equals(score + "|" + rc.get().getString(R.string.str_waiting)));
		assertEquals(score, text(rc.get().findViewById(R.id.tv_user_score)));
	}

	@Test
	public void aRoundReportSavedWhileTheServerWasDownIsSentWhenTheRoundScreenOpensAgain() throws Exception {
		String[] g = newGame();
		// With the server stopped the report cannot be sent, so the results screen shows the
		// general turn error with code -1 and keeps the round saved.
		server.stop();
		signIn(g[0], "alice");
		NumbsRoundResultsActivity results = NumbsRoundResultsActivityTest.results(g[2], 0, "bob", 6, NumbsRoundResultsActivityTest.found(6, 4, "DC", 3, "")).get();
		waitFor(() -> latestDialog() != null);
		assertEquals(results.getString(R.string.err_turn_general) + " (-1)", latestDialog());
		server = GameServer.start(8765); // back without the game, so it refuses the report
		// Built from an explicit intent because there is no list to tap; opening the round screen
		// retries the saved report.
		ActivityController<NumbsRoundActivity> refused = Robolectric.buildActivity(NumbsRoundActivity.class, new Intent(context(), NumbsRoundActivity.class)
				.putExtra("gameId", g[2]).putExtra("opponentUsername", "bob").putExtra("opponentId", g[1]).putExtra("pendingMessage", "0")).setup();
		waitFor(() -> (results.getString(R.string.err_turn_general) + " (1)").equals(latestDialog()));
		refused.pause();
		SharedPreferences rounds = results.getSharedPreferences("ROUND_NUMBS", Context.MODE_PRIVATE);
		rounds.edit().putString("unreported_rounds", "1" + g[2] + "_1," + rounds.getString("unreported_rounds", "")).commit(); // another game's round
		assertArrayEquals(g, newGame()); // the stand-in kept its state in memory only: the same users and game again
		// Opening the game again, now that the server knows it, sends the saved report: round 1
		// gets score 6 and the cells 4 with bonus DC then 3.
		NumbsRoundActivity round = openGame(g[0], "alice", g[2]).get();
		assertEquals("6", round(g[2], 1).getString("user_score"));
		assertEquals("[[[4,\"DC\"],3]]", round(g[2], 1).getJSONArray("user_combinations").toString());
		assertEquals("6|" + round.getString(R.string.str_waiting), text(round.findViewById(R.id.ll_round1)));
		// Only this game's entry is removed from unreported_rounds once sent; the other game's
		// entry stays.
		assertEquals("1" + g[2] + "_1", rounds.getString("unreported_rounds", null));
	}

	@Test
	public void resigningGivesTheOpponentTheWinAndMovesTheGameToBothCompletedLists() throws Exception {
		String[] g = newGame();
		ActivityController<NumbsStartGameActivity> list = openList(g[0], "alice", g[2]);
		NumbsRoundActivity round = tapGame(list.get(), g[2]).get();
		// The list is paused as if hidden behind the round screen, then resumed below so it
		// reloads the finished game.
		list.pause();
		round.findViewById(R.id.btn_resign).performClick();
		// The first dialog asks to confirm the resignation; the second, shown once the server has
		// answered, reports it done and closes the screen when accepted.
		accept();
		waitFor(() -> round.getString(R.string.str_resign_game_confirm).equals(latestDialog()));
		accept();
		assertTrue(round.isFinishing());
		list.resume();
		waitFor(() -> row(list.get(), g[2]) instanceof NSG_Completed);
		assertEquals(round.getString(R.string.str_completeted_lost) + " 300 - 0", ((NSG_Completed) row(list.get(), g[2])).result);
		// For bob the game is first in his history with him as winner, and his turn list is empty.
		JSONObject won = post("/games/history", "user_id", g[1]).getJSONArray("data").getJSONObject(0);
		assertEquals(g[2], won.getString("id"));
		assertEquals(g[1], won.getString("user_winner_id"));
		assertEquals(0, post("/games/currents", "user_id", g[1]).getJSONObject("data").getJSONArray("my_turn").length());
	}

	@Test
	public void playAgainOnAFinishedGameSendsTheOpponentANewInvitation() throws Exception {
		String[] g = newGame();
		// Bob's cancel ends the game, after which the round screen shows round 3 as 100 to 0 and
		// the resign button reads play again.
		post("/games/cancel", "game_id", g[2], "user_id", g[1]);
		NumbsRoundActivity round = openGame(g[0], "alice", g[2]).get();
		assertEquals("100|0", text(round.findViewById(R.id.ll_round3)));
		TextView button = (TextView) round.findViewById(R.id.btn_resign);
		assertEquals(round.getString(R.string.str_play_again), text(button));
		button.performClick();
		accept();
		waitFor(() -> round.getString(R.string.str_invitation_sent).equals(latestDialog()));
		JSONArray invitations = post("/games/pending_accept", "user_id", g[1]).getJSONArray("pending_accept");
		// Exactly one invitation reaches bob, naming alice as the opponent.
		assertEquals(1, invitations.length());
		assertEquals("alice", invitations.getJSONObject(0).getString("opponent_name"));
	}
}
