/*
 * Runs the settings screen: it shows the stored username and handles the logout and
 * restore-purchase buttons in onClick. Logout closes any Facebook session. TaskLogout then posts
 * the stored registration id and user id, and on code 0 clears local data and finishes with
 * RESULT_OK. Restore needs a Google account on the device, whose name forms the expected developer
 * payload. restorePurchase sets up an IabHelper and queries the inventory, and
 * mGotInventoryListener checks the practice-mode purchase and stores the isPremium flag in the
 * USER_NUMBS preferences.
 */
package welbenix.game.numbs.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Session;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import welbenix.game.numbs.billing.IabHelper;
import welbenix.game.numbs.billing.IabResult;
import welbenix.game.numbs.billing.Inventory;
import welbenix.game.numbs.billing.Purchase;
import welbenix.game.numbs.util.NumbsUtil;
import welbenix.game.numbsandroid.R;

public class NumbsSettingsActivity extends Activity implements View.OnClickListener
{
	private Context mContext;
	/**
	 * Read once in onCreate and shown in tv_username.
	 */
	private String username;
	/**
	 * Created anew on each restore; the inventory listener returns early when it is null.
	 */
	private IabHelper mHelper;
	private TaskLogout taskLogout;
	/**
	 * Kept so onPause can dismiss the add-account prompt instead of leaving it on a paused
	 * activity.
	 */
	private AlertDialog accountDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_settings);
		
		mContext = this;
		username = NumbsUtil.getUsername(this);

		initUI();
	}
	
	@Override
	public void onStart()
	{
	    super.onStart();
	    
	    EasyTracker.getInstance().activityStart(this);
	    
		EasyTracker.getTracker().sendView("/settings");
	}
	
	@Override
	public void onStop()
	{
	    super.onStop();
	    
	    EasyTracker.getInstance().activityStop(this);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();

		NumbsUtil.dismissDialog();
		NumbsUtil.dismissProgressWindow();
		
		if(accountDialog != null)
		{
			accountDialog.dismiss();
			accountDialog = null;
		}
		
		if(taskLogout != null)
		{
			// Cancelling skips onPostExecute, so a late logout result cannot clear local data or
			// finish the screen after it is paused.
			taskLogout.cancel(true);
			taskLogout = null;
		}
	}

	private void initUI()
	{
		Typeface tf_helv_rounded_bold = Typeface.createFromAsset(getAssets(), "fonts/helvetica_rounded_bold.ttf");
		Typeface tf_helv_65_medium = Typeface.createFromAsset(getAssets(), "fonts/helvetica_65_medium.ttf");
		
		TextView tv_title_settings = (TextView)findViewById(R.id.tv_title_settings);
		tv_title_settings.setTypeface(tf_helv_rounded_bold);

		Button btn_logout = (Button)findViewById(R.id.btn_logout);
		btn_logout.setTypeface(tf_helv_rounded_bold);
		btn_logout.setOnClickListener(this);
		
		TextView tv_username = (TextView)findViewById(R.id.tv_username);
		tv_username.setTypeface(tf_helv_65_medium);
		tv_username.setText(username);
		
		TextView tv_restore_purchase = (TextView)findViewById(R.id.tv_restore_purchase);
		tv_restore_purchase.setTypeface(tf_helv_65_medium);
		
		Button btn_restore_purchase = (Button)findViewById(R.id.btn_restore_purchase);
		btn_restore_purchase.setTypeface(tf_helv_rounded_bold);
		btn_restore_purchase.setOnClickListener(this);
		
		// Only the list's appearance is configured here; no adapter is set.
		ListView lv = (ListView)findViewById(android.R.id.list);
		lv.setDivider(null);
		lv.setDividerHeight(10);
		lv.setCacheColorHint(Color.TRANSPARENT);
		lv.setSelector(android.R.color.transparent);
		lv.setVerticalScrollBarEnabled(false);
		lv.setHorizontalScrollBarEnabled(false);
		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	}

	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
			case R.id.btn_logout:
			{
				EasyTracker.getTracker().sendEvent("settings", "button_press", "logout_button", (long)0);

				if(NumbsUtil.isOnline(mContext))
				{
					//Facebook logout
					try
					{
						// Any exception here is ignored, so the server logout below still runs.
						Session.getActiveSession().closeAndClearTokenInformation();
					}
					catch(Exception e)
					{
						
					}

					SharedPreferences sp = getSharedPreferences("USER_NUMBS", Activity.MODE_PRIVATE);
					
					// The progress window is shown here because TaskLogout has no onPreExecute;
					// its onPostExecute dismisses it.
					NumbsUtil.showProgressWindow(mContext);
					taskLogout = new TaskLogout();
					// Missing preference values are sent as empty strings; the order matches
					// doInBackground, device_token first and then user_id.
					taskLogout.execute(sp.getString("registration_id", ""), sp.getString("id_user", ""));
				}
				else
				{
					NumbsUtil.showDialog(mContext, getString(R.string.str_internet_error));
				}
			}
			break;
			
			case R.id.btn_restore_purchase:
			{
				EasyTracker.getTracker().sendEvent("settings", "button_press", "restore_purchase_button", (long)0);
				
				if(NumbsUtil.isOnline(mContext))
				{
					//Look for a Google account to be connected in the device
					String payLoad = getPayLoad();
					
					if(payLoad != null)
					{
						restorePurchase();
					}
					else
					{
						addGoogleAccountDialog();
					}
				}
				else
				{
					NumbsUtil.showDialog(mContext, getString(R.string.str_internet_error));
				}
			}
			break;
		}
	}
	
	private class TaskLogout extends AsyncTask<String, Void, String>
	{
		// Do the task in background/non UI thread
		protected String doInBackground(String...params)
		{
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			nameValuePairs.add(new BasicNameValuePair("device_token", params[0]));
			nameValuePairs.add(new BasicNameValuePair("user_id", params[1]));
			nameValuePairs.add(new BasicNameValuePair("numbsToken", "numbsToken"));
			return NumbsUtil.sendPostRequest(getString(R.string.cms_url)+"/users/mobile_logout", nameValuePairs);
		}
		
		//  After the task has been executed
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			System.out.println(result);
			NumbsUtil.dismissProgressWindow();
			
			try
			{
				JSONObject jo = new JSONObject(result);
				
				String code = jo.getString("code");
				// A non-numeric code throws NumberFormatException, which the catch below handles
				// like bad JSON, showing the general error with no code.
				int resultado = Integer.parseInt(code);
				
				if(resultado == 0)
				{
					NumbsUtil.deleteLocalInfo(mContext);

					// RESULT_OK with the launching intent tells the caller that the logout
					// finished.
					setResult(RESULT_OK, getIntent());
					finish();
				}
				else
				{
					NumbsUtil.showDialog(mContext, getString(R.string.str_general_error)+" ("+resultado+")");
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
				NumbsUtil.showDialog(mContext, getString(R.string.str_general_error));
			}
		}
	}
	
	private void restorePurchase()
	{
		mHelper = new IabHelper(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
		
		mHelper.enableDebugLogging(false);
		
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if(!result.isSuccess())
				{
					// The setup failure message is chosen by the result's text; a failed billing
					// v3 support check gets its own message.
					if(result.getMessage().contains("Error checking for billing v3 support"))
					{
						NumbsUtil.showDialog(mContext, getString(R.string.err_setup_billing_support));
					}
					else
					{
						NumbsUtil.showDialog(mContext, getString(R.string.err_setup_billing));
					}
				}
				else
				{
					if(mHelper != null)
					{
						// The query's outcome arrives in mGotInventoryListener.
						mHelper.queryInventoryAsync(mGotInventoryListener);
					}
				}
			}
		});
	}
	
	/**
	 * A purchase counts only if its payload equals the one built from the device's first Google
	 * account; if no account is present now, getPayLoad returns null and equals yields false.
	 */
	boolean verifyDeveloperPayload(Purchase p)
	{
		String payload = p.getDeveloperPayload();

		return payload.equals(getPayLoad());
	}
	
	private String getPayLoad()
	{
		AccountManager accountManager = (AccountManager)getSystemService(ACCOUNT_SERVICE);
		Account[] list = accountManager.getAccountsByType("com.google");
	    
		if(list.length == 0)
		{
			return null;
		}

		// An account named "player" gives "player/numbs_practice_mode". Only the first listed
		// account is used, so on a device with several accounts the payload comes from that one.
		String payLoad = list[0].name + "/numbs_practice_mode";  
		
		return payLoad;
	}
	
	private void addGoogleAccountDialog()
	{
		AlertDialog.Builder helpBuilder = new AlertDialog.Builder(mContext);
		helpBuilder.setTitle(getString(R.string.str_premium_add_gmail_title));
		helpBuilder.setMessage(getString(R.string.str_premium_add_gmail_text));
		
		helpBuilder.setPositiveButton(getString(R.string.str_yes), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// Opens the system add-account screen; the user then has to press restore again.
				Intent addIntent = new Intent(Settings.ACTION_ADD_ACCOUNT);
				startActivity(addIntent);
			}
		});
		
		helpBuilder.setNegativeButton(getString(R.string.str_no), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				
			}
		});
		
		accountDialog = helpBuilder.create();
		accountDialog.show();
	}
	
	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			// Quit if the billing helper is not set
			if(mHelper == null)
			{
				return;
			}

			if(result.isFailure())
			{
				NumbsUtil.showDialog(mContext, getString(R.string.err_restore));
				return;
			}

			// No purchase of "numbs_practice_mode" gives null, which counts as not premium.
			Purchase practiceModePurchase = inventory.getPurchase("numbs_practice_mode");
			
			boolean isPremium = practiceModePurchase != null && verifyDeveloperPayload(practiceModePurchase);
			
			String text =  getString(R.string.str_restore_unsuccess);
			
			if(isPremium)
			{
				text =  getString(R.string.str_restore_success);
			}
			
			NumbsUtil.showDialog(mContext, text);
			
			// The flag is written in both outcomes, so a restore that finds no verified purchase
			// stores false.
			SharedPreferences sp = getSharedPreferences("USER_NUMBS", Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean("isPremium", isPremium);
			editor.commit();
		}
	};
}
