/*
 * Shows the game home list: a fixed new-game button row, then sections for the user's turns,
 * waiting invitations and completed games, all loaded from server POST requests. A reload is a
 * chain of AsyncTasks: TaskCurrentGames, TaskPendingInvitation, TaskGameHistory, TaskPromoDate and
 * TaskPendingAccepts. Each worker builds its rows off the UI thread in a field, and each
 * onPostExecute splices them into startGameObjects, notifies the adapter and starts the next step.
 * A reload starts from onResume when a reload is flagged, from a local broadcast, or after a user
 * action completes. cancelAllTask stops the chain and closes dialogs, and userIsDoingSomething
 * keeps automatic reloads out while a user-started request runs.
 */
package welbenix.game.numbs.ui;

import android.annotation.SuppressLint;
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;

import com.google.analytics.tracking.android.EasyTracker;
import com.smartadserver.android.library.SASBannerView;
import com.smartadserver.android.library.model.SASAdElement;
import com.smartadserver.android.library.ui.SASAdView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import welbenix.game.numbs.util.NSG_Button;
import welbenix.game.numbs.util.NSG_Completed;
import welbenix.game.numbs.util.NSG_HeaderRow;
import welbenix.game.numbs.util.NSG_Turn;
import welbenix.game.numbs.util.NSG_Waiting;
import welbenix.game.numbs.util.N_StartGame;
import welbenix.game.numbs.util.NumbsAdapterStartGame;
import welbenix.game.numbs.util.NumbsGameObjectManager;
import welbenix.game.numbs.util.NumbsUtil;
import welbenix.game.numbsandroid.R;

/**
 * Serves as the click listener for the settings and statistics buttons wired in initUI, and for
 * R.id.btn_start_game if a view with that id is given this listener elsewhere. Index 0 of
 * startGameObjects is always an NSG_Button: onCreate puts it there, every splice in the tasks
 * rebuilds or keeps it, and onItemClick ignores position 0 for that reason.
 */
public class NumbsStartGameActivity extends Activity implements View.OnClickListener {
    /**
     * Created in the instance initializer below, so it already exists when onResume registers it
     * and onPause unregisters it.
     */
    private BroadcastReceiver mHandleMessageReceiver;

    private Context mContext;

    /**
     * Backing list of adapterStartGame, kept in the order button, turn sections, waiting section,
     * completed section and, for non-premium users, a trailing empty header. The splicing code in
     * the tasks finds sections by counting header rows and looking at the row after each one, so
     * this order must hold for those scans to work.
     */
    private ArrayList<N_StartGame> startGameObjects;
    /**
     * Rows built in doInBackground and handed to the UI thread through these fields. Each
     * onPostExecute sets its field to null after copying it into startGameObjects, and onCancelled
     * also nulls it because onPostExecute does not run for a cancelled task.
     */
    private ArrayList<N_StartGame> gameTurns;
    private ArrayList<N_StartGame> gameInvitations;
    private ArrayList<N_StartGame> gamesCompleted;
    /**
     * Queue of invitations waiting for this user's answer, each a Bundle with invitation_id and
     * opponent_name. handlePendingAccept always shows index 0, and TaskAcceptRejectInvitation
     * removes index 0 once the server confirms the answer.
     */
    private ArrayList<Bundle> pendingAccepts;
    private NumbsAdapterStartGame adapterStartGame;

    /**
     * Kept as fields only so that cancelAllTask can cancel whichever step is running; each is
     * replaced by a new instance on every start, because an AsyncTask can execute only once.
     */
    private TaskCurrentGames taskCurrentGames;
    private TaskPendingInvitation taskPendingInvitation;
    private TaskGameHistory taskGameHistory;
    private TaskCancelRandomRequest taskCancelRandomRequest;
    private TaskDeleteGameHistory taskDeleteGameHistory;
    private TaskAcceptRejectInvitation taskAcceptRejectInvitation;
    private TaskPendingAccepts taskPendingAccepts;
    private TaskPromoDate taskPromoDate;

    /**
     * Holds the most recent dialog this screen opened, so cancelAllTask can dismiss it on pause or
     * before a new request. Only one reference is kept, so opening a second dialog drops the first
     * from this field.
     */
    private Dialog choiceDialog;

    /**
     * Request codes that onActivityResult uses to tell the settings screen's result from the
     * tutorial's.
     */
    private final int settingsRequestCode = 1;
    private final int tutorialRequestCode = 2;

    private SASBannerView mBannerView;

    /**
     * Read from the USER_NUMBS preferences only in startNewGame; before that call it keeps the
     * default false.
     */
    private boolean firstLaunchTutorial;
    /**
     * True while TaskCancelRandomRequest or TaskDeleteGameHistory runs. onResume, the broadcast
     * receiver and TaskAcceptRejectInvitation check it and skip their automatic reload while it is
     * set.
     */
    private boolean userIsDoingSomething = false;

    /**
     * Filled by getPromoDate only when the current date falls inside the promotion window, then
     * read and set back to null by TaskPromoDate.onPostExecute.
     */
    private ArrayList<String> al_premium_items;

    /**
     * Key removed from the NUMBS_ACTION preferences by removeReloadProperty once a reload chain
     * reaches its last step.
     */
    private static final String PROPERTY_RELOAD = "reloadNeeded";

    /**
     * Service that getPromoDate asks for the current date in the device's time zone, compared with
     * the promotion window.
     */
    private static final String URL_TIME_ZONE = "http://apps.timezone.example/timzone.php";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The content view must be set before initUI, because initUI looks up views with
        // findViewById.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_start);

        mContext = this;
        // The button row is added before the adapter is created in initUI, so the list shows the
        // new-game button even before any data arrives.
        startGameObjects = new ArrayList<N_StartGame>();
        startGameObjects.add(new NSG_Button());
        initUI();

        // SMART ADSERVER
        setupAdBannerIfNeeded();
    }

    @Override
    protected void onResume() {
        // Runs on every return to the screen, so the receiver registration and the reload check
        // below repeat each time the activity resumes.
        super.onResume();

        // Clearing cached combinations
        NumbsGameObjectManager.setCombinations(null);

        // Paired with unregisterReceiver in onPause, so reload broadcasts reach this screen only
        // while it is in the foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver(mHandleMessageReceiver, new IntentFilter("notification-event"));

        // SMART ADSERVER: premium users get no banner
        if (NumbsUtil.isPremiumUser(mContext) && mBannerView != null) {
            // Banner teardown repeats on every resume for premium users; setupAdBannerIfNeeded
            // creates the banner only in onCreate, so this covers a user whose premium status
            // changed after the activity was created.
            mBannerView.onDestroy();
        }

        if (NumbsUtil.isOnline(mContext)) {
            // Starts only the first task; the rest of the chain follows from each onPostExecute.
            // The reload key is removed only when the chain reaches TaskPendingAccepts with
            // success, so a chain cut short by onPause leaves it in place.
            if (NumbsUtil.isReloadNeeded(mContext) && !userIsDoingSomething) {
                taskCurrentGames = new TaskCurrentGames();
                taskCurrentGames.execute();
            }
        } else {
            // With no connection the list keeps whatever rows it already has, and only the error
            // dialog is shown.
            NumbsUtil.showDialog(mContext, getString(R.string.str_internet_connection_error));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Starts the analytics session for this activity and reports the screen path /game_page;
        // activityStop in onStop closes that session.
        EasyTracker.getInstance().activityStart(this);
        EasyTracker.getTracker().sendView("/game_page");
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // cancelAllTask runs after unregistering, so a reload broadcast cannot start a new chain
        // while the activity goes into the background.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mHandleMessageReceiver);
        cancelAllTask();
    }

    @Override
    public void onBackPressed() {
        // The exit question is shown every time back is pressed; only the positive button calls
        // the superclass, which finishes the activity. The negative button has a null listener, so
        // it only closes the dialog.
        AlertDialog.Builder adb = new AlertDialog.Builder(this).setTitle(getString(R.string.app_name)).setMessage(getString(R.string.str_exit_message))
                .setNegativeButton(getString(R.string.str_no), null).setPositiveButton(getString(R.string.str_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The qualified super call is needed because plain onBackPressed here
                        // would call this override again and reopen the dialog.
                        NumbsStartGameActivity.super.onBackPressed();
                    }
                });
        // Stored in choiceDialog so cancelAllTask can dismiss it if the activity pauses while it
        // is open.
        choiceDialog = adb.create();
        choiceDialog.show();
    }

    @SuppressWarnings("deprecation")
    private void initUI() {
        // Settings
        ImageButton btn_settings = (ImageButton) findViewById(R.id.btn_settings);
        btn_settings.setOnClickListener(this);

        // Statistics
        ImageButton btn_stats = (ImageButton) findViewById(R.id.btn_stats);
        btn_stats.setOnClickListener(this);

        // The adapter shares startGameObjects itself, so the tasks change that list in place and
        // call notifyDataSetChanged instead of creating a new adapter.
        adapterStartGame = new NumbsAdapterStartGame(mContext, startGameObjects);
        ListView lv_start_game = (ListView) findViewById(R.id.lv_start_game);
        // Dividers, cache hint, selector and scroll bars are all cleared so that the row views
        // drawn by the adapter give the list its whole look.
        lv_start_game.setDivider(null);
        lv_start_game.setDividerHeight(0);
        lv_start_game.setCacheColorHint(Color.TRANSPARENT);
        lv_start_game.setSelector(android.R.color.transparent);
        lv_start_game.setVerticalScrollBarEnabled(false);
        lv_start_game.setHorizontalScrollBarEnabled(false);
        lv_start_game.setAdapter(adapterStartGame);
        lv_start_game.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the NSG_Button row, which takes no action from this listener.
                if (position != 0) {
                    N_StartGame rowElement = (N_StartGame) parent.getItemAtPosition(position);
                    // Rows are recognized with the isXxxRow flags and then cast to the matching
                    // class, so each row type must report exactly one of these flags for the casts
                    // to hold.
                    if (rowElement.isTurnRow()) {
                        // Current game turn
                        NSG_Turn mTurn = (NSG_Turn) rowElement;
                        Intent intent = new Intent().setClass(mContext, NumbsRoundActivity.class);
                        intent.putExtra("gameId", mTurn.getGameId());
                        intent.putExtra("opponentUsername", mTurn.getOpponentUsername());
                        intent.putExtra("opponentId", mTurn.getOpponentId());
                        intent.putExtra("opponentFacebookId", mTurn.getOpponentFacebookId());
                        // Only turn rows pass pendingMessage; a completed game opens the same
                        // round screen without that extra.
                        intent.putExtra("pendingMessage", mTurn.getPendingMessages());
                        startActivity(intent);
                    } else if (rowElement.isCompletedGameRow()) {
                        // Completed game
                        NSG_Completed mCompleted = (NSG_Completed) rowElement;
                        Intent intent = new Intent().setClass(mContext, NumbsRoundActivity.class);
                        // NSG_Completed exposes its values as fields, unlike NSG_Turn, which uses
                        // getters.
                        intent.putExtra("gameId", mCompleted.gameId);
                        intent.putExtra("opponentUsername", mCompleted.opponentUsername);
                        intent.putExtra("opponentId", mCompleted.opponentId);
                        intent.putExtra("opponentFacebookId", mCompleted.opponentFacebookId);
                        startActivity(intent);
                    } else if (rowElement.isWaitingGameRow()) {
                        // Cancel random invitation
                        AlertDialog.Builder adb = new AlertDialog.Builder(mContext).setTitle(getString(R.string.app_name))
                                .setMessage(getString(R.string.str_cancel_random)).setPositiveButton(getString(R.string.str_accept), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (NumbsUtil.isOnline(mContext)) {
                                            // Stops any running reload before the cancel request,
                                            // so a late onPostExecute cannot splice old rows in
                                            // while the list is rebuilt afterwards.
                                            cancelAllTask();
                                            taskCancelRandomRequest = new TaskCancelRandomRequest();
                                            taskCancelRandomRequest.execute();
                                        } else {
                                            NumbsUtil.showDialog(mContext, getString(R.string.str_internet_connection_error));
                                        }
                                    }
                                }).setNegativeButton(getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
                                    // An empty listener, so this button only closes the dialog.
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                        choiceDialog = adb.create();
                        choiceDialog.show();
                    } else {
                        // Delete game history
                        EasyTracker.getTracker().sendEvent("game_page", "button_press", "delete_completed_game_button", (long) 0);
                        AlertDialog.Builder adb = new AlertDialog.Builder(mContext).setTitle(getString(R.string.app_name))
                                .setMessage(getString(R.string.str_delete_history)).setPositiveButton(getString(R.string.str_accept), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        EasyTracker.getTracker().sendEvent("pop_up_remove_completed_game", "button_press", "remove_completed_game_button", (long) 0);
                                        if (NumbsUtil.isOnline(mContext)) {
                                            // Cancels the reload in progress for the same reason
                                            // as the random-cancel branch; TaskDeleteGameHistory
                                            // then starts a fresh chain when it succeeds.
                                            cancelAllTask();
                                            taskDeleteGameHistory = new TaskDeleteGameHistory();
                                            taskDeleteGameHistory.execute();
                                        } else {
                                            NumbsUtil.showDialog(mContext, getString(R.string.str_internet_connection_error));
                                        }
                                    }
                                }).setNegativeButton(getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                        choiceDialog = adb.create();
                        choiceDialog.show();
                    }
                }
            }
        });
    }

    @SuppressWarnings("deprecation")
    private void setupAdBannerIfNeeded() {
        // The banner is created only for non-premium users; for premium users mBannerView stays
        // null, which the null checks in onResume, onKeyUp and onDestroy allow for.
        if (!NumbsUtil.isPremiumUser(mContext)) {
            // INITIALIZING SMART ADSERVER BANNER
            mBannerView = new SASBannerView(this);

            // Converts the 320 by 50 dp banner size to pixels for this screen's density; for
            // example, at density 2.0 it becomes 640 by 100 pixels.
            int heightPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
            int widthPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320, getResources().getDisplayMetrics());

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(widthPx, heightPx);
            // Pins the fixed-size banner to the bottom centre of the adFrameContent frame.
            params.gravity = Gravity.CENTER | Gravity.BOTTOM;
            mBannerView.setLayoutParams(params);

            FrameLayout frameLayout = (FrameLayout) findViewById(R.id.adFrameContent);
            frameLayout.addView(mBannerView);

            SASAdView.AdResponseHandler bannerResponseHandler = new SASAdView.AdResponseHandler() {
                @Override
                public void adLoadingCompleted(SASAdElement adElement) {
                }

                @Override
                public void adLoadingFailed(Exception e) {
                    // A failed ad load is only logged; the empty banner view stays in the frame.
                    e.printStackTrace();
                }
            };

            // The site and format IDs come from string resources and go through Integer.parseInt,
            // so those resources must hold plain decimal numbers or this throws
            // NumberFormatException during onCreate.
            mBannerView.loadAd(Integer.parseInt(getString(R.string.bannerSiteID)), getString(R.string.bannerPageID), Integer.parseInt(getString(R.string.bannerFormatID)), true,
                    "", bannerResponseHandler);
        }
    }

    /**
     * Takes a View, so it fits a layout android:onClick handler. It loads firstLaunchTutorial from
     * USER_NUMBS, so the R.id.btn_start_game branch of onClick sees the stored value once this
     * method has run.
     */
    public void startNewGame(View view) {
        final SharedPreferences preferences = getSharedPreferences("USER_NUMBS", Activity.MODE_PRIVATE);
        firstLaunchTutorial = preferences.getBoolean("first_launch", false);
        // Until the first_launch flag is stored, the tutorial opens for a result; onActivityResult
        // stores the flag and moves on to game creation when the tutorial returns RESULT_CANCELED.
        if (!firstLaunchTutorial) {
            Intent showTutorial = new Intent();
            showTutorial.setClass(mContext, NumbsTutorialActivity.class);
            startActivityForResult(showTutorial, tutorialRequestCode);
        } else {
            Intent createGame = new Intent();
            createGame.setClass(mContext, NumbsCreateGameActivity.class);
            startActivity(createGame);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_settings: {
                Intent intent = new Intent();
                intent.setClass(mContext, NumbsSettingsActivity.class);
                // Opened for a result so that a RESULT_OK from settings can send the user to the
                // home screen; see onActivityResult.
                startActivityForResult(intent, settingsRequestCode);
                break;
            }
            case R.id.btn_start_game: {
                EasyTracker.getTracker().sendEvent("game_page", "button_press", "start_a_new_game_button", (long) 0);
                if (!firstLaunchTutorial) {
                    Intent showTutorial = new Intent();
                    showTutorial.setClass(mContext, NumbsTutorialActivity.class);
                    startActivityForResult(showTutorial, tutorialRequestCode);
                } else {
                    Intent createGame = new Intent();
                    createGame.setClass(mContext, NumbsCreateGameActivity.class);
                    startActivity(createGame);
                }
                break;
            }
            case R.id.btn_stats: {
                // Limitado
                if (!NumbsUtil.isPremiumUser(mContext) && !NumbsUtil.hasPromoStatistics(mContext)) {
                    Intent premiumIntent = new Intent(mContext, NumbsPremiumActivity.class);
                    premiumIntent.putExtra("origin", "statistics");
                    startActivity(premiumIntent);
                } else {
                    Intent intent = new Intent();
                    intent.setClass(mContext, NumbsStatisticsActivity.class);
                    startActivity(intent);
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only two results are handled: settings with RESULT_OK restarts from NumbsHomeActivity
        // and finishes this activity, and the tutorial with RESULT_CANCELED marks the tutorial as
        // seen. Other code and result pairs are ignored.
        if (resultCode == RESULT_OK) {
            if (requestCode == settingsRequestCode) {
                Intent homePage = new Intent();
                homePage.setClass(mContext, NumbsHomeActivity.class);
                startActivity(homePage);
                finish();
            }
        } else if (resultCode == RESULT_CANCELED) {
            // An activity that ends without setting a result, for example through the back key,
            // returns RESULT_CANCELED, so leaving the tutorial that way counts as having seen it.
            if (requestCode == tutorialRequestCode) {
                final SharedPreferences preferences = getSharedPreferences("USER_NUMBS", Activity.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("first_launch", true);
                // commit writes the flag at once, so the next startNewGame reads true and skips
                // the tutorial.
                editor.commit();

                Intent createGame = new Intent();
                createGame.setClass(mContext, NumbsCreateGameActivity.class);
                startActivity(createGame);
            }
        }
    }

    /**
     * Called from TaskCurrentGames.doInBackground. Returns 0 on success, -1 for an empty response
     * or JSON that does not match, or the server's code when status is error. On success gameTurns
     * holds a header plus rows for my_turn and then for opponent_turn, and a header is added only
     * when its array has entries.
     */
    private int getCurrentGames() {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        nameValuePairs.add(new BasicNameValuePair("user_id", NumbsUtil.getUserId(mContext)));
        nameValuePairs.add(new BasicNameValuePair("numbsToken", "DummyToken"));
        String currentGames = NumbsUtil.sendPostRequest(getString(R.string.cms_url) + "/games/currents", nameValuePairs);

        // An empty string from sendPostRequest is handled as a failed request and reported as -1.
        if (currentGames.equals(""))
            return -1;

        try {
            // The list is created before parsing, so on the error-status path gameTurns is empty;
            // onPostExecute ignores it there, because only a result of 0 is applied.
            gameTurns = new ArrayList<N_StartGame>();
            JSONObject jo_current_games = new JSONObject(currentGames);
            String status = jo_current_games.getString("status");
            if (status.equals("error")) {
                return jo_current_games.getInt("code");
            } else {
                JSONObject jo_data = jo_current_games.getJSONObject("data");
                JSONArray ja_my_turn = jo_data.getJSONArray("my_turn");
                int ja_my_turn_size = ja_my_turn.length();
                // For example, two my_turn games and no opponent_turn games give three rows: the
                // your-turn header and two turn rows.
                if (ja_my_turn_size > 0) {
                    gameTurns.add(new NSG_HeaderRow(getString(R.string.str_your_turn), false, true));
                }
                for (int i = 0; i < ja_my_turn_size; i++) {
                    JSONObject jo_my_turn = ja_my_turn.getJSONObject(i);
                    NSG_Turn myTurn = new NSG_Turn();
                    myTurn.setGameId(jo_my_turn.getString("id"));
                    myTurn.setPendingMessages(jo_my_turn.getString("pending_messages"));
                    myTurn.setOpponentUsername(jo_my_turn.getString("opponent_username"));
                    myTurn.setOpponentId(jo_my_turn.getString("opponent_id"));
                    myTurn.setOpponentFacebookId(jo_my_turn.getString("opponent_facebookId"));
                    myTurn.setRound(jo_my_turn.getString("round"));
                    myTurn.setDateDiff(getGameCreationDiff(jo_my_turn.getString("start_date")));
                    int typeRow;
                    // The row type marks a row's place within its section so the adapter can style
                    // the ends. With three games the types are TOP, MIDDLE and BOTTOM; with one
                    // game the value 3 below replaces TOP.
                    if (i == 0)
                        typeRow = NumbsUtil.SGRowType.TOP.ordinal();
                    else if (i == ja_my_turn_size - 1)
                        typeRow = NumbsUtil.SGRowType.BOTTOM.ordinal();
                    else
                        typeRow = NumbsUtil.SGRowType.MIDDLE.ordinal();
                    // A single row is both top and bottom
                    if (ja_my_turn_size == 1)
                        typeRow = 3;
                    myTurn.setTypeRow(typeRow);
                    gameTurns.add(myTurn);
                }

                // Same row construction as the my_turn loop, under the their-turn header.
                JSONArray ja_opponent_turn = jo_data.getJSONArray("opponent_turn");
                int ja_opponent_turn_size = ja_opponent_turn.length();
                if (ja_opponent_turn_size > 0) {
                    gameTurns.add(new NSG_HeaderRow(getString(R.string.str_their_turn), false, true));
                }
                for (int i = 0; i < ja_opponent_turn_size; i++) {
                    JSONObject jo_opponent_turn = ja_opponent_turn.getJSONObject(i);
                    NSG_Turn opponentTurn = new NSG_Turn();
                    opponentTurn.setGameId(jo_opponent_turn.getString("id"));
                    opponentTurn.setPendingMessages(jo_opponent_turn.getString("pending_messages"));
                    opponentTurn.setOpponentUsername(jo_opponent_turn.getString("opponent_username"));
                    opponentTurn.setOpponentId(jo_opponent_turn.getString("opponent_id"));
                    opponentTurn.setOpponentFacebookId(jo_opponent_turn.getString("opponent_facebookId"));
                    opponentTurn.setRound(jo_opponent_turn.getString("round"));
                    opponentTurn.setDateDiff(getGameCreationDiff(jo_opponent_turn.getString("start_date")));
                    int typeRow;
                    if (i == 0)
                        typeRow = NumbsUtil.SGRowType.TOP.ordinal();
                    else if (i == ja_opponent_turn_size - 1)
                        typeRow = NumbsUtil.SGRowType.BOTTOM.ordinal();
                    else
                        typeRow = NumbsUtil.SGRowType.MIDDLE.ordinal();
                    if (ja_opponent_turn_size == 1)
                        typeRow = 3;
                    opponentTurn.setTypeRow(typeRow);
                    gameTurns.add(opponentTurn);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return -1;
        }
        return 0;
    }

    /**
     * Picks the largest unit that is non-zero: months if at least 30 days, else days, else hours,
     * else minutes. For example 45 days gives 1m and 29 days gives 29d. If every count is zero or
     * negative the result is in minutes, such as 0mn.
     */
    private String getGameCreationDiff(String gameDate) {
        // 3 = days, 2 = hours, 1 = minutes
        int month = Math.round(NumbsUtil.getDateDifference(gameDate, 3) / 30);
        int days = NumbsUtil.getDateDifference(gameDate, 3);
        int hours = NumbsUtil.getDateDifference(gameDate, 2);
        int minutes = NumbsUtil.getDateDifference(gameDate, 1);

        String timeDiff;
        if (month > 0)
            timeDiff = month + "m";
        else if (days > 0)
            timeDiff = days + "d";
        else if (hours > 0)
            timeDiff = hours + "h";
        else
            timeDiff = minutes + "mn";
        return timeDiff;
    }

    /**
     * Called from TaskPendingInvitation.doInBackground, with the same return codes as
     * getCurrentGames. On success gameInvitations holds the waiting header followed by up to two
     * rows: one for the random-match queue and one summarizing friend invitations. The list stays
     * empty when neither is present, and the splice then removes the old waiting section.
     */
    private int getPendingInvitations() {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        nameValuePairs.add(new BasicNameValuePair("user_id", NumbsUtil.getUserId(mContext)));
        nameValuePairs.add(new BasicNameValuePair("numbsToken", "DummyToken"));
        String pendingInvitations = NumbsUtil.sendPostRequest(getString(R.string.cms_url) + "/games/pending_invitations", nameValuePairs);

        if (pendingInvitations.equals(""))
            return -1;

        try {
            gameInvitations = new ArrayList<N_StartGame>();
            JSONObject jo_pending_games = new JSONObject(pendingInvitations);
            String status = jo_pending_games.getString("status");
            if (status.equals("error")) {
                return jo_pending_games.getInt("code");
            } else {
                int random_match_queue = jo_pending_games.getInt("random_match_queue");
                JSONArray ja_pending_invitations = jo_pending_games.getJSONArray("pending_invitations");
                int pending = ja_pending_invitations.length();
                if (pending > 0 || random_match_queue == 1) {
                    gameInvitations.add(new NSG_HeaderRow(getString(R.string.str_waiting_opponent), false, true));

                    // With both kinds present, the random-queue row is TOP and the friend row is
                    // BOTTOM. With only one present, that row gets 3, the single-row type used in
                    // getCurrentGames.
                    if (random_match_queue == 1) {
                        int typeRow = NumbsUtil.SGRowType.TOP.ordinal();
                        if (pending == 0) {
                            typeRow = 3;
                        }
                        gameInvitations.add(new NSG_Waiting(getString(R.string.str_waiting_random_opponent), true, typeRow));
                    }

                    if (pending > 0) {
                        // Default text for several invitations, such as the consonant prefix, the
                        // number 3 and the friends string. With exactly one invitation it is
                        // replaced by a text that names the opponent.
                        String friend = getString(R.string.str_waiting_friend_consonant) + " " + pending + " " + getString(R.string.str_friends);
                        if (pending == 1) {
                            JSONObject jo_pending_invitation = ja_pending_invitations.getJSONObject(0);
                            String opponent_name = jo_pending_invitation.getString("opponent_name");

                            /* Discriminate by consonant/vowel */
                            // Create a pattern, our regex expression
                            Pattern p = Pattern.compile("[bcdfghjklmnpqrstvwxz]+");
                            Matcher m = p.matcher((opponent_name.charAt(0) + "").toLowerCase());

                            if (m.matches()) {
                                friend = getString(R.string.str_waiting_friend_consonant) + " " + opponent_name;
                            } else {
                                // Unlike the consonant branch, no space is put between the prefix
                                // and the name here.
                                friend = getString(R.string.str_waiting_friend_vowel) + opponent_name;
                            }
                        }
                        int typeRow = NumbsUtil.SGRowType.BOTTOM.ordinal();
                        if (random_match_queue == 0) {
                            typeRow = 3;
                        }
                        gameInvitations.add(new NSG_Waiting(friend, false, typeRow));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return -1;
        }
        return 0;
    }

    /**
     * Called from TaskGameHistory.doInBackground, with the same return codes as getCurrentGames.
     * On success gamesCompleted holds the completed header and one NSG_Completed row per finished
     * game, with row types set the same way as the turn rows.
     */
    private int getGameHistory() {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
        nameValuePairs.add(new BasicNameValuePair("user_id", NumbsUtil.getUserId(mContext)));
        // The limit parameter is sent empty.
        nameValuePairs.add(new BasicNameValuePair("limit", ""));
        nameValuePairs.add(new BasicNameValuePair("numbsToken", "DummyToken"));
        String gameHistory = NumbsUtil.sendPostRequest(getString(R.string.cms_url) + "/games/history", nameValuePairs);

        if (gameHistory.equals(""))
            return -1;

        try {
            gamesCompleted = new ArrayList<N_StartGame>();
            JSONObject jo_game_history = new JSONObject(gameHistory);
            String status = jo_game_history.getString("status");
            if (status.equals("error")) {
                return jo_game_history.getInt("code");
            } else {
                JSONArray ja_data = jo_game_history.getJSONArray("data");
                int ja_data_size = ja_data.length();
                if (ja_data_size > 0) {
                    gamesCompleted.add(new NSG_HeaderRow(getString(R.string.str_completed_game), true, true));
                }
                for (int i = 0; i < ja_data_size; i++) {
                    JSONObject jo_completed_game = ja_data.getJSONObject(i);
                    String user_total_score = jo_completed_game.getString("user_total_score");
                    String opponent_total_score = jo_completed_game.getString("opponent_total_score");

                    String result;
                    // Scores are compared as strings, so a draw is recognized only when both
                    // values have the same text.
                    if (user_total_score.equals(opponent_total_score)) {
                        result = getString(R.string.str_completeted_draw) + " " + user_total_score + " - " + opponent_total_score;
                    } else {
                        // A win shows the user's score first. A loss shows the opponent's score
                        // first, so the higher score leads in both cases; for example, a user
                        // score of 12 against 20 reads as lost 20 - 12.
                        if (jo_completed_game.getString("user_winner_id").equals(NumbsUtil.getUserId(mContext))) {
                            result = getString(R.string.str_completeted_win) + " " + user_total_score + " - " + opponent_total_score;
                        } else {
                            result = getString(R.string.str_completeted_lost) + " " + opponent_total_score + " - " + user_total_score;
                        }
                    }

                    int typeRow;
                    if (i == 0)
                        typeRow = NumbsUtil.SGRowType.TOP.ordinal();
                    else if (i == ja_data_size - 1)
                        typeRow = NumbsUtil.SGRowType.BOTTOM.ordinal();
                    else
                        typeRow = NumbsUtil.SGRowType.MIDDLE.ordinal();
                    if (ja_data_size == 1)
                        typeRow = 3;
                    gamesCompleted.add(new NSG_Completed(jo_completed_game.getString("id"), jo_completed_game.getString("opponent_username"),
                            jo_completed_game.getString("opponent_id"), jo_completed_game.getString("opponent_facebookId"), result, typeRow));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return -1;
        }
        return 0;
    }

    @SuppressLint("SimpleDateFormat")
    private int getPromoDate() {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        nameValuePairs.add(new BasicNameValuePair("user_id", NumbsUtil.getUserId(mContext)));
        nameValuePairs.add(new BasicNameValuePair("numbsToken", "DummyToken"));
        String promoDate = NumbsUtil.sendPostRequest(getString(R.string.cms_url) + "/configurations/get_promotion_date", nameValuePairs);

        if (promoDate.equals(""))
            return -1;

        try {
            JSONObject jo_promo_date = new JSONObject(promoDate);
            String status = jo_promo_date.getString("status");
            if (status.equals("error")) {
                return jo_promo_date.getInt("code");
            } else {
                JSONObject jo_data = jo_promo_date.getJSONObject("data");

                // The pattern has no time fields, so every parsed Date is midnight in the device's
                // default time zone, and the three dates below can be compared as plain days.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                Date promotion_start_date = sdf.parse(jo_data.getString("promotion_start_date"));
                Date promotion_end_date = sdf.parse(jo_data.getString("promotion_end_date"));

                List<NameValuePair> nameValuePairs1 = new ArrayList<NameValuePair>(2);
                // Sends the device's time zone name so the service returns the current date for
                // that zone in its fecha field.
                nameValuePairs1.add(new BasicNameValuePair("zona", NumbsUtil.getTimeZoneName()));
                String mDate = NumbsUtil.sendPostRequest(URL_TIME_ZONE, nameValuePairs1);

                if (mDate.equals(""))
                    return -1;

                JSONObject jo_time_zone = new JSONObject(mDate);
                Date my_date = sdf.parse(jo_time_zone.getString("fecha"));

                // Both ends count as inside: equals covers the start and end days and after/before
                // covers the days between. A date one day past the end gives -2.
                if (my_date.equals(promotion_start_date) || my_date.equals(promotion_end_date) || (my_date.after(promotion_start_date) && my_date.before(promotion_end_date))) {
                    al_premium_items = new ArrayList<String>();
                    // Only read inside the window, so an expired promotion never fills
                    // al_premium_items.
                    JSONArray ja_premium_items = jo_data.getJSONArray("premium_items");
                    int ja_premium_items_size = ja_premium_items.length();
                    for (int i = 0; i < ja_premium_items_size; i++) {
                        al_premium_items.add(ja_premium_items.getString(i));
                    }
                } else {
                    return -2;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return -1;
        } catch (ParseException e) {
            e.printStackTrace();
            return -1;
        }
        return 0;
    }

    /**
     * Called from TaskPendingAccepts.doInBackground, with the same return codes. Unlike the list
     * builders, it creates pendingAccepts only after a success status, so on an error status the
     * previous queue, or null, is left as it was.
     */
    private int getPendingAccepts() {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        nameValuePairs.add(new BasicNameValuePair("user_id", NumbsUtil.getUserId(mContext)));
        nameValuePairs.add(new BasicNameValuePair("numbsToken", "DummyToken"));
        String pendingAccept = NumbsUtil.sendPostRequest(getString(R.string.cms_url) + "/games/pending_accept", nameValuePairs);

        if (pendingAccept.equals(""))
            return -1;

        try {
            JSONObject jo_pending_accepts = new JSONObject(pendingAccept);
            String status = jo_pending_accepts.getString("status");
            if (status.equals("error")) {
                return jo_pending_accepts.getInt("code");
            } else {
                pendingAccepts = new ArrayList<Bundle>();
                JSONArray ja_pending_accept = jo_pending_accepts.getJSONArray("pending_accept");
                int ja_pending_accept_size = ja_pending_accept.length();
                for (int i = 0; i < ja_pending_accept_size; i++) {
                    JSONObject jo_pending_accept = ja_pending_accept.getJSONObject(i);
                    Bundle pendingInvitationsBundle = new Bundle();
                    pendingInvitationsBundle.putString("invitation_id", jo_pending_accept.getString("invitation_id"));
                    pendingInvitationsBundle.putString("opponent_name", jo_pending_accept.getString("opponent_name"));
                    pendingAccepts.add(pendingInvitationsBundle);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return -1;
        }
        return 0;
    }

    /**
     * Shows the first queued invitation in a dialog that can be closed only with accept or reject.
     * Each button starts TaskAcceptRejectInvitation with the state 1 or 0. When offline, the
     * button only closes the dialog and the invitation stays at the head of the queue.
     */
    private void handlePendingAccept() {
        final Bundle actualInvite = pendingAccepts.get(0);
        // The string resource is used as a format string with the opponent name as its only
        // argument.
        String message = String.format(getString(R.string.str_game_invitation), actualInvite.getString("opponent_name"));
        AlertDialog.Builder adb = new AlertDialog.Builder(mContext).setTitle(getString(R.string.app_name)).setMessage(message)
                .setPositiveButton(getString(R.string.str_accept), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (NumbsUtil.isOnline(mContext)) {
                            taskAcceptRejectInvitation = new TaskAcceptRejectInvitation();
                            taskAcceptRejectInvitation.execute(actualInvite.getString("invitation_id"), "1");
                        }
                    }
                }).setNegativeButton(getString(R.string.str_reject), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (NumbsUtil.isOnline(mContext)) {
                            taskAcceptRejectInvitation = new TaskAcceptRejectInvitation();
                            taskAcceptRejectInvitation.execute(actualInvite.getString("invitation_id"), "0");
                        }
                    }
                });
        choiceDialog = adb.create();
        // Both calls stop back presses and outside taps from closing the dialog without an answer.
        choiceDialog.setCancelable(false);
        choiceDialog.setCanceledOnTouchOutside(false);
        choiceDialog.show();
    }

    /**
     * Sends the invitation id and the answer, 1 to accept and 0 to reject. Returns 0 when status
     * is not error, -1 on an empty or malformed response, or the server's code.
     */
    private int acceptRejectInvitation(String invitationId, String invitationState) {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
        nameValuePairs.add(new BasicNameValuePair("user_id", NumbsUtil.getUserId(mContext)));
        nameValuePairs.add(new BasicNameValuePair("invitation_id", invitationId));
        nameValuePairs.add(new BasicNameValuePair("accept_game", invitationState));
        nameValuePairs.add(new BasicNameValuePair("numbsToken", "DummyToken"));
        String acceptReject = NumbsUtil.sendPostRequest(getString(R.string.cms_url) + "/games/accept_reject_invitation", nameValuePairs);

        if (acceptReject.equals(""))
            return -1;

        try {
            JSONObject jo_accept_reject = new JSONObject(acceptReject);
            String status = jo_accept_reject.getString("status");
            if (status.equals("error")) {
                return jo_accept_reject.getInt("code");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return -1;
        }
        return 0;
    }

    /**
     * Asks the server to take the user out of the random-match queue. Returns 0, -1 or the
     * server's code in the same way as acceptRejectInvitation; TaskCancelRandomRequest gives code
     * 2 its own message.
     */
    private int cancelRandomRequest() {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        nameValuePairs.add(new BasicNameValuePair("user_id", NumbsUtil.getUserId(mContext)));
        nameValuePairs.add(new BasicNameValuePair("numbsToken", "DummyToken"));
        String randomRequest = NumbsUtil.sendPostRequest(getString(R.string.cms_url) + "/games/cancel_random_request", nameValuePairs);

        if (randomRequest.equals(""))
            return -1;

        try {
            JSONObject jo_random_request = new JSONObject(randomRequest);
            String status = jo_random_request.getString("status");
            if (status.equals("error")) {
                return jo_random_request.getInt("code");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return -1;
        }
        return 0;
    }

    /**
     * Asks the server to delete this user's completed games, with the same return convention.
     * TaskDeleteGameHistory reloads the list on success, which rebuilds the completed section.
     */
    private int deleteGameHistory() {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        nameValuePairs.add(new BasicNameValuePair("user_id", NumbsUtil.getUserId(mContext)));
        nameValuePairs.add(new BasicNameValuePair("numbsToken", "DummyToken"));
        String gameHistoryDeleted = NumbsUtil.sendPostRequest(getString(R.string.cms_url) + "/games/delete_history", nameValuePairs);

        if (gameHistoryDeleted.equals(""))
            return -1;

        try {
            JSONObject jo_game_history = new JSONObject(gameHistoryDeleted);
            String status = jo_game_history.getString("status");
            if (status.equals("error")) {
                return jo_game_history.getInt("code");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return -1;
        }
        return 0;
    }

    /**
     * Called on pause and before any user-started request or broadcast reload, so at most one
     * chain writes to startGameObjects at a time. cancel(true) also interrupts a worker that is
     * blocked, and a cancelled task runs onCancelled instead of onPostExecute, so it can neither
     * change the list nor start the next step.
     */
    private void cancelAllTask() {
        if (taskCurrentGames != null) {
            taskCurrentGames.cancel(true);
            taskCurrentGames = null;
        }
        if (taskPendingInvitation != null) {
            taskPendingInvitation.cancel(true);
            taskPendingInvitation = null;
        }
        if (taskGameHistory != null) {
            taskGameHistory.cancel(true);
            taskGameHistory = null;
        }
        if (taskCancelRandomRequest != null) {
            taskCancelRandomRequest.cancel(true);
            taskCancelRandomRequest = null;
        }
        if (taskDeleteGameHistory != null) {
            taskDeleteGameHistory.cancel(true);
            taskDeleteGameHistory = null;
        }
        if (taskAcceptRejectInvitation != null) {
            taskAcceptRejectInvitation.cancel(true);
            taskAcceptRejectInvitation = null;
        }
        if (taskPendingAccepts != null) {
            taskPendingAccepts.cancel(true);
            taskPendingAccepts = null;
        }
        // Closing the dialog here matters for the pending-accept dialog, which cannot be closed by
        // the user; an unanswered invitation is asked again on the next completed reload.
        if (choiceDialog != null) {
            choiceDialog.dismiss();
            choiceDialog = null;
        }
        if (taskPromoDate != null) {
            taskPromoDate.cancel(true);
            taskPromoDate = null;
        }
        // Also closes a dialog that NumbsUtil.showDialog may have opened.
        NumbsUtil.dismissDialog();
    }

    private void removeReloadProperty() {
        // Removes the key from NUMBS_ACTION, not from the USER_NUMBS preferences that hold
        // first_launch.
        final SharedPreferences preferences = getSharedPreferences("NUMBS_ACTION", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(PROPERTY_RELOAD);
        editor.commit();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Forwards key releases to the banner when it exists, then lets normal key handling
        // continue.
        if (mBannerView != null)
            mBannerView.handleKeyUpEvent(keyCode, event);
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The banner exists only for non-premium users, hence the null check.
        if (mBannerView != null) {
            mBannerView.onDestroy();
        }
    }

    // PUSH NOTIFICATION LISTENER
    {
        // Built in an instance initializer, which runs at construction before onCreate, so the
        // field is non-null by the first onResume.
        mHandleMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getStringExtra("action");
                // Only the reloadData action is acted on; any other value of the action extra is
                // ignored.
                if (action.equalsIgnoreCase("reloadData")) {
                    if (NumbsUtil.isOnline(mContext) && !userIsDoingSomething) {
                        // The running chain is cancelled before a fresh one starts, so two chains
                        // never splice into the list together.
                        cancelAllTask();
                        taskCurrentGames = new TaskCurrentGames();
                        taskCurrentGames.execute();
                    }
                }
            }
        };
    }

    /**
     * First step of the reload chain. It replaces the turn sections at the top of the list, keeps
     * the sections below them, and starts TaskPendingInvitation only when the result is 0.
     */
    private class TaskCurrentGames extends AsyncTask<String, Void, Object> {
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(String... args) {
            // The Integer returned here becomes the Object passed to onPostExecute, so the cast to
            // Integer there always succeeds.
            return getCurrentGames();
        }

        protected void onCancelled() {
            super.onCancelled();
            gameTurns = null;
        }

        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            int resultado = (Integer) result;
            if (resultado == 0) {
                // Looks for where the rows to keep begin. A second header counts as that start
                // when the row after it is a waiting or completed row, which means only one turn
                // section came before it; otherwise a third header counts. For example, [button,
                // your-turn header, turn, their-turn header, turn, waiting header, waiting row]
                // gives index 5.
                int counter = 0;
                int index = 1;
                int startGameObjectsSize = startGameObjects.size();
                for (int i = 0; i < startGameObjectsSize; i++) {
                    if (startGameObjects.get(i).isHeaderRow()) {
                        counter++;

                        if (counter == 2) {
                            // get(i + 1) runs past the end when a header is the last row, such as
                            // the empty header added for non-premium users; the catch absorbs
                            // that, and the scan goes on.
                            try {
                                if (startGameObjects.get(i + 1).isWaitingGameRow() || startGameObjects.get(i + 1).isCompletedGameRow()) {
                                    index = i;
                                    break;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        if (counter == 3) {
                            index = i;
                            break;
                        }
                    }
                }

                // Index 1 means no later section was found, so everything after the button is
                // dropped. Otherwise the kept tail is copied out before clear, then put back after
                // a new button, and the new turn rows are inserted at position 1, above it.
                if (index != 1) {
                    ArrayList<N_StartGame> tmpStartGameObjects = new ArrayList<N_StartGame>();
                    for (int i = index; i < startGameObjectsSize; i++) {
                        tmpStartGameObjects.add(startGameObjects.get(i));
                    }
                    startGameObjects.clear();
                    startGameObjects.add(new NSG_Button());
                    startGameObjects.addAll(tmpStartGameObjects);
                    startGameObjects.addAll(1, gameTurns);
                } else {
                    startGameObjects.clear();
                    startGameObjects.add(new NSG_Button());
                    startGameObjects.addAll(1, gameTurns);
                }
                gameTurns = null;
                adapterStartGame.notifyDataSetChanged();

                // The next step starts only when online and only after a result of 0; a failure
                // leaves the other sections as they were.
                if (NumbsUtil.isOnline(mContext)) {
                    taskPendingInvitation = new TaskPendingInvitation();
                    taskPendingInvitation.execute();
                }
            }
        }
    }

    /**
     * Second step of the chain. It replaces the waiting section with gameInvitations, keeps the
     * completed section and anything after it, and then starts TaskGameHistory.
     */
    private class TaskPendingInvitation extends AsyncTask<String, Void, Object> {
        @Override
        protected Integer doInBackground(String... args) {
            return getPendingInvitations();
        }

        protected void onCancelled() {
            super.onCancelled();
            gameInvitations = null;
        }

        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            int resultado = (Integer) result;
            if (resultado == 0) {
                // indexToRemove marks the old waiting header to cut from, and indexToAdd marks
                // where the tail to keep begins, by default the end. For example, [button,
                // your-turn header, turn, waiting header, waiting row, completed header, completed
                // row] gives indexToRemove 3 and indexToAdd 5.
                int counter = 0;
                int indexToRemove = -1;
                int indexToAdd = startGameObjects.size();
                int startGameObjectsSize = startGameObjects.size();
                for (int i = 0; i < startGameObjectsSize; i++) {
                    if (startGameObjects.get(i).isHeaderRow()) {
                        counter++;

                        // When the first header already starts the completed section, there are no
                        // turn or waiting sections; cut point and tail start are then the same, so
                        // the new invitations go in just before the completed header.
                        if (counter == 1) {
                            try {
                                if (startGameObjects.get(i + 1).isWaitingGameRow()) {
                                    indexToRemove = i;
                                } else if (startGameObjects.get(i + 1).isCompletedGameRow()) {
                                    indexToRemove = i;
                                    indexToAdd = i;
                                    break;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        if (counter == 2) {
                            try {
                                if (startGameObjects.get(i + 1).isWaitingGameRow()) {
                                    indexToRemove = i;
                                } else if (startGameObjects.get(i + 1).isCompletedGameRow()) {
                                    indexToAdd = i;
                                    break;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // A third header followed by neither kind of row is used as both cut point
                        // and tail start, so that row group is kept after the new invitations.
                        if (counter == 3) {
                            try {
                                if (startGameObjects.get(i + 1).isWaitingGameRow()) {
                                    indexToRemove = i;
                                } else if (startGameObjects.get(i + 1).isCompletedGameRow()) {
                                    indexToAdd = i;
                                    break;
                                } else {
                                    indexToRemove = i;
                                    indexToAdd = i;
                                    break;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        if (counter == 4) {
                            try {
                                if (startGameObjects.get(i + 1).isCompletedGameRow()) {
                                    indexToAdd = i;
                                    break;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                // The tail is copied before the list is cut, because the removal below deletes
                // every row from indexToRemove to the end.
                ArrayList<N_StartGame> tmpStartGameObjects = new ArrayList<N_StartGame>();
                for (int i = indexToAdd; i < startGameObjectsSize; i++) {
                    tmpStartGameObjects.add(startGameObjects.get(i));
                }

                if (indexToRemove != -1) {
                    // Each pass removes the row at the same index, so the loop cuts the list down
                    // to its first indexToRemove rows. Rows between indexToRemove and indexToAdd,
                    // the old waiting section, are not restored.
                    for (int i = indexToRemove; i < startGameObjectsSize; i++) {
                        startGameObjects.remove(indexToRemove);
                    }
                }

                // The new rows go where the old waiting section began or, when there was none, at
                // the tail start; tmpStartGameObjects then goes back after them. In the example
                // above the list becomes button, your-turn section, new invitations, then the
                // completed header and row.
                startGameObjects.addAll(indexToRemove != -1 ? indexToRemove : indexToAdd, gameInvitations);
                gameInvitations = null;

                startGameObjects.addAll(tmpStartGameObjects);

                adapterStartGame.notifyDataSetChanged();

                if (NumbsUtil.isOnline(mContext)) {
                    taskGameHistory = new TaskGameHistory();
                    taskGameHistory.execute();
                }
            }
        }
    }

    /**
     * Third step of the chain. It replaces everything from the completed header to the end with
     * gamesCompleted, then always starts TaskPromoDate after a result of 0.
     */
    private class TaskGameHistory extends AsyncTask<String, Void, Object> {
        @Override
        protected Integer doInBackground(String... args) {
            return getGameHistory();
        }

        protected void onCancelled() {
            super.onCancelled();
            gamesCompleted = null;
        }

        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            int resultado = (Integer) result;
            if (resultado == 0) {
                int indexToRemove = -1;
                int startGameObjectsSize = startGameObjects.size();
                // The first header whose next row is a completed row marks the start of the
                // completed section; the catch covers a header in the last position.
                for (int i = 0; i < startGameObjectsSize; i++) {
                    if (startGameObjects.get(i).isHeaderRow()) {
                        try {
                            if (startGameObjects.get(i + 1).isCompletedGameRow()) {
                                indexToRemove = i;
                                break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                if (indexToRemove != -1) {
                    // Cuts the list down to its first indexToRemove rows, which also drops any row
                    // added after the completed section, such as the trailing empty header;
                    // TaskPendingAccepts adds that header again later.
                    for (int i = indexToRemove; i < startGameObjectsSize; i++) {
                        startGameObjects.remove(indexToRemove);
                    }
                }

                // With no completed section in the list, the new rows are appended at the end.
                startGameObjects.addAll(indexToRemove != -1 ? indexToRemove : startGameObjects.size(), gamesCompleted);
                gamesCompleted = null;
                adapterStartGame.notifyDataSetChanged();

                taskPromoDate = new TaskPromoDate();
                taskPromoDate.execute();
            }
        }
    }

    /**
     * Fourth step of the chain. It applies the promotion state to stored settings and always
     * starts TaskPendingAccepts, whatever result getPromoDate returned.
     */
    private class TaskPromoDate extends AsyncTask<String, Void, Object> {
        @Override
        protected Integer doInBackground(String... args) {
            return getPromoDate();
        }

        protected void onCancelled() {
            super.onCancelled();
        }

        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            int resultado = (Integer) result;
            if (resultado == 0) {
                // The promo message is shown only once per promotion; the flag is set here and
                // cleared when a later check reports that the window has ended.
                if (!NumbsUtil.promoDialogDisplayed(mContext)) {
                    // Display promo message
                    NumbsUtil.showDialog(mContext, getString(R.string.str_promo_date));
                    NumbsUtil.didDisplayPromoDialog(mContext, true);
                }

                if (al_premium_items != null) {
                    // Each item name from the server is stored through setPromoDateItems;
                    // hasPromoNoAds and hasPromoStatistics in onClick read from that same store.
                    for (String premiumItem : al_premium_items) {
                        NumbsUtil.setPromoDateItems(mContext, premiumItem);
                    }

                    if (NumbsUtil.hasPromoNoAds(mContext)) {
                        // SMART ADSERVER DESTROY BANNER
                        if (mBannerView != null)
                            mBannerView.onDestroy();
                    }
                }
                // Cleared after use, so a later run does not apply old items again.
                al_premium_items = null;
            } else if (resultado == -2) {
                // Remove promo items
                NumbsUtil.removePremiumItems(mContext);
                NumbsUtil.didDisplayPromoDialog(mContext, false);
            }

            /* Pending accepts */
            taskPendingAccepts = new TaskPendingAccepts();
            taskPendingAccepts.execute();
        }
    }

    /**
     * Last step of the chain. On success it clears the reload key, asks about the first invitation
     * waiting for an answer, and adds the trailing empty header for non-premium users.
     */
    private class TaskPendingAccepts extends AsyncTask<String, Void, Object> {
        @Override
        protected Integer doInBackground(String... args) {
            return getPendingAccepts();
        }

        protected void onCancelled() {
            super.onCancelled();
            pendingAccepts = null;
        }

        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            int resultado = (Integer) result;
            if (resultado == 0) {
                // Remove reload property after reloading GameHome page
                removeReloadProperty();

                // pendingAccepts was created in getPendingAccepts because the result is 0, so the
                // size check is reached only with a non-null list.
                if (pendingAccepts.size() > 0) {
                    handlePendingAccept();
                }

                if (!NumbsUtil.isPremiumUser(mContext)) {
                    // The trailing row is added under the same non-premium condition that decides
                    // whether the ad banner is created.
                    startGameObjects.add(new NSG_HeaderRow("", false, false));
                    adapterStartGame.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Sends one accept or reject answer, with args[0] as the invitation id and args[1] as 1 or 0.
     * On success it asks about the next queued invitation, or reloads the whole list once the
     * queue is empty so accepted games appear.
     */
    private class TaskAcceptRejectInvitation extends AsyncTask<String, Void, Object> {
        @Override
        protected Integer doInBackground(String... args) {
            return acceptRejectInvitation(args[0], args[1]);
        }

        protected void onCancelled() {
            super.onCancelled();
        }

        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            int resultado = (Integer) result;
            if (resultado == 0) {
                // Index 0 is the invitation the dialog just showed, so removing it moves the queue
                // forward. A failed request leaves it at the head, and the next reload fetches it
                // again.
                pendingAccepts.remove(0);
                if (pendingAccepts.size() > 0) {
                    handlePendingAccept();
                } else {
                    if (NumbsUtil.isOnline(mContext) && !userIsDoingSomething) {
                        // The reload is skipped while a user-started request runs; that request
                        // starts its own reload when it succeeds.
                        cancelAllTask();
                        taskCurrentGames = new TaskCurrentGames();
                        taskCurrentGames.execute();
                    }
                }
            }
        }
    }

    /**
     * Takes the user out of the random-match queue. userIsDoingSomething is held true from
     * onPreExecute until completion or cancel, so automatic reloads cannot overwrite the list
     * meanwhile.
     */
    private class TaskCancelRandomRequest extends AsyncTask<String, Void, Object> {
        protected void onPreExecute() {
            super.onPreExecute();
            userIsDoingSomething = true;
        }

        @Override
        protected Integer doInBackground(String... args) {
            return cancelRandomRequest();
        }

        protected void onCancelled() {
            super.onCancelled();
            userIsDoingSomething = false;
        }

        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            int resultado = (Integer) result;
            if (resultado == 0) {
                if (NumbsUtil.isOnline(mContext)) {
                    // On success the list is rebuilt from the first step; the waiting section is
                    // then replaced by TaskPendingInvitation without the random-queue row.
                    taskCurrentGames = new TaskCurrentGames();
                    taskCurrentGames.execute();
                }
            } else {
                // Code 2 has its own error text, and every other non-zero result uses the general
                // error. Both append the code in brackets, for example a general error followed by
                // (-1) for an empty response.
                if (resultado == 2) {
                    NumbsUtil.showDialog(mContext, getString(R.string.err_cancel_random_request) + " (" + resultado + ")");
                } else {
                    NumbsUtil.showDialog(mContext, getString(R.string.err_turn_general) + " (" + resultado + ")");
                }
            }
            // Cleared after the reload task is started, not after it finishes; the new chain only
            // checks the flag when a later reload is requested.
            userIsDoingSomething = false;
        }
    }

    /**
     * Deletes the completed-game history and reloads on success, holding userIsDoingSomething true
     * the same way as TaskCancelRandomRequest.
     */
    private class TaskDeleteGameHistory extends AsyncTask<String, Void, Object> {
        protected void onPreExecute() {
            super.onPreExecute();
            userIsDoingSomething = true;
        }

        @Override
        protected Integer doInBackground(String... args) {
            return deleteGameHistory();
        }

        protected void onCancelled() {
            super.onCancelled();
            userIsDoingSomething = false;
        }

        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            int resultado = (Integer) result;
            if (resultado == 0) {
                if (NumbsUtil.isOnline(mContext)) {
                    taskCurrentGames = new TaskCurrentGames();
                    taskCurrentGames.execute();
                }
            } else {
                // Every failure, including -1 for an empty or malformed response, shows the
                // general error with its code in brackets.
                NumbsUtil.showDialog(mContext, getString(R.string.err_turn_general) + " (" + resultado + ")");
            }
            userIsDoingSomething = false;
        }
    }
}
