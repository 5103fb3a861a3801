/*
 * Checks the statistics, per-opponent record and leaderboard screens under Robolectric against the
 * game server that NumbsTestCase's post helper reaches. Each test signs players up and plays whole
 * games on the server with finishGame. It then signs one player in, opens a screen and waits for
 * the screen's asynchronous load. Last, it compares the shown text with numbers traced from the
 * reported scores. Challenges go from a list row through the confirm dialog, and confirmChallenge
 * checks the server side. BillingStore's owned purchases are static, so a premium mark set in one
 * test stays until something clears it.
 */
package welbenix.game.numbs.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.BillingStore;
import com.sun.net.httpserver.HttpServer;


import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import welbenix.game.numbs.NumbsTestCase;
import welbenix.game.numbs.util.NumbsUtil;
import welbenix.game.numbsandroid.R;

public class NumbsStatisticsActivityTest extends NumbsTestCase {

	/** Two combinations a round, scoring 10 and 2 (12); the other side scores 2. */
	private static final String BIG = "[[3,[4,\"TD\"],[2,\"DC\"]],[5,7]]", SMALL = "[[5,7]]";

	/** Plays a whole game between a and b on the server, each reporting the same combinations every round. */
	private static String finishGame(String a, String comboA, String b, String comboB) throws JSONException {
		post("/games/create", "user_id", a, "opponent_id", b, "invitation_type", "premium");
		// Takes the first invitation pending for b, so this test relies on the new invitation
		// being listed first.
		String invitation = post("/games/pending_accept", "user_id", b).getJSONArray("pending_accept").getJSONObject(0).getString("invitation_id");
		post("/games/accept_reject_invitation", "user_id", b, "invitation_id", invitation, "accept_game", "1");
		// The new game is looked up as the first entry in a's my_turn list; another game waiting
		// on a's turn ahead of it would be played instead.
		String game = post("/games/currents", "user_id", a).getJSONObject("data").getJSONArray("my_turn").getJSONObject(0).getString("id");
		// Three rounds, with a reporting before b in each. If ann plays BIG against bob playing
		// SMALL, the game ends 3 x 12 = 36 to 3 x 2 = 6, the totals the screens below expect.
		for (int round = 1; round <= 3; round++)
			for (String[] side : new String[][] { { a, comboA }, { b, comboB } })
				post("/games/report", "game_id", game, "round", String.valueOf(round), "user_id", side[0],
						"score", side[1].equals(BIG) ? "12" : "2", "combinations", side[1]);
		return game;
	}

	/**
	 * Reads the text of a TextView found by id under parent; an id that is missing there, or that
	 * belongs to a view of another type, throws.
	 */
	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** Confirms the challenge dialog and checks that the opponent sees the invitation from the user. */
	private static void confirmChallenge(String question, String opponent, String from) throws JSONException {
		// The dialog that the row click opened, asking whether to challenge the opponent.
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(question, shadowOf(confirm).getMessage().toString());
		// Confirming sends the invitation; the server is queried only once the latest dialog reads
		// Invitation sent!.
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> "Invitation sent!".equals(latestDialog()));
		// On the invited side, opponent_name names whoever sent the invitation, so it must equal
		// the challenger's name; the first pending invitation is expected to be this one.
		JSONArray invitations = post("/games/pending_accept", "user_id", opponent).getJSONArray("pending_accept");
		assertEquals(from, invitations.getJSONObject(0).getString("opponent_name"));
	}

	/**
	 * Returns the list once its adapter is set; populateItems then builds its rows, and without it
	 * getChildAt finds none.
	 */
	private static ListView loadedList(Activity activity, int id) {
		ListView list = (ListView) activity.findViewById(id);
		waitFor(() -> list.getAdapter() != null);
		shadowOf(list).populateItems();
		return list;
	}

	@Test
	public void premiumUserSeesStatisticsFromFinishedGames() throws Exception {
		String ann = signUp("ann");
		// ann plays BIG, so she wins 36 to 6; the game's Round data gives each round's objective.
		JSONArray rounds = post("/games/get_game_info", "game_id", finishGame(ann, BIG, signUp("bob"), SMALL)).getJSONObject("data").getJSONArray("Round");
		// Expected tv_total_sum: twice each of the three rounds' objectives, added up.
		int targets = 0;
		for (int i = 0; i < 3; i++)
			targets += 2 * rounds.getJSONObject(i).getInt("objective");
		signIn(ann, "ann");
		// A Google account plus an owned practice-mode purchase whose developer payload is
		// account/sku lets the home screen mark ann premium; the wait below ends when isPremium is
		// stored.
		shadowOf(AccountManager.get(context())).addAccount(new Account("ann@gmail.com", "com.google"));
		BillingStore.setOwned("numbs_practice_mode", "ann@gmail.com/numbs_practice_mode");
		NumbsHomeActivity home = Robolectric.buildActivity(NumbsHomeActivity.class).setup().get();
		waitFor(() -> home.getSharedPreferences("USER_NUMBS", Context.MODE_PRIVATE).getBoolean("isPremium", false));
		NumbsStartGameActivity games = open(home, NumbsStartGameActivity.class);

		games.findViewById(R.id.btn_stats).performClick();
		NumbsStatisticsActivity stats = open(games, NumbsStatisticsActivity.class);
		View screen = stats.getWindow().getDecorView();
		// Statistics load asynchronously; a non-empty skill field shows they have arrived.
		waitFor(() -> !text(screen, R.id.tv_skill).isEmpty());
		assertEquals("ann", text(screen, R.id.tv_player_name));
		assertEquals(R.drawable.ic_avatar, shadowOf(((ImageView) screen.findViewById(R.id.siv_player_picture)).getDrawable()).getCreatedFromResId());
		int[] ids = { R.id.tv_skill, R.id.tv_high_round_score, R.id.tv_high_game_score, R.id.tv_high_comb_count, R.id.tv_games_number,
				R.id.tv_wins_number, R.id.tv_losses_number, R.id.tv_draws_number, R.id.tv_best_comb, R.id.tv_swipe_dist, R.id.tv_bonus };
		// From the game above: skill and best game score 36, best round 12, two combinations in a
		// round, one game played and won, and best combination 10.
		String[] expected = { "36", "12", "36", "2", "1", "1", "0", "0", "10", "15", "6" };
		for (int i = 0; i < ids.length; i++)
			assertEquals(expected[i], text(screen, ids[i]));
		assertEquals(String.valueOf(targets), text(screen, R.id.tv_total_sum));
		// The best combination is the first one in BIG, shown as an expression whose result is 10.
		assertEquals("3 + 4x3 + 2(x2)", text(screen, R.id.tv_combination));
		assertEquals("10", text(screen, R.id.tv_result_combination));
	}

	@Test
	public void recordPerOpponentAndRematch() throws Exception {
		// ann beats bob 36 to 6, loses the rematch in which bob plays BIG, and draws 6 to 6 with
		// cleo, both on SMALL. Hence bob's row reads 1 win, 0 draws, 1 loss and cleo's reads 0, 1,
		// 0.
		String ann = signUp("ann"), bob = signUp("bob"), cleo = signUp("cleo");
		finishGame(ann, BIG, bob, SMALL);
		finishGame(bob, BIG, ann, SMALL);
		finishGame(ann, SMALL, cleo, SMALL);
		signIn(ann, "ann");
		// The statistics screen is started directly here, without the premium setup of the first
		// test.
		NumbsStatisticsActivity stats = Robolectric.buildActivity(NumbsStatisticsActivity.class).setup().get();
		stats.findViewById(R.id.btn_game_stats).performClick();
		NumbsGameStatisticsActivity record = open(stats, NumbsGameStatisticsActivity.class);
		ListView list = loadedList(record, R.id.lv_games);
		String[][] rows = { { "bob", "1", "0", "1" }, { "cleo", "0", "1", "0" } };
		for (int i = 0; i < rows.length; i++) {
			View row = list.getChildAt(i);
			assertEquals(rows[i][0], text(row, R.id.tv_player_name));
			assertEquals(rows[i][1], text(row, R.id.tv_wins));
			assertEquals(rows[i][2], text(row, R.id.tv_draws));
			assertEquals(rows[i][3], text(row, R.id.tv_losses));
		}

		// Row 0 is bob, so the click offers him a rematch.
		shadowOf(list).performItemClick(0);
		confirmChallenge("Do you want to play a game with bob?", bob, "ann");
	}

	@Test
	public void leaderboardRanksBySkillAndChallenges() throws Exception {
		String ann = signUp("ann"), bob = signUp("bob");
		// cleo signs up after the game and plays none, so the leaderboard lists ann 36, bob 6,
		// cleo 0, highest skill first.
		finishGame(ann, BIG, bob, SMALL);
		signUp("cleo");
		// bob is signed in, so the challenge from row 0 goes from bob to ann.
		signIn(bob, "bob");
		NumbsStatisticsActivity stats = Robolectric.buildActivity(NumbsStatisticsActivity.class).setup().get();
		stats.findViewById(R.id.btn_top_players).performClick();
		NumbsTopPlayersActivity top = open(stats, NumbsTopPlayersActivity.class);
		ListView list = loadedList(top, R.id.lv_top_players);
		String[][] rows = { { "1", "ann", "36" }, { "2", "bob", "6" }, { "3", "cleo", "0" } };
		for (int i = 0; i < rows.length; i++) {
			View row = list.getChildAt(i);
			assertEquals(rows[i][0], text(row, R.id.tv_player_position));
			assertEquals(rows[i][1], text(row, R.id.tv_player_name));
			assertEquals(rows[i][2], text(row, R.id.tv_player_skill));
		}

		shadowOf(list).performItemClick(0);
		confirmChallenge("Do you want to play a game with ann?", ann, "bob");
	}

	@Test
	public void screensPausedWhileLoadingLoadOnResume() throws Exception {
		String ann = signUp("ann");
		finishGame(ann, BIG, signUp("bob"), SMALL);
		signIn(ann, "ann");
		// Each list screen is built through pausedWhileLoading; loadedList still needs its adapter
		// set and its rows built afterwards.
		loadedList(pausedWhileLoading(NumbsGameStatisticsActivity.class, null), R.id.lv_games);
		loadedList(pausedWhileLoading(NumbsTopPlayersActivity.class, null), R.id.lv_top_players);
	}

	@Test
	public void aChallengeAnsweredWithAPageThatIsNotJsonShowsAnError() throws Exception {
		String ann = signUp("ann");
		finishGame(ann, BIG, signUp("bob"), SMALL);
		signIn(ann, "ann");
		ListView record = loadedList(Robolectric.buildActivity(NumbsGameStatisticsActivity.class).setup().get(), R.id.lv_games);
		ListView top = loadedList(Robolectric.buildActivity(NumbsTopPlayersActivity.class).setup().get(), R.id.lv_top_players);
		// The HttpServer is stopped in finally, even when an assertion fails, so it does not
		// outlive this test.
		HttpServer page = answerWithAPage();
		try {
			// bob's row: the only one in the record, the second on the leaderboard
			for (ListView list : new ListView[] { record, top }) {
				shadowOf(list).performItemClick(list == record ? 0 : 1);
				ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
				// Waits until the question dialog is replaced, then expects the general error text
				// with code -1.
				waitFor(() -> !"Do you want to play a game with bob?".equals(latestDialog()));
				assertEquals(context().getString(R.string.str_general_error) + " (-1)", latestDialog());
			}
		} finally {
			page.stop(0);
		}
		// The failed challenges must leave no reload flagged.
		assertFalse(NumbsUtil.isReloadNeeded(context()));
	}
}
