/*
 * Checks how the app handles pushes depending on which screen is in front. `onTop` sets the
 * device's top task, and `push` delivers a GCM message in two steps: first the RECEIVE broadcast,
 * then the service that the broadcast started. When the game list, a chat, the round results or
 * the round screen of the same game is on top, each test expects that screen to reload and no
 * notification to appear. When another app or an unrelated screen is on top, it expects a
 * notification whose tap intent opens the right screen. Server state is always changed through
 * `post` before the matching push, so the reload the push causes finds the new data.
 */
package welbenix.game.numbs.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import welbenix.game.numbs.NumbsTestCase;
import welbenix.game.numbs.ui.NumbsChatActivity;
import welbenix.game.numbs.ui.NumbsHomeActivity;
import welbenix.game.numbs.ui.NumbsRoundActivity;
import welbenix.game.numbs.ui.NumbsRoundResultsActivity;
import welbenix.game.numbs.ui.NumbsStartGameActivity;
import welbenix.game.numbs.util.NumbsUtil;
import welbenix.game.numbsandroid.R;

public class NumbsPushTest extends NumbsTestCase {

	/**
	 * Robolectric's shadow of the application, from which the tests read the services and
	 * activities that were started, in order.
	 */
	static ShadowApplication app() {
		return shadowOf(RuntimeEnvironment.getApplication());
	}

	/** The device's top task shows this screen. */
	static void onTop(String pkg, String cls) {
		// The task list is replaced by this single task rather than added to, so each call
		// overrides the screen set by an earlier one.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(pkg, cls);
		shadowOf((ActivityManager) context().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}

	static void onTop(Activity screen) {
		// Builds the component from the app's own package and the activity's runtime class, which
		// is what a real top task reports for that screen.
		onTop(context().getPackageName(), screen.getClass().getName());
	}

	/** Delivers a push as GCM does: the RECEIVE broadcast to the app, then the service its receiver started. */
	static void push(String message, String... params) throws Exception {
		// `params` is read as name/value pairs; for example ("event", "games/create") becomes
		// {"event":"games/create"}, and an odd count throws at `params[i + 1]`.
		JSONObject json = new JSONObject();
		for (int i = 0; i < params.length; i += 2)
			json.put(params[i], params[i + 1]);
		// The broadcast is limited to the app's package and carries the app's package as its
		// category; the text goes in "message" and the pairs go in "params" as one JSON string.
		context().sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(context().getPackageName())
				.addCategory(context().getPackageName()).putExtra("message", message).putExtra("params", json.toString()), null);
		// The receiver runs only when the main looper is idled, so the check for a started service
		// must come after this line.
		shadowOf(Looper.getMainLooper()).idle();
		Intent service = app().getNextStartedService();
		// If the receiver started no service, the push ends here; otherwise the started intent is
		// run through `NumbsGCMNotificationService` with flags 0 and start id 1.
		if (service != null)
			Robolectric.buildIntentService(NumbsGCMNotificationService.class, service).create().startCommand(0, 1);
	}

	static NotificationManager notifications() {
		return (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** A game between a and b, matched at random; returns its id. */
	static String game(String a, String b) throws Exception {
		// Both users ask for a random opponent; the second request matches them.
		post("/games/create", "user_id", a);
		post("/games/create", "user_id", b);
		// The id is taken as the first entry of a's "my_turn" list, so a must have no other game
		// there for the result to be this game.
		return post("/games/currents", "user_id", a).getJSONObject("data").getJSONArray("my_turn").getJSONObject(0).getString("id");
	}

	static String text(View v) {
		// Hidden views and their whole subtrees add nothing to the text.
		if (v.getVisibility() != View.VISIBLE)
			return "";
		if (v instanceof TextView)
			return ((TextView) v).getText() + " ";
		String s = "";
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				s += text(((ViewGroup) v).getChildAt(i));
		return s;
	}

	/** The list's row that shows the given text. */
	static View row(ListView list, String shows) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is built fresh with no view to recycle, so the returned view is not a child
			// of the list. The match is by substring, and null comes back when no row matches.
			View row = list.getAdapter().getView(i, null, list);
			if (text(row).contains(shows))
				return row;
		}
		return null;
	}

	/**
	 * With a launcher on top, an invitation push must become a notification and also mark the game
	 * list for reload.
	 */
	@Test
	public void anotherAppInFrontGetsANotificationThatOpensTheFirstScreen() throws Exception {
		signIn(signUp("ana"), "ana");
		onTop("com.android.launcher", "com.android.launcher.Launcher");
		push("bob invites you to a game", "event", "games/create");
		waitFor(() -> shadowOf(notifications()).size() == 1);
		Notification n = shadowOf(notifications()).getAllNotifications().get(0);
		assertEquals("bob invites you to a game", shadowOf(n).getContentText());
		assertTrue(NumbsUtil.isReloadNeeded(context()));
		// Sending the tap intent records the activity it starts, which Home must be.
		n.contentIntent.send();
		assertEquals(NumbsHomeActivity.class.getName(), app().getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * With the game list on top, four kinds of game event must each reload the list in place and
	 * never post a notification.
	 */
	@Test
	public void gameListReloadsOnGameEvents() throws Exception {
		String ana = signUp("ana"), bob = signUp("bob");
		signIn(ana, "ana");
		// Ana alone in the random queue makes the list show a waiting row, which marks the first
		// load as done.
		post("/games/create", "user_id", ana);
		NumbsStartGameActivity screen = open(Robolectric.buildActivity(NumbsHomeActivity.class).setup().get(), NumbsStartGameActivity.class);
		ListView list = (ListView) screen.findViewById(R.id.lv_start_game);
		waitFor(() -> row(list, screen.getString(R.string.str_waiting_random_opponent)) != null);
		onTop(screen);

		// Bob's request matches Ana's, so the game and its id exist only from this point on.
		post("/games/create", "user_id", bob);
		push("New game against bob", "event", "games/create");
		waitFor(() -> row(list, "bob") != null);
		String g = post("/games/currents", "user_id", ana).getJSONObject("data").getJSONArray("my_turn").getJSONObject(0).getString("id");

		post("/messages/message", "game_id", g, "user_id", bob, "message", "hi");
		// A chat push for the game must show the pending-chat mark on that game's row.
		push("bob: hi", "event", "messages/message", "game_id", g, "oponent_id", bob, "oponent_name", "bob", "message", "hi");
		waitFor(() -> row(list, "bob").findViewById(R.id.iv_pending_chat).getVisibility() == View.VISIBLE);

		// Both players report round 1, so the game moves to round 2.
		post("/games/report", "game_id", g, "round", "1", "user_id", ana, "score", "4", "combinations", "[]");
		post("/games/report", "game_id", g, "round", "1", "user_id", bob, "score", "5", "combinations", "[]");
		push("bob played round 1", "event", "games/report", "game_id", g);
		waitFor(() -> text(row(list, "bob")).contains("Round 2"));

		// Bob cancels, so Ana's game must be listed under a completed win.
		post("/games/cancel", "game_id", g, "user_id", bob);
		push("bob resigned", "event", "games/cancel", "game_id", g);
		waitFor(() -> row(list, screen.getString(R.string.str_completeted_win)) != null);
		assertEquals(0, shadowOf(notifications()).size());
	}

	/**
	 * A chat that is open for the same game must add each pushed message to its list, and must
	 * neither drop nor repeat a message that arrives while its first load is still held back.
	 */
	@Test
	public void chatOfThatGameShowsTheNewMessage() throws Exception {
		String ana = signUp("ana"), bob = signUp("bob");
		String g = game(bob, ana);
		signIn(ana, "ana");
		CountDownLatch hold = holdTasks();
		NumbsChatActivity chat = Robolectric.buildActivity(NumbsChatActivity.class,
				new Intent(context(), NumbsChatActivity.class).putExtra("gameId", g).putExtra("opponentUsername", "bob")).setup().get();
		ListView messages = (ListView) chat.findViewById(R.id.lv_chat);
		onTop(chat);
		post("/messages/message", "game_id", g, "user_id", bob, "message", "hi ana");
		push("bob: hi ana", "event", "messages/message", "game_id", g, "oponent_id", bob, "oponent_name", "bob", "message", "hi ana"); // before the chat has loaded
		// Only after the push are the held tasks released, so the chat's load runs after the
		// message is on the server; exactly one row proves it was listed once.
		hold.countDown();
		waitFor(() -> messages.getAdapter() != null);
		assertEquals(1, messages.getAdapter().getCount());

		post("/messages/message", "game_id", g, "user_id", bob, "message", "and bye");
		push("bob: and bye", "event", "messages/message", "game_id", g, "oponent_id", bob, "oponent_name", "bob", "message", "and bye");
		// With the chat loaded, the second push must add a second row that shows Bob's message on
		// the friend's side.
		waitFor(() -> messages.getAdapter().getCount() == 2);
		View row = messages.getAdapter().getView(1, null, messages);
		assertEquals("and bye", ((TextView) row.findViewById(R.id.tv_friend_message)).getText().toString());
		assertEquals(0, shadowOf(notifications()).size());
	}

	/**
	 * A chat push for one game while the round screen of another game is on top must notify, and
	 * the tap must open the chat of the pushed game.
	 */
	@Test
	public void chatMessageOnAnotherScreenGetsANotificationThatOpensThatChat() throws Exception {
		String ana = signUp("ana"), bob = signUp("bob"), carl = signUp("carl");
		String g = game(bob, ana), other = game(carl, ana);
		signIn(ana, "ana");
		NumbsRoundActivity round = Robolectric.buildActivity(NumbsRoundActivity.class, new Intent(context(), NumbsRoundActivity.class)
				.putExtra("gameId", other).putExtra("opponentUsername", "carl").putExtra("opponentId", carl).putExtra("pendingMessage", "0"))
				.setup().get();
		onTop(round);

		post("/messages/message", "game_id", g, "user_id", bob, "message", "hi ana");
		push("bob: hi ana", "event", "messages/message", "game_id", g, "oponent_id", bob, "oponent_name", "bob", "message", "hi ana");
		waitFor(() -> shadowOf(notifications()).size() == 1);
		Notification n = shadowOf(notifications()).getAllNotifications().get(0);
		assertEquals("bob: hi ana", shadowOf(n).getContentText());
		n.contentIntent.send();
		Intent tap = app().getNextStartedActivity();
		// The chat is built only from the tapped intent, so that intent alone must carry the game
		// id and Bob's name.
		NumbsChatActivity chat = Robolectric.buildActivity(NumbsChatActivity.class, tap).setup().get();
		assertEquals("bob", ((TextView) chat.findViewById(R.id.tv_title)).getText().toString());
		ListView messages = (ListView) chat.findViewById(R.id.lv_chat);
		waitFor(() -> messages.getAdapter() != null && text(messages.getAdapter().getView(0, null, messages)).contains("hi ana"));
	}

	/**
	 * Report pushes must refresh the round results and then the round screen of the same game, in
	 * place.
	 */
	@Test
	public void reportReloadsTheRoundResultsAndTheRoundScreenOfThatGame() throws Exception {
		String ana = signUp("ana"), bob = signUp("bob");
		String g = game(bob, ana);
		signIn(ana, "ana");
		NumbsRoundResultsActivity results = Robolectric.buildActivity(NumbsRoundResultsActivity.class,
				new Intent(context(), NumbsRoundResultsActivity.class).putExtra("game_id", g).putExtra("game_round", 0)
						.putExtra("opponent_username", "bob").putExtra("opponent_facebook_id", "").putExtra("round_info", "Round 1")
						.putExtra("player_score", 0).putExtra("game_target", 10)).setup().get();
		ListView combinations = (ListView) results.findViewById(R.id.lv_round_combinations);
		// The header is row 0 of the combinations list.
		View header = combinations.getAdapter().getView(0, null, combinations);
		// The first load has ended once the opponent's area has no click listener, and the screen
		// then shows that it is waiting for Bob.
		waitFor(() -> !header.findViewById(R.id.ll_player2).hasOnClickListeners());
		assertEquals(View.VISIBLE, header.findViewById(R.id.tv_waiting).getVisibility());
		onTop(results);

		post("/games/report", "game_id", g, "round", "1", "user_id", bob, "score", "5", "combinations", "[]");
		push("bob played round 1", "event", "games/report", "game_id", g);
		// After Bob's report, the push must hide the waiting text.
		waitFor(() -> header.findViewById(R.id.tv_waiting).getVisibility() == View.GONE);

		NumbsRoundActivity round = Robolectric.buildActivity(NumbsRoundActivity.class, new Intent(context(), NumbsRoundActivity.class)
				.putExtra("gameId", g).putExtra("opponentUsername", "bob").putExtra("opponentId", bob).putExtra("pendingMessage", "0"))
				.setup().get();
		TextView opponentScore = (TextView) round.findViewById(R.id.tv_opponent_score);
		// The round screen opens with Bob's round 1 score of 5.
		waitFor(() -> opponentScore.getText().toString().equals("5"));
		onTop(round);

		post("/games/report", "game_id", g, "round", "2", "user_id", bob, "score", "6", "combinations", "[]");
		push("bob played round 2", "event", "games/report", "game_id", g);
		// After Bob's round 2 report of 6, the shown score is the total: 5 + 6 = 11.
		waitFor(() -> opponentScore.getText().toString().equals("11"));
		assertEquals(0, shadowOf(notifications()).size());
	}

	/**
	 * With no user signed in, a push must start no service, post no notification and leave the
	 * reload flag unset.
	 */
	@Test
	public void pushWithNoUserStoredIsDropped() throws Exception {
		onTop("com.android.launcher", "com.android.launcher.Launcher");
		push("bob invites you to a game", "event", "games/create");
		assertNull(app().getNextStartedService());
		assertEquals(0, shadowOf(notifications()).size());
		assertFalse(NumbsUtil.isReloadNeeded(context()));
	}
}
