/*
 * Signs a user in with a username and password against the CMS login endpoint, then saves the
 * returned user id and finishes with RESULT_OK. onCreate copies device facts and the launching
 * intent's registration id into fields, builds the form, and adds an ad banner for non-premium
 * users. The login click checks the fields and connectivity, shows a progress window and starts
 * TaskLoginNumbs, whose background step reads those same fields; onPostExecute maps the server's
 * code either to success or to a dialog. onPause cancels any running task and closes NumbsUtil's
 * dialogs, so leaving the screen mid-request drops the response.
 */
package welbenix.game.numbs.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.smartadserver.android.library.SASBannerView;
import com.smartadserver.android.library.model.SASAdElement;
import com.smartadserver.android.library.ui.SASAdView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import welbenix.game.numbs.util.NumbsUtil;
import welbenix.game.numbsandroid.R;

public class NumbsLoginNumbsActivity extends Activity implements View.OnClickListener {

    private EditText et_username;
    private EditText et_password;
    private Context mContext;
    /**
     * Copied from the form on each login click and read later by TaskLoginNumbs on its background
     * thread; username is also what gets saved on success.
     */
    private String username;
    private String password;
    private String os;
    private String deviceModel;
    private String osVersion;
    private String type;
    /**
     * Sent as device_token; getStringExtra gives null when the launching intent carries no
     * "registration_id" extra.
     */
    private String registrationId;
    /**
     * Kept only so onPause can cancel the request in flight; null when nothing is running.
     */
    private TaskLoginNumbs taskLoginNumbs;
    /**
     * Stays null for premium users, which is why onKeyUp and onDestroy check it before use.
     */
    private SASBannerView mBannerView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_numbs_account_login);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        mContext = this;
        // Must run before any click, because the background task reads os, deviceModel, osVersion,
        // type and registrationId from these fields.
        initVars();
        initUI();
        setupAdBannerIfNeeded();
    }

    private void initVars() {
        os = "android";
        deviceModel = android.os.Build.MODEL;
        osVersion = android.os.Build.VERSION.RELEASE;
        type = "numbs";
        registrationId = getIntent().getStringExtra("registration_id");
    }

    @Override
    public void onStart() {
        super.onStart();
        EasyTracker.getInstance().activityStart(this);
        EasyTracker.getTracker().sendView("/login_with_numbs_account");
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Signal AsyncTasks to stop
        if (taskLoginNumbs != null) {
            // cancel(true) keeps onPostExecute from running, so no dialog, result or finish()
            // happens after the screen is paused.
            taskLoginNumbs.cancel(true);
            taskLoginNumbs = null;
        }
        // Closes whatever dialog or progress window NumbsUtil opened on this screen, including the
        // progress window shown on the login click.
        NumbsUtil.dismissDialog();
        NumbsUtil.dismissProgressWindow();
    }

    private void initUI() {
        Typeface tf_helv_rounded_bold = Typeface.createFromAsset(getAssets(), "fonts/helvetica_rounded_bold.ttf");
        Typeface tf_helv_65_medium = Typeface.createFromAsset(getAssets(), "fonts/helvetica_65_medium.ttf");

        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setTypeface(tf_helv_rounded_bold);

        et_username = (EditText) findViewById(R.id.et_username);
        et_username.setTypeface(tf_helv_65_medium);
        et_password = (EditText) findViewById(R.id.et_password);
        et_password.setTypeface(tf_helv_65_medium);

        Button btn_login = (Button) findViewById(R.id.btn_login);
        btn_login.setTypeface(tf_helv_rounded_bold);
        btn_login.setOnClickListener(this);

        Button btn_forgot_passw = (Button) findViewById(R.id.btn_forgot_password);
        btn_forgot_passw.setOnClickListener(this);
    }

    /** Setup the ad banner and load an ad in it **/
    private void setupAdBannerIfNeeded() {
        // The banner is created and loaded only for non-premium users; for premium users
        // mBannerView stays null and adFrameContent stays empty.
        if (!(NumbsUtil.isPremiumUser(this))) {
            mBannerView = new SASBannerView(this);

            // convert 320x50 dp to pixels
            int pixels_height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources()
                    .getDisplayMetrics());
            int pixels_width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320, getResources()
                    .getDisplayMetrics());
            // applyDimension multiplies dp by the screen density and the cast truncates, so at
            // density 2.0 the banner is 640 by 100 pixels and at 1.5 it is 480 by 75.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(pixels_width, pixels_height);
            // Pins the banner to the bottom centre of adFrameContent, which is taken to be a
            // FrameLayout.
            lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            mBannerView.setLayoutParams(lp);

            FrameLayout frameLayout = (FrameLayout) findViewById(R.id.adFrameContent);
            frameLayout.addView(mBannerView);

            // Success is ignored and failures are only logged, so a failed ad load leaves an empty
            // banner and no message for the user.
            SASAdView.AdResponseHandler mBannerResponseHandler = new SASAdView.AdResponseHandler() {
                @Override
                public void adLoadingCompleted(SASAdElement adElement) {
                }

                @Override
                public void adLoadingFailed(Exception e) {
                    e.printStackTrace();
                }
            };
            // Site and format ids are stored as string resources and parsed here; a non-numeric
            // value throws NumberFormatException during onCreate.
            mBannerView.loadAd(Integer.parseInt(getString(R.string.bannerSiteID)),
                    getString(R.string.bannerPageID), Integer.parseInt(getString(R.string.bannerFormatID)), true, "",
                    mBannerResponseHandler);
        }
    }

    @Override
    public void onClick(View v) {
        // The two checks are separate ifs, but the ids differ, so each click runs at most one
        // branch.
        if (v.getId() == R.id.btn_login) {
            username = et_username.getText().toString();
            password = et_password.getText().toString();

            // Only exactly empty fields are rejected; input made of spaces still reaches the
            // server.
            if (username.equals("") || password.equals("")) {
                NumbsUtil.showDialog(mContext, getString(R.string.str_missing_fiels));
            } else {
                if (NumbsUtil.isOnline(mContext)) {
                    // The progress window opens before the task starts and is closed in
                    // onPostExecute, or in onPause if the screen is left first.
                    NumbsUtil.showProgressWindow(mContext);
                    // A new task is created on every click because an AsyncTask can be executed
                    // only once.
                    taskLoginNumbs = new TaskLoginNumbs();
                    taskLoginNumbs.execute();
                } else {
                    NumbsUtil.showDialog(mContext, getString(R.string.str_internet_error));
                }

            }
        }
        if (v.getId() == R.id.btn_forgot_password) {
            // Send analytics click
            EasyTracker.getTracker().sendEvent("login_with_numbs_account", "button_press", "forgotten_password_button",
                    0L);

            // Opens the reset screen and expects no result back; this activity stays underneath
            // it.
            Intent resetPassword = new Intent();
            resetPassword.setClass(mContext, NumbsResetPasswordActivity.class);
            startActivity(resetPassword);
        }
    }

    private class TaskLoginNumbs extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(7);
            nameValuePairs.add(new BasicNameValuePair("username", username));
            nameValuePairs.add(new BasicNameValuePair("password", password));
            nameValuePairs.add(new BasicNameValuePair("device_os", os));
            nameValuePairs.add(new BasicNameValuePair("device_token", registrationId));
            nameValuePairs.add(new BasicNameValuePair("device_model", deviceModel));
            nameValuePairs.add(new BasicNameValuePair("os_version", osVersion));
            nameValuePairs.add(new BasicNameValuePair("type", type));
            // The language value comes from a string resource, so it follows the device locale's
            // resource set.
            nameValuePairs.add(new BasicNameValuePair("language", getString(R.string.lang)));

            // Runs off the UI thread; the returned string is handed to onPostExecute on the UI
            // thread.
            return NumbsUtil.sendPostRequest(getString(R.string.cms_url) + "/users/mobile_login", nameValuePairs);
        }

        @Override
        protected void onPostExecute(String str) {
            NumbsUtil.dismissProgressWindow();
            System.out.println(str);
            try {
                // A response that is not valid JSON, or that lacks a "code" or "data" field,
                // throws JSONException and ends in the generic "Login Error" dialog below.
                JSONObject jsonResponse = new JSONObject(str);
                String code = jsonResponse.getString("code");

                // The code is compared as a string, so a numeric 0 in the JSON still matches via
                // getString.
                if (code.equals("0")) {
                    // Send analytics click
                    EasyTracker.getTracker().sendEvent("login_with_numbs_account", "button_press", "login_button",
                            0L);

                    JSONObject data = jsonResponse.getJSONObject("data");
                    String idUser = data.getString("user_id");
                    // Stores the session in the "USER_NUMBS" preferences file, the same file the
                    // premium screen writes isPremium to.
                    NumbsUtil.saveUserInfo(idUser, username, type, getSharedPreferences("USER_NUMBS", Context.MODE_PRIVATE));
                    // Set before finish() so the caller sees RESULT_OK; every other way out leaves
                    // Activity's default RESULT_CANCELED.
                    setResult(RESULT_OK);
                    finish();
                }
                else if (code.equals("2")) {
                    NumbsUtil.showDialog(mContext, getString(R.string.str_unknown_username));
                }
                else if (code.equals("5")) {
                    NumbsUtil.showDialog(mContext, getString(R.string.str_incorrect_password));
                }
                else if (code.equals("4")) {
                    NumbsUtil.showDialog(mContext, getString(R.string.err_invalid_device_token));
                }
                else {
                    NumbsUtil.showDialog(mContext, "Login Error");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                NumbsUtil.showDialog(mContext, "Login Error");
            }
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (mBannerView != null) {
            // Key events are passed to the banner first; the activity's normal handling still runs
            // afterwards.
            mBannerView.handleKeyUpEvent(keyCode, event);
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override public void onDestroy() {
        super.onDestroy();

        if (mBannerView != null) {
            // Releases the banner only if setupAdBannerIfNeeded created one.
            mBannerView.onDestroy();
        }
    }

}
