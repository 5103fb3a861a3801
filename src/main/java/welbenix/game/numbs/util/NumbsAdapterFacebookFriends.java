package welbenix.game.numbs.util;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import welbenix.game.numbsandroid.R;

/**
 * extends ArrayAdapter<br/>
 * shows headers between friends, gives also delegates (play match, invite)
 * 
 */
public class NumbsAdapterFacebookFriends extends ArrayAdapter<N_FBFriend> {

	/**
	 * The fonts are fetched once per adapter and shared by all rows.
	 */
	private final Typeface tf_HelveticaRoundedBold;
	private final Typeface tf_HelveticaMedium;
	private final ArrayList<N_FBFriend> al_fb_friends;
	private final Context mContext;
	/**
	 * Set through setDelegate. The play and invite click handlers call it directly when tapped.
	 */
	private OnButtonClickListener listener;

	public NumbsAdapterFacebookFriends(Context mContext, int textViewResourceId,
			ArrayList<N_FBFriend> al_fb_friends) {
		super(mContext, textViewResourceId, al_fb_friends);
		this.mContext = mContext;
		this.al_fb_friends = al_fb_friends;
		tf_HelveticaRoundedBold = NumbsUtil.getRoundedBoldFont(this.mContext);
		tf_HelveticaMedium = NumbsUtil.getMediumFont(this.mContext);
	}

	/**
	 * Header rows are type 0 and friend rows type 1. The ListView only hands back a convertView of
	 * the same type, so each branch of getView can cast the tag to its own holder.
	 */
	@Override
	public int getItemViewType(int position) {

		N_FBFriend fbFriend = al_fb_friends.get(position);

		if (fbFriend.isHeaderRow())
			return 0;
		else
			return 1;
	}

	/**
	 * This must match the two values returned by getItemViewType.
	 */
	@Override
	public int getViewTypeCount() {

		return 2;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		N_FBFriend fbFriend = al_fb_friends.get(position);

		View vg_row;

		// for the pictures
		NFBF_Friend friendFb;

		// inflate the correct layout
		if (fbFriend.isFriendRow()) {

			// A row reporting isFriendRow is cast to NFBF_Friend; any other row is cast to
			// NFBF_Header.
			friendFb = (NFBF_Friend) fbFriend;

			// get the correct layout
			ViewHolderRow vh_row;

			// when the view is NULL, then create a new one
			if (convertView == null) {

				vg_row = LayoutInflater.from(mContext).inflate(R.layout.row_friend, null);
				vh_row = new ViewHolderRow();

				// get the background for the potential coloring
				vh_row.ll_bg_trans = (LinearLayout) vg_row.findViewById(R.id.ll_bg_trans);

				// user picture
				vh_row.siv_profile_picture = (NumbsImageViewRounded) vg_row.findViewById(R.id.siv_player_picture);
				vh_row.siv_profile_picture.setCornerPixels(mContext.getResources().getInteger(
						R.integer.corner_pixels_sg_pic));
				vh_row.siv_profile_picture.setSquareTR(true);
				vh_row.siv_profile_picture.setSquareBR(true);

				// user name
				vh_row.tv_name = (TextView) vg_row.findViewById(R.id.tv_player_name);
				vh_row.tv_name.setTypeface(tf_HelveticaRoundedBold);

				// username
				vh_row.tv_username = (TextView) vg_row.findViewById(R.id.tv_player_username);
				vh_row.tv_username.setTypeface(tf_HelveticaMedium);

				// invite button
				vh_row.btn_invite = (Button) vg_row.findViewById(R.id.btn_invite);
				vh_row.btn_invite.setTypeface(tf_HelveticaRoundedBold);

				// play button
				vh_row.btn_play = (Button) vg_row.findViewById(R.id.btn_play);
				vh_row.btn_play.setTypeface(tf_HelveticaRoundedBold);

				// store the holder with the view.
				vg_row.setTag(vh_row);
			} else {
				vg_row = convertView;
				// we've just avoided calling findViewById() on resource everytime
				vh_row = (ViewHolderRow) vg_row.getTag();
			}

			/*
			 * show either play and username or invite
			 */
			if (friendFb.isInNumbs()) {
				// even if the user has a last name set, use only the first
				// name
				String name = friendFb.getName();
				// Splits on runs of whitespace, e.g. "Ann Lee" gives "Ann". A single-word name is
				// kept as it is.
				String[] splitName = name.split("\\s+");
				if (splitName.length > 1)
					name = splitName[0];
				vh_row.tv_name.setText(name);

				// show the full name in the username text view
				vh_row.tv_username.setVisibility(View.VISIBLE);
				vh_row.tv_username.setText(friendFb.getName());

				// play button
				vh_row.btn_play.setVisibility(View.VISIBLE);
				// Both buttons get an explicit visibility in each branch, because the recycled row
				// may come from the other case.
				vh_row.btn_invite.setVisibility(View.GONE);

				// attach the listener to the button
				vh_row.btn_play.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// position is the final parameter captured at bind time. A new listener is
						// attached on every bind, so a recycled button reports its current row.
						listener.onPlayButtonClick(position);

					}
				});
			} else {
				vh_row.tv_username.setVisibility(View.GONE);

				// shows the name of the opponent
				vh_row.tv_name.setText(friendFb.getName());

				// invite button
				vh_row.btn_invite.setVisibility(View.VISIBLE);

				// attach the listener to the button
				vh_row.btn_invite.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						listener.onInviteButtonClick(position);
					}
				});

				// play button
				vh_row.btn_play.setVisibility(View.GONE);
			}

			/*
			 * figure out where to get fb picture from or use the silhouette
			 */
			if (friendFb.isSilhouete()) {
				vh_row.siv_profile_picture.setBackgroundResource(R.drawable.ic_avatar);
				// clears the photo a recycled row may still show for another friend
				vh_row.siv_profile_picture.setImageResource(0);
			} else {
				// The picture is requested from the Graph API by Facebook id at 176x156.
				vh_row.siv_profile_picture.setImageUrl("https://graph.facebook.com/" + friendFb.getFacebookId()
						+ "/picture?width=176&height=156");
			}

			/*
			 * modify background (top item, bottom item or default listing)
			 */
			setBackgroundParams(friendFb.getTypeRow(), vh_row.ll_bg_trans);
		} else {

			NFBF_Header friendH = (NFBF_Header) fbFriend;
			// get the correct layout
			ViewHolderHeader vh_header;
			// when the view is NULL, then create a new one
			if (convertView == null) {

				// Header rows inflate their own layout and carry a ViewHolderHeader tag.
				vg_row = LayoutInflater.from(mContext).inflate(R.layout.row_friend_header, null);
				vh_header = new ViewHolderHeader();

				// header text view
				vh_header.tv_header = (TextView) vg_row.findViewById(R.id.tv_header);
				vh_header.tv_header.setTypeface(tf_HelveticaRoundedBold);

				// store the holder with the view.
				vg_row.setTag(vh_header);
			} else {
				vg_row = convertView;
				// we've just avoided calling findViewById() on resource everytime
				vh_header = (ViewHolderHeader) vg_row.getTag();
			}

			// sets the header text
			vh_header.tv_header.setText(friendH.getHeader());
		}

		// return the inflated layout
		return vg_row;
	}

	/**
	 * Maps typeRow to background, padding and margins so consecutive rows form one box. 0 is the
	 * top with 8 above, 1 the middle with no vertical margins, and 2 the bottom with 20 below. Any
	 * other value is a standalone box with 8 above and 50 below.
	 */
	private void setBackgroundParams(int typeRow, LinearLayout ll_background) {

		// how much margin separates the list and the edge
		int sideMargins = mContext.getResources().getInteger(R.integer.sg_turn_margin);

		// how much padding inside the box (all around)
		int sidePadding = mContext.getResources().getInteger(R.integer.sg_turn_padding_lr);
		// This is the padding used between rows inside one box. The outer edges of a box use
		// sidePadding instead.
		int tbPadding = mContext.getResources().getInteger(R.integer.sg_turn_padding_tb);

		// LayoutParams reference again to be able to set the margin while adding the background
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		// first item of a bunch --> rounded corners top
		if (typeRow == 0) {
			// background
			ll_background.setBackgroundResource(R.drawable.bg_white_top);
			// padding
			ll_background.setPadding(sidePadding, sidePadding, sidePadding, tbPadding);
			// margin
			params.setMargins(sideMargins, 8, sideMargins, 0);
		}
		// in the middle
		else if (typeRow == 1) {
			// background
			ll_background.setBackgroundResource(R.drawable.bg_white_middle);
			// padding
			ll_background.setPadding(sidePadding, tbPadding, sidePadding, tbPadding);
			// margin
			params.setMargins(sideMargins, 0, sideMargins, 0);
		}
		// last item of a bunch --> rounded corners bottom
		else if (typeRow == 2) {
			// background
			ll_background.setBackgroundResource(R.drawable.bg_white_bottom);
			// padding
			ll_background.setPadding(sidePadding, tbPadding, sidePadding, sidePadding);
			// margin
			params.setMargins(sideMargins, 0, sideMargins, 20);

		}
		// default row
		else {
			// background
			ll_background.setBackgroundResource(R.drawable.bg_white_default);
			// padding
			ll_background.setPadding(sidePadding, sidePadding, sidePadding, sidePadding);
			// margin
			params.setMargins(sideMargins, 8, sideMargins, 50);
		}
		// The params are built fresh and replace those of the recycled row.
		ll_background.setLayoutParams(params);
	}

	/**
	 * Replaces any earlier listener. A click uses whichever listener is set at the moment of the
	 * tap.
	 */
	public void setDelegate(OnButtonClickListener listener) {

		this.listener = listener;
	}

	/**
	 * Receives the adapter position of the clicked row, and that position counts header rows too.
	 */
	public interface OnButtonClickListener {

		void onInviteButtonClick(int position);

		void onPlayButtonClick(int position);
	}

	/**
	 * contains all views in a row for the header in the list
	 * 
	 * 
	 */
	public static class ViewHolderHeader {

		// text view
		protected TextView tv_header;
	}

	/**
	 * contains all views in a row<br/>
	 * default shows play game button and player name, on top, there is also a shortened name of the
	 * player<br/>
	 * but when the player is not known, there will only be the invite button with full player name
	 * showing
	 * 
	 */
	public static class ViewHolderRow {

		// user picture
		protected NumbsImageViewRounded siv_profile_picture;

		// user name
		protected TextView tv_name;

		// username
		protected TextView tv_username;

		// invite button
		protected Button btn_invite;

		// play button
		protected Button btn_play;

		// game background
		protected LinearLayout ll_bg_trans;
	}
}
