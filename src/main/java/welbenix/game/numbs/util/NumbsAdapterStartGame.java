/*
 * Drives a list that mixes five kinds of rows: section headers, turn rows, waiting rows,
 * completed-game rows and a start-game button. getItemViewType and getView test an item's kind in
 * the same order, so each kind keeps its own layout and a recycled convertView always holds the
 * matching ViewHolder tag. Turn, waiting and completed rows pass through setBackgroundParams,
 * which uses the item's typeRow to join consecutive rows into one card made of top, middle and
 * bottom pieces. Both fonts are loaded once in the constructor and shared by all rows.
 */
package welbenix.game.numbs.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import welbenix.game.numbsandroid.R;

public class NumbsAdapterStartGame extends ArrayAdapter<N_StartGame>{
	private final Context mContext;
	
	private final ArrayList<N_StartGame> startGameObjects; 
	
	/**
	 * Both typefaces are fetched once here and reused on every row bind.
	 */
	private final Typeface tf_HelveticaRoundedBold;
	private final Typeface tf_HelveticaMedium;
	
	
	public NumbsAdapterStartGame(Context context, ArrayList<N_StartGame> turnsList) {
		super(context, 0, turnsList);
		
		this.startGameObjects = turnsList;
		this.mContext = context;
		
		this.tf_HelveticaRoundedBold = NumbsUtil.getRoundedBoldFont(this.mContext);
		this.tf_HelveticaMedium = NumbsUtil.getMediumFont(this.mContext);
	}

	/**
	 * There is one holder class per row kind; each is stored as its row's tag and cast back only
	 * for a convertView of the same view type.
	 */
	public static class ViewHolderCompleted
	{
		protected TextView tv_opponent;
		protected TextView tv_result;
		protected NumbsImageViewRounded siv_player_picture;
		
		protected LinearLayout ll_bg_trans;
	}
	
	public static class ViewHolderWaiting
	{
		protected ProgressBar pb_waiting;
		protected TextView tv_pending;
		protected LinearLayout ll_bg_trans;
	}
	
	public static class ViewHolderButton
	{
		protected Button btn_start_game;
	}
	
	public static class ViewHolderTurn {
		protected TextView tv_username;
		protected TextView tv_round;
		protected TextView tv_time_passed;
		protected NumbsImageViewRounded siv_player_picture;
		protected ImageView iv_pending_chat;
		
		protected LinearLayout ll_bg_trans;
	}
	
	public static class ViewHolderHeader {
		protected TextView tv_header;
		protected ImageView iv_delete;
	}
	
	/**
	 * The first matching test wins, so an item flagged as several kinds is treated as the earliest
	 * one, and an item matching none becomes type 4, the button. This order must stay the same as
	 * the branch order in getView.
	 */
	@Override
	public int getItemViewType(int position)
	{
		// Header rows are of type 0
		// Turn rows are of type 1
		// Waiting rows are of type 2
		// Completed games are of type 3
		// The Start game button is of type 4
		return startGameObjects.get(position).isHeaderRow() ? 0 : startGameObjects.get(position).isTurnRow() ? 1 : startGameObjects.get(position).isWaitingGameRow() ? 2 : startGameObjects.get(position).isCompletedGameRow() ? 3 : 4;
	}
	
	/**
	 * Must equal the number of distinct values getItemViewType returns (0 to 4), or a row of the
	 * wrong layout could come back as convertView and the holder casts would fail.
	 */
	@Override
	public int getViewTypeCount()
	{
		return 5;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		N_StartGame nsg = startGameObjects.get(position);
		View viewRow = convertView;
		
		// Each branch casts to the subclass that matches its test, so a kind flag must be true
		// only on that subclass, or the cast throws ClassCastException.
		if(nsg.isHeaderRow())
		{
			final NSG_HeaderRow hr = (NSG_HeaderRow) nsg;
			ViewHolderHeader vh_header;
			
			if(viewRow == null)
			{
				LayoutInflater inflater = LayoutInflater.from(mContext);
				viewRow = inflater.inflate(R.layout.row_nsg_header, null);
				
				vh_header = new ViewHolderHeader();
				
				vh_header.tv_header = (TextView) viewRow.findViewById(R.id.tv_header);
				vh_header.tv_header.setTypeface(tf_HelveticaRoundedBold);
				vh_header.iv_delete = (ImageView) viewRow.findViewById(R.id.iv_delete);
				
				viewRow.setTag(vh_header);
			}
			else
			{
				vh_header = (ViewHolderHeader) viewRow.getTag();
			}
			
			// Clickable state and visibility are reset to their defaults first, because a recycled
			// header may carry the states set for a previous item.
			viewRow.setClickable(true);
			viewRow.setVisibility(View.VISIBLE);
			
			vh_header.iv_delete.setVisibility(View.GONE);
			
			// A header with a close icon shows iv_delete and stops the row itself from taking
			// clicks.
			if(hr.hasClose)
			{
				vh_header.iv_delete.setVisibility(View.VISIBLE);
				viewRow.setClickable(false);
			}
			
			// INVISIBLE, not GONE, so a hidden header still takes up its space in the list, and it
			// also stops taking clicks.
			if(!hr.isVisible)
	        {
				viewRow.setVisibility(View.INVISIBLE);
	        	viewRow.setClickable(false);
	        }			
			
			vh_header.tv_header.setText(hr.header);
		}
		else if(nsg.isTurnRow())
		{
			NSG_Turn tr = (NSG_Turn) nsg;
			ViewHolderTurn vh_turn;
			
			if(viewRow == null)
			{
				LayoutInflater inflater = LayoutInflater.from(mContext);
				viewRow = inflater.inflate(R.layout.row_nsg_turn, null);
				
				vh_turn = new ViewHolderTurn();
				
				vh_turn.ll_bg_trans = (LinearLayout) viewRow.findViewById(R.id.ll_bg_trans);
				vh_turn.iv_pending_chat = (ImageView) viewRow.findViewById(R.id.iv_pending_chat);
				
				vh_turn.siv_player_picture = (NumbsImageViewRounded) viewRow.findViewById(R.id.siv_player_picture);
				vh_turn.siv_player_picture.setCornerPixels(mContext.getResources().getInteger(R.integer.corner_pixels_sg_pic));
				vh_turn.siv_player_picture.setSquareTR(true);
				vh_turn.siv_player_picture.setSquareBR(true);
				
				vh_turn.tv_username = (TextView) viewRow.findViewById(R.id.tv_username);
				vh_turn.tv_username.setTypeface(tf_HelveticaRoundedBold);
				vh_turn.tv_round = (TextView) viewRow.findViewById(R.id.tv_round);
				vh_turn.tv_round.setTypeface(tf_HelveticaMedium);
				vh_turn.tv_time_passed = (TextView) viewRow.findViewById(R.id.tv_time_passed);
				vh_turn.tv_time_passed.setTypeface(tf_HelveticaRoundedBold);
				
				viewRow.setTag(vh_turn);
			}
			else
			{
				vh_turn = (ViewHolderTurn) viewRow.getTag();
			}
			
			//Facebook users get their profile picture, everyone else the default avatar
	        String fbID = tr.getOpponentFacebookId();
	        // A null or empty id falls back to the default avatar; any other id builds a Graph API
	        // picture URL requesting 200 by 200 pixels.
	        if(fbID != null)
	        {
	        	if(fbID.equals(""))
	        	{
	        		vh_turn.siv_player_picture.setImageResource(R.drawable.ic_avatar);	
	        	}
	        	else
	        	{
	        		vh_turn.siv_player_picture.setImageUrl("https://graph.facebook.com/" + fbID + "/picture?width=200&height=200");
	        	}
	        }
	        else
	        {
	        	vh_turn.siv_player_picture.setImageResource(R.drawable.ic_avatar);
	        }
	        
			// getPendingMessages must hold a decimal integer string, because null or other text
			// makes parseInt throw NumberFormatException. A count of one or more shows the chat
			// icon, and zero or a negative count hides it.
			int intPendingMessages = Integer.parseInt(tr.getPendingMessages());
			if(intPendingMessages >= 1)
			{
				vh_turn.iv_pending_chat.setVisibility(View.VISIBLE);
			}
			else
			{
				vh_turn.iv_pending_chat.setVisibility(View.GONE);
			}
			
			// Called on every bind because a recycled row may have been a different card piece.
			setBackgroundParams(tr.getTypeRow(), vh_turn.ll_bg_trans);
			
			vh_turn.tv_username.setText(tr.getOpponentUsername());
			// The round label is the localized str_round text, a space, then the round value; for
			// round 3 it reads that word followed by 3.
			vh_turn.tv_round.setText(mContext.getString(R.string.str_round) + " " + tr.getRound());
			vh_turn.tv_time_passed.setText(tr.getDateDiff());
		}
		else if(nsg.isWaitingGameRow())
		{
			NSG_Waiting wt = (NSG_Waiting) nsg;
			ViewHolderWaiting vh_waiting;
			
			if(viewRow == null)
			{
				LayoutInflater inflater = LayoutInflater.from(mContext);
				viewRow = inflater.inflate(R.layout.row_nsg_pending, null);
				
				vh_waiting = new ViewHolderWaiting();
				
				vh_waiting.ll_bg_trans = (LinearLayout) viewRow.findViewById(R.id.ll_bg_trans);
				vh_waiting.pb_waiting = (ProgressBar) viewRow.findViewById(R.id.pb_waiting);
				vh_waiting.tv_pending = (TextView) viewRow.findViewById(R.id.tv_pending);
				vh_waiting.tv_pending.setTypeface(tf_HelveticaRoundedBold);
				
				viewRow.setTag(vh_waiting);
			}
			else
			{
				vh_waiting = (ViewHolderWaiting) viewRow.getTag();
			}
			
			// Tints the spinner by multiplying its indeterminate drawable with red, and does so on
			// every bind.
			vh_waiting.pb_waiting.getIndeterminateDrawable().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
			
			// Only non-random waiting rows are clickable; both states are set so a recycled row
			// never keeps the previous item's setting.
			if(!wt.isRandom)
			{
				viewRow.setClickable(true);
			}
			else
			{
				viewRow.setClickable(false);
			}
			
			setBackgroundParams(wt.typeRow, vh_waiting.ll_bg_trans);
			
			vh_waiting.tv_pending.setText(wt.text);
		}
		else if(nsg.isCompletedGameRow())
		{
			NSG_Completed cg = (NSG_Completed) nsg;
			ViewHolderCompleted vh_completed;
			
			if(viewRow == null)
			{
				LayoutInflater inflater = LayoutInflater.from(mContext);
				viewRow = inflater.inflate(R.layout.row_nsg_history, null);
				
				vh_completed = new ViewHolderCompleted();
				
				vh_completed.ll_bg_trans = (LinearLayout) viewRow.findViewById(R.id.ll_bg_trans);
				
				vh_completed.tv_opponent = (TextView) viewRow.findViewById(R.id.tv_opponent);
				vh_completed.tv_opponent.setTypeface(tf_HelveticaRoundedBold);
				vh_completed.tv_result = (TextView) viewRow.findViewById(R.id.tv_result);
				vh_completed.tv_result.setTypeface(tf_HelveticaMedium);
				
				vh_completed.siv_player_picture = (NumbsImageViewRounded) viewRow.findViewById(R.id.siv_player_picture);
				vh_completed.siv_player_picture.setCornerPixels(mContext.getResources().getInteger(R.integer.corner_pixels_sg_pic));
				vh_completed.siv_player_picture.setSquareTR(true);
				vh_completed.siv_player_picture.setSquareBR(true);
				
				viewRow.setTag(vh_completed);
			}
			else
			{
				vh_completed = (ViewHolderCompleted) viewRow.getTag();
			}
			
			//Facebook users get their profile picture, everyone else the default avatar
	        String fbID = cg.opponentFacebookId;
	        // Same avatar rule as turn rows: a null or empty id shows ic_avatar, and anything else
	        // loads the remote picture.
	        if(fbID != null)
	        {
	        	if(fbID.equals(""))
	        	{
	        		vh_completed.siv_player_picture.setImageResource(R.drawable.ic_avatar);	
	        	}
	        	else
	        	{
	        		vh_completed.siv_player_picture.setImageUrl("https://graph.facebook.com/" + fbID + "/picture?width=200&height=200");
	        	}
	        }
	        else
	        {
	        	vh_completed.siv_player_picture.setImageResource(R.drawable.ic_avatar);
	        }
	        
			setBackgroundParams(cg.typeRow, vh_completed.ll_bg_trans);
			
			vh_completed.tv_opponent.setText(cg.opponentUsername);
			// result is shown as given, with no formatting applied here.
			vh_completed.tv_result.setText(cg.result);
		}
		//Default returns the button
		else
		{
			// The button row binds no item data, so a recycled button row is returned unchanged
			// after its holder is fetched.
			ViewHolderButton vh_button;
			
			if(viewRow == null)
			{
				LayoutInflater inflater = LayoutInflater.from(mContext);
				viewRow = inflater.inflate(R.layout.row_nsg_button, null);
				
				vh_button = new ViewHolderButton();
				vh_button.btn_start_game = (Button) viewRow.findViewById(R.id.btn_start_game);
				vh_button.btn_start_game.setTypeface(tf_HelveticaRoundedBold);
				
				viewRow.setTag(vh_button);
			}
			else
			{
				vh_button = (ViewHolderButton) viewRow.getTag();
			}
		}
		
		return viewRow;
	}
	
	/**
	 * Uses the same card mapping as the turn rows (0 top, 1 middle, 2 bottom, anything else
	 * standalone), but the vertical margins here are fixed pixel values rather than resources. For
	 * typeRow 2, the top margin is 0 and the bottom margin is 50, so the last piece sits flush
	 * under the middle rows and leaves a gap below.
	 */
	private void setBackgroundParams(int typeRow, LinearLayout ll_background)
	{
		int sideMargins = mContext.getResources().getInteger(R.integer.sg_turn_margin);
		int sidePadding = mContext.getResources().getInteger(R.integer.sg_turn_padding_lr);
		int tbPadding = mContext.getResources().getInteger(R.integer.sg_turn_padding_tb);
		
		// A new LayoutParams on every call, so margins from the row's previous type never carry
		// over.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		if(typeRow == 0)
		{	
			ll_background.setBackgroundResource(R.drawable.bg_white_top);
			ll_background.setPadding(sidePadding, sidePadding, sidePadding, tbPadding);
			params.setMargins(sideMargins, 8, sideMargins, 0);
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
			params.setMargins(sideMargins, 0, sideMargins, 50);
		}
		else
		{
			ll_background.setBackgroundResource(R.drawable.bg_white_default);
			ll_background.setPadding(sidePadding, sidePadding, sidePadding, sidePadding);
			// A standalone card takes both outer margins, 8 above and 50 below, along with
			// sidePadding on all four sides.
			params.setMargins(sideMargins, 8, sideMargins, 50);
		}
		ll_background.setLayoutParams(params);
	}
}
