/*
 * Shows the signed-in user's win, draw and loss record against each past opponent and lets the
 * user invite a listed opponent to a new game. onCreate builds the views and starts a background
 * POST for the statistics. The response is parsed into NumbsGame records, which fill the list and
 * reveal the stats header. Tapping another player's row opens a confirm dialog whose accept button
 * runs a second background task; that task posts a game-creation request and turns the returned
 * code into a message or opens the premium screen. onPause cancels pending work and closes
 * dialogs, and onResume asks for the statistics again when that request was dropped.
 */
package welbenix.game.numbs.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import welbenix.game.numbs.logic.NumbsGame;
import welbenix.game.numbs.util.NumbsAdapterGameStatistics;
import welbenix.game.numbs.util.NumbsUtil;
import welbenix.game.numbsandroid.R;

public class NumbsGameStatisticsActivity extends Activity {
    /**
     * Set when the user accepts an invitation and cleared only in onPause.
     */
    private TaskCreateGame taskCreateGame;
    /**
     * Null means the statistics request was cancelled by onPause, and onResume treats that as the
     * signal to ask again; a finished task stays in the field, so later resumes do not fetch
     * again.
     */
    private TaskRetrieveGameStatistics taskRetrieveGameStatistics;

    private Context mContext;

    private ListView lv_games;
    private LinearLayout ll_stats;

    /**
     * Row positions from the click listener index into this list, and the adapter is given this
     * same list object, so both see the same order.
     */
    private ArrayList<NumbsGame> al_games;

    /**
     * Carries the tapped row's opponent from the click listener to createGame on the background
     * thread.
     */
    private String opponentId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_game_statistics);

        mContext = this;

        initUI();

        // Closed by onPostExecute when the response arrives, or by onPause if the activity leaves
        // first.
        NumbsUtil.showProgressWindow(mContext);

        taskRetrieveGameStatistics = new TaskRetrieveGameStatistics();
        // The user id is the task's only parameter and is read back as params[0].
        taskRetrieveGameStatistics.execute(NumbsUtil.getUserId(mContext));
    }

    @Override
    public void onStart() {
        super.onStart();
        EasyTracker.getInstance().activityStart(this);
        EasyTracker.getTracker().sendView("/game_statistics");
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Requests the statistics again when onPause cancelled them before they arrived.
        if (taskRetrieveGameStatistics == null) {
            // Right after onCreate the field is already set, so the first onResume does not send a
            // second request.
            NumbsUtil.showProgressWindow(mContext);
            taskRetrieveGameStatistics = new TaskRetrieveGameStatistics();
            taskRetrieveGameStatistics.execute(NumbsUtil.getUserId(mContext));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Cancel any pending AsyncTask when the activity is paused
        if (taskRetrieveGameStatistics != null && taskRetrieveGameStatistics.getStatus() != AsyncTask.Status.FINISHED) {
            // cancel(true) stops onPostExecute from running, so the progress window it would have
            // dismissed is closed further down instead. onResume requests the statistics again.
            taskRetrieveGameStatistics.cancel(true);
            taskRetrieveGameStatistics = null;
        }

        // cancel(true) makes the task deliver onCancelled instead of onPostExecute, so no result
        // dialog is shown for a game request that was in flight.
        if (taskCreateGame != null) {
            taskCreateGame.cancel(true);
            taskCreateGame = null;
        }

        // Closing both windows here leaves no dialog attached to the paused activity, whichever
        // task opened it.
        NumbsUtil.dismissDialog();
        NumbsUtil.dismissProgressWindow();
    }

    private void initUI() {
        // Loaded once from the app's assets and applied to the title and the three column headers
        // at the end of this method.
        Typeface tf_helv_rounded_bold = Typeface.createFromAsset(
                mContext.getAssets(), "fonts/helvetica_rounded_bold.ttf");

        lv_games = (ListView) findViewById(R.id.lv_games);
        ll_stats = (LinearLayout) findViewById(R.id.ll_stats);

        // Delete line between list items
        lv_games.setDivider(null);
        lv_games.setDividerHeight(0);
        // Change cache color hint to transparent
        lv_games.setCacheColorHint(Color.TRANSPARENT);
        // Hide the selector
        lv_games.setSelector(android.R.color.transparent);
        lv_games.setVerticalScrollBarEnabled(false);
        lv_games.setHorizontalScrollBarEnabled(false);
        lv_games.setChoiceMode(ListView.CHOICE_MODE_NONE);

        lv_games.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Track the event
                EasyTracker.getTracker().sendEvent("game_statistics",
                        "button_press", "opponent_button", (long) 0);

                // Kept as a string so it can be compared with the stored user id and sent as a
                // form value unchanged.
                opponentId = String.valueOf(al_games.get(position)
                        .getOpponentId());

                // The user's own row opens no dialog; for example, with user id "42" and a row
                // whose opponent id is 42, both strings are "42" and the tap is ignored.
                if (!NumbsUtil.getUserId(mContext).equals(opponentId)) {
                    String message;

                    // The invite text is a format string and the opponent's username fills its
                    // placeholder.
                    message = String.format(
                            getString(R.string.str_invite_question),
                            al_games.get(position).getUsername());

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                            mContext);

                    alertDialogBuilder
                            .setTitle(getString(R.string.app_name))
                            .setMessage(message)
                            .setPositiveButton(
                                    getString(R.string.str_accept),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            // Connectivity is checked at the moment of the tap;
                                            // when offline, only an error dialog is shown and no
                                            // task starts.
                                            if (NumbsUtil.isOnline(mContext)) {

                                                taskCreateGame = new TaskCreateGame();
                                                taskCreateGame
                                                        .execute();
                                            } else {
                                                // The Internet connection is not
                                                // available
                                                NumbsUtil
                                                        .showDialog(
                                                                mContext,
                                                                getString(R.string.str_internet_error));
                                            }
                                        }
                                    })
                            .setNegativeButton(
                                    getString(R.string.str_cancel),
                                    new DialogInterface.OnClickListener() {
                                        // Declining only closes the dialog; opponentId keeps the
                                        // tapped value but nothing sends it.
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                        }
                                    }).create().show();
                }
            }
        });

        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setTypeface(tf_helv_rounded_bold);
        TextView tv_wins_header = (TextView) findViewById(R.id.tv_wins_header);
        tv_wins_header.setTypeface(tf_helv_rounded_bold);
        TextView tv_draws_header = (TextView) findViewById(R.id.tv_draws_header);
        tv_draws_header.setTypeface(tf_helv_rounded_bold);
        TextView tv_losses_header = (TextView) findViewById(R.id.tv_losses_header);
        tv_losses_header.setTypeface(tf_helv_rounded_bold);
    }

    /**
     * Posts the user id with a token field to the statistics endpoint and hands the raw response
     * body to onPostExecute on the UI thread.
     */
    private class TaskRetrieveGameStatistics extends
            AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("user_id", params[0]));
            nameValuePairs.add(new BasicNameValuePair("numbsToken",
                    "numbsToken"));

            return NumbsUtil.sendPostRequest(getString(R.string.cms_url)
                    + "/users/result_statistics", nameValuePairs);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Dismissed before parsing, so the progress window closes on every outcome, including
            // a body that is not JSON.
            NumbsUtil.dismissProgressWindow();

            try {
                JSONObject response = new JSONObject(result);
                al_games = new ArrayList<NumbsGame>();

                // A "code" of "0" means success; any other value shows the general error and the
                // list stays empty.
                if (response.getString("code").equals("0")) {
                    JSONArray data = response.getJSONArray("data");
                    int dataSize = data.length();

                    // An empty "data" array is a valid reply and shows the no-statistics message
                    // instead of an empty list.
                    if (dataSize > 0) {
                        for (int i = 0; i < dataSize; i++) {
                            JSONObject obj_game = data.getJSONObject(i);

                            NumbsGame game = new NumbsGame();
                            game.setOpponentId(obj_game.getInt("opponent_id"));
                            game.setFacebookId(obj_game.getString("facebookId"));
                            game.setName(obj_game.getString("name"));
                            game.setUsername(obj_game.getString("username"));
                            game.setWins(obj_game.getInt("wins"));
                            game.setDraws(obj_game.getInt("draws"));
                            // The server spells this field "loses"; it is stored as the losses
                            // count.
                            game.setLosses(obj_game.getInt("loses"));

                            al_games.add(game);
                        }

                        lv_games.setAdapter(new NumbsAdapterGameStatistics(mContext,
                                0, al_games));
                        // The stats header appears only once at least one row has been loaded.
                        ll_stats.setVisibility(View.VISIBLE);
                    } else {
                        NumbsUtil
                                .showDialog(mContext,
                                        getString(R.string.str_no_stats_data));
                    }
                } else {
                    NumbsUtil.showDialog(mContext,
                            getString(R.string.str_general_error));
                }
            } catch (JSONException e) {
                NumbsUtil.showDialog(mContext,
                        getString(R.string.str_general_error));
            }
        }
    }

    /**
     * Runs on the background thread. It returns 0 on success, -1 when the response body is empty
     * or cannot be read, and the server's "code" when "status" is "error". onPostExecute maps those
     * codes to messages.
     */
    private int createGame() {
        // Success value that onPostExecute checks for as 0.
        final int OK = 0;

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
        nameValuePairs.add(new BasicNameValuePair("user_id", NumbsUtil
                .getUserId(mContext)));
        nameValuePairs.add(new BasicNameValuePair("opponent_id", opponentId));
        nameValuePairs.add(new BasicNameValuePair("numbsToken", "DummyToken"));
        nameValuePairs.add(new BasicNameValuePair("invitation_type", NumbsUtil
                .getInvitationType(mContext)));
        nameValuePairs.add(new BasicNameValuePair("timezone", NumbsUtil
                .getTimeZoneName()));

        String result = NumbsUtil.sendPostRequest(getString(R.string.cms_url)
                + "/games/create", nameValuePairs);

        // An empty body is reported as -1 without trying to parse it.
        if (result.equals("")) {
            return -1;
        } else {
            try {
                JSONObject jo_create_game = new JSONObject(result);

                // For example, {"status":"error","code":4} returns 4; any other status counts as
                // success, and a missing "status" throws and ends as -1.
                if (jo_create_game.getString("status").equals("error")) {
                    return jo_create_game.getInt("code");
                } else {
                    return OK;
                }
            } catch (JSONException e) {
                // The exception is only printed, and control falls through to the -1 below.
                e.printStackTrace();
            }
        }

        return -1;
    }

    /**
     * The result type is Object, but doInBackground returns an Integer, so onPostExecute casts it
     * back.
     */
    private class TaskCreateGame extends AsyncTask<String, Void, Object> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            
            // Shown on the UI thread before the request starts; onCancelled or onPostExecute
            // closes it.
            NumbsUtil.showProgressWindow(mContext);
        }

        @Override
        protected Integer doInBackground(String... args) {
            return createGame();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            // Covers cancellation from onPause, where onPostExecute never runs.
            NumbsUtil.dismissProgressWindow();
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);

            NumbsUtil.dismissProgressWindow();

            String message;
            int resultado = (Integer) result;

            // Code 0 stores the reload property and confirms the invitation; codes 1, 3, 4, 5 and
            // 6 get their own messages with the code appended, so code 4 gives the
            // invalid-opponent text followed by " (4)".
            if (resultado == 0) {
                // Store the reload property
                NumbsUtil.storeReloadProperty(mContext);

                message = getString(R.string.str_invitation_sent);
            } else if (resultado == 1) {
                message = getString(R.string.str_invalid_user) + " ("
                        + resultado + ")";
            } else if (resultado == 3) {
                message = getString(R.string.str_error_rounds) + " ("
                        + resultado + ")";
            } else if (resultado == 4) {
                message = getString(R.string.str_invalid_opponent) + " ("
                        + resultado + ")";
            } else if (resultado == 5) {
                message = getString(R.string.str_invalid_user_id) + " ("
                        + resultado + ")";
            } else if (resultado == 6) {
                message = getString(R.string.str_no_random_request) + " ("
                        + resultado + ")";
            } else if (resultado == 7) {
                // Track the screen
                EasyTracker.getTracker().sendView(
                        "/interstitial_premium_more_friends");

                Intent intent = new Intent(mContext,
                        NumbsPremiumActivity.class);
                intent.putExtra("origin", "more_friends");
                startActivity(intent);

                // Returning here skips the message dialog at the end of the method.
                return;
            } else {
                // Every other value lands here, including -1 from an empty or unreadable reply and
                // code 2, so -1 gives the general error followed by " (-1)".
                message = getString(R.string.str_general_error) + " ("
                        + resultado + ")";
            }

            NumbsUtil.showDialog(mContext, message);
        }
    }
}
