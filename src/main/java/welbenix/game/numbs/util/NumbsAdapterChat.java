/*
 * Renders chat messages with a single row layout, placing each message on the local side or the
 * friend side. The current user's id is read once at construction and compared against each
 * message's sender. The date line is shown only when the message has a date. Inflated views are
 * cached in a holder stored as the row's tag and reused when a row is recycled.
 */
package welbenix.game.numbs.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import welbenix.game.numbsandroid.R;

/**
 * adapter for the chat messages
 * 
 */
public class NumbsAdapterChat extends ArrayAdapter<N_Chat> {

	private final Context mContext;
	private final ArrayList<N_Chat> al_messages;
	private final String userId;

	public NumbsAdapterChat(Context mContext, int textViewResourceId, ArrayList<N_Chat> al_messages) {
		super(mContext, textViewResourceId, al_messages);
		this.mContext = mContext;
		this.al_messages = al_messages;
		// Read only once, so a later change of user is not seen by an existing adapter; getView
		// compares every message sender against this value.
		this.userId = NumbsUtil.getUserId(this.mContext);
	}

	/**
	 * Always type 0 with a count of 1, so any recycled row is a row_chat view and the tag cast in
	 * getView holds.
	 */
	@Override
	public int getItemViewType(int position) {

		return 0;
	}

	@Override
	public int getViewTypeCount() {

		return 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// get the correct model of the row
		N_Chat objMessage = al_messages.get(position);
		View vg_row;
		ViewHolderChatMessage vh_chat_message;

		// when the view is NULL, then create a new one
		if (convertView == null) {
			vg_row = LayoutInflater.from(mContext).inflate(R.layout.row_chat, null);
			vh_chat_message = new ViewHolderChatMessage();
			vh_chat_message.tv_my_message = (TextView) vg_row.findViewById(R.id.tv_my_message);
			vh_chat_message.tv_my_message.setTypeface(NumbsUtil.getRoundedBoldFont(mContext));

			vh_chat_message.tv_friend_message = (TextView) vg_row.findViewById(R.id.tv_friend_message);
			vh_chat_message.tv_friend_message.setTypeface(NumbsUtil.getRoundedBoldFont(mContext));

			vh_chat_message.tv_message_date = (TextView) vg_row.findViewById(R.id.tv_message_date);
			vh_chat_message.tv_message_date.setTypeface(NumbsUtil.getRoundedBoldFont(mContext));

			vh_chat_message.ll_my_msg = (LinearLayout) vg_row.findViewById(R.id.ll_my_msg);
			vh_chat_message.ll_friend_msg = (LinearLayout) vg_row.findViewById(R.id.ll_friend_msg);

			// store the holder with the view.
			vg_row.setTag(vh_chat_message);
		} else {
			vg_row = convertView;
			// we've just avoided calling findViewById() on resource everytime
			vh_chat_message = (ViewHolderChatMessage) vg_row.getTag();
		}

		// Expects a non-null sender, since equals is called on it. Both sides are set every time
		// because a recycled row may still show the other layout.
		if (objMessage.getUser().equals(userId)) {
			vh_chat_message.ll_my_msg.setVisibility(View.VISIBLE);
			vh_chat_message.ll_friend_msg.setVisibility(View.GONE);
			vh_chat_message.tv_my_message.setText(objMessage.getMessage());
		} else {
			vh_chat_message.ll_my_msg.setVisibility(View.GONE);
			vh_chat_message.ll_friend_msg.setVisibility(View.VISIBLE);
			vh_chat_message.tv_friend_message.setText(objMessage.getMessage());
		}

		if (objMessage.getDate() != null) {
			vh_chat_message.tv_message_date.setVisibility(View.VISIBLE);
			vh_chat_message.tv_message_date.setText(objMessage.getDate());
		} else {
			// The date is hidden rather than left as it is, so a recycled row does not show the
			// date of an earlier message.
			vh_chat_message.tv_message_date.setVisibility(View.GONE);
		}

		return vg_row;
	}

	public static class ViewHolderChatMessage {

		private TextView tv_my_message;
		private TextView tv_message_date;
		private TextView tv_friend_message;
		private LinearLayout ll_my_msg;
		private LinearLayout ll_friend_msg;
	}
}
