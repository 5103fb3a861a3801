/*
 * Serves as the launch screen that decides how a user enters the game. It restores the saved user
 * from the "USER_NUMBS" preferences, checks the practice-mode purchase, registers the device for
 * push messages, and routes to login, account creation or an offline practice board. onCreate runs
 * the purchase check, loads saved fields, attaches the Facebook lifecycle helper, wires the
 * buttons and then calls setup, which skips this screen for a stored user. A Facebook login goes
 * through getFacebookUserInfo, TaskRegistration, TaskLogin and then startGame, and these steps
 * share the fields idUser, username, usernameFB and type instead of passing values. The
 * registration id obtained by RegisterGCM is sent as the device token in both server requests.
 */
package welbenix.game.numbs.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import welbenix.game.numbs.billing.IabHelper;
import welbenix.game.numbs.billing.IabResult;
import welbenix.game.numbs.billing.Inventory;
import welbenix.game.numbs.billing.Purchase;
import welbenix.game.numbs.board.NumbsGameActivity;
import welbenix.game.numbs.logic.NumbsPracticeGame;
import welbenix.game.numbs.util.NumbsFacebookLogButton;
import welbenix.game.numbs.util.NumbsUtil;
import welbenix.game.numbsandroid.R;

public class NumbsHomeActivity extends Activity implements View.OnClickListener {
 
	private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	
	/**
	 * Request code that ties the Numbs login screen's result back to onActivityResult; any other
	 * request code is handed to the Facebook helper there.
	 */
	private final static int LOGIN_REQUEST_CODE = 300;
		
	private GoogleCloudMessaging gcm;
	
	private String deviceModel;
	private String os;
	private String osVersion;
	
	private String registrationId;
	/**
	 * Counts failed push registrations in this launch; RegisterGCM stops retrying once it reaches
	 * 1, so at most two attempts run.
	 */
	private int gcmRegistTry;
	private RegisterGCM taskGCMregister;
	/**
	 * Kept so onPause can cancel a login that is still running and dismiss its progress window.
	 */
	private TaskLogin taskLogin;
	
	private String idUser;
	private String username;
	private String usernameFB;
	/**
	 * Login type, either read from preferences or set to "facebook"; setup uses it to choose the
	 * Facebook path, and startGame uses it to decide whether the id is stored as fb_id.
	 */
	private String type;
	
	private UiLifecycleHelper uiHelper;
	
	private Context mContext;
	private SharedPreferences sharedPreferences;
	
	/**
	 * Created only when the user is not yet premium; onDestroy disposes it and sets it to null, so
	 * later billing callbacks see null and return.
	 */
	private IabHelper mHelper;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_numbs_home);
		
		// Assigned first because setPremiumUserIfNeeded and every later step pass mContext to
		// NumbsUtil.
		mContext = this;
		
		setPremiumUserIfNeeded();
		
		// Must run before setup, which calls equals on registrationId, username and type; the
		// empty-string defaults keep these non-null on a first launch.
		initVars();
				
		// Created before initUI and setup so the helper already exists for onResume and for
		// results forwarded in onActivityResult.
		uiHelper = new UiLifecycleHelper(this, callback);
        uiHelper.onCreate(savedInstanceState);
		
		initUI();
		
		setup();
	}
		
	@Override
	public void onStart() 
	{
		super.onStart();
		
	    EasyTracker.getInstance().activityStart(this);
	    EasyTracker.getTracker().sendView("/launch_screen");
	}
	
	@Override
	public void onStop() 
	{
	    super.onStop();
	    
	    EasyTracker.getInstance().activityStop(this);
	}
	
	@Override
    protected void onResume() 
	{
		super.onResume();
		uiHelper.onResume();
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
		uiHelper.onPause();
		
		// Cancelling here stops TaskLogin from opening the game or a dialog after the activity has
		// left the foreground; the field is cleared so a later pause does not cancel it again.
		if (taskLogin != null){
			taskLogin.cancel(true);
			taskLogin = null;
			NumbsUtil.dismissProgressWindow();
		}
		NumbsUtil.dismissDialog();
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		
		uiHelper.onDestroy();
		
		if (mHelper != null){
			mHelper.dispose();
			mHelper = null;
		}
	}
	
	private void initVars()
	{
		sharedPreferences = getSharedPreferences("USER_NUMBS", Context.MODE_PRIVATE);
		idUser = sharedPreferences.getString("id_user", "");
		username = sharedPreferences.getString("username", "");
		type = sharedPreferences.getString("type", "");
		// An empty id means this device has not completed push registration, which is what setup
		// checks before starting RegisterGCM.
		registrationId = sharedPreferences.getString("registration_id","");
		
		deviceModel = Build.MODEL;
		os = "android";
		osVersion = Build.VERSION.RELEASE;
	}
	
	private void setPremiumUserIfNeeded()
	{
		if (!NumbsUtil.isPremiumUser(mContext)){
			// create a new instance of IabHelper
			mHelper = new IabHelper(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
			
			mHelper.enableDebugLogging(false);
			
			// Setup finishes asynchronously; the inventory query runs only after a successful
			// setup and only while mHelper still exists, since onDestroy may already have disposed
			// it.
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					
					if (result.isSuccess() && (mHelper != null)) {
				        mHelper.queryInventoryAsync(mGotInventoryListener);
				    }  
				}
			});
		}
	}
	
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
	    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
	        
	        if (mHelper == null || result.isFailure()) {
	        	return;
	        }
	        
	        // does the user have the premium upgrade?
            Purchase premiumPurchase = inventory.getPurchase("numbs_practice_mode");
            // A purchase counts only if its developer payload equals the one built by getPayLoad;
            // a missing purchase or a different payload stores false, so this can also clear an
            // earlier true.
            boolean isPremium = ((premiumPurchase != null) && verifyDeveloperPayload(premiumPurchase));
            // Mode 0 is MODE_PRIVATE, so this is the same preferences file that initVars reads.
            SharedPreferences sharedPreferences = getSharedPreferences("USER_NUMBS", 0);
    		SharedPreferences.Editor editor = sharedPreferences.edit();
    		editor.putBoolean("isPremium", isPremium);
    		editor.commit();
	    }
	};
	
	boolean verifyDeveloperPayload(Purchase purchase) {
	    String payload = purchase.getDeveloperPayload();
	    
	    // When the device has no Google account, getPayLoad returns null, equals yields false, and
	    // the purchase is not accepted.
	    return payload.equals(getPayLoad());
	}
	
	// get payload to verify the purchase 
	private String getPayLoad(){
		// The payload is the first Google account's name followed by "/numbs_practice_mode"; with
		// no account of that type, the result stays null.
		String uniqueID = null;
		
		AccountManager manager = (AccountManager) getSystemService(ACCOUNT_SERVICE);
        Account[] list = manager.getAccountsByType("com.google");

        if (list.length != 0)
        	uniqueID = list[0].name + "/numbs_practice_mode";
        
        return uniqueID;
	}

	private void initUI() {	
		Crashlytics.setString("id", "57");
		
		Typeface tf_helv_rounded_bold = Typeface.createFromAsset(getAssets(), "fonts/helvetica_rounded_bold.ttf");
			
		NumbsFacebookLogButton btn_login_fb = (NumbsFacebookLogButton)findViewById(R.id.btn_login_fb);
		btn_login_fb.setTypeface(tf_helv_rounded_bold);
		// A Facebook error shows the general error dialog and removes any spinner left by a login
		// in progress.
		btn_login_fb.setOnErrorListener(new LoginButton.OnErrorListener() {
			@Override
			public void onError(FacebookException error) {
				NumbsUtil.showDialog(mContext, getString(R.string.str_general_error));
				// dismiss activity indicator
				NumbsUtil.dismissProgressWindow();
			}
		});
		btn_login_fb.setSessionStatusCallback(new Session.StatusCallback() {
            @Override
            public void call(final Session session, SessionState state, Exception exception) {
            	// Runs on every session state change of the button, not only when it is first
            	// tapped.
            	EasyTracker.getTracker().sendEvent("launch_screen", "button_press", "login_using_facebook_button", 0L);
            	if (NumbsUtil.isOnline(mContext)){
            		// An error dialog appears only for a session that did not open and has an
            		// exception; an opened session is handled by the activity result and
            		// getFacebookUserInfo instead.
            		if (!session.isOpened() && exception != null){
                		// errors caused by the user (e.g. cancelling) are not reported
                		if (!exception.getMessage().startsWith("User")){
                			NumbsUtil.showDialog(mContext, mContext.getString(R.string.str_facebook_error) + "\n" + exception.getMessage());                     		               		
                		}              		
                	}
            		else if (session.getState() == SessionState.CLOSED_LOGIN_FAILED) {
            			// nothing to do when the login fails
            		}
            	}
            	else{
                	NumbsUtil.showDialog(mContext, getString(R.string.str_internet_error));
             	} 
            }
        });    
		
		
		// All three buttons share this activity's onClick, which switches on the view id.
		Button btn_login_numbs = (Button)findViewById(R.id.btn_login_numbs);
		btn_login_numbs.setTypeface(tf_helv_rounded_bold);
		btn_login_numbs.setOnClickListener(this);
		
		Button btn_create_account = (Button)findViewById(R.id.btn_create_account);
		btn_create_account.setTypeface(tf_helv_rounded_bold);
		btn_create_account.setOnClickListener(this);
		
		Button btn_offline_practice = (Button)findViewById(R.id.btn_offline_practice);
		btn_offline_practice.setTypeface(tf_helv_rounded_bold);
		btn_offline_practice.setOnClickListener(this);
	}
	
	private void setup(){
		// When offline, only the dialog is shown: no push registration starts and a stored user is
		// not sent on to the game.
		if (NumbsUtil.isOnline(mContext)){
			// verify device is registered
			if (registrationId.equals("")){
				// check for Google Play services
				if (checkPlayServices()){
					// Runs only when the device has no stored id and Play services are usable; it
					// continues in the background while setup goes on.
					taskGCMregister = new RegisterGCM();
					taskGCMregister.execute();
				}
			}
			
			// verify user is registered in application
			if (!username.equals("")){
				// A stored Facebook user goes back through the Graph lookup and server
				// registration before entering the game, while any other stored user goes straight
				// to startGame.
				if (type.equals("facebook")){
					getFacebookUserInfo(Session.getActiveSession());
				}
				else{
					startGame();
				}
			}		
		}
		else{
			NumbsUtil.showDialog(mContext, getString(R.string.str_internet_connection_error));
		}
	}
	
	@Override
	public void onClick(View v) 
	{
		switch(v.getId()){
		case R.id.btn_login_numbs:	
			EasyTracker.getTracker().sendEvent("launch_screen", "button_press", "login_with_numbs_account_button", 0L);
			
			Intent numbsLoginIntent = new Intent();
			numbsLoginIntent.setClass(mContext, NumbsLoginNumbsActivity.class);
			numbsLoginIntent.putExtra("registration_id", registrationId);
			// Started for a result so that a successful login returns through onActivityResult
			// with LOGIN_REQUEST_CODE and opens the game from here.
			startActivityForResult(numbsLoginIntent, LOGIN_REQUEST_CODE);
			break;
		case R.id.btn_create_account:
			EasyTracker.getTracker().sendEvent("launch_screen", "button_press", "create_numbs_account_button", 0L);
			
			Intent createAccountIntent = new Intent();
			createAccountIntent.setClass(mContext, NumbsCreateAccountActivity.class);
			createAccountIntent.putExtra("registration_id", registrationId);
			// Started without a result, so this screen stays beneath the account creation screen
			// and is not closed by it.
			startActivity(createAccountIntent);
			
			break;
		case R.id.btn_offline_practice:
			EasyTracker.getTracker().sendEvent("launch_screen", "button_press", "practice_mode_button", 0L);
			
			// Practice boards require the premium purchase; otherwise the premium screen opens
			// with "practice_mode" as its origin.
			if (!NumbsUtil.isPremiumUser(mContext)){
				EasyTracker.getTracker().sendView("/interstitial_premium_practice_mode");
				
				Intent premiumIntent = new Intent(mContext, NumbsPremiumActivity.class);
				premiumIntent.putExtra("origin", "practice_mode");
				startActivity(premiumIntent);
			}
			else{
				readPracticeBoard();
			}
			
			break;
		}
	}

	
	/**
	 * Registered with UiLifecycleHelper in onCreate; its only effect is through
	 * onSessionStateChange, which acts when a session closes.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};
	

	private void getFacebookUserInfo(Session session){
		
		if (NumbsUtil.isOnline(mContext)){
			// A session that is not open changes nothing on screen, so this call after an
			// unrelated activity result has no visible effect.
			if (session.isOpened()) {
		        // show spinner 
		        NumbsUtil.showProgressWindow(mContext);
		        // make request to the /me API
		        Request.newMeRequest(session, new Request.GraphUserCallback() {
		          
					@Override
					public void onCompleted(GraphUser user, Response response) {
						if (user != null) {
				            // The Graph fields overwrite the stored ones: the Facebook id becomes
				            // idUser, which both server requests send as "username", and the
				            // display name becomes username.
				            usernameFB = user.getUsername();
				            username = user.getName();
				            idUser = user.getId();
				            type = "facebook";
				            
				            new TaskRegistration().execute();
				        }
					}
		        }).executeAsync();
			}  
			else if (session.getState() == SessionState.CLOSED_LOGIN_FAILED) {
				// nothing to do when the login fails
	        }
		}
		else{
			NumbsUtil.showDialog(mContext, getString(R.string.str_internet_error));
		}

	}
	
	@Override 
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{	
		super.onActivityResult(requestCode, resultCode, data);
		
		// A successful Numbs login stores the reload property and replaces this screen with the
		// start screen; a cancelled one leaves this screen showing.
		if (requestCode == LOGIN_REQUEST_CODE){
			if (resultCode == RESULT_OK){
				NumbsUtil.storeReloadProperty(mContext);
				
				Intent startPlay = new Intent(mContext, NumbsStartGameActivity.class);
				startActivity(startPlay);
				finish();
			}
		}
		else{
			// Every other request code is first forwarded to the helper so the active session is
			// updated before its user info is read.
			uiHelper.onActivityResult(requestCode, resultCode, data);
			
			getFacebookUserInfo(Session.getActiveSession());
		}
    }
	
	private void onSessionStateChange(Session session, SessionState state, Exception exception) {    
		// Clears the cached Facebook token once the session is closed, so the next login does not
		// reuse it.
		if (!state.isOpened() && state.isClosed()) {
			logoutFromFacebook();
        }
	}
	
	private boolean checkPlayServices(){
	    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		
		boolean isAvailable;
		
	    // A recoverable failure shows the Play services dialog and an unrecoverable one closes
	    // this screen; either way, false is returned and no registration task starts.
	    if (resultCode != ConnectionResult.SUCCESS) {
	        if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
	            GooglePlayServicesUtil.getErrorDialog(resultCode, this,
	                    PLAY_SERVICES_RESOLUTION_REQUEST).show();
	        } else {
	            finish();
	        }
	        
	        isAvailable = false;
	    } 
	    else {
	    	isAvailable = true;
	    }
	    
	    return isAvailable;
	}
	
	private class RegisterGCM extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			String msg = "";
			
			try {
                // The instance is created on first use and kept in the activity field, so a retry
                // task reuses it.
                if (gcm == null) {
                    gcm = GoogleCloudMessaging.getInstance(mContext);
                }

                // This blocking network call is why the work runs in doInBackground; the id goes
                // into the field at once but is saved to preferences only in onPostExecute.
                registrationId = gcm.register(SENDER_ID);

                msg = "Device registered, registration id=" + registrationId;
            } catch (IOException ex) {
                // an empty message makes onPostExecute retry the registration
            }

			return msg;
		}

		@Override
		protected void onPostExecute(String msg) {	
			
			// A non-empty message marks success, so the id is saved for later launches to skip
			// registration and the retry counter resets.
			if (!msg.equals("")) {
				gcmRegistTry = 0;
				
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putString("registration_id", registrationId);
				editor.commit();
            }
			else{
				// Trace: a first failure sees 0, increments it to 1 and starts a new task; a
				// second failure sees 1, fails the check, and no further attempt is made.
				if (gcmRegistTry < 1){
					gcmRegistTry++;
					taskGCMregister = new RegisterGCM();
					taskGCMregister.execute();
				}
			}
		}
	
	}
	
	private class TaskRegistration extends AsyncTask<Void, Void, String> {

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
		
		@Override
		protected String doInBackground(Void... values) {
			// The capacity of 9 matches the nine fields added below.
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(9);
			nameValuePairs.add(new BasicNameValuePair("username", idUser));
			nameValuePairs.add(new BasicNameValuePair("name", username));
			// Built from the Graph username set in getFacebookUserInfo, with a fixed domain
			// appended.
			nameValuePairs.add(new BasicNameValuePair("email", usernameFB + "@facebook.com"));
			nameValuePairs.add(new BasicNameValuePair("profile_picture", 
					"https://graph.facebook.com/" + idUser + 
					"/picture?width=176&height=156"));
			nameValuePairs.add(new BasicNameValuePair("type", type));
			nameValuePairs.add(new BasicNameValuePair("device_os", os));
			nameValuePairs.add(new BasicNameValuePair("device_token", registrationId));
		    nameValuePairs.add(new BasicNameValuePair("device_model", deviceModel));
		    nameValuePairs.add(new BasicNameValuePair("os_version", osVersion));
			
			// Posts to the server base URL from resources; the response body is parsed in
			// onPostExecute.
			return NumbsUtil.sendPostRequest(getString(R.string.cms_url) + "/users/mobile_register", nameValuePairs);
		}

		@Override
		protected void onPostExecute(String result) 
		{
			super.onPostExecute(result);		
			
			// dismiss loading indicator
			NumbsUtil.dismissProgressWindow();
			
			try {
				System.out.println("Server response: "+ result);
				// A body that is not a JSON object, or that lacks "code", falls into the catch and
				// shows the registration error.
				JSONObject jsonResponse = new JSONObject(result);
				
				String code = jsonResponse.getString("code");
				
				// A new registration ("0") and an existing one ("2") both continue with TaskLogin
				// for the same idUser; code "1" ends the flow with no message.
				if (code.equals("0")){
					// user registered successfully
					
					taskLogin = new TaskLogin();
					// Stored in taskLogin so that onPause can cancel it.
					taskLogin.execute(idUser);
				}
				else if (code.equals("1")){
					// nothing to do for this response code
				}
				else if (code.equals("2")){
					// user already registered
					taskLogin = new TaskLogin();
					taskLogin.execute(idUser);
				}
				else if (code.equals("5")){
					// tried to register with an invalid email
					NumbsUtil.showDialog(mContext, getString(R.string.str_invalid_email));
				}
				else if (code.equals("6")){
					// tried to register an account with an email that already exists
					NumbsUtil.showDialog(mContext, getString(R.string.str_email_registered));
				}
				else if (code.equals("9")){
					// tried to register without a valid device token
					NumbsUtil.showDialog(mContext, getString(R.string.err_invalid_device_token));
				}
				else{
					NumbsUtil.showDialog(mContext, getString(R.string.str_registration_error));
				}
				
			} 
			catch (JSONException e) {
				e.printStackTrace();
				NumbsUtil.showDialog(mContext, getString(R.string.str_registration_error));
			}
			
		}	
	
	}

	
	private void startGame()
	{
		// update android shared preference
		NumbsUtil.storeReloadProperty(mContext);
		
		Intent startGame = new Intent();
		startGame.setClass(mContext, NumbsStartGameActivity.class);
		
		// store user's id
		if (type.equals("facebook")){
			// For Facebook users, idUser holds the Facebook id at this point, and it is saved as
			// fb_id only for them.
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString("fb_id", idUser);
			editor.commit();
		}
		
		startActivity(startGame);
		// Finishing removes this screen, so pressing back from the start screen does not return
		// here.
		finish();
	}
	
	private class TaskLogin extends AsyncTask<String, Void, String>{

		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(7);
			nameValuePairs.add(new BasicNameValuePair("username", idUser));
			nameValuePairs.add(new BasicNameValuePair("device_os", os));
			nameValuePairs.add(new BasicNameValuePair("device_token", registrationId));
			nameValuePairs.add(new BasicNameValuePair("device_model", deviceModel));
			nameValuePairs.add(new BasicNameValuePair("os_version", osVersion));
			nameValuePairs.add(new BasicNameValuePair("type", type));
			nameValuePairs.add(new BasicNameValuePair("language", getString(R.string.lang)));
			
			return NumbsUtil.sendPostRequest(getString(R.string.cms_url) + "/users/mobile_login", nameValuePairs);
		}
		
		@Override
		protected void onPostExecute(String result) {			
			// dismiss loading indicator
			NumbsUtil.dismissProgressWindow();
			
			try {
				JSONObject jsonResponse = new JSONObject(result);	
				
				String code = jsonResponse.getString("code");
				
				// On success, the server's own user_id (not the Facebook id) is saved with the
				// name and type before startGame reads type.
				if (code.equals("0")) {
					// user logged succesfully
					NumbsUtil.saveUserInfo(jsonResponse.getJSONObject("data").getString("user_id"), 
							username, 
							type, 
							sharedPreferences);

					startGame();
				} 
				else if (code.equals("2")){
					// Code "2" is reported as an unknown username and "4" as an invalid device
					// token; any other code shows a plain login error.
					NumbsUtil.showDialog(mContext, getString(R.string.str_unknown_username));
				}
				else if (code.equals("4")){
					NumbsUtil.showDialog(mContext, getString(R.string.err_invalid_device_token));
				}
				else{
					NumbsUtil.showDialog(mContext, "Login Error");
				}
			} catch (JSONException e) {
				e.printStackTrace();
				NumbsUtil.showDialog(mContext, "Login Error");
			}			
		}	
	}
	
	private void logoutFromFacebook()
	{
		try{
	    	// Any exception is swallowed, so a logout problem never propagates out of the session
	    	// callback.
	    	Session.getActiveSession().closeAndClearTokenInformation();
		}
		catch(Exception e){
			
		}
	}
	
	private void readPracticeBoard()
	{
		// read file with board information
		String practiceBoard = null;
		
		try (InputStream in_s = getResources().openRawResource(R.raw.practice_boards)) {  

			// Reads the whole raw resource in one call, with a buffer sized by available().
			byte[] b = new byte[in_s.available()];  
			in_s.read(b);  
			practiceBoard = new String(b);
				
		}catch (Exception e) {  
			e.printStackTrace();    
		}
		
		// If the read failed, practiceBoard stays null and the method returns without starting a
		// game.
		if (practiceBoard != null)
		{
			ArrayList<NumbsPracticeGame> al_npg = null;
			
			try {
				al_npg = new ArrayList<NumbsPracticeGame>();
				JSONObject jo = new JSONObject(practiceBoard); 
				JSONArray ja_data = jo.getJSONArray("data");
				int ja_data_size = ja_data.length();	
				// Each entry needs "objective", "possible_solutions" and "board_info"; a missing
				// key ends parsing at that entry, and the entries parsed before it remain in the
				// list.
				for (int i = 0; i < ja_data_size; i++) 
				{ 
				    JSONObject jo_pg = ja_data.getJSONObject(i);
				    NumbsPracticeGame npg = new NumbsPracticeGame(jo_pg.getString("objective"), 
				    		jo_pg.getString("possible_solutions"), 
				    		jo_pg.getString("board_info"));
				    al_npg.add(npg);
				} 
			} catch (JSONException e) {
				e.printStackTrace(); 
			}
			
			if (al_npg != null)
			{
				// Picks one board using NumbsUtil.randomNumber, given the number of boards parsed.
				NumbsPracticeGame npg = al_npg.get(NumbsUtil.randomNumber(al_npg.size()));
				
				Intent intent = new Intent().setClass(mContext, NumbsGameActivity.class);
				intent.putExtra("round_info", getString(R.string.str_practice_round));
				intent.putExtra("board_info", npg.getBoard_info());
				// The objective and the solution count are stored as strings in the resource and
				// are converted to ints for the game activity's extras.
				intent.putExtra("target_info", Integer.parseInt(npg.getObjective()));
				intent.putExtra("solutions_info", Integer.parseInt(npg.getPossible_solutions()));
				
				startActivity(intent);
			}
		}	
	}
}
