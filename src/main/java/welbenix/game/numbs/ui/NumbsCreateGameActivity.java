/*
 * Shows the ways to start a new game as a list and runs the chosen one: a Facebook login that
 * opens a friend list, a server request for a random opponent, a username search screen, a share
 * chooser for inviting friends, or a practice board read from a raw resource. Network work runs in
 * AsyncTask subclasses; the progress window is shown before a request and dismissed in each task's
 * onPostExecute, which then shows a dialog. The fields opponentUsername, idOpponent and
 * contactFound carry a user search result from parseJSONUsers to the invite dialog. Twitter tokens
 * pass through the "NUMBS_TWITTER" preferences between the login thread, the activity result and
 * the posting task, and onDestroy removes them.
 */
package welbenix.game.numbs.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

import welbenix.game.numbs.board.NumbsGameActivity;
import welbenix.game.numbs.logic.NumbsPracticeGame;
import welbenix.game.numbs.util.NumbsAdapterCreateGame;
import welbenix.game.numbs.util.NumbsCreateGameItem;
import welbenix.game.numbs.util.NumbsUtil;
import welbenix.game.numbsandroid.R;

/**
 * Class that holds every mode to start a new game.
 * 
 * This class hold all the modes, FB, Twitter, random, find friend and he
 * also use to log out from FB and Twitter.
 */
public class NumbsCreateGameActivity extends Activity {
	
	/**
	 * Twitter Keys
	 */
	public static final String TWITTER_CALLBACK_URL = "oauth://T4JNumbs";
	static final String URL_TWITTER_AUTH = "auth_url";
	/**
	 * Key of the extra read from the returned Intent in onActivityResult to get the OAuth
	 * verifier.
	 */
	static final String URL_TWITTER_OAUTH_VERIFIER = "oauth_verifier";
	static final String URL_TWITTER_OAUTH_TOKEN = "oauth_token";
	static final String PREF_KEY_OAUTH_TOKEN = "oauth_token";
	static final String PREF_KEY_OAUTH_SECRET = "oauth_token_secret";
	static final String PREF_KEY_TWITTER_LOGIN = "isTwitterLogedIn";
	static String TWITTER_CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	static String TWITTER_CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";
	static String PREFERENCE_NAME = "twitter_oauth";
	/**
	 * Static, so every instance of this activity shares them; loginToTwitter sets both on a worker
	 * thread, and the thread started by onActivityResult for request code 0 reads them to exchange
	 * the verifier.
	 */
	private static Twitter twitter;
	private static RequestToken requestToken;
	/**
	 * Written on the token-exchange thread; its finally block reads it to decide whether to post
	 * the failure dialog.
	 */
	private boolean twitterError = false;
	/**
	 * Set in TaskSendInvitation.doInBackground and read in its onPostExecute to choose the message
	 * for server code "4".
	 */
	private boolean isRandomOpponent = false;
	/**
	 * Set to true by parseJSONUsers only when the search returned at least one user;
	 * TaskSearchUsers.onPostExecute reads it and resets it to false.
	 */
	private boolean contactFound = false;
	private Context mContext;
	private Handler handler;
	private String opponentUsername;
	private String idOpponent;
	private UiLifecycleHelper uiHelper;
	/**
	 * uiHelper calls this on Facebook session changes; it forwards to onSessionStateChange, which
	 * logs out when the session has closed.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state,
				Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};
	private String facebookUserAccessToken;
	/**
	 * An empty string means no stored Twitter login, which loginToTwitter checks to decide between
	 * starting OAuth and posting right away.
	 */
	private String twitterAccesToken = "";
	private String twitterAccesTokenSecret = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only a screen of exactly 1080 by 1776 pixels gets the alternate layout; every other size
		// uses the default one.
		if (NumbsUtil.getScreenWidth(this) == 1080
				&& NumbsUtil.getScreenHeight(this) == 1776) {
			setContentView(R.layout.activity_new_game_fix);
		} else {
			setContentView(R.layout.activity_new_game);
		}

		mContext = this;
		handler = new Handler();
		// uiHelper is created here and each lifecycle callback below (onPause, onResume,
		// onDestroy, onActivityResult) forwards to it.
		uiHelper = new UiLifecycleHelper(this, callback);
		uiHelper.onCreate(savedInstanceState);

		initUI();

	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with activityStop in onStop; the view name is sent every time the activity
		// becomes visible.
		EasyTracker.getInstance().activityStart(this);
		EasyTracker.getTracker().sendView("/create_a_game");
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		uiHelper.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		uiHelper.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// After the helper shuts down, the Twitter tokens are always removed, so the next Twitter
		// share starts OAuth again; the Facebook session is closed only when
		// NumbsUtil.getFacebookId returns an empty string.
		uiHelper.onDestroy();
		
		// We close the Twitter session
		logoutFromTwitter();
		// We close the Facebook session
		if(NumbsUtil.getFacebookId(mContext).equals(""))
			logoutFromFacebook();

	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Forwarded before this activity's own request codes are handled, so Facebook login
		// results reach the session whatever the result code.
		uiHelper.onActivityResult(requestCode, resultCode, data);

		// Results other than RESULT_OK, such as a cancelled web login or contact pick, are ignored
		// without a message.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			// Request code 0 is the one loginToTwitter passes when it opens
			// NumbsTwitterWebActivity.
			case 0:
				// The verifier exchange is a network call, so it runs on its own thread; every UI
				// step is posted through handler, which was created on the main thread in
				// onCreate.
				new Thread(new Runnable() {
					@Override
					public void run() {
						twitterError = false;
						try {

							// Use verifier
							String oauthVerifier = (String) data.getExtras()
									.get(URL_TWITTER_OAUTH_VERIFIER);

							// Trades the stored request token and the returned verifier for an
							// access token; the token and secret are saved under the keys that
							// TaskPostingOnTwitter reads back.
							AccessToken accessToken = twitter
									.getOAuthAccessToken(requestToken,
											oauthVerifier);

							SharedPreferences appSettings = getSharedPreferences(
									"NUMBS_TWITTER",
									Context.MODE_PRIVATE);
							SharedPreferences.Editor prefEditor = appSettings.edit();
							prefEditor.putString("twitterAccesToken", accessToken.getToken());
							prefEditor.putString("twitterAccesTokenSecret",	accessToken.getTokenSecret());
							prefEditor.commit();

							// Posted to the main thread because AsyncTask.execute and the dialogs
							// need it.
							handler.post(new Runnable() {

								@Override
								public void run() {
									if (NumbsUtil.isOnline(mContext)) {
										new TaskPostingOnTwitter().execute();
									} else {
										twitterError = true;
										NumbsUtil.showDialog(mContext,getString(R.string.str_internet_error));
									}

								}
							});

						} catch (TwitterException e) {
							twitterError = true;
							e.printStackTrace();
						} catch (Exception e) {
							twitterError = true;
							e.printStackTrace();
						} finally {
							// Any exception in the try sets twitterError, so the progress window
							// is dismissed and one failure dialog is posted from this single
							// place.
							if (twitterError) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										NumbsUtil.dismissProgressWindow();
										NumbsUtil.showDialog(mContext, getString(R.string.str_no_success_twitter));
									}
								});
							}
						}
					}
				}).start();

				break;
			// Contact pick result: the last path segment of the returned URI is the contact id,
			// used to query that contact's email rows.
			case 1000:
				
				EasyTracker.getTracker().sendEvent("list_of_contacts", "button_press", "a_contact_button", 0L);

				Uri result = data.getData();
				String id = result.getLastPathSegment();
				Cursor cursor = getContentResolver().query(
						Email.CONTENT_URI,
						null,
						Email.CONTACT_ID + "=?",
						new String[] { id }, null);
				int emailIdx = cursor.getColumnIndex(Email.DATA);
				// Only the first email row is used; a contact with no email rows gets the no-email
				// dialog, and the cursor is closed on both paths.
				if (cursor.moveToFirst()) {
					sendInvitationEmailContact(cursor.getString(emailIdx));
				} else {
					NumbsUtil.showDialog(mContext, getString(R.string.str_no_email_found));
				}
				cursor.close();
				break;
			}

		}

	}

	/**
	 * Builds the five list items in a fixed order; the click listener switches on position, so the
	 * order of the add calls and the case numbers must stay in step.
	 */
	private void initUI() {

		Typeface tf_helv_rounded_bold = Typeface.createFromAsset(
				mContext.getAssets(), "fonts/helvetica_rounded_bold.ttf");

		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setTypeface(tf_helv_rounded_bold);

		TextView tv_how_to_find = (TextView) findViewById(R.id.tv_how_to_find);
		tv_how_to_find.setTypeface(tf_helv_rounded_bold);
		
		ListView lv_create_games = (ListView) findViewById(R.id.lv_create_games);
		lv_create_games.setDivider(null);
		lv_create_games.setDividerHeight(10);
		lv_create_games.setCacheColorHint(Color.TRANSPARENT);
		lv_create_games.setSelector(android.R.color.transparent);
		lv_create_games.setVerticalScrollBarEnabled(false);
		lv_create_games.setHorizontalScrollBarEnabled(false);
		lv_create_games.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		// Items are added one by one after construction; the second constructor argument is 0.
		NumbsAdapterCreateGame adapter = new NumbsAdapterCreateGame(mContext, 0);

		adapter.add(new NumbsCreateGameItem(R.drawable.ic_facebook,
				getString(R.string.str_facebook_friends_title),
				getString(R.string.str_facebook_friends_desc),false));
		adapter.add(new NumbsCreateGameItem(R.drawable.ic_random_opponent,
				getString(R.string.str_random_opponent_title),
				getString(R.string.str_random_opponent_desc)));
		adapter.add(new NumbsCreateGameItem(R.drawable.ic_user_numbs,
				getString(R.string.str_username_hint),
				getString(R.string.str_find_username)));
		adapter.add(new NumbsCreateGameItem(R.drawable.ic_email_contact, "Défis tes amis", "Invite tes amis à te rejoindre"));
		adapter.add(new NumbsCreateGameItem(0, getString(R.string.str_practice_mode), getString(R.string.str_practice_game_desc), true));
		
		lv_create_games.setAdapter(adapter);

		lv_create_games
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent,
							final View view, int position, long id) {

						// Positions map to the add order above: 0 Facebook, 1 random opponent, 2
						// username search, 3 share invitation, 4 practice mode.
						switch (position) {
						case 0:

							EasyTracker.getTracker().sendEvent("create_a_game", "button_press", "friends_on_facebook_button", 0L);
							// login on facebook
							loginOnFacebook();

							break;

						case 1:
							
							EasyTracker.getTracker().sendEvent("create_a_game", "button_press", "random_opponent_button", 0L);

							if (NumbsUtil.isOnline(mContext)) {
								// Only the user id is passed, which TaskSendInvitation treats as a
								// request for a random opponent.
								new TaskSendInvitation().execute(NumbsUtil.getUserId(mContext));
							} else {
								NumbsUtil.showDialog(mContext, getString(R.string.str_internet_error));
							}
							break;

						case 2:
							
							EasyTracker.getTracker().sendEvent("create_a_game", "button_press", "username_button", 0L);

							Intent searchUser = new Intent()
									.setClass(mContext, NumbsSearchUserActivity.class);
							startActivity(searchUser);
							break;
							
						case 3:
							
							EasyTracker.getTracker().sendEvent("create_a_game", "button_press", "contact_button", 0L);
							
							// Invites through any app that accepts plain text; the message ends
							// with the player's username, and no server call is made.
							Intent shareIntent = new Intent();
							shareIntent.setAction(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.str_invite_subject));
							shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.str_invite_description) + "\n" + getString(R.string.str_invite_message) + " " 
										+ NumbsUtil.getUsername(mContext));
							startActivity(Intent.createChooser(shareIntent,getString(R.string.str_invite_subject)));
							break;
							
						case 4:
							
								// Practice mode opens only for premium users or those with the
								// practice promo; everyone else gets the premium screen with
								// origin "practice_mode".
								if (NumbsUtil.isPremiumUser(mContext) || NumbsUtil.hasPromoPracticeMode(mContext)) {
									EasyTracker.getTracker().sendView("/practice_mode");
									readPracticeBoard();
								} else {
									EasyTracker.getTracker().sendView("/interstitial_premium_practice_mode");
									Intent premiumIntent = new Intent(mContext, NumbsPremiumActivity.class);
									premiumIntent.putExtra("origin", "practice_mode");
									startActivity(premiumIntent);
								}
							
							break;
						default:
							break;
						}

					}

				});

	}

	/**
	 * Does nothing when there is no active session. A session that isn't open is opened with the
	 * login UI when online, and its callback stores the token and opens the friend list; an
	 * already open session reuses its token at once.
	 */
	private void loginOnFacebook() {
		Session session = Session.getActiveSession();
		if (session != null) {
			if (!session.isOpened() || session.isClosed()) {
				if(NumbsUtil.isOnline(mContext))
				{
					Session.openActiveSession((Activity) mContext, true,
							new Session.StatusCallback() {
								@Override
								public void call(Session session,
										SessionState state, Exception exception) {
	
									if (session.isOpened()) {
										facebookUserAccessToken = session
												.getAccessToken();
										showFBFriendsList();
									} else if (exception != null) {
										// Errors whose message begins with "User" get no dialog;
										// any other message is appended to the auth error text.
										if (!exception.getMessage().startsWith(
												"User")) {
											NumbsUtil.showDialog(mContext, getString(R.string.str_facebook_auth_error)+ " " + exception.getMessage());
										}
									} else if (session.getState() == SessionState.CLOSED_LOGIN_FAILED) {
	
									}
	
								}
	
							});
				} else {
					NumbsUtil.showDialog(mContext, getString(R.string.str_internet_error));
				}
			} else {
				facebookUserAccessToken = session.getAccessToken();
				showFBFriendsList();
			}
		}
	}

	private void showFBFriendsList() {
		// The friend list opens only with a non-null, non-empty token, passed under the
		// "access_token" extra.
		if (facebookUserAccessToken != null
				&& !facebookUserAccessToken.equals("")) {
			Intent listFbFriends = new Intent();
			listFbFriends.setClass(mContext, NumbsFacebookFriendsActivity.class);
			listFbFriends.putExtra("access_token", facebookUserAccessToken);
			startActivity(listFbFriends);
		}
	}

	private void onSessionStateChange(Session session, SessionState state,
			Exception exception) {
		// Clears the session only once its state is closed and not open.
		if (!state.isOpened() && state.isClosed()) {
			logoutFromFacebook();
		}
	}

	private void logoutFromFacebook() {
		try {
			// Every exception is ignored, including the NullPointerException thrown when there is
			// no active session, so logout then does nothing.
			Session.getActiveSession().closeAndClearTokenInformation();
		} catch (Exception e) {

		}
	}

	/**
	 * A null email gets the no-email dialog; otherwise, when online, the progress window is shown
	 * here and TaskSearchUsers dismisses it in onPostExecute.
	 */
	private void sendInvitationEmailContact(String email) {
		if (email != null) {
			if (NumbsUtil.isOnline(mContext)) {
				NumbsUtil.showProgressWindow(mContext);
				new TaskSearchUsers().execute(email);
			} else {
				NumbsUtil.showDialog(mContext, getString(R.string.str_internet_error));
			}
		} else {
			NumbsUtil.showDialog(mContext, getString(R.string.str_no_email_found));
		}
	}

	private void showDialogInvite() {
		// opponentUsername was filled in by parseJSONUsers from the search result that led here.
		String inviteMessage = String.format(
				getString(R.string.str_invite_question), opponentUsername);

		new AlertDialog.Builder(mContext)
				.setTitle(getString(R.string.app_name))
				.setMessage(inviteMessage)
				.setPositiveButton(getString(R.string.str_accept),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								if (NumbsUtil.isOnline(mContext)) {
									EasyTracker.getTracker().sendEvent("pop_up_invite_confirmation_contact", "button_press", "invite_button", 0L);

									// Passing idOpponent as a second parameter makes
									// TaskSendInvitation send opponent_id and clear
									// isRandomOpponent.
									new TaskSendInvitation().execute(NumbsUtil.getUserId(mContext), idOpponent);
								} else {
									NumbsUtil.showDialog(mContext, getString(R.string.str_internet_error));
								}

							}
						})
				.setNegativeButton(getString(R.string.str_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {	

							}
						}).create().show();
	}

	/**
	 * Shown when the search found no registered user for the picked address; accepting opens a
	 * mail chooser addressed to that email with the invitation text and the player's username.
	 */
	private void showDialogSendMail(final String email) {

		new AlertDialog.Builder(mContext)
				.setTitle(getString(R.string.app_name))
				.setMessage(getString(R.string.str_email_not_found))
				.setPositiveButton(getString(R.string.str_accept),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								
								EasyTracker.getTracker().sendEvent("email_contact", "button_press", "send_email_button", 0L);
								
								Intent sendMail = new Intent(
										Intent.ACTION_SEND);
								sendMail.setType("message/partial");
								sendMail.putExtra(Intent.EXTRA_EMAIL,
										new String[] { email });
								sendMail.putExtra(Intent.EXTRA_SUBJECT,
										getString(R.string.str_invite_subject));
								sendMail.putExtra(Intent.EXTRA_TEXT,
										getString(R.string.str_invite_description)
												+ "\n"
												+ getString(R.string.str_invite_message)
												+ " "
												+ NumbsUtil.getUsername(mContext));
								startActivity(Intent.createChooser(sendMail, ""));

							}
						})
				.setNegativeButton(getString(R.string.str_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {

							}
						}).create().show();
	}

	/**
	 * Returns 1 on success, 2 when no user was found (code 1001) and 3 on
	 * any other error.
	 */
	private int parseJSONUsers(String json) {
		// Example: {"code":"0","data":[{"id":"7","type":"facebook","name":"Ann"}]} sets
		// contactFound, idOpponent "7" and opponentUsername "Ann" and returns 1. Code "0" with an
		// empty data array also returns 1 but leaves contactFound false, which leads to the
		// send-mail dialog. Only the first element is used.
		int resultado;

		try {

			resultado = 1;

			JSONObject jObject = new JSONObject(json);

			String code = jObject.getString("code");

			if (code.equals("0")) {
				JSONArray data = jObject.getJSONArray("data");
				int dataSize = data.length();
				if (dataSize > 0) {
					contactFound = true;
					JSONObject firstElement = data.getJSONObject(0);
					idOpponent = firstElement.getString("id");

					// Users of type "facebook" are shown by "name"; any other type uses
					// "username".
					if (firstElement.getString("type").equals(
							"facebook")) {
						opponentUsername = firstElement.getString("name");
					} else {
						opponentUsername = firstElement.getString("username");
					}

				}
			} else if (code.equals("1001")) {
				resultado = 2;
			} else {
				resultado = 3;
			}

		} catch (JSONException e) {
			resultado = 3;
		}

		return resultado;

	}

	/**
	 * Checks connectivity before loginToTwitter, which starts network work on its own thread.
	 */
	public void shareOnTwitter() {
		if (NumbsUtil.isOnline(mContext)) {
			loginToTwitter();
		} else {
			NumbsUtil.showDialog(mContext, getString(R.string.str_internet_error));
		}
	}

	/**
	 * Loads the stored tokens on the calling thread, then decides on a worker thread. With no
	 * token it fetches a request token and opens the web login with request code 0, handled in
	 * onActivityResult. With a token it posts to the main thread to show the progress window and
	 * run TaskPostingOnTwitter.
	 */
	private void loginToTwitter() {

		SharedPreferences appSettings = getSharedPreferences("NUMBS_TWITTER", Context.MODE_PRIVATE);
		twitterAccesToken = appSettings.getString("twitterAccesToken", "");
		twitterAccesTokenSecret = appSettings.getString("twitterAccesTokenSecret", "");

		new Thread(new Runnable() {
			@Override
			public void run() {

				// A new Twitter instance replaces the static one on every call.
				twitter = new TwitterFactory().getInstance();

				if (twitterAccesToken.length() == 0) {

					twitter.setOAuthConsumer(TWITTER_CONSUMER_KEY,
							TWITTER_CONSUMER_SECRET);

					try {
						requestToken = twitter.getOAuthRequestToken(TWITTER_CALLBACK_URL);
					} catch (TwitterException e) {
						e.printStackTrace();
					}

					// If the request token call throws on a first attempt, requestToken stays
					// null, the error is only printed, and no login screen opens.
					if (requestToken != null) {
						Intent i = new Intent(mContext, NumbsTwitterWebActivity.class);
						i.putExtra("URL", requestToken.getAuthenticationURL());
						startActivityForResult(i, 0);
					}

				} else {

					handler.post(new Runnable() {

						@Override
						public void run() {

							if (NumbsUtil.isOnline(mContext)) {
								NumbsUtil.showProgressWindow(mContext);
								new TaskPostingOnTwitter().execute();
							} else {
								NumbsUtil.showDialog(mContext, getString(R.string.str_internet_error));
							}
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Removes both token keys, so the next loginToTwitter finds an empty token and starts OAuth
	 * again.
	 */
	private void logoutFromTwitter() {
		// Clear the shared preferences
		SharedPreferences appSettings = getSharedPreferences("NUMBS_TWITTER", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = appSettings.edit();
		prefEditor.remove("twitterAccesToken");
		prefEditor.remove("twitterAccesTokenSecret");
		prefEditor.commit();
	}

	/**
	 * Reads the whole raw resource as a string, parses its "data" array into NumbsPracticeGame
	 * objects, picks one by NumbsUtil.randomNumber(size), and opens NumbsGameActivity with round,
	 * board, target and solutions extras.
	 */
	private void readPracticeBoard() {

		String practiceBoard = null;
		try (InputStream in_s = getResources().openRawResource(
					R.raw.practice_boards)) {

			// The buffer is sized from available() and filled with a single read; the bytes are
			// decoded with the platform default charset.
			byte[] b = new byte[in_s.available()];
			in_s.read(b);
			practiceBoard = new String(b);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (practiceBoard != null) {

			ArrayList<NumbsPracticeGame> al_npg = null;

			try {

				// The list is created before parsing, so a JSONException part way through leaves
				// the entries read so far in the list.
				al_npg = new ArrayList<NumbsPracticeGame>();

				JSONObject jo = new JSONObject(practiceBoard);

				JSONArray ja_data = jo.getJSONArray("data");
				int ja_data_size = ja_data.length();

				for (int i = 0; i < ja_data_size; ++i) {

					JSONObject jo_pg = ja_data.getJSONObject(i);
					NumbsPracticeGame npg = new NumbsPracticeGame(
							jo_pg.getString("objective"),
							jo_pg.getString("possible_solutions"),
							jo_pg.getString("board_info"));

					al_npg.add(npg);

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (al_npg != null) {

				NumbsPracticeGame npg = al_npg.get(NumbsUtil.randomNumber(al_npg.size()));

				Intent intent = new Intent().setClass(mContext, NumbsGameActivity.class);
				intent.putExtra("round_info", getString(R.string.str_practice_round));
				intent.putExtra("board_info", npg.getBoard_info());
				// "objective" and "possible_solutions" are strings in the JSON and are converted
				// to int extras here.
				intent.putExtra("target_info",
						Integer.parseInt(npg.getObjective()));
				intent.putExtra("solutions_info",
						Integer.parseInt(npg.getPossible_solutions()));
				startActivity(intent);

			}

		}
	}

	/**
	 * Reads the stored access token and secret, builds a configuration with the consumer key and
	 * secret, and posts the invitation message followed by the player's username as a status.
	 */
	private class TaskPostingOnTwitter extends AsyncTask<String, Void, Object> {

		// 0 on success, 1 when posting failed
		int state = 0;

		@Override
		protected Integer doInBackground(String... args) {

			try {

				SharedPreferences appSettings = getSharedPreferences("NUMBS_TWITTER", Context.MODE_PRIVATE);
				twitterAccesToken = appSettings.getString("twitterAccesToken", "");
				twitterAccesTokenSecret = appSettings.getString("twitterAccesTokenSecret", "");

				ConfigurationBuilder cb = new ConfigurationBuilder();
				Configuration conf = cb.setOAuthConsumerKey(TWITTER_CONSUMER_KEY)
						.setOAuthConsumerSecret(TWITTER_CONSUMER_SECRET)
						.setOAuthAccessToken(twitterAccesToken)
						.setOAuthAccessTokenSecret(twitterAccesTokenSecret).build();

				String status = getString(R.string.str_invite_message) + " " + NumbsUtil.getUsername(mContext);
				Twitter t = new TwitterFactory(conf).getInstance();
				twitter4j.Status response = t.updateStatus(status);
				System.out.println("Status > " + response.getText());

			} catch (Exception e) {
				// Any failure, whether a missing token, a network error or a rejected status, sets
				// state to 1, which onPostExecute turns into the failure dialog.
				state = 1;
				e.printStackTrace();
			}

			return 0;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);

			// Dismisses the progress window that loginToTwitter shows on the stored-token path
			// before the success or failure dialog appears.
			NumbsUtil.dismissProgressWindow();

			if (state == 0) {
				NumbsUtil.showDialog(mContext, getString(R.string.str_success_twitter));
			} else {
				NumbsUtil.showDialog(mContext, getString(R.string.str_no_success_twitter));
			}
		}

	}

	/**
	 * POSTs user_id, an optional opponent_id, numbsToken, invitation_type and timezone to cms_url
	 * + "/games/create". One parameter asks for a random opponent and two name a specific one;
	 * onPostExecute maps the server's code to a dialog.
	 */
	private class TaskSendInvitation extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			NumbsUtil.showProgressWindow(mContext);
		}

		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

			isRandomOpponent = true;

			nameValuePairs.add(new BasicNameValuePair("user_id", params[0]));

			if (params.length > 1) {
				isRandomOpponent = false;
				nameValuePairs.add(new BasicNameValuePair("opponent_id",
						params[1]));
			}

			nameValuePairs.add(new BasicNameValuePair("numbsToken",
					"numbsToken"));

			nameValuePairs.add(new BasicNameValuePair("invitation_type",
					NumbsUtil.getInvitationType(mContext)));

			nameValuePairs.add(new BasicNameValuePair("timezone", NumbsUtil.getTimeZoneName()));

			return NumbsUtil.sendPostRequest(
					getString(R.string.cms_url) + "/games/create",
					nameValuePairs);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			NumbsUtil.dismissProgressWindow();

			try {
				// A response that isn't JSON or has no "code" ends in the catch below with the
				// invitation-not-sent dialog.
				JSONObject jsonObject = new JSONObject(result);

				String code = jsonObject.getString("code");

				// Code "0" stores the reload property and confirms; "1" shows nothing; "4" depends
				// on isRandomOpponent; "7" opens the premium screen with origin "more_friends"; an
				// unknown code such as "9" shows the general error followed by " (9)".
				if (code.equals("0")) {
					NumbsUtil.storeReloadProperty(mContext);
					NumbsUtil.showDialog(mContext, getString(R.string.str_invitation_sent));
				} else if (code.equals("1")) {

				} else if (code
						.equals("2")) {
					NumbsUtil.showDialog(mContext, getString(R.string.str_invitation_not_sent));
				} else if (code.equals("3")) {
					NumbsUtil.showDialog(mContext, getString(R.string.str_error_rounds));
				} else if (code.equals("4")) {
					if (isRandomOpponent) {
						NumbsUtil.showDialog(mContext, getString(R.string.str_opponent_not_found));
					} else {
						NumbsUtil.showDialog(mContext, getString(R.string.str_invalid_opponent));
					}
				} else if (code.equals("5")) {
					NumbsUtil.showDialog(mContext, getString(R.string.str_invalid_user));
				} else if (code
						.equals("6")) {
					NumbsUtil.showDialog(mContext, getString(R.string.str_no_random_request));

				} else if (code
						.equals("7")) {
					EasyTracker.getTracker().sendView("/interstitial_premium_more_friends");
					 Intent premiumIntent = new Intent(mContext, NumbsPremiumActivity.class);
					 premiumIntent.putExtra("origin", "more_friends");
					 startActivity(premiumIntent);
				} else {
					NumbsUtil.showDialog(mContext, getString(R.string.str_general_error) + " (" + code + ")" );
				}

			} catch (JSONException e) {
				NumbsUtil.showDialog(mContext, getString(R.string.str_invitation_not_sent));
			}
		}

	}

	/**
	 * POSTs the picked email as "filter" to cms_url + "/users/mobile_search"; the email is kept in
	 * a field so onPostExecute can offer a mail invitation to the same address.
	 */
	private class TaskSearchUsers extends AsyncTask<String, Void, String> {

		String email;

		@Override
		protected String doInBackground(String... params) {

			email = params[0];

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

			nameValuePairs.add(new BasicNameValuePair("filter", email));

			nameValuePairs.add(new BasicNameValuePair("numbsToken",	"numbsToken"));

			return NumbsUtil.sendPostRequest(
					getString(R.string.cms_url) + "/users/mobile_search",
					nameValuePairs);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			NumbsUtil.dismissProgressWindow();
			int resultado = parseJSONUsers(result);
			// Only result 1 leads to a dialog about the contact; results 2 and 3 both show the
			// general error.
			switch (resultado) {

			case 1:
				if (contactFound) {
					showDialogInvite();
				} else {
					showDialogSendMail(email);
				}
				// Reset after each search so a later search with no match doesn't reuse the
				// earlier result.
				contactFound = false;
				break;

			default:
				NumbsUtil.showDialog(mContext, getString(R.string.str_general_error));
				break;
			}

		}

	}

}
