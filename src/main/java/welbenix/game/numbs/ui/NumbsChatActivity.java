/*
 * Shows the chat for one game with one opponent. On every resume a background POST fetches the
 * message history, which is parsed into al_messages and bound to the list through
 * NumbsAdapterChat. Messages the user types are appended to that same list at once and posted by a
 * second task, which fills in the date or a failure note once the server answers. Pushed messages
 * arrive as local broadcasts on "chat-event" and are appended only while the activity is resumed,
 * only for the matching game, and only once history has loaded. al_messages, adapter and the two
 * date formats are shared by all three paths.
 */
package welbenix.game.numbs.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import welbenix.game.numbs.util.N_Chat;
import welbenix.game.numbs.util.NumbsAdapterChat;
import welbenix.game.numbs.util.NumbsUtil;
import welbenix.game.numbsandroid.R;

public class NumbsChatActivity extends Activity implements View.OnClickListener {
	
	private Context					mContext;
	private String					gameId;
	private String					userId;
	private String					opponentUsername;
	private EditText				et_message;
	private ListView				lv_chat;
	/**
	 * Null until a history reply with code "0" is parsed; the receiver and the send button both
	 * check it, so nothing is added before history loads. Each successful load replaces it with a
	 * new list.
	 */
	private ArrayList<N_Chat>	al_messages;
	/**
	 * Reads server timestamps in the yyyy-MM-dd HH:mm:ss form; sdfOut shows them only to the
	 * minute, and it also formats the time stamped on messages made locally.
	 */
	private SimpleDateFormat	sdfIn;
	private SimpleDateFormat	sdfOut;
	private NumbsAdapterChat	adapter;
	/**
	 * Kept so onPause can cancel a request that is still running.
	 */
	private TaskRetrieveHistory	taskRetrieveHistory;
	
	private BroadcastReceiver	mHandleMessageReceiver	= new BroadcastReceiver() {
																		@Override
																		public void onReceive(
																				Context context,
																				Intent intent) {
																			// Only broadcasts whose action extra is newMessage
																			// are handled; any other chat-event action is
																			// ignored.
																			if (intent
																					.getStringExtra(
																							"action")
																					.equalsIgnoreCase(
																							"newMessage"))
																			{
																				// Messages for another game are dropped, and so are
																				// any that arrive before history has loaded, while
																				// al_messages is still null.
																				if (gameId
																						.equals(intent
																								.getStringExtra("gameId"))
																						&& al_messages != null)
																				{
																					N_Chat obj_msg = new N_Chat();
																					obj_msg.setMessage(intent
																							.getStringExtra("message")
																							.trim());
																					obj_msg.setUser(intent
																							.getStringExtra("opponentId"));
																					// The time of receipt, not a server time, becomes
																					// the shown date.
																					obj_msg.setDate(sdfOut
																							.format(new Date()));
																					al_messages
																							.add(obj_msg);
																					adapter.notifyDataSetChanged();
																					// Scrolls to the newest entry, which is always the
																					// last one in the list.
																					lv_chat.setSelection(adapter
																							.getCount() - 1);
																				}
																			}
																		}
																	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		mContext = this;		
		gameId = getIntent().getStringExtra("gameId");
		opponentUsername = getIntent().getStringExtra("opponentUsername");
		// Sent with every request and stored as the sender of messages typed here.
		userId = NumbsUtil.getUserId(mContext);		
		sdfIn = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		sdfOut = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
		initUI();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Registering mHandleMessageReceiver
		LocalBroadcastManager.getInstance(this).registerReceiver(
				mHandleMessageReceiver, new IntentFilter("chat-event"));
		// History is fetched again on every resume, replacing the list; when offline, a dialog is
		// shown and the current list stays as it is.
		if (NumbsUtil.isOnline(mContext)) {			
			taskRetrieveHistory = new TaskRetrieveHistory();
			taskRetrieveHistory.execute();
		} else {
			NumbsUtil.showDialog(mContext,
					getString(R.string.str_internet_error));
		}
	}	
	
	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
		EasyTracker.getTracker().sendView("/chat");
	}
	
	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Unregister mHandleMessageReceiver
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				mHandleMessageReceiver);
		// A cancelled AsyncTask calls onCancelled instead of onPostExecute, so the progress window
		// opened by onPreExecute is closed here directly.
		if (taskRetrieveHistory != null) {
			taskRetrieveHistory.cancel(true);
			taskRetrieveHistory = null;
		}
		NumbsUtil.dismissProgressWindow();
	}
	
	@Override
	public void onBackPressed() {		
		setResult(RESULT_OK);		
		super.onBackPressed();
	}
	
	private void initUI() {
		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setTypeface(NumbsUtil.getRoundedBoldFont(mContext));
		tv_title.setText(opponentUsername);
		Button btn_send_message = (Button) findViewById(R.id.btn_send_message);
		btn_send_message
				.setTypeface(NumbsUtil.getRoundedBoldFont(mContext));
		btn_send_message.setOnClickListener(this);	
		et_message = (EditText) findViewById(R.id.et_message);
		et_message.setTypeface(NumbsUtil.getMediumFont(mContext));
		lv_chat = (ListView) findViewById(R.id.lv_chat);
		lv_chat.setDivider(null);
		lv_chat.setDividerHeight(0);
		lv_chat.setCacheColorHint(Color.TRANSPARENT);
		lv_chat.setSelector(android.R.color.transparent);
		lv_chat.setVerticalScrollBarEnabled(false);
		lv_chat.setHorizontalScrollBarEnabled(false);
		lv_chat.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
		// New rows stack from the bottom, so the latest message sits next to the input field.
		lv_chat.setStackFromBottom(true);
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_send_message) {
			String message = et_message.getText().toString();
			// Empty text is ignored; the text is not trimmed, so whitespace alone is still sent.
			if (!message.equals("")) {
				if (NumbsUtil.isOnline(mContext) && al_messages != null) {
					EasyTracker.getTracker().sendEvent("chat", "button_press",
							"send_message_button", 0L);					
					N_Chat newMessage = new N_Chat();
					newMessage.setMessage(message);
					newMessage.setUser(userId);
					// Added at once with no date; TaskSendMessage later sets the date or a failure
					// note on this same object.
					al_messages.add(newMessage);
					adapter.notifyDataSetChanged();
					lv_chat.setAdapter(adapter);
					et_message.setText("");
					// The argument order matters: TaskSendMessage reads the text from params[0]
					// and the list entry from params[1].
					new TaskSendMessage().execute(message, newMessage);
				} else {
					NumbsUtil.showDialog(mContext,
							getString(R.string.str_internet_error));
				}
			}
		}
	}
	
	/**
	 * Returns -1 for a null or empty reply, 1 for code "1", and 0 for every other case, including
	 * JSON errors, which leave al_messages null.
	 */
	private int parseMensajesJSON(String json) {
		int resultCode;
		if (json != null && !json.equals("")) {
			try {
				JSONObject jsonMessages = new JSONObject(json);
				String code = jsonMessages.getString("code");
				// Only code "0" rebuilds the list; the other codes keep whatever list an earlier
				// load left behind.
				if (code.equals("0")) {
					al_messages = new ArrayList<N_Chat>();
					JSONArray ja_messages = jsonMessages
							.getJSONArray("messages");
					JSONObject json_message;
					N_Chat obj_message;
					// Starts empty, so the first message always gets a date.
					String lastDate = "";
					int messagesSize = ja_messages.length();
					for (int i = 0; i < messagesSize; i++) {
						json_message = ja_messages.getJSONObject(i);
						obj_message = new N_Chat();
						obj_message.setUser(
								json_message.getString("user_id"));
						obj_message.setMessage(
								json_message.getString("message"));
						String creationDate = parseDate(json_message.getString("created"));
						// Dates are shown only when the minute changes. For example, messages
						// created at 10:00:05, 10:00:40 and 10:01:10 format to 10:00, 10:00 and
						// 10:01, so the second message has no date.
						if (compareCreationDates(lastDate, creationDate)) {
							obj_message.setDate(creationDate);
						}
						// Updated even when the date was hidden, so each message is compared with
						// the one just before it.
						lastDate = creationDate;
						al_messages.add(obj_message);
					}
					resultCode = 0;
				} else if (code.equals("1")) {
					resultCode = 1;
				} else if (code.equals("1000")) {
					// Codes 1000, 1001 and any other code are reported as 0, so onPostExecute
					// either shows the kept list or, if al_messages is still null, a general
					// error.
					resultCode = 0;
				}else if (code.equals("1001")) {
					resultCode = 0;
				}else {
					resultCode = 0;
				}
			} catch (JSONException e) {
				// Nulling the list makes onPostExecute show a general error, and it stops the
				// receiver and the send button from adding messages.
				al_messages = null;
				resultCode = 0;
			}
		} else {
			resultCode = -1;
		}		
		return resultCode;
	}
	
	/**
	 * Returns true when the new date should be shown: when either date is empty, or when the two
	 * formatted dates differ.
	 */
	private boolean compareCreationDates(String lastDate, String newDate) {
		if (lastDate.equals("") || newDate.equals("")) {
			return true;
		}
		if (newDate.equals(lastDate)) {
			return false;
		}
		return true;
	}
	
	/**
	 * Returns an empty string when the timestamp cannot be parsed; compareCreationDates then
	 * returns true, so that message's date is set to the empty string.
	 */
	private String parseDate(String date) {
		String result = "";
		Date dateResult;
		try {
			dateResult = sdfIn.parse(date);
			result = sdfOut.format(dateResult);
		} catch (ParseException e) {			
			e.printStackTrace();
		}
		return result;
	}

	private class TaskRetrieveHistory extends AsyncTask<Void, Void, String> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			NumbsUtil.showProgressWindow(mContext);
		}
		
		@Override
		protected String doInBackground(Void... voids) {			
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("game_id", gameId));
			nameValuePairs.add(new BasicNameValuePair("user_id", userId));
			nameValuePairs.add(new BasicNameValuePair("numbsToken", "numbsToken"));
			return NumbsUtil.sendPostRequest(getString(R.string.cms_url) + "/messages/lasts",
					nameValuePairs);
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			NumbsUtil.dismissProgressWindow();
			int resultCode = parseMensajesJSON(result);
			switch (resultCode) {
				case -1:
					NumbsUtil.showDialog(mContext,
							getString(R.string.str_general_error));
					break;
				case 0:
					if (al_messages != null) {
						// A new adapter is built on each successful load, because al_messages is a
						// new list each time.
						adapter = new NumbsAdapterChat(mContext, 0, al_messages);
						lv_chat.setAdapter(adapter);
					} else {
						NumbsUtil.showDialog(mContext,
								getString(R.string.str_general_error));
					}
					break;
				case 1:
					NumbsUtil.showDialog(mContext,
							getString(R.string.str_invalid_game));
					break;
			}
		}
	}
	
	private class TaskSendMessage extends AsyncTask<Object, Void, String> {
		N_Chat	chatMessage;
		
		@Override
		protected String doInBackground(Object... params) {
			// Kept in a field so onPostExecute can update the same entry that onClick added.
			chatMessage = (N_Chat) params[1];
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("game_id", gameId));
			nameValuePairs.add(new BasicNameValuePair("user_id", userId));
			nameValuePairs.add(new BasicNameValuePair("message",
					(String) params[0]));
			nameValuePairs.add(new BasicNameValuePair("numbsToken", "numbsToken"));
			return NumbsUtil.sendPostRequest(getString(R.string.cms_url) + "/messages/message",
					nameValuePairs);
		}
		
		@Override	
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			int sendResponse = parseResponseMessageSend(result);
			switch (sendResponse) {
				case 0:
					// On success the local time is used as the date; the reply is read only for
					// its code.
					chatMessage.setDate(sdfOut.format(new Date()));					
					adapter.notifyDataSetChanged();
					lv_chat.setSelection(adapter.getCount() - 1);
					break;
				case 1:
					// For codes 1 and 2 the message stays in the list with no date.
					NumbsUtil.showDialog(mContext,
							getString(R.string.str_invalid_game));
					break;
				case 2:
					NumbsUtil.showDialog(mContext,
							getString(R.string.str_invalid_opponent));
					break;
				case -1:
					// Set when the reply is empty or is not JSON; the note appears where the date
					// would be shown.
					chatMessage.setDate("Message not sent");
					adapter.notifyDataSetChanged();
					lv_chat.setSelection(adapter.getCount() - 1);
					break;
			}
		}
	}
	
	/**
	 * Maps code "1" to 1, code "2" to 2, a null, empty or unparseable reply to -1, and every other
	 * code to 0, which counts as sent.
	 */
	private int parseResponseMessageSend(String json) {
		int resultCode = 0;
		if (json != null && json != "") {
			try {
				JSONObject jsonMessage = new JSONObject(json);
				String code = jsonMessage.getString("code");
				if (code.equals("0")) {
					resultCode = 0;
				} else if (code.equals("1")) {
					resultCode = 1;
				} else if (code.equals("2")) {
					resultCode = 2;
				} else if (code.equals("1000")) {
					resultCode = 0;
				}else if (code.equals("1001")) {
					resultCode = 0;
				}else {
					resultCode = 0;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				resultCode = -1;
			}
		} else {
			resultCode = -1;
		}
		return resultCode;
	}
}
