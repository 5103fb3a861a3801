/*
 * Drives NumbsGameActivity under Robolectric. Time passes by advancing the main looper's clock
 * with idle, and play arrives as touch events on the render view at each cube's position. Tests
 * pass the board as nested JSON arrays (a number or a [number, bonus] pair per cell) along with
 * the target and solution count, then check the score, the clock, the overlays and the results
 * intent. cube finds a sprite by cell number row * 4 + column, touch and press turn cells into
 * motion events, and find searches the shown board for a scoring path.
 */
package welbenix.game.numbs.board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.BillingStore;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.andengine.entity.scene.Scene;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import welbenix.game.numbs.NumbsTestCase;
import welbenix.game.numbs.ui.NumbsHomeActivity;
import welbenix.game.numbs.ui.NumbsRoundResultsActivity;
import welbenix.game.numbs.util.NumbsGameObjectManager;
import welbenix.game.numbs.util.NumbsUtil;
import welbenix.game.numbsandroid.R;

public class NumbsGameActivityTest extends NumbsTestCase {

	/** Board 2 of res/raw/practice_boards: target 10, 4 combinations. */
	private static final String BOARD = "[[9,[9,\"TD\"],8,9],[4,9,[5,\"TC\"],9],[4,8,3,7],[[2,\"DC\"],7,8,6]]";

	/**
	 * Set by play or open; every helper below reads it, so it must be set before they run.
	 */
	private NumbsGameActivity game;

	@Test
	public void practiceRound() {
		// An account and an owned practice-mode item are set up; waitFor then idles the main
		// looper until home reports the user as premium.
		shadowOf(AccountManager.get(context())).addAccount(new Account("player@gmail.com", "com.google"));
		BillingStore.setOwned("numbs_practice_mode", "player@gmail.com/numbs_practice_mode");
		NumbsHomeActivity home = Robolectric.buildActivity(NumbsHomeActivity.class).setup().get();
		waitFor(() -> NumbsUtil.isPremiumUser(home));
		home.findViewById(R.id.btn_offline_practice).performClick();
		game = open(home, NumbsGameActivity.class);
		// Runs 2.5 s of the clock so the board is loaded and playable before the first touch.
		idle(2500);
		int target = NumbsGameActivity.gameTarget;
		// The app picks the practice board, so the path is searched on whatever cubes are shown
		// rather than fixed in the test.
		int[] path = find(new ArrayList<Integer>(), target);
		touch(path);
		// DD adds 2 and TD adds 3 to the cube count, and DC and TC multiply it by 2 and 3. For
		// example, path 4, 8, 12 on BOARD has base 3 and times 2, so it scores 6.
		int base = 0, times = 1;
		for (int cell : path) {
			String bonus = cube(cell).getBonus();
			base += bonus.equals("DD") ? 2 : bonus.equals("TD") ? 3 : 1;
			times *= bonus.equals("DC") ? 2 : bonus.equals("TC") ? 3 : 1;
		}
		int score = base * times;
		assertEquals(score + "", text(R.id.tv_score));

		// The full minute runs out with one combination found, so the time-up overlay shows.
		idle(60000);
		assertTrue(game.findViewById(R.id.ll_time_up).isShown());
		assertEquals("You found 1 of " + game.getIntent().getIntExtra("solutions_info", 0) + " possible combinations.", text(R.id.tv_combinations));
		// 4 s after time is up, the results screen starts and the game finishes.
		// peekNextStartedActivity leaves the intent in place so open can still take it below.
		idle(4000);
		Intent results = shadowOf(game).peekNextStartedActivity();
		assertEquals(score, results.getIntExtra("player_score", -1));
		assertEquals(target, results.getIntExtra("game_target", -1));
		// One scoring touch leaves one combination in the shared game object manager.
		assertEquals(1, NumbsGameObjectManager.getInstance().gameCombinations.size());
		assertTrue(game.isFinishing());
		assertNotNull(open(game, NumbsRoundResultsActivity.class));
	}

	@Test
	public void findingEveryCombinationCongratulates() {
		// BOARD with target 10; the intent's solutions_info says 4.
		play("Practice round", BOARD, 10);
		idle(2500);
		// All four combinations of BOARD. 3 + 7 scores 2; 4 + 4 + 2 with DC on 12 scores 3 x 2 =
		// 6; 8 + 2 with DC scores 2 x 2 = 4; the other 3 + 7 scores 2. That makes 14 in all.
		touch(10, 11);
		touch(4, 8, 12);
		touch(9, 12);
		touch(10, 13);
		idle(60000);
		// With all 4 found, ll_congrats shows when the clock ends instead of ll_time_up.
		assertTrue(game.findViewById(R.id.ll_congrats).isShown());
		assertFalse(game.findViewById(R.id.ll_time_up).isShown());
		idle(4000);
		Intent results = shadowOf(game).peekNextStartedActivity();
		assertEquals(NumbsRoundResultsActivity.class.getName(), results.getComponent().getClassName());
		assertEquals(14, results.getIntExtra("player_score", -1));
		assertEquals(4, NumbsGameObjectManager.getInstance().gameCombinations.size());
	}

	@Test
	public void pauseResumeAndResign() {
		// A first activity on the same intent is paused and resumed before any board loads, and
		// the test then plays on a second one.
		Robolectric.buildActivity(NumbsGameActivity.class, intent("Practice round", BOARD, 10)).create().start().resume().pause().resume(); // left before the board loads
		play("Practice round", BOARD, 10);
		idle(1000);
		// Back during loading brings up the pause overlay, which btn_resume dismisses.
		back(); // while loading
		game.findViewById(R.id.btn_resume).performClick();
		idle(11500);
		// 12.5 s of clock have run in all, and 11 seconds are gone from the 60-second round.
		assertEquals("49s", text(R.id.tv_time));
		game.findViewById(R.id.btn_pause).performClick();
		assertTrue(game.findViewById(R.id.ll_pause).isShown());
		idle(10000);
		// The clock stands still for the 10 s the pause overlay is up.
		assertEquals("49s", text(R.id.tv_time));
		game.findViewById(R.id.btn_resume).performClick();
		idle(4500);
		assertEquals("44s", text(R.id.tv_time));
		// Back while playing pauses the game and does not leave the activity.
		back();
		assertTrue(game.findViewById(R.id.ll_pause).isShown());
		assertFalse(game.isFinishing());
		game.findViewById(R.id.btn_resign).performClick();
		// Confirming the resign dialog finishes the activity once the looper runs.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		assertTrue(game.isFinishing());
	}

	@Test
	public void onlineRoundOffersTwentySeconds() {
		// An account is added as in practiceRound before the buy offer is used.
		shadowOf(AccountManager.get(context())).addAccount(new Account("player@gmail.com", "com.google"));
		play("Round 1", BOARD, 10);
		// 2.5 s of start plus the 60 s round; waitFor keeps idling until the time-up text appears.
		idle(62500);
		waitFor(() -> text(R.id.tv_combinations).equals("Time is up! You found 0 of 4 combinations."));
		assertEquals("+20 seconds", text(R.id.bu_buy));
		game.findViewById(R.id.bu_buy).performClick();
		// getNextStartedActivity removes the buy intent, so the later peek sees only activities
		// started afterwards.
		Intent buy = shadowOf(game).getNextStartedActivity();
		BillingStore store = Robolectric.buildActivity(BillingStore.class, buy).setup().get();
		// The store's result is delivered without data, which handleActivityResult reports as a
		// failure, so no time is added.
		shadowOf(game).receiveResult(buy, shadowOf(store).getResultCode(), null);
		back();
		game.findViewById(R.id.btn_resume).performClick();
		// After the failed buy, 25 s pass with no ready countdown. The clock stays at 0s and no
		// results screen starts.
		idle(25000);
		assertFalse(game.findViewById(R.id.fl_ready).isShown());
		assertEquals("0s", text(R.id.tv_time));
		assertNull(shadowOf(game).peekNextStartedActivity());

		// After sellNext, the store screen's result intent is passed on this time, so the purchase
		// goes through.
		BillingStore.sellNext();
		game.findViewById(R.id.bu_buy).performClick();
		buy = shadowOf(game).getNextStartedActivity();
		store = Robolectric.buildActivity(BillingStore.class, buy).setup().get();
		back(); // the buy screen pauses the board
		shadowOf(game).receiveResult(buy, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
		idle(0);
		game.findViewById(R.id.btn_resume).performClick();
		// The bought item is consumed right away; otherwise launchPurchaseFlow would throw on a
		// later buy of the same sku.
		assertTrue(BillingStore.getPurchases().isEmpty()); // consumed
		assertTrue(game.findViewById(R.id.fl_ready).isShown());
		idle(3500); // 3, 2, 1, go: the first of the 20 seconds ticks
		assertFalse(game.findViewById(R.id.fl_ready).isShown());
		// 3 s of countdown, then the first of the 20 seconds ticks, leaving 19s.
		assertEquals("19s", text(R.id.tv_time));
		touch(10, 11);
		// 3 + 7 has no bonus, so it scores 1 + 1 = 2.
		assertEquals("2", text(R.id.tv_score));
		idle(19000);
		waitFor(() -> text(R.id.tv_combinations).equals("Time is up! You found 1 of 4 combinations."));
		// Declining the offer ends the round; 4 s later the results screen starts with the game id
		// and round from the intent.
		game.findViewById(R.id.bu_buy_no).performClick();
		idle(4000);
		Intent results = shadowOf(game).peekNextStartedActivity();
		assertEquals(NumbsRoundResultsActivity.class.getName(), results.getComponent().getClassName());
		assertEquals("g1", results.getStringExtra("game_id"));
		assertEquals("Round 1", results.getStringExtra("round_info"));
	}

	@Test
	public void scoringAdjacencyAndDuplicates() {
		// Target 9. Row 0 is 4 DC, 5 TC, 8, 8; row 1 is 8, 3 DC, 8, 8; row 2 is 2 TD, 8, 7 DD, 8;
		// row 3 is 8, 2, 8, 8. So cell 0 is 4, 1 is 5, 5 is 3, 8 is 2, 10 is 7 and 13 is 2.
		play("Practice round", "[[[4,\"DC\"],[5,\"TC\"],8,8],[8,[3,\"DC\"],8,8],[[2,\"TD\"],8,[7,\"DD\"],8],[8,2,8,8]]", 9);
		idle(2500);
		// Cells 0, 1 and 5 sum past the target, so nothing scores.
		touch(0, 1, 5); // 12
		touch(8, 10); // 2 + 7, not neighbours
		assertEquals("0", text(R.id.tv_score));
		touch(0, 1); // (1 + 1) x2 x3
		assertEquals("12", text(R.id.tv_score));
		// The same two cells in reverse order are the same combination, so the score stays 12.
		touch(1, 0);
		assertEquals("12", text(R.id.tv_score));
		// Holding a finger on cell 0 sets cube 1 to tile frame 2, and lifting then ends the touch
		// without scoring.
		press(0, MotionEvent.ACTION_DOWN);
		assertEquals(2, cube(1).getCurrentTileIndex()); // hint: would repeat {0, 1}
		press(0, MotionEvent.ACTION_UP);
		// 0 to 5 to 8 steps diagonally each time and sums 4 + 3 + 2 = 9, adding 20 to the earlier
		// 12.
		touch(0, 5, 8); // (1 + 1 + 3) x2 x2
		assertEquals("32", text(R.id.tv_score));
		// Cells 10 and 13 are diagonal neighbours summing 7 + 2 = 9. DD makes the base 2 + 1 = 3
		// with no multiplier, so 32 + 3 = 35.
		touch(10, 13); // 2 + 1
		assertEquals("35", text(R.id.tv_score));
	}

	private void play(String round, String board, int target) {
		// setup takes the activity through create, start and resume.
		game = Robolectric.buildActivity(NumbsGameActivity.class, intent(round, board, target)).setup().get();
	}

	private Intent intent(String round, String board, int target) {
		// The game id g1 and the opponent are fixed, and solutions_info is always 4, which matches
		// BOARD.
		return new Intent(context(), NumbsGameActivity.class).putExtra("game_id", "g1").putExtra("opponent_username", "rival")
				.putExtra("round_info", round).putExtra("board_info", board).putExtra("target_info", target).putExtra("solutions_info", 4);
	}

	private static void idle(long millis) {
		// Moves the main looper's clock forward and runs every task due in that span, so timers
		// advance without waiting in real time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private void back() {
		// Sends a down and then an up event, as a real key press arrives.
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	private String text(int id) {
		return ((TextView) game.findViewById(id)).getText().toString();
	}

	/** The cube at cell row * 4 + column. */
	private static NumbsGameCubeSprite cube(int cell) {
		// Scans only the current scene's direct children. Returns null when no cube sits at that
		// cell, and callers then dereference it.
		Scene scene = NumbsSceneManager.getInstance().getCurrentScene();
		for (int i = 0; i < scene.getChildCount(); i++) {
			if (scene.getChildByIndex(i) instanceof NumbsGameCubeSprite) {
				NumbsGameCubeSprite cube = (NumbsGameCubeSprite) scene.getChildByIndex(i);
				if (cube.getRow() * 4 + cube.getColumn() == cell)
					return cube;
			}
		}
		return null;
	}

	/** Drags a finger over the cells' cubes on the render view and lifts it on the last. */
	private void touch(int... cells) {
		// The first cell gets ACTION_DOWN and later ones ACTION_MOVE, then the last cell gets
		// ACTION_UP. For example, touch(10, 11) sends down on 10, move on 11 and up on 11.
		for (int i = 0; i < cells.length; i++)
			press(cells[i], i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE);
		press(cells[cells.length - 1], MotionEvent.ACTION_UP);
	}

	private void press(int cell, int action) {
		View view = game.findViewById(R.id.game_board_view);
		NumbsGameCubeSprite cube = cube(cell);
		// Scales camera coordinates to view pixels and flips y, since the scene's y grows upward
		// while the view's grows downward; a cube at scene y 0 lands on the view's bottom edge.
		MotionEvent event = MotionEvent.obtain(0, 0, action, cube.getX() * view.getWidth() / NumbsGameActivity.CAMERA_WIDTH,
				(NumbsGameActivity.CAMERA_HEIGHT - cube.getY()) * view.getHeight() / NumbsGameActivity.CAMERA_HEIGHT, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/** Neighbouring cells, two or more with a bonus among them, that sum to what is left. */
	private static int[] find(List<Integer> path, int left) {
		// A path counts only if at least one of its cubes has a non-empty bonus.
		boolean bonus = false;
		for (int cell : path)
			bonus |= !cube(cell).getBonus().isEmpty();
		if (left == 0)
			return path.size() > 1 && bonus ? path.stream().mapToInt(Integer::intValue).toArray() : null;
		for (int cell = 0; cell < 16; cell++) {
			// -9 is only used for an empty path, where near is never checked.
			int last = path.isEmpty() ? -9 : path.get(path.size() - 1);
			// Neighbours are the up to eight surrounding cells, diagonals included, compared by
			// row cell / 4 and column cell % 4.
			boolean near = Math.abs(last / 4 - cell / 4) <= 1 && Math.abs(last % 4 - cell % 4) <= 1;
			// Skips cubes larger than what is left, cells already in the path and non-neighbours.
			// A dead end removes the cell and tries the next one, so the first path in cell order
			// wins. On BOARD with 10 that path is 4, 8, 12 (4 + 4 + 2, with DC on 12).
			if (cube(cell).getNumber() <= left && !path.contains(cell) && (path.isEmpty() || near)) {
				path.add(cell);
				int[] found = find(path, left - cube(cell).getNumber());
				if (found != null)
					return found;
				path.remove(path.size() - 1);
			}
		}
		// No path completes from this prefix.
		return null;
	}
}
