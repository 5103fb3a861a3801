/*
 * Fills a list of user search results, one row per N_SearchUser, with an avatar, a username and a
 * play button. getView reuses rows through a ViewHolderSearchUser tag. It picks a remote profile
 * picture or the default avatar and hides the play button on the current user's own row. Taps on
 * play go to the OnButtonClickListener given to setDelegate, which must be set before any button
 * is tapped. setBackgroundParams turns each row's typeRow into a background piece, padding and
 * margins, so that consecutive rows join into one card.
 */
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

public class NumbsAdapterSearchUser extends ArrayAdapter<N_SearchUser>{
	
	private final Context mContext;
	
	private final ArrayList<N_SearchUser> al_search_user; 
	/**
	 * Loaded once in the constructor and shared by every row, so the font is not fetched again on
	 * each bind.
	 */
	private final Typeface tf_HelveticaRoundedBold;
	
	/**
	 * Null until setDelegate is called; the play click handler calls it without a null check.
	 */
	private OnButtonClickListener listener;
	
	/**
	 * Receives the adapter position of the row whose play button was tapped.
	 */
	public interface OnButtonClickListener {
        void onPlayButtonClick(int position);
    }
	
	public NumbsAdapterSearchUser(Context context, ArrayList<N_SearchUser> search_users) {
		super(context, 0, search_users);
		
		this.al_search_user = search_users;
		this.mContext = context;
		this.tf_HelveticaRoundedBold = NumbsUtil.getRoundedBoldFont(this.mContext);
	}
	
	
	public static class ViewHolderSearchUser
	{
		protected NumbsImageViewRounded nsiv_player_picture;
		protected TextView tv_username;
		protected Button btn_play;
		protected LinearLayout ll_bg_trans;
	}
	
	@Override
	public int getItemViewType(int position)
	{
		return 0;
	}
	
	/**
	 * One layout only, so a recycled convertView always carries a ViewHolderSearchUser tag.
	 */
	@Override
	public int getViewTypeCount()
	{
		return 1;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		N_SearchUser nsu = al_search_user.get(position);
		View viewRow = convertView;
		
		ViewHolderSearchUser vh_search_user;
		if(viewRow == null)
		{
			LayoutInflater inflater = LayoutInflater.from(mContext);
			viewRow = inflater.inflate(R.layout.row_n_search_user, null);
			
			vh_search_user = new ViewHolderSearchUser();
			vh_search_user.ll_bg_trans = (LinearLayout) viewRow.findViewById(R.id.ll_bg_trans);
			vh_search_user.nsiv_player_picture = (NumbsImageViewRounded) viewRow.findViewById(R.id.nsiv_player_picture);
			// Corners are rounded with a radius from resources, while the top-right and
			// bottom-right corners are left square.
			vh_search_user.nsiv_player_picture.setCornerPixels(mContext.getResources().getInteger(R.integer.corner_pixels_sg_pic));
			vh_search_user.nsiv_player_picture.setSquareTR(true);
			vh_search_user.nsiv_player_picture.setSquareBR(true);
			vh_search_user.tv_username = (TextView) viewRow.findViewById(R.id.tv_username);
			vh_search_user.tv_username.setTypeface(tf_HelveticaRoundedBold);
			vh_search_user.btn_play = (Button) viewRow.findViewById(R.id.btn_play);
			vh_search_user.btn_play.setTypeface(tf_HelveticaRoundedBold);
			
			viewRow.setTag(vh_search_user);
		}
		else
		{
			vh_search_user = (ViewHolderSearchUser) viewRow.getTag();
		}
		
		//Facebook users get their profile picture, everyone else the default avatar
        String fbID = nsu.facebookId;
        // A null id and an empty id both fall back to the default avatar; any other id is placed
        // into a Graph API picture URL requesting 200 by 200.
        if(fbID != null)
        {
        	if(fbID.equals(""))
        	{
        		vh_search_user.nsiv_player_picture.setImageResource(R.drawable.ic_avatar);	
        	}
        	else
        	{
        		vh_search_user.nsiv_player_picture.setImageUrl("https://graph.facebook.com/" + fbID + "/picture?width=200&height=200");
        	}
        }
        else
        {
        	vh_search_user.nsiv_player_picture.setImageResource(R.drawable.ic_avatar);
        }
		
        // A new listener is set on every bind, so a recycled button reports the position it shows
        // now rather than the one it was first created for.
        vh_search_user.btn_play.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				listener.onPlayButtonClick(position);
			}
		});
		
		//Make buttonPlay invisible to the current user
        if(nsu.userId.equals(NumbsUtil.getUserId(mContext)))
        {
        	// nsu.userId must be non-null because equals is called on it; GONE also removes the
        	// button's space from the row.
        	vh_search_user.btn_play.setVisibility(View.GONE);
        }
        else
        {
        	// VISIBLE is set explicitly because a recycled row may still carry GONE from an
        	// earlier bind to the current user.
        	vh_search_user.btn_play.setVisibility(View.VISIBLE);
        }
		
        vh_search_user.tv_username.setText(nsu.username);
		
		// Runs on every bind because the card piece depends on the item, not on the recycled row.
		setBackgroundParams(nsu.typeRow, vh_search_user.ll_bg_trans);
		
		return viewRow;
	}
	
	/**
	 * Maps typeRow to a card piece: 0 is the top, 1 the middle, 2 the bottom, and any other value
	 * a standalone card. Outer card edges take sidePadding and a margin, while edges shared with a
	 * neighbour take tbPadding and no margin. For example, type 1 gets zero top and bottom
	 * margins, so it touches the rows above and below.
	 */
	private void setBackgroundParams(int typeRow, LinearLayout ll_background)
	{
		// Both margin values read the same resource, so vertical and side margins are always equal
		// here. The resource integers go straight to setPadding and setMargins, which take pixels.
		int topBottomMargins = mContext.getResources().getInteger(R.integer.sg_turn_margin);
		int sideMargins = mContext.getResources().getInteger(R.integer.sg_turn_margin);
		int sidePadding = mContext.getResources().getInteger(R.integer.sg_turn_padding_lr);
		int tbPadding = mContext.getResources().getInteger(R.integer.sg_turn_padding_tb);
		
		// A fresh LayoutParams on each call replaces whatever the recycled row had, so no margin
		// from a previous typeRow survives.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		//Turn background white
		if(typeRow == 0)
		{	
			ll_background.setBackgroundResource(R.drawable.bg_white_top);
			ll_background.setPadding(sidePadding, sidePadding, sidePadding, tbPadding);
			params.setMargins(sideMargins, topBottomMargins, sideMargins, 0);
		}
		else if(typeRow == 1)
		{
			ll_background.setBackgroundResource(R.drawable.bg_white_middle);
			ll_background.setPadding(sidePadding, tbPadding, sidePadding, tbPadding);
			params.setMargins(sideMargins, 0, sideMargins, 0);
		}
		else if(typeRow == 2)
		{
			ll_background.setBackgroundResource(R.drawable.bg_white_bottom);
			ll_background.setPadding(sidePadding, tbPadding, sidePadding, sidePadding);
			params.setMargins(sideMargins, 0, sideMargins, topBottomMargins);
		}
		else
		{
			ll_background.setBackgroundResource(R.drawable.bg_white_default);
			ll_background.setPadding(sidePadding, sidePadding, sidePadding, sidePadding);
			params.setMargins(sideMargins, topBottomMargins, sideMargins, topBottomMargins);
		}
		ll_background.setLayoutParams(params);
	}
	
	/**
	 * Replaces any earlier listener; only the last one set receives clicks.
	 */
	public void setDelegate (OnButtonClickListener _listener) {
        this.listener = _listener;
    }

}
