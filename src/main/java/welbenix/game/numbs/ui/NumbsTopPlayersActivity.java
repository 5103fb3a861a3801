/*
 * Shows a leaderboard fetched from the server and lets the user invite a listed player to a new
 * game. onCreate shows a progress window and starts TaskRetrieveTopPlayers, whose onPostExecute
 * parses the JSON into al_top_players, fills the list and reveals the header. Tapping a row stores
 * that player's id in opponentId and asks for confirmation. Accepting starts TaskCreateGame, which
 * runs createGame off the main thread and turns its integer result into a message or the premium
 * screen. The two task fields also serve as lifecycle state: onPause cancels and nulls them, and
 * onResume restarts a load it finds null.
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

import welbenix.game.numbs.logic.NumbsTopPlayer;
import welbenix.game.numbs.util.NumbsAdapterTopPlayers;
import welbenix.game.numbs.util.NumbsUtil;
import welbenix.game.numbsandroid.R;

public class NumbsTopPlayersActivity extends Activity
{
	/**
	 * Stays null until the leaderboard loads; the row click listener indexes it by list position,
	 * so it must match the adapter's contents.
	 */
	private ArrayList<NumbsTopPlayer> al_top_players;
	private Context mContext;
	private LinearLayout ll_header;
	private ListView lv_top_players;
	/**
	 * Written on the main thread by a row tap and read by createGame on the background thread; it
	 * holds the last tapped player.
	 */
	private String opponentId;
	private TaskCreateGame taskCreateGame;
	/**
	 * Left set after the load finishes, which keeps onResume from loading again; onPause clears it
	 * only while the task is unfinished.
	 */
	private TaskRetrieveTopPlayers taskRetrieveTopPlayers;
	private TextView tv_rank_header;	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);		
		// Inner tasks and listeners use this reference for dialogs, resources and NumbsUtil calls.
		mContext = this;
		setContentView(R.layout.activity_top_players);
		initUI();
		// The window stays up until TaskRetrieveTopPlayers.onPostExecute or onPause dismisses it.
		NumbsUtil.showProgressWindow(mContext);
		taskRetrieveTopPlayers = new TaskRetrieveTopPlayers();
		taskRetrieveTopPlayers.execute();
	}
	
	
	@Override
	public void onStart()
	{
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
		EasyTracker.getTracker().sendView("/top_players");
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
		// Starts the leaderboard load again when onPause cancelled it before it finished.
		if(taskRetrieveTopPlayers == null)
		{
			// Not reached on the first resume after onCreate, because onCreate has already set the
			// field; only a pause that cancelled an unfinished load leaves it null.
			NumbsUtil.showProgressWindow(mContext);
			taskRetrieveTopPlayers = new TaskRetrieveTopPlayers();
			taskRetrieveTopPlayers.execute();
		}
	}
	
	
	@Override
	protected void onPause() 
	{
		super.onPause();
		// Both tasks are cancelled and dropped on pause; an unfinished leaderboard load starts again
		// in onResume. A cancelled AsyncTask gets onCancelled instead of onPostExecute, so it does not
		// open dialogs on a paused screen.
		if(taskRetrieveTopPlayers != null && taskRetrieveTopPlayers.getStatus() != AsyncTask.Status.FINISHED)
		{
			// With true, a thread blocked in the POST may be interrupted.
			taskRetrieveTopPlayers.cancel(true);
			taskRetrieveTopPlayers = null;
		}
		if(taskCreateGame != null)
		{
			taskCreateGame.cancel(true);
			taskCreateGame = null;
		}
		NumbsUtil.dismissDialog();
		NumbsUtil.dismissProgressWindow();
	}
	

	/**
     * Initialize user interface
     */
	private void initUI() 
	{
		// One typeface is loaded here and shared by the title and both column headers.
		Typeface tf_helv_rounded_bold = Typeface.createFromAsset(getAssets(),	"fonts/helvetica_rounded_bold.ttf");

		ll_header = (LinearLayout) findViewById(R.id.ll_header);
		
		TextView tv_title = (TextView)findViewById(R.id.tv_title);
		tv_title.setTypeface(tf_helv_rounded_bold);
		
		tv_rank_header = (TextView)findViewById(R.id.tv_rank_header);
		tv_rank_header.setTypeface(tf_helv_rounded_bold);
		
		TextView tv_skill_header = (TextView)findViewById(R.id.tv_skill_header);
		tv_skill_header.setTypeface(tf_helv_rounded_bold);
		
		lv_top_players = (ListView) findViewById(R.id.lv_top_players);
		// Rows are drawn without dividers, selection highlight or scroll bars, but taps still
		// reach the item click listener below.
		lv_top_players.setDivider(null);
		lv_top_players.setDividerHeight(0);
		lv_top_players.setCacheColorHint(Color.TRANSPARENT);
		lv_top_players.setSelector(android.R.color.transparent);
		lv_top_players.setVerticalScrollBarEnabled(false);
		lv_top_players.setHorizontalScrollBarEnabled(false);
		lv_top_players.setChoiceMode(ListView.CHOICE_MODE_NONE);
		lv_top_players.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				EasyTracker.getTracker().sendEvent("top_players", "button_press", "top_player_button", 0L);
				
				// The position indexes al_top_players, which is the same list given to the
				// adapter, so the tapped row and the chosen player agree.
				opponentId = al_top_players.get(position).getId();					
				// Only if I'm not trying to invite myself
				if(!NumbsUtil.getUserId(mContext).equals(opponentId))
				{
					// The prompt shows the display name from getName, not the username.
					String inviteMessage = String.format(getString(R.string.str_invite_question), al_top_players.get(position).getName());
					
					new AlertDialog.Builder(mContext).setTitle(getString(R.string.app_name))
									.setMessage(inviteMessage)
									.setPositiveButton(getString(R.string.str_accept),
													new DialogInterface.OnClickListener() 
									{
										public void onClick(DialogInterface dialog,	int which)
										{
											// Connectivity is checked only when Accept is pressed,
											// not when the row is tapped.
											if(NumbsUtil.isOnline(mContext))
											{
												EasyTracker.getTracker().sendEvent("pop_up_invite_confirmation_top_players", "button_press", "invite_button", 0L);
											
												// Each accept creates a new task and replaces the
												// field, so onPause cancels only the latest one.
												taskCreateGame = new TaskCreateGame();
												taskCreateGame.execute();
											}
											else
											{
												NumbsUtil.showDialog(mContext, getString(R.string.str_internet_error));
											}
										}
									})
									.setNegativeButton(getString(R.string.str_cancel), 
													new DialogInterface.OnClickListener() 
									{
										public void onClick(DialogInterface dialog,	int which)
										{
																						
										}
									}).create().show();
				}
			}
		});
	}
	
	
	/**
	*
	* Create game on cms.
	* 
	* @return integer with a code for any error detected.
	*/
	private int createGame()
	{
		// Returns 0 on success and -1 when the POST yields an empty string or an answer that cannot
		// be read. When status is "error", it returns the server's "code".
		int result = 0;
			
		// Capacity 5 matches the five fields sent.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
		nameValuePairs.add(new BasicNameValuePair("user_id", NumbsUtil.getUserId(mContext)));
		nameValuePairs.add(new BasicNameValuePair("opponent_id", opponentId));
		nameValuePairs.add(new BasicNameValuePair("numbsToken", "DummyToken"));
		nameValuePairs.add(new BasicNameValuePair("invitation_type", NumbsUtil.getInvitationType(mContext)));
		nameValuePairs.add(new BasicNameValuePair("timezone", NumbsUtil.getTimeZoneName()));
		
		String createGame = NumbsUtil.sendPostRequest(getString(R.string.cms_url) + "/games/create", nameValuePairs);
		if (createGame.equals("")) 
		{
			result = -1;
		} 
		else 
		{
			try 
			{
				JSONObject jo_create_game = new JSONObject(createGame);
				// A missing "status" key throws and is caught below, giving -1.
				if (jo_create_game.getString("status").equals("error")) 
				{
					// For example {"status":"error","code":7} returns 7, which onPostExecute turns
					// into the premium screen; a missing "code" throws and yields -1.
					return jo_create_game.getInt("code");
				} 
				else 
				{
					result = 0;
				}
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
				result = -1;
			}
		}
		
		return result;
	}
	
	
	/**
	* AsyncTask to create a game with the chosen top player.
	*/
	private class TaskCreateGame extends AsyncTask<String, Void, Object>
	{
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			NumbsUtil.showProgressWindow(mContext);
		}
		
		@Override
		protected Integer doInBackground(String... arg0)
		{
			return createGame();
		}
		
		@Override
		protected void onCancelled() 
		{
			super.onCancelled();
			NumbsUtil.dismissProgressWindow();
		}

		@Override
		protected void onPostExecute(Object result) 
		{
			super.onPostExecute(result);
			
			// Dismissing before the branches clears the progress window on every outcome,
			// including the premium path that returns early.
			NumbsUtil.dismissProgressWindow();
			
			String message = "";
			
			// createGame always returns a boxed int, so the cast and unboxing do not fail.
			int resultado = (Integer) result;
						
			if (resultado == 0)
			{
				// Only a successful creation stores the reload property, before the confirmation
				// is shown.
				NumbsUtil.storeReloadProperty(mContext);
				
				message = getString(R.string.str_invitation_sent);	
			} 
			else if (resultado == 1)
			{
				message = getString(R.string.str_invalid_user) + " (" +  resultado + ")";
			} 
			else if (resultado == 3)
			{
				message = getString(R.string.str_error_rounds) + " (" +  resultado + ")";
			}
			else if (resultado == 4)
			{
				message = getString(R.string.str_invalid_opponent) + " (" +  resultado + ")";
			}
			else if (resultado == 5)
			{
				message = getString(R.string.str_invalid_user_id) + " (" +  resultado + ")";
			}
			else if (resultado == 6)
			{
				message = getString(R.string.str_no_random_request) + " (" +  resultado + ")";
			}
			else if (resultado == 7)
			{
				EasyTracker.getTracker().sendView("/interstitial_premium_more_friends");
								
				Intent premiumIntent = new Intent(mContext, NumbsPremiumActivity.class);
				premiumIntent.putExtra("origin", "more_friends");
				// Code 7 shows no dialog; it opens the premium screen with origin "more_friends"
				// and returns.
				startActivity(premiumIntent);
				
				return;
			} 
			else 
			{
				// Any other code, such as 2 or the -1 from createGame, shows the general error
				// with the code appended, e.g. "(-1)".
				message = getString(R.string.str_general_error) + " (" +  resultado + ")";
			}
			
			NumbsUtil.showDialog(mContext, message);
		}
	}
	
	
	/**
	* AsyncTask to retrieve the new Numbs top players.
	*/
	private class TaskRetrieveTopPlayers extends AsyncTask<String, Void, String>
	{
		@Override
		protected String doInBackground(String... params) 
		{
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("numbsToken", "numbsToken"));
			// The request body carries only the token parameter.
			return NumbsUtil.sendPostRequest(getString(R.string.cms_url) + "/users/mobile_leaderboard", nameValuePairs);
		}
		
		@Override
		protected void onPostExecute(String result) 
		{
			super.onPostExecute(result);
			// The window is dismissed before parsing, so it closes even when the JSON fails.
			NumbsUtil.dismissProgressWindow();
			
			try 
			{
				// A response that is not a JSON object, including an empty one, throws and shows
				// the general error.
				JSONObject response = new JSONObject(result);
				// getString also turns a numeric 0 into "0"; any other code leaves the screen
				// unchanged with no message.
				if(response.getString("code").equals("0"))
				{
					NumbsTopPlayer top_player;
					
					al_top_players = new ArrayList<NumbsTopPlayer>();
					
					JSONArray data = response.getJSONArray("data");
					int dataSize = data.length();
					// An empty "data" array leaves al_top_players empty, sets no adapter and keeps
					// the header hidden.
					if (dataSize > 0)
					{
						for (int i = 0; i < dataSize; i++)
						{
							JSONObject obj_player = data.getJSONObject(i);
								
							top_player = new NumbsTopPlayer();
							
							// Every key is required. One missing key throws, the catch below
							// shows the general error, and setAdapter is never reached.
							top_player.setId(obj_player.getString("id"));
							top_player.setUsername(obj_player.getString("username"));
							top_player.setName(obj_player.getString("name"));
							top_player.setSkill(obj_player.getString("skill_level"));
							top_player.setType(obj_player.getString("type"));
							
							al_top_players.add(top_player);
						}
							
						lv_top_players.setAdapter(new NumbsAdapterTopPlayers(mContext, 0, al_top_players));
					
						// The header is revealed only once at least one row has been bound.
						ll_header.setVisibility(View.VISIBLE);
					}
				}
				
			} 
			catch (JSONException e) 
			{
				NumbsUtil.showDialog(mContext, getString(R.string.str_general_error));
			}
		}
	}
}
