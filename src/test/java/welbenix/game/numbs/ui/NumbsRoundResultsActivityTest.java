/*
 * Tests the round results screen, opened directly with the extras the board passes, after the
 * found combinations are placed in NumbsGameObjectManager. found builds those combinations,
 * results opens the screen, and show reads back one player's score line, count line and first
 * combination. The tests cover the last round, where the opponent's combinations show only once
 * both players have played and the game then completes with its winner. They also cover a report
 * delayed by leaving the screen and one the server refuses.
 */
package welbenix.game.numbs.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static welbenix.game.numbs.ui.NumbsRoundActivityTest.report;
import static welbenix.game.numbs.ui.NumbsRoundActivityTest.text;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import welbenix.game.numbs.NumbsTestCase;
import welbenix.game.numbs.board.NumbsCombination;
import welbenix.game.numbs.board.NumbsCubeIndex;
import welbenix.game.numbs.util.NSG_Completed;
import welbenix.game.numbs.util.NumbsGameObjectManager;
import welbenix.game.numbsandroid.R;

public class NumbsRoundResultsActivityTest extends NumbsTestCase {

	/** A combination found on the board: its score, and the number and bonus of each cell in order. */
	static NumbsCombination found(int score, Object... cells) {
		ArrayList<NumbsCubeIndex> list = new ArrayList<NumbsCubeIndex>();
		// Cells alternate number and bonus, so found(4, 5, "DC", 2, "") is two cells: 5 with bonus
		// DC, then 2 with no bonus; the arguments must come in pairs.
		for (int i = 0; i < cells.length; i += 2)
			list.add(new NumbsCubeIndex((Integer) cells[i], 0, 0, (String) cells[i + 1]));
		NumbsCombination combination = new NumbsCombination();
		combination.setCombinations(list);
		combination.setScore(score);
		return combination;
	}

	/** Opens the results screen as the board does when the round (0-based) ends. */
	static ActivityController<NumbsRoundResultsActivity> results(String game, int round, String opponent, int score, NumbsCombination... found) {
		// The combinations reach the screen through this static holder rather than the intent, so
		// it must be set before setup runs.
		NumbsGameObjectManager.setCombinations(new ArrayList<NumbsCombination>(Arrays.asList(found)));
		// The round extra is 0-based and the label shows round + 1, while the report helper
		// numbers rounds from 1.
		return Robolectric.buildActivity(NumbsRoundResultsActivity.class, new Intent(context(), NumbsRoundResultsActivity.class).putExtra("game_id", game)
				.putExtra("game_round", round).putExtra("opponent_username", opponent).putExtra("opponent_facebook_id", "")
				.putExtra("round_info", context().getString(R.string.str_round) + " " + (round + 1)).putExtra("player_score", score)
				.putExtra("game_target", 7)).setup();
	}

	/** Taps a player in the header and returns the score line, the count line and the first combination. */
	static String show(NumbsRoundResultsActivity results, int player) {
		results.findViewById(player).performClick();
		ListView lv = (ListView) results.findViewById(R.id.lv_round_combinations);
		// Adapter item 1 is read as the first combination, as the expected strings in the tests
		// confirm.
		return text(results.findViewById(R.id.tv_score)) + "|" + text(results.findViewById(R.id.tv_number_combinations)) + "|"
				+ text(lv.getAdapter().getView(1, null, lv));
	}

	@Test
	public void afterTheLastRoundTheOthersCombinationsShowAndTheGameIsCompletedWithItsWinner() throws Exception {
		String[] g = NumbsRoundActivityTest.newGame();
		// Both play rounds 1 and 2, alice scoring 3 and bob 2 each time, so before round 3 it is 6
		// to 4.
		for (int r = 1; r <= 2; r++) {
			report(g[0], g[2], r, "3", "[[1,2,4]]");
			report(g[1], g[2], r, "2", "[[3,4]]");
		}
		signIn(g[1], "bob");
		NumbsRoundResultsActivity bob = results(g[2], 2, "alice", 2, found(2, 3, "", 4, "")).get();
		// Bob finishes round 3 (index 2) before alice has played it, so the opponent header gets
		// no click listener and the waiting note shows.
		waitFor(() -> shadowOf((View) bob.findViewById(R.id.ll_player2)).getOnClickListener() == null);
		assertTrue(bob.findViewById(R.id.tv_waiting).isShown());

		signIn(g[0], "alice");
		// Alice finishes with 4, making 3 + 3 + 4 = 10 against 2 + 2 + 2 = 6, which is the result
		// the completed row shows.
		ActivityController<NumbsRoundResultsActivity> alice = results(g[2], 2, "bob", 4, found(4, 5, "DC", 2, ""));
		waitFor(() -> alice.get().findViewById(R.id.tv_waiting).getVisibility() == View.GONE);
		// Once both have played, the opponent's combinations can be shown; a cell with bonus DC is
		// written with (x2).
		assertEquals("Opponent score: 2|1 combinations|3 + 4|2", show(alice.get(), R.id.ll_player2));
		assertEquals("Your score: 4|1 combinations|5(x2) + 2|4", show(alice.get(), R.id.ll_player1));

		NumbsStartGameActivity list = NumbsRoundActivityTest.openList(g[0], "alice", g[2]).get();
		assertEquals(list.getString(R.string.str_completeted_win) + " 10 - 6", ((NSG_Completed) NumbsRoundActivityTest.row(list, g[2])).result);
	}

	@Test
	public void aReportStoppedByLeavingIsSentOnReturnAndOneTheServerRefusesIsKeptToSendAgain() throws Exception {
		String[] g = NumbsRoundActivityTest.newGame();
		signIn(g[0], "alice");
		// holdTasks holds the screen's background work until the latch counts down, so pause and
		// resume happen while the report is pending.
		CountDownLatch hold = holdTasks();
		ActivityController<NumbsRoundResultsActivity> rc = results(g[2], 0, "bob", 3, found(3, 1, "", 2, ""));
		rc.pause().resume();
		hold.countDown();
		waitFor(() -> !NumbsRoundActivityTest.round(g[2], 1).isNull("user_score"));

		// Cancelling ends the game, so the round 2 report is refused with code 2 and kept under
		// the game id followed by _2.
		post("/games/cancel", "game_id", g[2], "user_id", g[1]);
		results(g[2], 1, "bob", 3, found(3, 1, "", 2, ""));
		waitFor(() -> latestDialog() != null);
		assertEquals(context().getString(R.string.err_turn_general) + " (2)", latestDialog());
		assertEquals(g[2] + "_2", context().getSharedPreferences("ROUND_NUMBS", Context.MODE_PRIVATE).getString("unreported_rounds", null));
	}
}
