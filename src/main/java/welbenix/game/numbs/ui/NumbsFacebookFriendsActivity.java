/*
 * Loads the player's Facebook friends from the game server with the access token passed in the
 * launching intent, splits them into a game-users section and a non-users section, and shows them
 * in a list. TaskRetrieveFacebookFriends calls getFacebookFriends on a worker thread, which fills
 * al_list_friends and returns a status code. Its onPostExecute then binds the list to an adapter
 * whose row buttons call back into this activity, or it shows an error dialog. The play button
 * leads through a confirmation dialog to TaskSendInvitation, and the invite button opens a
 * Facebook feed dialog. onPause cancels both tasks, and onResume starts an unfinished load again.
 */
package welbenix.game.numbs.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import welbenix.game.numbs.util.NFBF_Friend;
import welbenix.game.numbs.util.NFBF_Header;
import welbenix.game.numbs.util.N_FBFriend;
import welbenix.game.numbs.util.NumbsAdapterFacebookFriends;
import welbenix.game.numbs.util.NumbsUtil;
import welbenix.game.numbsandroid.R;

/**
 * Acts as the adapter's button delegate; each callback gets a row position that indexes
 * al_list_friends directly, headers included, so the position must point at a friend entry for the
 * NFBF_Friend casts to hold.
 */
public class NumbsFacebookFriendsActivity extends FragmentActivity implements NumbsAdapterFacebookFriends.OnButtonClickListener{

	private Context mContext;
	
	private ListView lv_fb_friends;
	
	/**
	 * Each task field is non-null from the moment a run starts until onPause cancels it and sets
	 * it to null; onResume checks for null to decide whether to reload.
	 */
	private TaskRetrieveFacebookFriends taskRetrieveFacebookFriends;
	private TaskSendInvitation taskSendInvitation;
	
	/**
	 * Headers and friends in display order, replaced by a new list on each load and read by the
	 * adapter and by both button callbacks.
	 */
	private ArrayList<N_FBFriend> al_list_friends;
	
	/**
	 * Read once here and sent as user_id when a game is created.
	 */
	private String idUser;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_facebook_friends);
        
        mContext = this;
        
        idUser = NumbsUtil.getUserId(mContext);
        
        initUI();
        
        // When offline, no task is started and the field stays null, so a later onResume that
        // finds the device online starts the load.
        if(NumbsUtil.isOnline(mContext)){
        	
        	NumbsUtil.showProgressWindow(mContext);
        	
			taskRetrieveFacebookFriends = new TaskRetrieveFacebookFriends();
	    	// The token becomes params[0] and is posted to the server as "token".
	    	taskRetrieveFacebookFriends.execute(getIntent().getStringExtra("access_token"));
		}else{
			NumbsUtil.showDialog(mContext, getString(R.string.str_internet_error));
		}
        
	}
	
	@Override
	public void onStart() {
	    super.onStart();
	    EasyTracker.getInstance().activityStart(this);
	    EasyTracker.getTracker().sendView("/facebook_friends");
	  }

	  @Override
	  public void onStop() {
	    super.onStop();
	    EasyTracker.getInstance().activityStop(this);
	  }
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Starts the load again when onPause cancelled it before it finished.
		if(taskRetrieveFacebookFriends == null && NumbsUtil.isOnline(mContext)){
			NumbsUtil.showProgressWindow(mContext);
			taskRetrieveFacebookFriends = new TaskRetrieveFacebookFriends();
			taskRetrieveFacebookFriends.execute(getIntent().getStringExtra("access_token"));
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// A cancelled AsyncTask never reaches onPostExecute, so the progress window it would have
		// dismissed is dismissed here instead. Nulling the fields lets a later run start fresh: an
		// unfinished load starts again in onResume.
		if(taskRetrieveFacebookFriends != null && taskRetrieveFacebookFriends.getStatus() != AsyncTask.Status.FINISHED){
			taskRetrieveFacebookFriends.cancel(true);
			taskRetrieveFacebookFriends = null;
		}
		
		if(taskSendInvitation != null){
			taskSendInvitation.cancel(true);
			taskSendInvitation = null;
		}
		
		NumbsUtil.dismissDialog();
    	NumbsUtil.dismissProgressWindow();
    	
	}
	
	/**
	 * Only passes the result on to the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void initUI(){

		Typeface tf_helv_rounded_bold = Typeface.createFromAsset(mContext.getAssets(), "fonts/helvetica_rounded_bold.ttf");
		
		TextView tv_title = (TextView)findViewById(R.id.tv_title);
		tv_title.setTypeface(tf_helv_rounded_bold);
		
		// The list has no dividers, no selection highlight, and no scroll bars, but fast scrolling
		// is on.
		lv_fb_friends = (ListView)findViewById(R.id.lv_fb_friends);
		lv_fb_friends.setDivider(null);
		lv_fb_friends.setDividerHeight(0);
		lv_fb_friends.setCacheColorHint(Color.TRANSPARENT);
		lv_fb_friends.setSelector(android.R.color.transparent);
		lv_fb_friends.setVerticalScrollBarEnabled(false);
		lv_fb_friends.setHorizontalScrollBarEnabled(false);
		lv_fb_friends.setChoiceMode(ListView.CHOICE_MODE_NONE);
		lv_fb_friends.setFastScrollEnabled(true);

	}
	
	@Override
	public void onInviteButtonClick(int position) {
		
		EasyTracker.getTracker().sendEvent("facebook_friends", "button_press", "invite_button", 0L);
		
		//Aquí en código para invitar
		Session session = Session.getActiveSession();

		// The permission request runs asynchronously; the feed dialog below is built straight away
		// with the session as it is now.
		if (!session.getPermissions().contains("publish_actions")) {
			Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(((FragmentActivity)mContext), Arrays.asList("publish_actions"));
			session.requestNewPublishPermissions(newPermissionsRequest);
		}
    	    	
		WebDialog.FeedDialogBuilder feedDialogBuilder = new WebDialog.FeedDialogBuilder(mContext, Session.getActiveSession());
		
        // Setting the recipient to the friend's Facebook id addresses the post to that friend's
        // feed.
        feedDialogBuilder.setTo(((NFBF_Friend)al_list_friends.get(position)).getFacebookId());
        feedDialogBuilder.setName(getString(R.string.str_invite_subject));
        feedDialogBuilder.setCaption(getString(R.string.str_invite_message) + " " + NumbsUtil.getUsername(mContext));
        feedDialogBuilder.setDescription(getString(R.string.str_invite_description));
        feedDialogBuilder.setLink(getString(R.string.str_website));
        feedDialogBuilder.setPicture("http://cdn.example/numbs/NUMBS200x200.png");
        

		feedDialogBuilder.setOnCompleteListener(new WebDialog.OnCompleteListener() {

            public void onComplete(Bundle values, FacebookException error) {
                // With no error, a missing post_id means the dialog closed without posting, so it
                // gets the same cancelled toast as a cancel exception.
                if (error == null) {
                    final String postId = values.getString("post_id");
                    if (postId != null) {
                        Toast.makeText(mContext, "Posted story, id: " + postId, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(mContext.getApplicationContext(), "Publish cancelled", Toast.LENGTH_SHORT).show();
                    }
                } else if (error instanceof FacebookOperationCanceledException) {
                    Toast.makeText(mContext.getApplicationContext(), "Publish cancelled", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mContext.getApplicationContext(), "Error posting story", Toast.LENGTH_SHORT).show();
                }
            }

		});
		

		WebDialog feedDialog = feedDialogBuilder.build();
		feedDialog.show();
	}

	@Override
	public void onPlayButtonClick(int position) {
		
		EasyTracker.getTracker().sendEvent("list_of_facebook_friends", "button_press", "play_button", 0L);
		
		// The friend's game id becomes the opponent id sent to the server.
		NFBF_Friend objFriend = (NFBF_Friend)al_list_friends.get(position);
		String mIdOpponent = objFriend.getNumbsId();
		String mUsername = objFriend.getUsername();
		
		showDialogInvite(mUsername, mIdOpponent);
	}
	
	/**
	 * idOpponent is final so the positive-button listener can pass it to the task; the negative
	 * button does nothing.
	 */
	private void showDialogInvite(String username, final String idOpponent){
		new AlertDialog.Builder(mContext)    			
		.setTitle(getString(R.string.app_name))
		.setMessage(getString(R.string.str_invite) + " " + username + " " + getString(R.string.str_for_match))
		.setPositiveButton(getString(R.string.str_accept), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				
				EasyTracker.getTracker().sendEvent("pop_up_invite_confirmation_facebook", "button_press", "invite_button", 0L);
				
				//Enviar invitación
				if(NumbsUtil.isOnline(mContext)){
					
					NumbsUtil.showProgressWindow(mContext);
					
					taskSendInvitation = new TaskSendInvitation();
					taskSendInvitation.execute(idUser, idOpponent);
				}else{
					NumbsUtil.showDialog(mContext, getString(R.string.str_internet_error));
				}
				
		    }
		})
		.setNegativeButton(getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int id) {
		        //No se envía la invitación
		    	
		    }
		})
		.create().show();
	}
	
	/**
	 * doInBackground narrows the Object result to Integer, autoboxing the int from
	 * getFacebookFriends, and onPostExecute unboxes it again.
	 */
	private class TaskRetrieveFacebookFriends extends AsyncTask<String, Void, Object>{

		@Override
		protected Integer doInBackground(String... params) {
			return getFacebookFriends(params[0]);
		}
		
		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			
			// Dismissed before branching so every outcome clears the progress window.
			NumbsUtil.dismissProgressWindow();
			
			int resultado = (Integer)result;
			
			// 0 binds the list and -2 means no friends. Any other value, meaning -1 or a server
			// error code, is appended to the general error text; for example, an empty response
			// shows "(-1)".
			if(resultado == 0){
				
				NumbsAdapterFacebookFriends adapter = new NumbsAdapterFacebookFriends(mContext, 0, al_list_friends);
				adapter.setDelegate(NumbsFacebookFriendsActivity.this);
				lv_fb_friends.setAdapter(adapter);
				
			}else if(resultado == -2){
				//No tiene amigos
				NumbsUtil.showDialog(mContext, getString(R.string.err_nofb_friends));
			}else{
				NumbsUtil.showDialog(mContext, getString(R.string.str_general_error) + " (" + resultado + ")");
			}
			
		}
	}
	
	/**
	 * Runs on the worker thread and returns 0 on success, -2 when the data array is empty, -1 for
	 * an empty response or malformed JSON, or the server's own code when status is "error".
	 */
	private int getFacebookFriends(String token){
		
		int resultado;
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		
		nameValuePairs.add(new BasicNameValuePair("token", token));
		
	    nameValuePairs.add(new BasicNameValuePair("numbsToken", "numbsToken"));
	    
	    String fb_friends = NumbsUtil.sendPostRequest(mContext.getString(R.string.cms_url) + "/users/mobile_friends", nameValuePairs);
	    
	    // An empty response from sendPostRequest is treated as failure without parsing.
	    if(fb_friends.equals("")){
	    	resultado = -1;
	    }else{
	    	try{
	    		// The list is replaced before parsing, so on an error status or a parse failure
	    		// the activity keeps an empty list.
	    		al_list_friends = new ArrayList<N_FBFriend>();
	    		JSONObject jo_fb_friends = new JSONObject(fb_friends);
	    		String status = jo_fb_friends.getString("status");
	    		if(status.equals("error")){
	    			// A missing or non-integer code throws JSONException, which the catch below
	    			// turns into -1.
	    			resultado = jo_fb_friends.getInt("code");
	    		}else{
	    			
	    			ArrayList<NFBF_Friend> al_friends_without_numbs = new ArrayList<NFBF_Friend>();
	    			ArrayList<NFBF_Friend> al_friends_with_numbs = new ArrayList<NFBF_Friend>();
	    			
	    			JSONArray jo_data = jo_fb_friends.getJSONArray("data");
	    			
	    			int jo_data_size = jo_data.length();
	    			
	    			if(jo_data_size > 0){
	    				
	    				for(int i = 0; i < jo_data_size; i++){
	    					JSONObject friendData = jo_data.getJSONObject(i);
	    					NFBF_Friend objFriend = new NFBF_Friend();
	    					objFriend.setFacebookId(friendData.getString("id"));
	    					objFriend.setName(friendData.getString("name"));
	    					objFriend.setUsername(friendData.getString("username"));
	    					objFriend.setNumbsId(friendData.getString("user_id"));
	    					// The flag is true exactly when is_silhouette is "0".
	    					objFriend.setSilhouete(friendData.getString("is_silhouette").equals("0"));
	    					
	    					// Any value other than "0" counts as a game user.
	    					if(friendData.getString("is_numbs_user").equals("0")){
	    						objFriend.setInNumbs(false);
	    						al_friends_without_numbs.add(objFriend);
	    					}else{
	    						objFriend.setInNumbs(true);
	    						al_friends_with_numbs.add(objFriend);
	    					}
	    				}
	    				
	    				// Game users come first, then non-users, and each section gets its header
	    				// only when it has at least one friend.
	    				if(al_friends_with_numbs.size() > 0){
	    					
	    					al_list_friends.add(new NFBF_Header(mContext.getString(R.string.str_fb_friends_numbs)));
	    					
	    					int mSize = al_friends_with_numbs.size();
	    					
	    					for(int i = 0; i < mSize; i++){
	    						NFBF_Friend friendWithNumbs = al_friends_with_numbs.get(i);
	    						// For example, a section of three gets TOP, MIDDLE, BOTTOM, and a
	    						// section of two gets TOP, BOTTOM; when the section has one row, 3
	    						// replaces TOP.
	    						int typeRow;
	    						if(i == 0){
	    							typeRow = NumbsUtil.SGRowType.TOP.ordinal();
	    						}else if(i == (mSize - 1)){
	    							typeRow = NumbsUtil.SGRowType.BOTTOM.ordinal();	
	    						}else{
	    							typeRow = NumbsUtil.SGRowType.MIDDLE.ordinal();	
	    						}
	    						
	    						//Una sola fila en la sección
	    						if(mSize == 1){
    								typeRow = 3;
	    						}
	    						
	    						friendWithNumbs.setTypeRow(typeRow);
	    					}
	    					
	    					al_list_friends.addAll(al_friends_with_numbs);
	    				}
	    				
	    				// Same row-type rules as the section above, applied to friends who do not
	    				// play.
	    				if(al_friends_without_numbs.size() > 0){
	    					
	    					al_list_friends.add(new NFBF_Header(mContext.getString(R.string.str_fb_friends_no_numbs)));

	    					int mSize = al_friends_without_numbs.size();
	    					
	    					for(int i = 0; i < mSize; i++){
	    						NFBF_Friend friendWithoutNumbs = al_friends_without_numbs.get(i);
	    						int typeRow;
	    						if(i == 0){
	    							typeRow = NumbsUtil.SGRowType.TOP.ordinal();
	    						}else if(i == (mSize - 1)){
	    							typeRow = NumbsUtil.SGRowType.BOTTOM.ordinal();	
	    						}else{
	    							typeRow = NumbsUtil.SGRowType.MIDDLE.ordinal();	
	    						}
	    						
	    						//Una sola fila en la sección
	    						if(mSize == 1){
    								typeRow = 3;
	    						}
	    						
	    						friendWithoutNumbs.setTypeRow(typeRow);
	    					}

	    					al_list_friends.addAll(al_friends_without_numbs);
	    				}
	    				
	    				// Reached only when data had entries, so at least one section was added.
	    				resultado = 0;
	    			}else{
	    				resultado = -2;
	    			}
	    		}
	    	}catch(JSONException e){
	    		// Any missing or mistyped field aborts the whole load with -1, leaving
	    		// al_list_friends holding whatever was added before the failure.
	    		e.printStackTrace();
	    		resultado = -1;
	    	}
	    }
		
		return resultado;
	}
	
	/**
	 * Posts params[0] as the user and params[1] as the opponent to create a game, and hands the
	 * raw response to onPostExecute.
	 */
	private class TaskSendInvitation extends AsyncTask<String, Void, String>{

		@Override
		protected String doInBackground(String... params) {
			
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		    nameValuePairs.add(new BasicNameValuePair("user_id", params[0]));
		    nameValuePairs.add(new BasicNameValuePair("opponent_id", params[1]));
		    nameValuePairs.add(new BasicNameValuePair("numbsToken", "numbsToken"));
		    nameValuePairs.add(new BasicNameValuePair("invitation_type", NumbsUtil.getInvitationType(mContext)));
		    nameValuePairs.add(new BasicNameValuePair("timezone", NumbsUtil.getTimeZoneName()));
		    
			return NumbsUtil.sendPostRequest(getString(R.string.cms_url) + "/games/create", nameValuePairs);
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			// Dismissed first so every outcome below clears the progress window.
			NumbsUtil.dismissProgressWindow();
			
			try {
				// An empty or non-JSON response throws here and ends in the invitation-not-sent
				// dialog.
				JSONObject joDatosInvitacion = new JSONObject(result);
				String codigo = joDatosInvitacion.getString("code");
				
				// Code "0" stores the reload property, "1" gives no feedback, "2" to "5" show
				// specific dialogs, and "7" opens the premium screen. Any other code, such as "6",
				// shows the general error with the code in parentheses.
				if(codigo.equals("0")){
					//Se envió la invitación correctamente
					
					NumbsUtil.storeReloadProperty(mContext);
					
				}else if(codigo.equals("1")){
					//Ya había una invitación com el usuario, se estará esperando respuesta de invitación a partida
				}else if(codigo.equals("2")){
					//Error, la invitación no se pudo enviar
					NumbsUtil.showDialog(mContext, getString(R.string.str_invitation_not_sent));
				}else if(codigo.equals("3")){
					//Ya ha estado contra el máximo de jugadores diferentes la misma ronda
					NumbsUtil.showDialog(mContext, getString(R.string.str_error_rounds));
				}else if(codigo.equals("4")){
					//El oponente no existe
					NumbsUtil.showDialog(mContext, getString(R.string.str_invalid_opponent));
				}else if(codigo.equals("5")){
					//El usuario no existe
					NumbsUtil.showDialog(mContext, getString(R.string.str_invalid_user));
				}else if (codigo.equals("7")){
					EasyTracker.getTracker().sendView("/interstitial_premium_more_friends");
					// The origin extra tells the premium screen which prompt launched it.
					Intent premiumIntent = new Intent(mContext,NumbsPremiumActivity.class);
					premiumIntent.putExtra("origin","more_friends");
					startActivity(premiumIntent);
				}else{
					NumbsUtil.showDialog(mContext, getString(R.string.str_general_error) + " (" + codigo + ")");
				}
				
				
			} catch (JSONException e) {
				e.printStackTrace();
				NumbsUtil.showDialog(mContext, getString(R.string.str_invitation_not_sent));
			}
		}
	}
}
