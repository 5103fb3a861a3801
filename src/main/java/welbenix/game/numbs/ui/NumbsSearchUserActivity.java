/*
 * Lets the player look up other players by username and invite one to a game. Pressing the
 * keyboard's search action starts TaskSearchUsers, whose background call to searchUser posts the
 * filter, parses the reply into al_search_user and returns a status code. Its onPostExecute then
 * installs a fresh list adapter with this activity as the button delegate. A play press reads that
 * row back from al_search_user by position and, after a confirmation dialog, runs
 * TaskSendInvitation, which creates the game and turns the server's code into a message. onPause
 * cancels both tasks and closes any progress window or dialog, so a cancelled task's result
 * handler does not run.
 */
package welbenix.game.numbs.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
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

import welbenix.game.numbs.util.N_SearchUser;
import welbenix.game.numbs.util.NumbsAdapterSearchUser;
import welbenix.game.numbs.util.NumbsUtil;
import welbenix.game.numbsandroid.R;

public class NumbsSearchUserActivity extends Activity implements NumbsAdapterSearchUser.OnButtonClickListener
{
	/**
	 * The activity is kept as a Context so the anonymous listeners and inner tasks can show
	 * dialogs and read resources.
	 */
	private Context mContext;
	private ListView lv_users;
	private NumbsAdapterSearchUser adapterSearchUser;
	/**
	 * Only the most recently started task of each kind is held here, and that is the one onPause
	 * cancels.
	 */
	private TaskSearchUsers taskSearchUsers;
	private TaskSendInvitation taskSendInvitation;
	/**
	 * Holds the rows of the last successful search. searchUser replaces it on the background
	 * thread, and onPostExecute and onPlayButtonClick read it on the UI thread; adapter positions
	 * index into it.
	 */
	private ArrayList<N_SearchUser> al_search_user;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_search_user);
		
		// The soft keyboard stays hidden when the screen opens, until the user taps the search
		// field.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		mContext = this;
		
		initUI();
	}
	
	@Override
	public void onStart()
	{
	    super.onStart();
	    
	    EasyTracker.getInstance().activityStart(this);
	    
		EasyTracker.getTracker().sendView("/search_by_username");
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

		if(taskSearchUsers != null)
		{
			// Cancelling makes AsyncTask call onCancelled instead of onPostExecute, so no dialog
			// is raised over a paused screen; the field is cleared so a later pause does not
			// cancel the task again.
			taskSearchUsers.cancel(true);
			taskSearchUsers = null;
		}
		
		if(taskSendInvitation != null)
		{
			taskSendInvitation.cancel(true);
			taskSendInvitation = null;
		}
		
		NumbsUtil.dismissProgressWindow();
		NumbsUtil.dismissDialog();
	}

	private void initUI()
	{
		TextView tv_title = (TextView)findViewById(R.id.tv_title);
		tv_title.setTypeface(NumbsUtil.getRoundedBoldFont(mContext));

		EditText et_search = (EditText)findViewById(R.id.et_search);
		et_search.setTypeface(NumbsUtil.getMediumFont(mContext));
		et_search.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				boolean handled = false;
				String userToFind = v.getText().toString();
		        // Only the IME search action with non-empty text starts a search; pressing search
		        // on an empty field does nothing.
		        if ((actionId == EditorInfo.IME_ACTION_SEARCH) && !userToFind.equals(""))
		        {
		        	EasyTracker.getTracker().sendEvent("search_by_username", "button_press", "search_username_button", (long)0);
					
		        	if(NumbsUtil.isOnline(mContext))
					{
		        		taskSearchUsers = new TaskSearchUsers();
		        		taskSearchUsers.execute(userToFind);
					}
					else
					{
						NumbsUtil.showDialog(mContext, getString(R.string.str_internet_error));
					}
		        }
		        
		        // Returns false for every action, so the editor's default handling still runs.
		        return handled;
		    }
		});
		
		lv_users = (ListView)findViewById(R.id.lv_users);
		lv_users.setDivider(null);
		lv_users.setDividerHeight(0);
		lv_users.setCacheColorHint(Color.TRANSPARENT);
		lv_users.setSelector(android.R.color.transparent);
		lv_users.setVerticalScrollBarEnabled(false);
		lv_users.setHorizontalScrollBarEnabled(false);
		lv_users.setChoiceMode(ListView.CHOICE_MODE_NONE);
		// adapterSearchUser has not been assigned at this point; TaskSearchUsers sets a new
		// adapter after each successful search.
		lv_users.setAdapter(adapterSearchUser);
	}

	@Override
	public void onPlayButtonClick(int position)
	{
		EasyTracker.getTracker().sendEvent("search_by_username", "button_press", "play_button", (long)0);
		
		// The position comes from the adapter built over this same list, so it picks the row whose
		// button was pressed.
		N_SearchUser nsu = al_search_user.get(position);
		showDialogInvite(nsu.username, nsu.userId);
	}

	private void showDialogInvite(String username, final String id)
	{
		String inviteMessage = String.format(getString(R.string.str_invite_question), username);
		
		new AlertDialog.Builder(mContext)
		.setTitle(getString(R.string.app_name))
		.setMessage(inviteMessage)
		.setPositiveButton(getString(R.string.str_accept), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					EasyTracker.getTracker().sendEvent("pop_up_invite_confirmation_username", "button_press", "invite_button", (long)0);
					
					if(NumbsUtil.isOnline(mContext))
					{
						taskSendInvitation = new TaskSendInvitation();
						// The caller's own id goes first and the opponent's second, matching how
						// doInBackground reads them as user_id and opponent_id.
						taskSendInvitation.execute(NumbsUtil.getUserId(mContext), id);
					}
					else
					{
						NumbsUtil.showDialog(mContext, getString(R.string.str_internet_error));
					}
				}
			})
		.setNegativeButton(getString(R.string.str_cancel), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					
				}
			})
		.create()
		.show();
	}
	
	private class TaskSendInvitation extends AsyncTask<String, Void, String>
	{
		// Before the tasks execution
		protected void onPreExecute()
		{
			// Display the progress dialog on async task start
		    super.onPreExecute();
		    NumbsUtil.showProgressWindow(mContext);
		}
		
		// Do the task in background/non UI thread
		protected String doInBackground(String...params)
		{
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("user_id", params[0]));
			nameValuePairs.add(new BasicNameValuePair("opponent_id", params[1]));
			nameValuePairs.add(new BasicNameValuePair("numbsToken", "numbsToken"));
			nameValuePairs.add(new BasicNameValuePair("invitation_type", NumbsUtil.getInvitationType(mContext)));
		    nameValuePairs.add(new BasicNameValuePair("timezone", NumbsUtil.getTimeZoneName()));

			// Returns the raw response body; parsing waits for onPostExecute on the UI thread.
			return NumbsUtil.sendPostRequest(getString(R.string.cms_url)+"/games/create", nameValuePairs);
		}
		
		//  After the task has been executed
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			NumbsUtil.dismissProgressWindow();
			
			try
			{
				// A body that is not a JSON object, or that lacks "code", throws JSONException and
				// shows the not-sent message.
				JSONObject jo_response = new JSONObject(result);
				String code = jo_response.getString("code");
				
				if(code.equals("0"))
				{
					// On success the reload property is stored before the confirmation is shown.
					NumbsUtil.storeReloadProperty(mContext);
					NumbsUtil.showDialog(mContext, getString(R.string.str_invitation_sent));
				}
				else if(code.equals("1"))
				{
					
				}
				else if(code.equals("2"))
				{
					NumbsUtil.showDialog(mContext, getString(R.string.str_invitation_not_sent));
				}
				else if(code.equals("3"))
				{
					NumbsUtil.showDialog(mContext, getString(R.string.str_error_rounds));
				}
				else if(code.equals("4"))
				{
					NumbsUtil.showDialog(mContext, getString(R.string.str_invalid_opponent));
				}
				else if(code.equals("5"))
				{
					NumbsUtil.showDialog(mContext, getString(R.string.str_invalid_user));
				}
				else if(code.equals("7"))
				{
					EasyTracker.getTracker().sendView("/interstitial_premium_more_friends");
					
					// This code opens the premium screen, tagged with origin "more_friends",
					// instead of showing a dialog.
					Intent intent = new Intent(mContext, NumbsPremiumActivity.class);
					intent.putExtra("origin", "more_friends");
					startActivity(intent);
				}
				else
				{
					// Any other code, for example "6", shows the general error with the code
					// appended, as "... (6)".
					NumbsUtil.showDialog(mContext, getString(R.string.str_general_error)+" ("+code+")");	
				}
			}
			catch(JSONException e)
			{
				e.printStackTrace();
				NumbsUtil.showDialog(mContext, getString(R.string.str_invitation_not_sent));
			}
		}
	}
	
	/**
	 * Runs on the background thread through TaskSearchUsers. Returns 0 on success, -1 when the
	 * reply is empty or cannot be parsed, and otherwise the server's error code. Only on success
	 * does it replace al_search_user.
	 */
	private int searchUser(String filter)
	{
		int result = 0;
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("filter", filter));
		nameValuePairs.add(new BasicNameValuePair("numbsToken", "numbsToken"));
		
		String search = NumbsUtil.sendPostRequest(mContext.getString(R.string.cms_url)+"/"+mContext.getString(R.string.find_users_service), nameValuePairs);
		
		if(search.equals(""))
		{
			// Both this case and a parse failure give -1, so the user sees the general error with
			// "(-1)" for either.
			result = -1;	//The server was unreachable
		}
		else
		{
			try
			{
				// Kept only once the whole answer is read: a failed search leaves the list shown
				ArrayList<N_SearchUser> found = new ArrayList<N_SearchUser>();
				JSONObject jo_search_user = new JSONObject(search);
				
				if(jo_search_user.getString("status").equals("error"))
				{
					// An error reply leaves al_search_user as it was; the code is returned for
					// display.
					result = jo_search_user.getInt("code");
				}
				else
				{
					JSONArray jo_data = jo_search_user.getJSONArray("data");
					int jo_data_size = jo_data.length();
					
					for(int index = 0; index < jo_data_size; index++)
					{
						JSONObject userData = jo_data.getJSONObject(index);
						
						// Row type follows position: three results get TOP, MIDDLE, BOTTOM; two
						// get TOP and BOTTOM. A single result starts as TOP and is then overridden
						// below.
						int typeRow = 0;
						if(index == 0)
						{
							typeRow = NumbsUtil.SGRowType.TOP.ordinal();
						}
						else if(index == jo_data_size - 1)
						{
							typeRow = NumbsUtil.SGRowType.BOTTOM.ordinal();
						}
						else
						{
							typeRow = NumbsUtil.SGRowType.MIDDLE.ordinal();
						}
						
						// A single result uses the standalone row type
						if(jo_data_size == 1)
						{
							typeRow = 3;
						}
						
						// Every entry must have id, username and facebookId; a missing key throws,
						// the whole search returns -1 and none of its rows are kept.
						N_SearchUser nsu = new N_SearchUser(	userData.getString("id"),
																userData.getString("username"),
																userData.getString("facebookId"),
																typeRow);
							
						found.add(nsu);
					}
					al_search_user = found;
				}
			}
			catch(JSONException e)
			{
				e.printStackTrace();
				result = -1;
			}
		}

		return result;
	}
	
	/**
	 * The result type is Object; doInBackground returns the Integer from searchUser and
	 * onPostExecute unboxes it.
	 */
	private class TaskSearchUsers extends AsyncTask<String, Void, Object>
	{
		// Before the tasks execution
		protected void onPreExecute()
		{
			// Display the progress dialog on async task start
		    super.onPreExecute();
		    NumbsUtil.showProgressWindow(mContext);
		}
		
		// Do the task in background/non UI thread
		protected Integer doInBackground(String...params)
		{
			return searchUser(params[0]);
		}
		
		//  After the task has been executed
		protected void onPostExecute(Object result)
		{
			super.onPostExecute(result);
			NumbsUtil.dismissProgressWindow();
			
			int resultado = (Integer) result;
			
			if(resultado == 0)
			{
				// A result of 0 means this search just assigned al_search_user, so the list is set
				// here.
				if(al_search_user.size() > 0)
				{
					adapterSearchUser = new NumbsAdapterSearchUser(mContext, al_search_user);
					adapterSearchUser.setDelegate(NumbsSearchUserActivity.this);
					lv_users.setAdapter(adapterSearchUser);
				}
				else
				{
					// An empty result installs an empty adapter, so the previous rows disappear
					// before the empty-search message is shown.
					al_search_user = new ArrayList<N_SearchUser>();
					adapterSearchUser = new NumbsAdapterSearchUser(mContext, al_search_user);
					adapterSearchUser.setDelegate(NumbsSearchUserActivity.this);
					lv_users.setAdapter(adapterSearchUser);
					
					NumbsUtil.showDialog(mContext, getString(R.string.str_search_empty));
				}
			}
			else
			{
				// The nonzero code, either -1 or the server's own code, is shown in parentheses.
				NumbsUtil.showDialog(mContext, getString(R.string.str_general_error)+" ("+resultado+")");	
			}
		}
	}
}
