/*
 * Registers a new account. The button handler copies the three fields, checks them locally and, if
 * they pass and the device is online, starts a background POST that also carries device details
 * and the registration_id extra. The code in the reply decides what happens next: code 0 saves the
 * returned user id with the username in the USER_NUMBS preferences and opens
 * NumbsStartGameActivity, while the known error codes show a message and clear the field at fault.
 * onPause cancels any running request and closes the dialog and the progress window.
 */
package welbenix.game.numbs.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import welbenix.game.numbs.util.NumbsUtil;
import welbenix.game.numbsandroid.R;

public class NumbsCreateAccountActivity extends Activity implements
		View.OnClickListener {
	private Context				mContext;
	private EditText			et_username;
	private EditText			et_email;
	private EditText			et_password;
	/**
	 * Copied from the inputs at each click and read later by the background task.
	 */
	private String				username;
	private String				email;
	private String				password;
	private String				deviceModel;
	private String				os;
	private String				type;
	private String				registrationId;
	private String				osVersion;
	private TaskRegistration	taskRegistration;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_account);
		mContext = this;
		deviceModel = Build.MODEL;
		os = "android";
		type = "numbs";
		// Sent as device_token; a reply with code 9 reports that this token was rejected.
		registrationId = getIntent().getStringExtra("registration_id");
		osVersion = Build.VERSION.RELEASE;
		initUI();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
		EasyTracker.getTracker().sendView("/create_account");
	}
	
	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();		
		if (taskRegistration != null) {
			// After cancel, onPostExecute does not run, so the progress window is closed just
			// below instead.
			taskRegistration.cancel(true);
			taskRegistration = null;
		}
		NumbsUtil.dismissDialog();
		NumbsUtil.dismissProgressWindow();
	}
	
	private void initUI() {
		Typeface tf_helv_rounded_bold = Typeface.createFromAsset(
				getAssets(),
				"fonts/helvetica_rounded_bold.ttf");
		Typeface tf_helv_65_medium = Typeface.createFromAsset(
				getAssets(),
				"fonts/helvetica_65_medium.ttf");
		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setTypeface(tf_helv_rounded_bold);
		et_username = (EditText) findViewById(R.id.et_username);
		et_username.setTypeface(tf_helv_65_medium);
		et_password = (EditText) findViewById(R.id.et_password);
		et_password.setTypeface(tf_helv_65_medium);
		et_email = (EditText) findViewById(R.id.et_email);
		et_email.setTypeface(tf_helv_65_medium);
		Button btn_register = (Button) findViewById(R.id.btn_register);
		btn_register.setTypeface(tf_helv_rounded_bold);
		btn_register.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_register) {
			username = et_username.getText().toString();
			password = et_password.getText().toString();
			email = et_email.getText().toString();
			// Returns 0 when the fields are valid, or 1, 2 or 3 to pick which error dialog to
			// show.
			int validation = validateFields();
			switch (validation) {
				case 0:
					if (NumbsUtil.isOnline(mContext)) {
						taskRegistration = new TaskRegistration();
						taskRegistration.execute();
					} else {
						NumbsUtil.showDialog(mContext,
								getString(R.string.str_internet_error));
					}
					break;
				case 1:
					NumbsUtil.showDialog(mContext,
							getString(R.string.str_missing_fiels));
					break;
				case 2:
					NumbsUtil.showDialog(mContext,
							getString(R.string.str_passwd_numbs_error));
					break;
				case 3:
					NumbsUtil.showDialog(mContext,
							getString(R.string.str_invalid_email));
					break;
			}
		}
	}
	
	/**
	 * Checks stop at the first failure, in this order: any empty field, then a password shorter
	 * than six characters, then the email pattern. For example, the password abc12 with a bad
	 * email returns 2.
	 */
	private int validateFields() {
		int result;
		if (!username.equals("") && !password.equals("") && !email.equals("")) {
			if (password.length() < 6) {
				result = 2; // 2 = invalid password
			} else {
				if (!Patterns.EMAIL_ADDRESS.matcher(email)
						.matches()) {
					result = 3; // 3 = invalid email
				} else {
					result = 0; // 0 = ok
				}
			}
		} else {
			result = 1; // 1 = missing fields
		}
		return result;
	}
	
	private class TaskRegistration extends AsyncTask<Void, Void, String> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			NumbsUtil.showProgressWindow(mContext);
		}
		
		@Override
		protected String doInBackground(Void... voids) {
			// The 9 is only an initial capacity; eleven pairs are added and the list grows to hold
			// them.
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(9);
			nameValuePairs.add(new BasicNameValuePair("username", username));
			// The single username field fills both username and name, and the password also fills
			// confirmPassword, because the form has no confirmation field.
			nameValuePairs.add(new BasicNameValuePair("name", username));
			nameValuePairs.add(new BasicNameValuePair("email", email));
			nameValuePairs.add(new BasicNameValuePair("password", password));
			nameValuePairs.add(new BasicNameValuePair("confirmPassword", password));
			// An empty value is always sent for profile_picture.
			nameValuePairs.add(new BasicNameValuePair("profile_picture", ""));
			nameValuePairs.add(new BasicNameValuePair("type", type));
			nameValuePairs.add(new BasicNameValuePair("device_os", os));
			nameValuePairs
			.add(new BasicNameValuePair("device_token", registrationId));
			nameValuePairs.add(new BasicNameValuePair("device_model", deviceModel));
			nameValuePairs.add(new BasicNameValuePair("os_version", osVersion));
			return NumbsUtil.sendPostRequest(getString(R.string.cms_url) + "/users/mobile_register",
					nameValuePairs);
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			NumbsUtil.dismissProgressWindow();
			try {
				JSONObject response = new JSONObject(result);
				String code = response.getString("code");
				if (code.equals("0")) {					
					EasyTracker.getTracker().sendEvent("create_account",
							"button_press", "register_button", 0L);
					String userId = response.getJSONObject("data").getString("user_id");
					// The new user id, the username and type are stored for later screens to read.
					NumbsUtil.saveUserInfo(userId, username, type, getSharedPreferences("USER_NUMBS", Context.MODE_PRIVATE));
					Intent startPlay = new Intent();
					startPlay.setClass(mContext, NumbsStartGameActivity.class);
					startActivity(startPlay);
					// Finishing removes this screen, so Back from the game screen does not return
					// to the form.
					finish();
				} else if(code.equals("2")) {
					NumbsUtil.showDialog(mContext,
							getString(R.string.str_username_registered));
					// Each known error clears the field it concerns, and leaves the other fields
					// as they are.
					et_username.setText("");
				} else if(code.equals("5")){
					NumbsUtil.showDialog(mContext,
							getString(R.string.str_invalid_email));
					et_email.setText("");
				} else if(code.equals("6")){
					NumbsUtil.showDialog(mContext,
							getString(R.string.str_email_registered));
					et_email.setText("");
				}else if(code.equals("9")){
					NumbsUtil.showDialog(mContext,
							getString(R.string.err_invalid_device_token));
				} else {
					NumbsUtil.showDialog(mContext,
							getString(R.string.str_general_error));
				}
			} catch (JSONException e) {
				// A reply that is not valid JSON, or that has code 0 but no data.user_id, ends
				// here with the general error.
				e.printStackTrace();
				NumbsUtil.showDialog(mContext,
						getString(R.string.str_general_error));
			}
		}
	}
}
