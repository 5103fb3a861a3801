/*
 * Asks the server to send a password-recovery email for an address the user types in. A click
 * checks the address against Patterns.EMAIL_ADDRESS and checks connectivity, then starts
 * TaskResetPassword with the address as its parameter. The task shows a progress window, posts to
 * the recovery endpoint, and maps the returned code to a dialog or to a toast that also finishes
 * the screen. onPause closes NumbsUtil's dialogs and cancels any running task.
 */
package welbenix.game.numbs.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import welbenix.game.numbs.util.NumbsUtil;
import welbenix.game.numbsandroid.R;

public class NumbsResetPasswordActivity extends Activity implements View.OnClickListener {

    private EditText et_email;
    private Context mContext;
    /**
     * Kept only so onPause can cancel a request in flight; null otherwise.
     */
    private TaskResetPassword taskResetPassword;


    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_passwd_numbs);
        mContext = this;
        initUI();
    }

    private void initUI() {
        Typeface tf_helv_rounded_bold = Typeface.createFromAsset(getAssets(), "fonts/helvetica_rounded_bold.ttf");
        Typeface tf_helv_65_medium = Typeface.createFromAsset(getAssets(), "fonts/helvetica_65_medium.ttf");

        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setTypeface(tf_helv_rounded_bold);
        TextView tv_request = (TextView) findViewById(R.id.tv_request);
        tv_request.setTypeface(tf_helv_rounded_bold);

        et_email = (EditText) findViewById(R.id.et_email);
        et_email.setTypeface(tf_helv_65_medium);

        Button btn_reset = (Button) findViewById(R.id.btn_reset);
        btn_reset.setTypeface(tf_helv_rounded_bold);
        btn_reset.setOnClickListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        EasyTracker.getInstance().activityStart(this);
        EasyTracker.getTracker().sendView("/forgotten_password");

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
        NumbsUtil.dismissDialog();
        NumbsUtil.dismissProgressWindow();
        if (taskResetPassword != null) {
            taskResetPassword.cancel(true);
            taskResetPassword = null;
        }
    }


    @Override public void onClick(View v) {
        if (v.getId() == R.id.btn_reset) {
            String email = et_email.getText().toString();

            // The pattern must match the whole string, so an empty field or one with trailing
            // spaces shows the invalid-email dialog.
            if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                if (NumbsUtil.isOnline(mContext)) {
                    taskResetPassword = new TaskResetPassword();
                    // The address goes in as the execute argument rather than a field, which is
                    // why doInBackground reads params[0].
                    taskResetPassword.execute(email);
                } else {
                    NumbsUtil.showDialog(mContext, getString(R.string.str_internet_error));
                }
            } else {
                NumbsUtil.showDialog(mContext, getString(R.string.str_invalid_email));
            }
        }
    }

    private class TaskResetPassword extends AsyncTask<String, Void, String> {

        @Override protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the background work, so the progress window is up
            // before the request is sent.
            NumbsUtil.showProgressWindow(mContext);
        }

        @Override
        protected String doInBackground(String... params) {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
            nameValuePairs.add(new BasicNameValuePair("email", params[0]));

            // The response string, or whatever NumbsUtil returns on failure, goes to onPostExecute
            // on the UI thread.
            return NumbsUtil.sendPostRequest(getString(R.string.cms_url) + "/users/mobile_recovery_password", nameValuePairs);
        }

        @Override
        protected void onPostExecute(String res) {
            NumbsUtil.dismissProgressWindow();
            try {
                // A body that is not JSON, or has no "code", throws JSONException and shows the
                // recovery error dialog below.
                JSONObject jResponse = new JSONObject(res);
                String code = jResponse.getString("code");

                if (code.equals("0")) {
                    // Send analytics click
                    EasyTracker.getTracker().sendEvent("forgotten_password", "button_press", "reset_password_button",
                            0L);

                    // The Toast stays visible after finish() closes this screen and returns to the
                    // one beneath it.
                    Toast.makeText(mContext, getString(R.string.str_password_restored), Toast.LENGTH_LONG).show();
                    finish();
                }
                else if (code.equals("1")) {
                    NumbsUtil.showDialog(mContext, getString(R.string.str_unknown_email));
                }
                else if (code.equals("2")) {
                    NumbsUtil.showDialog(mContext, getString(R.string.str_not_allowed_fb_users));
                }
                else if (code.equals("3")) {
                    // Codes other than 0 to 3 match no branch, so the screen stays as it is and no
                    // message appears.
                    NumbsUtil.showDialog(mContext, getString(R.string.str_recover_password_error));
                }

            } catch (JSONException e) {
                e.printStackTrace();
                NumbsUtil.showDialog(mContext, getString(R.string.str_recover_password_error));
            }
        }
    }
}
