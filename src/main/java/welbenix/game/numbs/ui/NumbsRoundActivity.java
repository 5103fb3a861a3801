/*
 * Shows one game's three-round score board against an opponent and lets the player play the
 * current round, open chat, resign, or ask for a rematch. Every time the activity resumes,
 * sendDataIfNeeded first resends any finished round of this game still listed in the
 * "unreported_rounds" preference, then TaskGetGameInfo reloads the board from the server.
 * getGameInfo runs on a background thread, posts row and score updates to the UI thread, and
 * stores the board data that playRound later hands to NumbsGameActivity. Every server call returns
 * 0 on success, the server's error code, or -1 when the response is empty or the JSON is unusable.
 * A local "round-event" broadcast with action reloadData for this game restarts the same
 * resend-then-load path.
 */
package welbenix.game.numbs.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import welbenix.game.numbs.board.NumbsGameActivity;
import welbenix.game.numbs.util.NumbsImageViewCircle;
import welbenix.game.numbs.util.NumbsUtil;
import welbenix.game.numbsandroid.R;

public class NumbsRoundActivity extends Activity implements View.OnClickListener {
	private Context mContext;
	/**
	 * Task handles are kept so onPause and cancelAllTask can cancel whatever is running. When a
	 * task is cancelled, onCancelled runs instead of onPostExecute.
	 */
	private TaskGetGameInfo taskGetGameInfo;
	private TaskResignGame taskResignGame;
	private TaskCreateGame taskCreateGame;
	private Dialog finishDialog;
	private TaskSendGameReport taskSendGameReport;
	private SharedPreferences mPreferences;
	/**
	 * Comes from the launching intent. It is sent to the server and also used as the prefix of
	 * local round keys such as "<gameId>_2".
	 */
	private String gameId;
	/**
	 * Starts empty so initUI has something to pass to adjustDisplayName when no extras arrived.
	 */
	private String opponentUsername = "";
	private String opponentId;
	private String opponentFacebookId;
	/**
	 * Unread chat count as text. initUI parses it as an int, and it is set to "0" after the chat
	 * screen returns OK.
	 */
	private String pendingMessage;
	/**
	 * boardInfo, gameObjective and possibleSolutions are set only when getGameInfo finds the
	 * current round still playable. playRound parses the last two as ints.
	 */
	private String boardInfo;
	private String gameObjective;
	private String possibleSolutions;
	private Typeface tf_HelveticaRoundedBold;
	private TextView tv_user_score;
	private TextView tv_opponent_score;
	private Button btn_resign;
	private LinearLayout ll_round1;
	private LinearLayout ll_round2;
	private LinearLayout ll_round3;
	/**
	 * Zero-based index of the current round, taken from the server's one-based actual_round, or 3
	 * once the game is finished. Before the first load it is 0, so local round keys point at round
	 * 1.
	 */
	private int actualRound;
	/**
	 * Counts failed game-info loads. One failure starts one more attempt, and a success resets it
	 * to 0.
	 */
	private int mTry = 0;
	/**
	 * True while a report started from playRound's resend dialog is running, so the task itself
	 * dismisses the progress window and shows any error.
	 */
	private boolean hasToSendManual = false;
	/**
	 * Set after a manual resend succeeds. showFinishDialog's accept button closes the activity
	 * only when this is true.
	 */
	private boolean reloadManual = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A separate layout is used only for a screen of exactly 1080 x 1776 pixels.
		if (NumbsUtil.getScreenWidth(this) == 1080 && NumbsUtil.getScreenHeight(this) == 1776) {
			setContentView(R.layout.activity_numbs_round_fix);
		} else {
			setContentView(R.layout.activity_numbs_round);			
		}
		mContext = this;
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			gameId = extras.getString("gameId");
			opponentUsername = extras.getString("opponentUsername");
			opponentId = extras.getString("opponentId");
			opponentFacebookId = extras.getString("opponentFacebookId");
			pendingMessage = extras.getString("pendingMessage");
		}
		
		// Private preferences file holding the comma-separated "unreported_rounds" list that
		// playRound, sendDataIfNeeded and TaskSendGameReport read and update.
		mPreferences = getSharedPreferences("ROUND_NUMBS", MODE_PRIVATE);
		
		// Draws placeholders only. Real round data arrives after onResume starts the tasks.
		initUI();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 is the chat screen started from onClick. On OK the unread marker is
		// cleared and the whole UI is rebuilt, which resets rows to empty and disables resign. The
		// onResume that follows reloads the data and re-enables the button.
		switch (requestCode) {
			case 1:
				if (resultCode == RESULT_OK) {
					pendingMessage = "0";
					initUI();
				}
				break;
	
			default:
				super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
		EasyTracker.getTracker().sendView("/round");
	}
	
	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();		
		
		// Registered only while resumed and unregistered in onPause, so reload events are ignored
		// while the activity is in the background.
		LocalBroadcastManager.getInstance(this).registerReceiver(mHandleMessageReceiver, new IntentFilter("round-event"));
		
		// When offline, only an error dialog is shown: no task starts and the resign button stays
		// disabled.
		if (NumbsUtil.isOnline(mContext)) {
			sendDataIfNeeded();
			if (btn_resign != null)
				btn_resign.setEnabled(true);
		} else {
			NumbsUtil.showDialog(mContext, getString(R.string.str_internet_connection_error));
		}			
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mHandleMessageReceiver);
		
		// Cancelling with interruption sends each task to onCancelled. For TaskGetGameInfo that
		// callback dismisses the shared progress window.
		if (taskGetGameInfo != null) {
			taskGetGameInfo.cancel(true);
			taskGetGameInfo = null;
		}
		if (taskResignGame != null) {
			taskResignGame.cancel(true);
			taskResignGame = null;
		}
		if (taskSendGameReport != null) {
			taskSendGameReport.cancel(true);
			taskSendGameReport = null;
		}
		// The finish dialog is dismissed so it does not outlive the paused activity. It is rebuilt
		// only if a later load fails again.
		if (finishDialog != null) {
			finishDialog.dismiss();
			finishDialog = null;
		}
		NumbsUtil.dismissProgressWindow();
		NumbsUtil.dismissDialog();
	}

	private void initUI() {
		// Rebuilds every view in its placeholder state. It runs on the UI thread, from onCreate
		// and after chat.
		tf_HelveticaRoundedBold = NumbsUtil.getRoundedBoldFont(mContext);
		
		TextView tv_round = (TextView) findViewById(R.id.tv_round);
		tv_round.setTypeface(tf_HelveticaRoundedBold);
		
		ImageButton btn_chat = (ImageButton) findViewById(R.id.btn_chat);
		btn_chat.setOnClickListener(this);
		
		ImageView iv_pending_chat = (ImageView) findViewById(R.id.iv_pending_chat);
		// The unread dot is shown only for a count of 1 or more. A null count hides it.
		if (pendingMessage != null && Integer.parseInt(pendingMessage) >= 1){
			iv_pending_chat.setVisibility(View.VISIBLE);
		} else {
			iv_pending_chat.setVisibility(View.GONE);
		}
		
		NumbsImageViewCircle iv_player1 = (NumbsImageViewCircle) findViewById(R.id.iv_player1);
		String facebookId = NumbsUtil.getFacebookId(mContext);
		// An empty stored id falls back to the bundled avatar instead of a remote picture.
		if (!facebookId.equals(""))
			iv_player1.setImageUrl("https://graph.facebook.com/" + facebookId + "/picture?width=200&height=200");
		else
			iv_player1.setImageResource(R.drawable.ic_avatar);
		
		TextView tv_player1 = (TextView) findViewById(R.id.tv_player1);
		tv_player1.setTypeface(tf_HelveticaRoundedBold);
		tv_player1.setText(adjustDisplayName(NumbsUtil.getUsername(mContext)));
		
		NumbsImageViewCircle iv_player2 = (NumbsImageViewCircle) findViewById(R.id.iv_player2);
		// A null or empty opponent id both lead to the default avatar.
		if (opponentFacebookId != null) {
			if (!opponentFacebookId.equals(""))
				iv_player2.setImageUrl("https://graph.facebook.com/" + opponentFacebookId + "/picture?width=200&height=200");
			else
				iv_player2.setImageResource(R.drawable.ic_avatar);
		} else {
			iv_player2.setImageResource(R.drawable.ic_avatar);
		}
		
		TextView tv_player2 = (TextView) findViewById(R.id.tv_player2);
		tv_player2.setTypeface(tf_HelveticaRoundedBold);
		tv_player2.setText(adjustDisplayName(opponentUsername));
		
		ll_round1 = (LinearLayout) findViewById(R.id.ll_round1);
		TextView tv_round1 = (TextView) findViewById(R.id.tv_round1);
		tv_round1.setTypeface(tf_HelveticaRoundedBold);
		tv_round1.setText(getString(R.string.str_round) + " 1");
		
		ll_round2 = (LinearLayout) findViewById(R.id.ll_round2);
		TextView tv_round2 = (TextView) findViewById(R.id.tv_round2);
		tv_round2.setTypeface(tf_HelveticaRoundedBold);
		tv_round2.setText(getString(R.string.str_round) + " 2");
		
		ll_round3 = (LinearLayout) findViewById(R.id.ll_round3);
		TextView tv_round3 = (TextView) findViewById(R.id.tv_round3);
		tv_round3.setTypeface(tf_HelveticaRoundedBold);
		tv_round3.setText(getString(R.string.str_round) + " 3");
		
		// Each round row starts with the empty layout. getGameInfo later swaps in a play, waiting
		// or score layout.
		inflateEmptyRounds(ll_round1);
		inflateEmptyRounds(ll_round2);
		inflateEmptyRounds(ll_round3);
		
		tv_user_score = (TextView) findViewById(R.id.tv_user_score);
		tv_user_score.setTypeface(tf_HelveticaRoundedBold);
		// Totals show "-" until setTotalScore receives values that are not "null".
		tv_user_score.setText("-");
		
		TextView tv_total = (TextView) findViewById(R.id.tv_total);
		tv_total.setTypeface(tf_HelveticaRoundedBold);
		
		tv_opponent_score = (TextView) findViewById(R.id.tv_opponent_score);
		tv_opponent_score.setTypeface(tf_HelveticaRoundedBold);
		tv_opponent_score.setText("-");
		
		btn_resign = (Button) findViewById(R.id.btn_resign);
		btn_resign.setTypeface(tf_HelveticaRoundedBold);
		btn_resign.setOnClickListener(this);
		// Disabled until onResume confirms the device is online.
		btn_resign.setEnabled(false);
	}

	/**
	 * Returns a short name: if the name has at least two whitespace-separated words, the first two
	 * are kept when together with the space they fit in 11 characters, otherwise only the first
	 * word is kept. For example, "Ana Maria Lopez" gives 3+1+5=9, so "Ana Maria"; "Alexander
	 * Smith" gives 9+1+5=15, so "Alexander". A single word is returned unchanged.
	 */
	private String adjustDisplayName(String mName) {
		String nameForDisplay = mName;
		String[] names = mName.split("\\s+");
		if (names.length >= 2) {
			if (names[0].length() + 1 + names[1].length() <= 11) {
				nameForDisplay = names[0] + " " + names[1];
			} else {
				nameForDisplay = names[0];
			}
		}
		return nameForDisplay;
	}

	/**
	 * Works directly on the calling thread because only initUI, which runs on the UI thread, calls
	 * it.
	 */
	private void inflateEmptyRounds(LinearLayout layout) {
		layout.removeAllViews();
		View child = getLayoutInflater().inflate(R.layout.view_round_empty, layout, false);
		layout.addView(child);

		LinearLayout ll_child = (LinearLayout) child;
		// Every child of the inflated row is cast to TextView, so the row layouts may contain only
		// text views.
		for (int i = 0; i < ll_child.getChildCount(); i++) {
			((TextView) ll_child.getChildAt(i)).setTypeface(tf_HelveticaRoundedBold);
		}
	}

	/**
	 * Posted to the UI thread because getGameInfo calls it from doInBackground. The same holds for
	 * setWaiting, setRoundScore and setTotalScore.
	 */
	private void inflatePlayRound(final LinearLayout layout) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				layout.removeAllViews();
				View child = getLayoutInflater().inflate(R.layout.view_round_play, layout, false);
				layout.addView(child);

				LinearLayout ll_child = (LinearLayout) child;
				for (int i = 0; i < ll_child.getChildCount(); i++) {
					((TextView) ll_child.getChildAt(i)).setTypeface(tf_HelveticaRoundedBold);
				}
			}
		});
	}

	/**
	 * Reuses the score layout: the first cell shows the user's score and the second shows the
	 * waiting text in red in place of the opponent's score.
	 */
	private void setWaiting(final LinearLayout layout, final String userScore) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				layout.removeAllViews();
				View child = getLayoutInflater().inflate(R.layout.view_round_score, layout, false);
				layout.addView(child);

				LinearLayout ll_child = (LinearLayout) child;
				for (int i = 0; i < ll_child.getChildCount(); i++) {
					((TextView) ll_child.getChildAt(i)).setTypeface(tf_HelveticaRoundedBold);
				}
				((TextView) ll_child.getChildAt(0)).setText(userScore);
				((TextView) ll_child.getChildAt(1)).setText(getString(R.string.str_waiting));
				((TextView) ll_child.getChildAt(1)).setTextColor(Color.parseColor("#EF3E46"));
			}
		});
	}

	/**
	 * First cell is the user's score and second the opponent's, already swapped into the user's
	 * point of view by getGameInfo.
	 */
	private void setRoundScore(final LinearLayout layout, final String userScore, final String opponentScore) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				layout.removeAllViews();
				View child = getLayoutInflater().inflate(R.layout.view_round_score, layout, false);
				layout.addView(child);

				LinearLayout ll_child = (LinearLayout) child;
				for (int i = 0; i < ll_child.getChildCount(); i++) {
					((TextView) ll_child.getChildAt(i)).setTypeface(tf_HelveticaRoundedBold);
				}
				((TextView) ll_child.getChildAt(0)).setText(userScore);
				((TextView) ll_child.getChildAt(1)).setText(opponentScore);
			}
		});
	}

	/**
	 * JSONObject.getString turns a JSON null into the text "null", so such totals leave the label
	 * at "-" or at its last value.
	 */
	private void setTotalScore(final String userTotalScore, final String opponentTotalScore) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!userTotalScore.equals("null") && !userTotalScore.equals(null)) {
					tv_user_score.setText(userTotalScore);
				}
				if (!opponentTotalScore.equals("null") && !opponentTotalScore.equals(null)) {
					tv_opponent_score.setText(opponentTotalScore);
				}
			}
		});		
	}

	@Override
	public void onClick(View v) {
		// Only the chat and resign buttons are handled here. The play button uses playRound.
		switch (v.getId()) {
		case R.id.btn_chat:
			EasyTracker.getTracker().sendEvent("game_page", "button_press", "chat_button", (long) 0);
			Intent intent = new Intent().setClass(mContext, NumbsChatActivity.class);
			intent.putExtra("gameId", gameId);
			intent.putExtra("opponentUsername", opponentUsername);
			// Request code 1 is matched in onActivityResult to clear the unread marker.
			startActivityForResult(intent, 1);
			break;
		case R.id.btn_resign:
			// The button's text selects the mode. getGameInfo changes it to "play again" for
			// finished or cancelled games, which turns this branch into a rematch request.
			if (btn_resign.getText().equals(getString(R.string.str_resign))) {
				EasyTracker.getTracker().sendEvent("round", "button_press", "resign_button", (long) 0);
				new AlertDialog.Builder(mContext).setTitle(getString(R.string.str_resign_game_title)).setMessage(
						getString(R.string.str_resign_game_msg)).setPositiveButton(getString(R.string.str_accept),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								EasyTracker.getTracker().sendEvent("pop_up_resign", "button_press", "resign_button", (long) 0);
								// Stored in the field so onPause can cancel the request if the
								// screen goes away.
								taskResignGame = new TaskResignGame();
								taskResignGame.execute();
							}
						}).setNegativeButton(getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Do nothing
					}
				}).create().show();
			} else {
				EasyTracker.getTracker().sendEvent("round", "button_press", "rematch_button", (long) 0);
				// A rematch invites the same opponent through createGame, which sends opponentId.
				String inviteMessage = String.format(getString(R.string.str_invite_question), opponentUsername);
				new AlertDialog.Builder(mContext).setTitle(getString(R.string.app_name)).setMessage(inviteMessage)
						.setPositiveButton(getString(R.string.str_accept), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								taskCreateGame = new TaskCreateGame();
								taskCreateGame.execute();
							}
						}).setNegativeButton(getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Do nothing
							}
						}).create().show();
			}
			break;
		}
	}
	
	/**
	 * Opens the board for the current round unless that round's result is still waiting locally to
	 * be sent. The key is gameId plus the one-based round, for example "g7_2" when actualRound is
	 * 1. Both the list and the key are wrapped in commas so only whole entries match: ",g17_2,"
	 * does not contain ",g7_2,".
	 */
	public void playRound(View view) {
		final String mUnreportedRounds = mPreferences.getString("unreported_rounds", "");
		final String mRound = gameId + "_" + (actualRound + 1);
		if (("," + mUnreportedRounds + ",").indexOf("," + mRound + ",") == -1) {
			// The clicked view is disabled at once so a second tap cannot start the board twice.
			view.setEnabled(false);
			EasyTracker.getTracker().sendEvent("round", "button_press", "play_the_round_button", (long) 0);
			Intent intent = new Intent().setClass(mContext, NumbsGameActivity.class);
			intent.putExtra("game_id", gameId);
			// game_round is zero-based, while the visible round_info label is one-based.
			intent.putExtra("game_round", actualRound);
			intent.putExtra("opponent_username", opponentUsername);
			intent.putExtra("opponent_facebook_id", opponentFacebookId);
			intent.putExtra("round_info", getString(R.string.str_round) + " " + (actualRound + 1));
			intent.putExtra("board_info", boardInfo);
			// These values were stored only when getGameInfo marked this round as playable.
			intent.putExtra("target_info", Integer.parseInt(gameObjective));
			intent.putExtra("solutions_info", Integer.parseInt(possibleSolutions));
			startActivity(intent);
		} else {
			// A finished round of this game is still unsent, so the board is not opened. The
			// dialog offers to resend the stored result.
			AlertDialog.Builder adb = new AlertDialog.Builder(mContext)
				.setTitle(mContext.getString(R.string.app_name))
				.setMessage(getString(R.string.str_round_not_sent))
				.setNegativeButton(getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Do nothing
					}
				})
				.setPositiveButton(mContext.getString(R.string.str_accept), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String dataToSend = "";
						try {
							// The saved file holds one record with fields separated by "/": game
							// id, round, user id, score and combinations, in the parameter order
							// of sendGameReport. Lines are joined without separators.
							FileInputStream fis = openFileInput("roundCompleted" + mRound);
							StringBuilder builder = new StringBuilder();
							BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
							String line;
							while ((line = reader.readLine()) != null) {
								builder.append(line);
							}
							dataToSend = builder.toString();
							fis.close();
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						// A missing or unreadable file leaves dataToSend empty, and a general
						// error is shown instead of sending.
						if (!dataToSend.equals("")) {
							String[] roundToSend = dataToSend.split("/");
							// Marks this send as manual, so TaskSendGameReport reports failure
							// itself and sets reloadManual on success.
							hasToSendManual = true;
							NumbsUtil.showProgressWindow(mContext);
							taskSendGameReport = new TaskSendGameReport();
							taskSendGameReport.execute(roundToSend[0], roundToSend[1], roundToSend[2], roundToSend[3], roundToSend[4]);
						} else {
							NumbsUtil.showDialog(mContext, getString(R.string.str_general_error));
						}
					}
				});
			Dialog sendRoundDialog = adb.create();
			// Cannot be dismissed with back or an outside tap; the user must choose a button.
			sendRoundDialog.setCancelable(false);
			sendRoundDialog.setCanceledOnTouchOutside(false);
			sendRoundDialog.show();
		}
	}
	
	/**
	 * Runs on a background thread. Views are changed only through the runOnUiThread helpers, while
	 * fields such as actualRound and boardInfo are written directly.
	 */
	private int getGameInfo() {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("game_id", gameId));
		nameValuePairs.add(new BasicNameValuePair("numbsToken", "DummyToken"));

		String gameInfo = NumbsUtil.sendPostRequest(getString(R.string.cms_url) + "/games/get_game_info", nameValuePairs);
		// An empty response counts as a failure and returns -1.
		if (gameInfo.equals(""))
			return -1;

		try {
			JSONObject jo_game_info = new JSONObject(gameInfo);
			String status = jo_game_info.getString("status");

			// A server "error" status returns the server's code, which TaskGetGameInfo puts into
			// its error message.
			if (status.equals("error"))
				return jo_game_info.getInt("code");

			JSONObject jo_data = jo_game_info.getJSONObject("data");

			JSONObject jo_game = jo_data.getJSONObject("Game");
			boolean isFinished = jo_game.getBoolean("finished");
			boolean isCancelled = jo_game.getBoolean("cancelled");
			// Converts the server's one-based round to zero-based, for example "3" becomes 2. A
			// finished game uses 3, so rows 0 to 2 all fall in the earlier-rounds branch and show
			// both scores.
			actualRound = Integer.parseInt(jo_game.getString("actual_round")) - 1;
			if (isFinished)
				actualRound = 3;

			// A cancelled game skips per-round data and shows a fixed result for all three rows.
			if (!isCancelled) {
				JSONArray ja_game_round = jo_data.getJSONArray("Round");
				int ja_game_round_size = ja_game_round.length();
				for (int roundIndex = 0; roundIndex < ja_game_round_size; roundIndex++) {
					JSONObject jo_game_round = ja_game_round.getJSONObject(roundIndex);

					String userScore;
					String opponentScore;
					// Scores are stored from the point of view of the game's user_id player, so
					// they are swapped when the current user is the opponent.
					if (jo_game.getString("user_id").equals(NumbsUtil.getUserId(mContext))) {
						userScore = jo_game_round.getString("user_score");
						opponentScore = jo_game_round.getString("opponent_score");
					} else {
						userScore = jo_game_round.getString("opponent_score");
						opponentScore = jo_game_round.getString("user_score");
					}

					// In the current round, a missing score on either side means the round is
					// open. If the user's own score exists, the row shows it as waiting; if not,
					// the row becomes playable and its board data is kept for playRound.
					if (roundIndex == actualRound) {
						if (userScore.equals(null) || userScore.equals("null")
								|| (userScore.equals(null) && userScore.equals("null"))
								|| opponentScore.equals(null) || opponentScore.equals("null")
								|| (opponentScore.equals(null) && opponentScore.equals("null"))) {
							
							if (!userScore.equals(null) && !userScore.equals("null")) {
								if (roundIndex == 0)
									setWaiting(ll_round1, userScore);
								else if (roundIndex == 1)
									setWaiting(ll_round2, userScore);
								else
									setWaiting(ll_round3, userScore);
							} else {
								if (roundIndex == 0)
									inflatePlayRound(ll_round1);
								else if (roundIndex == 1)
									inflatePlayRound(ll_round2);
								else
									inflatePlayRound(ll_round3);

								// The board array is turned back into JSON text so it can travel
								// as a string intent extra.
								boardInfo = jo_game_round.getJSONArray("board_info").toString();
								gameObjective = jo_game_round.getString("objective");
								possibleSolutions = jo_game_round.getString("possible_solutions");
							}
						} else {
							if (roundIndex == 0)
								setRoundScore(ll_round1, userScore, opponentScore);
							else if (roundIndex == 1)
								setRoundScore(ll_round2, userScore, opponentScore);
							else
								setRoundScore(ll_round3, userScore, opponentScore);
						}
					} else if (roundIndex < actualRound) {
						// Rounds before the current one always show both scores.
						if (roundIndex == 0)
							setRoundScore(ll_round1, userScore, opponentScore);
						else if (roundIndex == 1)
							setRoundScore(ll_round2, userScore, opponentScore);
						else
							setRoundScore(ll_round3, userScore, opponentScore);
					} else {
						// Rounds arrive in index order, so the first index above actualRound ends
						// the loop and later rows keep their empty placeholders.
						break;
					}
				}
			} else {
				// In a cancelled game, every row shows 100 for the player matching user_winner_id
				// and 0 for the other.
				String userScore;
				String opponentScore;
				
				if (jo_game.getString("user_winner_id").equals(NumbsUtil.getUserId(mContext))) {
					userScore = "100";
					opponentScore = "0";
				} else {
					userScore = "0";
					opponentScore = "100";
				}
				
				setRoundScore(ll_round1, userScore, opponentScore);
				setRoundScore(ll_round2, userScore, opponentScore);
				setRoundScore(ll_round3, userScore, opponentScore);
			}

			String userTotalScore;
			String opponentTotalScore;
			// Totals are swapped by the same user_id rule as the round scores.
			if (jo_game.getString("user_id").equals(NumbsUtil.getUserId(mContext))) {
				userTotalScore = jo_game.getString("user_total_score");
				opponentTotalScore = jo_game.getString("opponent_total_score");
			} else {
				userTotalScore = jo_game.getString("opponent_total_score");
				opponentTotalScore = jo_game.getString("user_total_score");
			}
			
			setTotalScore(userTotalScore, opponentTotalScore);

			// Finished or cancelled games switch the resign button to play again, which moves
			// onClick to its rematch branch.
			if (isFinished || isCancelled) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						btn_resign.setText(getString(R.string.str_play_again));
					}
				});
			}
		} catch (JSONException e) {
			// Any missing key or wrong type in the response makes the whole load return -1.
			e.printStackTrace();
			return -1;
		}

		return 0;
	}
	
	/**
	 * Asks the server to cancel the game for the current user. It returns 0, the server code, or
	 * -1.
	 */
	private int resignGame() {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
		nameValuePairs.add(new BasicNameValuePair("game_id", gameId));
		nameValuePairs.add(new BasicNameValuePair("user_id", NumbsUtil.getUserId(mContext)));
		nameValuePairs.add(new BasicNameValuePair("numbsToken", "DummyToken"));

		String resignGame = NumbsUtil.sendPostRequest(getString(R.string.cms_url) + "/games/cancel", nameValuePairs);
		if (resignGame.equals(""))
			return -1;

		try {
			JSONObject jo_resign_game = new JSONObject(resignGame);
			String status = jo_resign_game.getString("status");

			if (status.equals("error"))
				return jo_resign_game.getInt("code");
		} catch (JSONException e) {
			e.printStackTrace();
			return -1;
		}

		return 0;
	}
	
	/**
	 * Creates a new game against the same opponent, sending the invitation type and the time zone
	 * name. It uses the same 0, code, or -1 result rule.
	 */
	private int createGame() {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
		nameValuePairs.add(new BasicNameValuePair("user_id", NumbsUtil.getUserId(mContext)));
		nameValuePairs.add(new BasicNameValuePair("opponent_id", opponentId));
		nameValuePairs.add(new BasicNameValuePair("numbsToken", "DummyToken"));
		nameValuePairs.add(new BasicNameValuePair("invitation_type", NumbsUtil.getInvitationType(mContext)));
		nameValuePairs.add(new BasicNameValuePair("timezone", NumbsUtil.getTimeZoneName()));

		String inviteFriend = NumbsUtil.sendPostRequest(getString(R.string.cms_url) + "/games/create", nameValuePairs);
		if (inviteFriend.equals(""))
			return -1;

		try {
			JSONObject jo_invite_friend = new JSONObject(inviteFriend);
			String status = jo_invite_friend.getString("status");

			if (status.equals("error"))
				return jo_invite_friend.getInt("code");
		} catch (JSONException e) {
			e.printStackTrace();
			return -1;
		}

		return 0;
	}
	
	/**
	 * Shows the progress window before the request and hides it on completion or cancel, then
	 * turns the result code into a message.
	 */
	private class TaskCreateGame extends AsyncTask<String, Void, Object> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			NumbsUtil.showProgressWindow(mContext);
		}

		@Override
		protected Integer doInBackground(String... args) {
			return createGame();
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			NumbsUtil.dismissProgressWindow();
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			NumbsUtil.dismissProgressWindow();
			// doInBackground returns a boxed Integer, which is unboxed here.
			int resultado = (Integer) result;
			String message;
			if (resultado == 0) {
				NumbsUtil.storeReloadProperty(mContext);
				message = getString(R.string.str_invitation_sent);
			} else if (resultado == 1) {
				message = getString(R.string.str_invalid_user) + " (" + resultado + ")";
			} else if (resultado == 3) {
				message = getString(R.string.str_error_rounds) + " (" + resultado + ")";
			} else if (resultado == 4) {
				message = getString(R.string.str_invalid_opponent) + " (" + resultado + ")";
			} else if (resultado == 5) {
				message = getString(R.string.str_invalid_user_id) + " (" + resultado + ")";
			} else if (resultado == 6) {
				message = getString(R.string.str_no_random_request) + " (" + resultado + ")";
			} else if (resultado == 7) {
				// Code 7 opens the premium screen and returns early, so no dialog is shown.
				EasyTracker.getTracker().sendView("/interstitial_premium_more_friends");				
				Intent premiumIntent = new Intent(mContext, NumbsPremiumActivity.class);
				premiumIntent.putExtra("origin", "more_friends");
				startActivity(premiumIntent);
				return;
			} else {
				message = getString(R.string.str_general_error) + " (" + resultado + ")";
			}
			NumbsUtil.showDialog(mContext, message);
		}
	}
	
	/**
	 * On success, a dialog that cannot be cancelled is shown, and its accept button closes the
	 * activity. Code 2 has its own message; other codes get the general error.
	 */
	private class TaskResignGame extends AsyncTask<String, Void, Object> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			NumbsUtil.showProgressWindow(mContext);
		}

		@Override
		protected Integer doInBackground(String... args) {
			return resignGame();
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			NumbsUtil.dismissProgressWindow();
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			NumbsUtil.dismissProgressWindow();
			int resultado = (Integer) result;
			if (resultado == 0) {
				NumbsUtil.storeReloadProperty(mContext);
				AlertDialog.Builder adb = new AlertDialog.Builder(mContext)
					.setTitle(getString(R.string.app_name))
					.setMessage(getString(R.string.str_resign_game_confirm))
					.setPositiveButton(getString(R.string.str_accept), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
				Dialog abandonDialog = adb.create();
				abandonDialog.setCancelable(false);
				abandonDialog.setCanceledOnTouchOutside(false);
				abandonDialog.show();
			} else if (resultado == 2) {
				NumbsUtil.showDialog(
						mContext,
						getString(R.string.err_cancel_game) + " (" + resultado + ")");
			} else {
				NumbsUtil.showDialog(
						mContext,
						getString(R.string.str_general_error) + " (" + resultado + ")");
			}
		}
	}
	
	/**
	 * Has no progress window of its own: it hides the one opened by sendDataIfNeeded once it
	 * settles. On a first failure, mTry goes from 0 to 1 and a new task starts. A second failure
	 * shows the finish dialog with the code.
	 */
	private class TaskGetGameInfo extends AsyncTask<String, Void, Object> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(String... args) {
			return getGameInfo();
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			NumbsUtil.dismissProgressWindow();
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			int resultado = (Integer) result;
			if (resultado == 0) {
				mTry = 0;
				NumbsUtil.storeReloadProperty(mContext);
				NumbsUtil.dismissProgressWindow();
			} else {
				if (mTry < 1) {
					mTry++;
					taskGetGameInfo = new TaskGetGameInfo();
					taskGetGameInfo.execute();
				} else {
					NumbsUtil.dismissProgressWindow();
					// The finish dialog closes the activity only when reloadManual is set;
					// otherwise it just goes away.
					showFinishDialog(getString(R.string.err_turn_general) + " (" + resultado + ")");
				}
			}
		}
	}
	
	/**
	 * Keeps the game id and round from its arguments so onPostExecute can remove exactly that key
	 * from the unreported list.
	 */
	private class TaskSendGameReport extends AsyncTask<String, Void, Object> {
		String tmpGameId;
		String tmpRound;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(String... args) {
			tmpGameId = args[0];
			tmpRound = args[1];
			return sendGameReport(args[0], args[1], args[2], args[3], args[4]);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			if (hasToSendManual)
				NumbsUtil.dismissProgressWindow();
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			int resultado = (Integer) result;
			if ( resultado == 0) {
				String unreportedRounds = mPreferences.getString("unreported_rounds", "");
				// Removes one entry by wrapping the list in commas, replacing ",key," with one
				// comma, then trimming an outer comma. For example, "a_1,b_2,c_3" without b_2
				// becomes ",a_1,c_3," and then "a_1,c_3". A list holding only b_2 becomes "," and
				// then "".
				unreportedRounds = ("," + unreportedRounds + ",").replace("," + tmpGameId + "_" + tmpRound + ",", ",");
				unreportedRounds = unreportedRounds.replaceAll("^,|,$", "");
				SharedPreferences.Editor editor = mPreferences.edit();
				editor.putString("unreported_rounds", unreportedRounds);
				// commit writes the preference synchronously, so the list is updated before the
				// saved file is deleted.
				editor.commit();
				deleteFile("roundCompleted" + tmpGameId + "_" + tmpRound);
				if (hasToSendManual) {
					hasToSendManual = false;
					reloadManual = true;
				}
			} else {
				if (hasToSendManual) {
					hasToSendManual = false;
					NumbsUtil.dismissProgressWindow();
					NumbsUtil.showDialog(mContext, getString(R.string.str_general_error) + " (" + resultado + ")");
					return;
				}
			}
			// Every path except a failed manual send ends by reloading the game info.
			taskGetGameInfo = new TaskGetGameInfo();
			taskGetGameInfo.execute();
		}
	}
	
	/**
	 * Sends one stored round result and returns 0, the server code, or -1.
	 */
	private int sendGameReport(String gameId, String gameRound, String userId, String score, String combinations) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(6);
		nameValuePairs.add(new BasicNameValuePair("game_id", gameId));
		nameValuePairs.add(new BasicNameValuePair("round", gameRound));
		nameValuePairs.add(new BasicNameValuePair("user_id", userId));
		nameValuePairs.add(new BasicNameValuePair("score", score));
		nameValuePairs.add(new BasicNameValuePair("combinations", combinations));
		nameValuePairs.add(new BasicNameValuePair("numbsToken", "DummyToken"));

		String sendGameReport = NumbsUtil.sendPostRequest(getString(R.string.cms_url) + "/games/report", nameValuePairs);

		if (sendGameReport.equals(""))
			return -1;

		try {
			JSONObject jo_report = new JSONObject(sendGameReport);
			if (jo_report.getString("status").equals("error"))
				return jo_report.getInt("code");
		} catch (JSONException e) {
			e.printStackTrace();
			return -1;
		}
		return 0;
	}
	
	/**
	 * Kept in finishDialog so onPause and cancelAllTask can dismiss it.
	 */
	private void showFinishDialog(String message) {
		AlertDialog.Builder adb = new AlertDialog.Builder(mContext)
			.setTitle(mContext.getString(R.string.app_name))
			.setMessage(message)
			.setPositiveButton(mContext.getString(R.string.str_accept), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (reloadManual)
						finish();
				}
			});
		finishDialog = adb.create();
		finishDialog.setCancelable(false);
		finishDialog.setCanceledOnTouchOutside(false);
		finishDialog.show();
	}
	
	private void sendDataIfNeeded() {
		// This progress window is hidden by TaskGetGameInfo, or by a manual send's error path.
		NumbsUtil.showProgressWindow(mContext);
		final String mUnreportedRounds = mPreferences.getString("unreported_rounds", "");
		// Uses actualRound from the last load, so it can resend only the round that load marked as
		// current.
		final String mRound = gameId + "_" + (actualRound + 1);
		if (("," + mUnreportedRounds + ",").indexOf("," + mRound + ",") != -1) {
			String dataToSend = "";
			try {
				FileInputStream fis = openFileInput("roundCompleted" + mRound);
				StringBuilder builder = new StringBuilder();
				BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
				String line;
				while ((line = reader.readLine()) != null) {
					builder.append(line);
				}
				dataToSend = builder.toString();
				fis.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// If the file is missing or empty, sending is skipped and only the game info is
			// loaded.
			if (!dataToSend.equals("")) {
				String[] roundToSend = dataToSend.split("/");
				taskSendGameReport = new TaskSendGameReport();
				taskSendGameReport.execute(roundToSend[0], roundToSend[1], roundToSend[2], roundToSend[3], roundToSend[4]);
			} else {
				taskGetGameInfo = new TaskGetGameInfo();
				taskGetGameInfo.execute();
			}
		} else {
			taskGetGameInfo = new TaskGetGameInfo();
			taskGetGameInfo.execute();
		}
	}
	
	// Cancels all running tasks and dismisses open dialogs
	private void cancelAllTask() {
		// Same cleanup as onPause, but the receiver stays registered, because this runs from
		// inside that receiver.
		if (taskGetGameInfo != null) {
			taskGetGameInfo.cancel(true);
			taskGetGameInfo = null;
		}
		if (taskResignGame != null) {
			taskResignGame.cancel(true);
			taskResignGame = null;
		}
		if (taskSendGameReport != null) {
			taskSendGameReport.cancel(true);
			taskSendGameReport = null;
		}
		if (finishDialog != null) {
			finishDialog.dismiss();
			finishDialog = null;
		}
		NumbsUtil.dismissProgressWindow();
		NumbsUtil.dismissDialog();
	}
	
	// Reloads the round data when a reload event arrives for this game
	private BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the reloadData action is handled; other actions on this filter are ignored.
			String action = intent.getStringExtra("action");
			if (action.equalsIgnoreCase("reloadData")) {
				String gameId = intent.getStringExtra("gameId");
				// Reloads only for events naming this game and only when online.
				if (NumbsRoundActivity.this.gameId
						.equals(gameId) && NumbsUtil.isOnline(mContext)) {
					// Running tasks are stopped first so the new resend-then-load cycle does not
					// overlap the old one.
					cancelAllTask();
					sendDataIfNeeded();
				}
			}
		}
	};
	
}
