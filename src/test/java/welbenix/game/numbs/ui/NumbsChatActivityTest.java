/*
 * Checks the chat between two players of one game. Bob sends two messages, the second while his
 * chat reloads after a pause and resume. Alice's round screen then shows the unread mark, and her
 * chat shows Bob's first message with its date. When she comes back, the mark clears. `row` turns
 * a chat row into the three fields date, own message and friend's message, so one string
 * comparison checks both content and side.
 */
package welbenix.game.numbs.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static welbenix.game.numbs.ui.NumbsRoundActivityTest.text;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import welbenix.game.numbs.NumbsTestCase;
import welbenix.game.numbsandroid.R;

public class NumbsChatActivityTest extends NumbsTestCase {

	/** The date, my message and their message of a chat row, each only if shown. */
	static String row(ListView lv, int i) {
		View row = lv.getAdapter().getView(i, null, lv);
		String s = "";
		// Hidden fields add empty segments, so Bob's message seen by Alice with its date reads
		// "|<date>||good luck".
		for (int id : new int[] { R.id.tv_message_date, R.id.tv_my_message, R.id.tv_friend_message })
			s += "|" + (row.findViewById(id).getVisibility() == View.VISIBLE ? text(row.findViewById(id)) : "");
		return s;
	}

	@Test
	public void aMessageShowsInTheOpponentsChatWithItsTimeAndTheUnreadMarkClearsOnceRead() throws Exception {
		// The returned ids are used as Alice's, Bob's and the game's, in that order.
		String[] g = NumbsRoundActivityTest.newGame();
		NumbsRoundActivity bobRound = NumbsRoundActivityTest.openGame(g[1], "bob", g[2]).get();
		bobRound.findViewById(R.id.btn_chat).performClick();
		ActivityController<NumbsChatActivity> bc = Robolectric.buildActivity(NumbsChatActivity.class, shadowOf(bobRound).getNextStartedActivity()).setup();
		NumbsChatActivity bob = bc.get();
		ListView bobChat = (ListView) bob.findViewById(R.id.lv_chat);
		waitFor(() -> bobChat.getAdapter() != null);
		((EditText) bob.findViewById(R.id.et_message)).setText("good luck");
		long sentAt = System.currentTimeMillis();
		bob.findViewById(R.id.btn_send_message).performClick();
		// Waits until the first row shows a date, which means the sent message came back from the
		// server.
		waitFor(() -> !row(bobChat, 0).startsWith("||"));
		bc.pause().resume(); // bob leaves, comes back and writes again while the chat reloads
		((EditText) bob.findViewById(R.id.et_message)).setText("see you");
		bob.findViewById(R.id.btn_send_message).performClick();

		ActivityController<NumbsRoundActivity> rc = NumbsRoundActivityTest.openGame(g[0], "alice", g[2]);
		NumbsRoundActivity round = rc.get();
		// Alice's round screen must show the pending-chat mark for Bob's unread messages.
		assertEquals(View.VISIBLE, round.findViewById(R.id.iv_pending_chat).getVisibility());
		round.findViewById(R.id.btn_chat).performClick();
		// The round screen is paused while the chat is open, as it would be behind it.
		rc.pause();
		NumbsChatActivity chat = open(round, NumbsChatActivity.class);
		ListView lv = (ListView) chat.findViewById(R.id.lv_chat);
		waitFor(() -> lv.getAdapter() != null);
		SimpleDateFormat f = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
		String shown = row(lv, 0);
		// The server's timestamp may fall in the minute after `sentAt`, so either minute is
		// accepted; for example, a send at 12:34:59.9 can show as 12:35.
		assertTrue(shown, shown.equals("|" + f.format(new Date(sentAt)) + "||good luck") || shown.equals("|" + f.format(new Date(sentAt + 60000)) + "||good luck"));

		chat.onBackPressed();
		// Returns `RESULT_OK` from the chat before the round screen resumes.
		shadowOf(round).receiveResult(chat.getIntent(), Activity.RESULT_OK, null);
		rc.resume();
		// Having read the chat, Alice no longer sees the unread mark.
		assertEquals(View.GONE, round.findViewById(R.id.iv_pending_chat).getVisibility());
		assertEquals(1, ((ViewGroup) round.findViewById(R.id.ll_round3)).getChildCount());
	}
}
