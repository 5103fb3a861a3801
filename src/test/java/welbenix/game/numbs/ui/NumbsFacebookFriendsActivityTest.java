/*
 * Checks the Facebook friends screen, opened from the first row of the create-game menu. It lists
 * friends who play Numbs with a play button and the others with an invite button. Play asks for
 * confirmation and sends a game invitation, while invite opens a Facebook feed dialog. Further
 * tests check that a load cut short by a pause is redone on resume, and that a recycled row of a
 * friend without a picture does not keep the previous friend's photo.
 */
package welbenix.game.numbs.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.facebook.Session;
import com.facebook.widget.WebDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

import welbenix.game.numbs.NumbsTestCase;
import welbenix.game.numbs.util.NFBF_Friend;
import welbenix.game.numbs.util.N_FBFriend;
import welbenix.game.numbs.util.NumbsAdapterFacebookFriends;
import welbenix.game.numbs.util.NumbsUtil;
import welbenix.game.numbsandroid.R;

public class NumbsFacebookFriendsActivityTest extends NumbsTestCase {

	private static String registerFacebook(String fbId, String name) throws JSONException {
		// A Facebook account uses the Facebook id as its username and an address built from it,
		// and the call returns the server's user id.
		return post("/users/mobile_register", "username", fbId, "name", name, "email", fbId + "@facebook.com", "type", "facebook",
				"device_token", "").getJSONObject("data").getString("user_id");
	}

	@Test
	public void playChallengesAFriendWhoPlaysAndInviteOpensTheFeedDialog() throws Exception {
		signIn(signUp("ann"), "ann");
		// Makes 1001 the Facebook user.
		Session.setUser("1001", "Ann Lee", "ann.lee");
		String bob = registerFacebook("2002", "Bob Ray");
		// Bob logs in once while Cleo is only registered; the list then puts Bob in the play
		// section and Cleo in the invite section.
		post("/users/mobile_login", "username", "2002", "type", "facebook", "device_token", "");
		registerFacebook("3003", "Cleo Day");

		NumbsCreateGameActivity create = Robolectric.buildActivity(NumbsCreateGameActivity.class).setup().get();
		shadowOf((ListView) create.findViewById(R.id.lv_create_games)).performItemClick(0);
		waitFor(() -> shadowOf(create).peekNextStartedActivity() != null);
		NumbsFacebookFriendsActivity friends = open(create, NumbsFacebookFriendsActivity.class);
		ListView list = (ListView) friends.findViewById(R.id.lv_fb_friends);
		waitFor(() -> list.getAdapter() != null);
		// Rows are built so that the shadow can search their text. The invite heading at index 2
		// leaves only Bob between the two headings.
		shadowOf(list).populateItems();
		assertEquals(0, shadowOf(list).findIndexOfItemContainingText("Friends on Numbs"));
		assertEquals(2, shadowOf(list).findIndexOfItemContainingText("Invite to Numbs"));

		View bobRow = shadowOf(list).findItemContainingText("Bob Ray");
		assertEquals(View.GONE, bobRow.findViewById(R.id.btn_invite).getVisibility());
		bobRow.findViewById(R.id.btn_play).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Invite Bob Ray to a game?", shadowOf(confirm).getMessage().toString());
		// Confirming the challenge must mark the game list for reload and leave one invitation
		// from Ann pending for Bob.
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> NumbsUtil.isReloadNeeded(friends));
		JSONArray invitations = post("/games/pending_accept", "user_id", bob).getJSONArray("pending_accept");
		assertEquals(1, invitations.length());
		assertEquals("ann", invitations.getJSONObject(0).getString("opponent_name"));

		View cleoRow = shadowOf(list).findItemContainingText("Cleo Day");
		assertEquals(View.GONE, cleoRow.findViewById(R.id.btn_play).getVisibility());
		// Cleo has only an invite button, and it must open a Facebook feed dialog on screen.
		cleoRow.findViewById(R.id.btn_invite).performClick();
		Dialog feed = ShadowDialog.getLatestDialog();
		assertTrue(feed instanceof WebDialog);
		assertTrue(feed.isShowing());
	}

	@Test
	public void aFriendListCancelledByAPauseLoadsOnResume() throws Exception {
		signIn(signUp("ann"), "ann");
		registerFacebook("2002", "Bob Ray");
		Intent intent = new Intent(context(), NumbsFacebookFriendsActivity.class).putExtra("access_token", "token");
		// The screen is paused while its friend list loads; the list must still appear after it
		// resumes.
		ListView list = (ListView) pausedWhileLoading(NumbsFacebookFriendsActivity.class, intent).findViewById(R.id.lv_fb_friends);
		waitFor(() -> list.getAdapter() != null);
	}

	@Test
	public void aFriendWithoutPictureDoesNotKeepThePhotoOfTheRecycledRow() {
		NFBF_Friend bob = new NFBF_Friend();
		bob.setName("Bob Ray");
		bob.setFacebookId("2002");
		NFBF_Friend cleo = new NFBF_Friend();
		cleo.setName("Cleo Day");
		cleo.setSilhouete(true);
		// Bob has a Facebook id, while Cleo is flagged as having only a silhouette.
		NumbsAdapterFacebookFriends adapter = new NumbsAdapterFacebookFriends(context(), 0,
				new ArrayList<N_FBFriend>(Arrays.asList(bob, cleo)));
		ListView list = new ListView(context());
		View row = adapter.getView(0, null, list);
		ImageView picture = (ImageView) row.findViewById(R.id.siv_player_picture);
		// Bob's photo, once loaded
		picture.setImageDrawable(new BitmapDrawable(context().getResources(), Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
		// Row 0's view is reused for Cleo, and she has no picture, so the image must come out
		// empty.
		adapter.getView(1, row, list);
		assertNull(picture.getDrawable());
	}
}
