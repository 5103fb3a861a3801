/*
 * Shows the results of a finished round and, outside practice mode, syncs that round with the
 * server. The player's own combinations come from the shared list in NumbsGameObjectManager.
 * initUI serializes them to JSON and starts TaskSendGameReport. When the report succeeds, it
 * starts TaskGetGameInfo, which loads the opponent's combinations and score for the same round so
 * the header's second tile can switch the list to them. onPause cancels any running task and
 * records whether it had finished, so onResume can restart it. A local "reloadData" broadcast for
 * this game starts a new fetch while neither task is running.
 */
package welbenix.game.numbs.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.smartadserver.android.library.SASInterstitialView;
import com.smartadserver.android.library.ui.SASRotatingImageLoader;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import welbenix.game.numbs.board.NumbsCombination;
import welbenix.game.numbs.board.NumbsCubeIndex;
import welbenix.game.numbs.util.NumbsAdapterRoundResults;
import welbenix.game.numbs.util.NumbsGameObjectManager;
import welbenix.game.numbs.util.NumbsImageViewCircle;
import welbenix.game.numbs.util.NumbsUtil;
import welbenix.game.numbsandroid.R;

public class NumbsRoundResultsActivity extends Activity implements View.OnClickListener{

	private Context mContext;
	
	private String gameId;
	/**
	 * Zero-based round index: getGameInfo uses it directly as the position in the server's Round
	 * array, while the report, the interstitial check and the saved-round keys use gameRound + 1.
	 */
	private int gameRound = 0;
	private String opponentUsername;
	private String opponentFacebookId;
	/**
	 * Compared with the localized practice-round string, both to set isPracticeMode and to choose
	 * the round title, so a missing round_info extra leaves it null.
	 */
	private String roundInfo;
	private int totalScore = 0;
	private int opponentScore = 0;
	/**
	 * JSON text built by createCombinationsJson, posted by sendGameReport and written into the
	 * saved report file when reporting keeps failing.
	 */
	private String combinations;
	private int gameTarget = 0;
	
	private TextView tv_score;
	private TextView tv_player1;
	private TextView tv_player2;
	private TextView tv_waiting;
	private TextView tv_number_combinations;
	
	private ListView lv_round_combinations;
	
	private LinearLayout ll_player1_img;
	private LinearLayout ll_player2_img;
	private LinearLayout ll_player2;
	
	/**
	 * The avatar container currently shown large; selectPlayerCombinations compares view ids
	 * against it to ignore clicks on the tile that is already selected.
	 */
	private View selectedView;
	
	/**
	 * Sizes and paddings read from integer resources: the SP values style the selected player's
	 * tile and the UP values the other tile, and selectPlayerCombinations swaps them between the
	 * two.
	 */
	private float textSizeSP;
	private float textSizeUP;
	private int imgPaddingSP;
	private int imgPaddingUP;
	
	/**
	 * One retry counter shared by both tasks: it is reset to 0 on each success, so the report and
	 * the later info fetch each get one retry.
	 */
	private int mTry = 0;
	private boolean isPracticeMode = false;
	
	// Tasks
	private TaskGetGameInfo taskGetGameInfo;
	private TaskSendGameReport taskSendGameReport;
		
	// Combinations
	private ArrayList<NumbsCombination> opponentCombinations;
		
	/**
	 * Makes setupAdInterstitialIfNeeded act at most once per activity instance, even though both
	 * tasks call it at the end of every chain.
	 */
	private boolean firstTimeOnScreen = true;
	/**
	 * Set in onPause when a task was cancelled before finishing, read and cleared in onResume.
	 */
	private boolean resendReport = false;
	private boolean reloadInfo = false;
	private SASInterstitialView mInterstitialView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_numbs_round_results);
			
		mContext = this;
		
		// Round data passed by the calling activity
		Bundle mBundle = getIntent().getExtras();
		if(mBundle != null){
			gameId = mBundle.getString("game_id");
			gameRound = mBundle.getInt("game_round");
			opponentUsername = mBundle.getString("opponent_username");
			opponentFacebookId = mBundle.getString("opponent_facebook_id");
			roundInfo = mBundle.getString("round_info");
			
			totalScore = mBundle.getInt("player_score");
			gameTarget = mBundle.getInt("game_target");
			
			// Practice mode turns off all server calls: initUI hides the opponent tile and never
			// calls createCombinationsJson.
			if(roundInfo.equals(getString(R.string.str_practice_round))) {
				isPracticeMode = true;
			}
		}
	
		// Guarantees a non-null list so initUI can read its size and build the adapter; with an
		// empty list the header shows a count of 0.
		if(NumbsGameObjectManager.getInstance().gameCombinations == null) {
			NumbsGameObjectManager.getInstance().gameCombinations = new ArrayList<NumbsCombination>();
		}
		
		initUI();
	}
	
	@Override
    public void onStart() {
        super.onStart();
        
		// Analytics
        EasyTracker.getInstance().activityStart(this);
		EasyTracker.getTracker().sendView("/results_for_a_round");
    }
 
    @Override
    public void onStop() {
        super.onStop();
        
		// Analytics
        EasyTracker.getInstance().activityStop(this);

    }
	
	@Override
	protected void onResume() {
		super.onResume();
		// Registered only while resumed and paired with the unregister in onPause, so broadcasts
		// never start tasks while the activity is in the background.
		LocalBroadcastManager.getInstance(this).registerReceiver(mHandleMessageReceiver, new IntentFilter("round-results-event"));
		// A report or reload that a pause stopped starts again
		if(resendReport){
			taskSendGameReport = new TaskSendGameReport();
			taskSendGameReport.execute();
		} else if(reloadInfo){
			taskGetGameInfo = new TaskGetGameInfo();
			taskGetGameInfo.execute();
		}
		// Both flags are cleared so a later resume does not restart work that already ran.
		resendReport = reloadInfo = false;
	}
	
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver()  {   
		   @Override   
		    public void onReceive(Context context, Intent intent) {
			   String action = intent.getStringExtra("action");
			   if(action.equalsIgnoreCase("reloadData")){
				   // action for reload data
				   if(!isPracticeMode) {
					   // Broadcasts for other games are ignored; practice rounds have no server
					   // game to reload.
					   if(gameId.equals(intent.getStringExtra("gameId"))){
						   //goal for current game. whatever action we can take include an update on the ui
						   if(NumbsUtil.isOnline(mContext)){
							  // A fetch starts only when no task is queued or running; a broadcast
							  // that arrives mid-chain is dropped because the chain ends with its
							  // own fetch.
							  if((taskSendGameReport == null || taskSendGameReport.getStatus() == AsyncTask.Status.FINISHED) && (taskGetGameInfo == null || taskGetGameInfo.getStatus() == AsyncTask.Status.FINISHED)){
								  taskGetGameInfo = new TaskGetGameInfo();
								  taskGetGameInfo.execute();
							  } 
						   } 
					   }
				   }
			   }
		   }
	}; 
	
	@Override
	protected void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mHandleMessageReceiver);
		if (taskSendGameReport != null){
			// True when the task was still pending or running; a cancelled AsyncTask skips
			// onPostExecute, so without this flag its work would be lost.
			resendReport = taskSendGameReport.getStatus() != AsyncTask.Status.FINISHED;
			taskSendGameReport.cancel(true);
			// Cleared so the broadcast receiver's null check treats the task as absent.
			taskSendGameReport = null;
		}
		if (taskGetGameInfo != null){
			reloadInfo = taskGetGameInfo.getStatus() != AsyncTask.Status.FINISHED;
			taskGetGameInfo.cancel(true);
			taskGetGameInfo = null;
		}
		// The progress window opened in onPreExecute would otherwise stay up, because the
		// cancelled task never reaches onPostExecute.
		NumbsUtil.dismissProgressWindow();
		NumbsUtil.dismissDialog();
	}
	
	private void setupAdInterstitialIfNeeded() {
		
		if(firstTimeOnScreen) {
			firstTimeOnScreen = false;
			// Shown only when gameRound is 2, for users who are neither premium nor holding the
			// no-ads promo.
			if (!NumbsUtil.isPremiumUser(this) && !NumbsUtil.hasPromoNoAds(this) && ((gameRound + 1) == 3)) {
				
				mInterstitialView = new SASInterstitialView(this);
				SASRotatingImageLoader rotatingImageLoader = new SASRotatingImageLoader(this);
				rotatingImageLoader.setBackgroundColor(Color.WHITE);
				mInterstitialView.setLoaderView(rotatingImageLoader);
				
				// The ids come from string resources; parseInt throws if the resource is not
				// numeric.
				int siteId = Integer.parseInt(getString(R.string.interstitialSiteID));
				String pageId = getString(R.string.interstitialPageID);
				int formatId = Integer.parseInt(getString(R.string.interstitialFormatID));
				
				mInterstitialView.loadAd(siteId, pageId, formatId, true, "", null, 5000);
			}
		}
	}
	
	private void initUI(){
		
		// Inflated without a parent and added as the list header, so its children are looked up
		// through header.findViewById.
		View header = LayoutInflater.from(mContext).inflate(R.layout.row_round_combination_header, null);
		
		Typeface tf_helveticaRB = NumbsUtil.getRoundedBoldFont(this);
		
		textSizeSP = getResources().getInteger(R.integer.player_selected_name);
		textSizeUP = getResources().getInteger(R.integer.player_unselected_name);
		imgPaddingSP = getResources().getInteger(R.integer.img_padding_sp);
		imgPaddingUP = getResources().getInteger(R.integer.img_padding_up);
		
		TextView tv_round = (TextView)findViewById(R.id.tv_round);
		tv_round.setTypeface(tf_helveticaRB);
		if(roundInfo.equals(getString(R.string.str_practice_round))){
			tv_round.setText(getString(R.string.str_round));
		}else{
			tv_round.setText(roundInfo);
		}
		
		Button btn_done = (Button)findViewById(R.id.btn_done);
		btn_done.setTypeface(tf_helveticaRB);
		btn_done.setOnClickListener(this);
		
		TextView tv_number_to_find = (TextView)header.findViewById(R.id.tv_number_to_find);
		tv_number_to_find.setTypeface(tf_helveticaRB);
				
		TextView tv_number = (TextView)header.findViewById(R.id.tv_number);
		tv_number.setTypeface(tf_helveticaRB);
		tv_number.setText(String.valueOf(gameTarget));
		
		LinearLayout ll_player1 = (LinearLayout)header.findViewById(R.id.ll_player1);
		ll_player1.setOnClickListener(this);
		
		ll_player1_img = (LinearLayout)header.findViewById(R.id.ll_player1_img);
		// Player one starts as the selected tile, which matches selectedView being set to this
		// container below.
		ll_player1_img.setPadding(imgPaddingSP, imgPaddingSP, imgPaddingSP, imgPaddingSP);
		
		NumbsImageViewCircle iv_player1 = (NumbsImageViewCircle)header.findViewById(R.id.iv_player1);
		// A null or empty id falls back to the default avatar; otherwise a 200x200 profile picture
		// URL is built from the id.
		String fbId = NumbsUtil.getFacebookId(this);
		if(fbId != null){
			if(fbId.equals("")) {
				iv_player1.setImageResource(R.drawable.ic_avatar);
			} else {
				String url = "https://graph.facebook.com/" + fbId + "/picture?width=200&height=200";
				iv_player1.setImageUrl(url);
			}
		} else {
			iv_player1.setImageResource(R.drawable.ic_avatar);
		}
		
		tv_player1 = (TextView)header.findViewById(R.id.tv_player1);
		tv_player1.setTextSize(textSizeSP);
		tv_player1.setTypeface(tf_helveticaRB);
		tv_player1.setText(adjustDisplayName(NumbsUtil.getUsername(this)));
					
		ll_player2 = (LinearLayout)header.findViewById(R.id.ll_player2);
					
		tv_number_combinations = (TextView)header.findViewById(R.id.tv_number_combinations);
		tv_number_combinations.setTypeface(tf_helveticaRB);
		setScreenCombinations(String.valueOf(NumbsGameObjectManager.getInstance().gameCombinations.size())); // Set the font color to red
				
		TextView tv_points = (TextView)header.findViewById(R.id.tv_points);
		tv_points.setTypeface(tf_helveticaRB);
				
		tv_score = (TextView)header.findViewById(R.id.tv_score);
		tv_score.setTypeface(tf_helveticaRB);
		setScreenScore(getString(R.string.str_your_score), totalScore);
		
		lv_round_combinations = (ListView)findViewById(R.id.lv_round_combinations);
		lv_round_combinations.addHeaderView(header);
		lv_round_combinations.setFastScrollEnabled(true);
		lv_round_combinations.setDivider(null);
		lv_round_combinations.setDividerHeight(0);
		lv_round_combinations.setCacheColorHint(Color.TRANSPARENT);
		lv_round_combinations.setSelector(android.R.color.transparent);
		lv_round_combinations.setVerticalScrollBarEnabled(false);
		lv_round_combinations.setHorizontalScrollBarEnabled(false);
		lv_round_combinations.setAdapter(new NumbsAdapterRoundResults(this, NumbsGameObjectManager.getInstance().gameCombinations));
		
		selectedView = ll_player1_img;
		
		// Practice mode removes both tile listeners and hides the opponent tile, so the list
		// always shows the player's own combinations.
		if(isPracticeMode){
			ll_player1.setOnClickListener(null);
			ll_player2.setClickable(false);
			ll_player2.setOnClickListener(null);
			ll_player2.setVisibility(View.GONE);
		} else {
			ll_player2.setOnClickListener(this);
			
			ll_player2_img = (LinearLayout)findViewById(R.id.ll_player2_img);
			ll_player2_img.setPadding(imgPaddingUP, imgPaddingUP, imgPaddingUP, imgPaddingUP);
			
			NumbsImageViewCircle iv_player2 = (NumbsImageViewCircle)findViewById(R.id.iv_player2);
			if(opponentFacebookId != null){
				if(opponentFacebookId.equals("")) {
					iv_player2.setImageResource(R.drawable.ic_avatar);
				} else {
					String url = "https://graph.facebook.com/" + opponentFacebookId + "/picture?width=200&height=200";
					iv_player2.setImageUrl(url);
				}
			} else {
				iv_player2.setImageResource(R.drawable.ic_avatar);
			}
			
			tv_player2 = (TextView)findViewById(R.id.tv_player2);
			tv_player2.setTextSize(textSizeUP);
			tv_player2.setTypeface(tf_helveticaRB);
			tv_player2.setText(adjustDisplayName(opponentUsername));
			
			tv_waiting = (TextView)findViewById(R.id.tv_waiting);
			tv_waiting.setTypeface(NumbsUtil.getMediumFont(mContext));
			
			// Starts the report → game-info chain; tv_waiting stays visible until opponent data
			// arrives.
			createCombinationsJson();
		}
	}
		
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ll_player1:
				EasyTracker.getTracker().sendEvent("results_for_a_round", "button_press", "player_results_button", 0L);
				selectPlayerCombinations(ll_player1_img);
				break;
			case R.id.ll_player2:
				EasyTracker.getTracker().sendEvent("results_for_a_round", "button_press", "opponent_results_button", 0L);
				selectPlayerCombinations(ll_player2_img);
				break;
			case R.id.btn_done:
				finish();
				break;
			default:
				break;
		}
	}
	
	private void selectPlayerCombinations(View view){
		LinearLayout.LayoutParams lp;
		int imgWidth;
		int imgHeight;
		
		// A click on the tile that is already selected does nothing.
		if(view.getId() != selectedView.getId()){
			if(view.getId() == R.id.ll_player1_img){
				// Swaps sizes: the clicked, smaller tile takes the larger tile's current width and
				// height, and the other tile takes the size captured here.
				imgWidth = ll_player1_img.getWidth();
				imgHeight = ll_player1_img.getHeight();
				
				lp = new LinearLayout.LayoutParams(ll_player2_img.getWidth(), ll_player2_img.getHeight());
				ll_player1_img.setLayoutParams(lp);
				ll_player1_img.setPadding(imgPaddingSP, imgPaddingSP, imgPaddingSP, imgPaddingSP);
				
				lp = new LinearLayout.LayoutParams(imgWidth, imgHeight);
				ll_player2_img.setLayoutParams(lp);
				ll_player2_img.setPadding(imgPaddingUP, imgPaddingUP, imgPaddingUP, imgPaddingUP);
				
				tv_player1.setTextSize(textSizeSP);
				tv_player1.setTextColor(Color.BLACK);
				
				tv_player2.setTextSize(textSizeUP);
				tv_player2.setTextColor(Color.WHITE);
				
				selectedView = ll_player1_img;
				
				// After the list is swapped, the header count and score are set to match it.
				if(NumbsGameObjectManager.getInstance().gameCombinations != null) {
					lv_round_combinations.setAdapter(new NumbsAdapterRoundResults(this, NumbsGameObjectManager.getInstance().gameCombinations));					
					
					setScreenCombinations(String.valueOf(NumbsGameObjectManager.getInstance().gameCombinations.size()));
					setScreenScore(getString(R.string.str_your_score), totalScore);
				}
			} else {
				imgWidth = ll_player2_img.getWidth();
				imgHeight = ll_player2_img.getHeight();
				
				lp = new LinearLayout.LayoutParams(ll_player1_img.getWidth(), ll_player1_img.getHeight());
				ll_player2_img.setLayoutParams(lp);
				ll_player2_img.setPadding(imgPaddingSP, imgPaddingSP, imgPaddingSP, imgPaddingSP);
				
				lp = new LinearLayout.LayoutParams(imgWidth, imgHeight);
				ll_player1_img.setLayoutParams(lp);
				ll_player1_img.setPadding(imgPaddingUP, imgPaddingUP, imgPaddingUP, imgPaddingUP);
				
				tv_player2.setTextSize(textSizeSP);
				tv_player2.setTextColor(Color.BLACK);
				
				tv_player1.setTextSize(textSizeUP);
				tv_player1.setTextColor(Color.WHITE);
				
				selectedView = ll_player2_img;
				
				// Until getGameInfo has filled opponentCombinations, only the highlight moves; the
				// list and score keep showing the player's own data.
				if(opponentCombinations != null){
					lv_round_combinations.setAdapter(new NumbsAdapterRoundResults(this, opponentCombinations));
					
					setScreenCombinations(String.valueOf(opponentCombinations.size()));
					setScreenScore(getString(R.string.str_opponent_score), opponentScore);
				}
			}
		}
	}
	
	private void setScreenScore(String player, int score) {
		tv_score.setText(player + " " + score);
	}
	
	private void setScreenCombinations(String numberOfCombinations) {
		// The colour span covers only the leading count; for "12" it covers characters 0 to 2 of
		// "12 combinations".
		int span_init = 0;
	    int span_end = numberOfCombinations.length();

	    Spannable WordtoSpan = new SpannableString(numberOfCombinations + " " + getString(R.string.str_combinations));       
	    WordtoSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#EF3E46")), span_init, span_end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    
	    tv_number_combinations.setText(WordtoSpan);
	}
	
	/**
	 * Each combination becomes an array of cubes. A cube with no bonus is written as a bare number
	 * and a bonus cube as a [number, bonus] pair, for example [[3,[5,"DC"],2]]. getGameInfo parses
	 * the opponent's data in the same format.
	 */
	private void createCombinationsJson() {
		
		JSONArray ja_combinations = new JSONArray();
		JSONArray ja_combination;
		JSONArray ja_bonus;
		ArrayList<NumbsCubeIndex> cubesCombinations;
		
		int combinationsSize = NumbsGameObjectManager.getInstance().gameCombinations.size();
		for(int i = 0; i < combinationsSize; i++) {
			
			ja_combination = new JSONArray();
			
			cubesCombinations = NumbsGameObjectManager.getInstance().gameCombinations.get(i).getCombinations();
			int cubesCombinationsSize = cubesCombinations.size();
			for(int j = 0; j < cubesCombinationsSize; j++) {
				
				NumbsCubeIndex objCubeComb = cubesCombinations.get(j);
				
				if(!objCubeComb.getBonus().equals("")) {
					ja_bonus = new JSONArray();
					ja_bonus.put(objCubeComb.getNumber());
					ja_bonus.put(objCubeComb.getBonus());
					
					ja_combination.put(ja_bonus);
				} else {
					ja_combination.put(objCubeComb.getNumber());
				}
			}
			
			ja_combinations.put(ja_combination);
		}
		
		combinations = ja_combinations.toString();
		
		// When offline, only a dialog is shown. Nothing is retried or saved, and the opponent
		// fetch never starts because it hangs off the report's success.
		if(NumbsUtil.isOnline(mContext)){
			taskSendGameReport = new TaskSendGameReport();
			taskSendGameReport.execute();
		} else {
			NumbsUtil.showDialog(mContext, getString(R.string.str_internet_error));
		}
	}
	
	/**
	 * Runs on the task's background thread. It returns 0 on success, -1 for an empty or
	 * unparseable response, and the server's code when the status is "error".
	 */
	private int sendGameReport(){
		int _return = 0;
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(6);
		// game id
		nameValuePairs.add(new BasicNameValuePair("game_id", gameId));
		//round number
		nameValuePairs.add(new BasicNameValuePair("round", String.valueOf(gameRound + 1)));
		//user id
		nameValuePairs.add(new BasicNameValuePair("user_id", NumbsUtil.getUserId(mContext)));
		//user score for the round
		nameValuePairs.add(new BasicNameValuePair("score", String.valueOf(totalScore)));
		//combinations validated
		nameValuePairs.add(new BasicNameValuePair("combinations", combinations));
		// session id
		nameValuePairs.add(new BasicNameValuePair("numbsToken", "DummyToken"));
		
		String strJSON = NumbsUtil.sendPostRequest(getString(R.string.cms_url) + "/games/report", nameValuePairs);
		
		// An empty response string is counted as a network failure.
		if(strJSON.equals("")) {
			_return = -1;
		} else {
			try {
				JSONObject jo_report = new JSONObject(strJSON);
				// Any status other than "error" counts as success; a missing status throws and
				// becomes -1.
				if(jo_report.getString("status").equals("error")){
					_return = jo_report.getInt("code");
				}
			} catch (JSONException e) {
				_return = -1;
				e.printStackTrace();
			}
		}
		
		return _return;
	}
	
	/**
	 * Uses the same return convention as sendGameReport and fills opponentCombinations and
	 * opponentScore as a side effect, which onPostExecute and selectPlayerCombinations later read.
	 */
	private int getGameInfo(){
		int _return = 0;
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		// game id
		nameValuePairs.add(new BasicNameValuePair("game_id", gameId));
		// session id
		nameValuePairs.add(new BasicNameValuePair("numbsToken", "DummyToken"));
		
		String strJSON = NumbsUtil.sendPostRequest(getString(R.string.cms_url) + "/games/get_game_info", nameValuePairs);
		
		if(strJSON.equals("")) {
			_return = -1;
		} else {
			try {
				JSONObject jo_game_info = new JSONObject(strJSON);
				
				String status = jo_game_info.getString("status");
				
				if(status.equals("error")){
					_return = jo_game_info.getInt("code");
				} else {
					// Replaced on every fetch, so stale opponent data from an earlier fetch is
					// never mixed with new data.
					opponentCombinations = new ArrayList<NumbsCombination>();
					
					JSONObject jo_data = jo_game_info.getJSONObject("data");
					JSONObject jo_game = jo_data.getJSONObject("Game");
					JSONArray ja_game_round = jo_data.getJSONArray("Round");
					// An index past the end of the Round array throws JSONException, which the
					// catch turns into -1 with no opponent data.
					JSONObject jo_game_round = ja_game_round.getJSONObject(gameRound);
					
					// Validates what side do we need to fetch for
					Object tmp_comb;
					Object tmp_score;
					// The game's user_id identifies its creator: when that is the current user,
					// the opponent's data is in the opponent_* fields, otherwise in the user_*
					// fields.
					if(jo_game.getString("user_id").equals(NumbsUtil.getUserId(mContext))){
						tmp_comb = jo_game_round.get("opponent_combinations");
						tmp_score = jo_game_round.get("opponent_score");
					} else {
						tmp_comb = jo_game_round.get("user_combinations");
						tmp_score = jo_game_round.get("user_score");
					}
					
					// A JSON null or the text "null" means the opponent has not played the round
					// yet; a null list keeps the opponent tile unclickable.
					if(tmp_comb.equals("null") || tmp_comb.equals(null)) {
						// They haven't played sorry
						opponentCombinations = null;
					} else {
						// get the score;
						opponentScore = Integer.parseInt((String)tmp_score);
						
						JSONArray ja_opponent_combinations = (JSONArray)tmp_comb;
						
						JSONArray ja_combination;
						
						NumbsCombination tmpCombination;
						
						int ja_combinations_size = ja_opponent_combinations.length();
						for(int i = 0; i < ja_combinations_size; i++){
							ArrayList<NumbsCubeIndex> al_combination = new ArrayList<NumbsCubeIndex>();
							
							ja_combination = ja_opponent_combinations.getJSONArray(i);
							int ja_combination_size = ja_combination.length();
							for(int j = 0; j < ja_combination_size; j++){
								NumbsCubeIndex obj_combination = null;
								boolean isNumb = true;
								// A cube is either a plain number or a [number, bonus] pair
								try {
									// getInt throws when the element is a nested [number, bonus]
									// array, and the fallback below then reads that pair.
									obj_combination = new NumbsCubeIndex(ja_combination.getInt(j), 0, 0, "");
								} catch (Exception e) {
									isNumb = false;
								}
								
								if(!isNumb){
									JSONArray ja_bonus = ja_combination.getJSONArray(j);
									obj_combination = new NumbsCubeIndex(ja_bonus.getInt(0), 0, 0, ja_bonus.getString(1));
								}
								
								al_combination.add(obj_combination);
							}
							
							tmpCombination = new NumbsCombination();
							tmpCombination.setCombinations(al_combination);
							// The opponent's per-combination score is recomputed locally with
							// calculateScore rather than read from the server.
							tmpCombination.setScore(calculateScore(al_combination));
							
							opponentCombinations.add(tmpCombination);
						}
					}
				}
			} catch (JSONException e) {
				opponentCombinations = null;
				_return = -1;
				e.printStackTrace();
			}
		}
		
		return _return;
	}
	
	/**
	 * Every cube is worth 1 point, except DD (2) and TD (3). DC and TC cubes add 1 point and
	 * multiply the whole combination by 2 or 3, and repeated multipliers compound. For example,
	 * plain + DD + TC gives (1+2+1)*3 = 12, and two DC cubes give a ×4 factor.
	 */
	private int calculateScore(ArrayList<NumbsCubeIndex> combinations){
		
		int score = 0;
		int TC = 1;
		int DC = 1;
		
		int cubesTouched_size = combinations.size();
		
		for(int i = 0; i < cubesTouched_size; i++){
			NumbsCubeIndex tmp_index = combinations.get(i);
			
			String bonus = tmp_index.getBonus();
			if(bonus.equals("DD")){
				score += 2;
			} else if(bonus.equals("TD")){
				score += 3;
			} else if(bonus.equals("DC")){
				score++;
				DC *= 2;
			} else if(bonus.equals("TC")){
				score++;
				TC *= 3;
			} else {
				score++;
			}
		}	
		return score*TC*DC;
	}
	
	@Override
    public boolean onKeyUp (int keyCode, KeyEvent event) {
		// Key events are forwarded to the interstitial while one exists, and still passed on to
		// the default handling.
		if(mInterstitialView != null) {
			mInterstitialView.handleKeyUpEvent(keyCode, event);
		}
		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(mInterstitialView != null) {
			mInterstitialView.onDestroy();
		}
	}
	
	/**
	 * Called after a successful report, after a resume that interrupted a fetch, and on a matching
	 * broadcast; a progress window covers the request.
	 */
	private class TaskGetGameInfo extends AsyncTask<String, Void, Object>{
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			NumbsUtil.showProgressWindow(mContext);
		}

		@Override
		protected Integer doInBackground(String... args) {
			return getGameInfo();
		}
		
		@Override
		protected void onPostExecute(Object result){
			super.onPostExecute(result);
			NumbsUtil.dismissProgressWindow();
			
			// doInBackground always returns an Integer, so this unboxing cast is what the result
			// holds.
			int resultado = (Integer)result;
			
			if(resultado == 0){
				mTry = 0;
				// Opponent data present: the waiting label is hidden and the tile becomes
				// clickable. If the opponent has not played, the tile is disabled and the label
				// stays.
				if(opponentCombinations != null){
					tv_waiting.setVisibility(View.GONE);
					ll_player2.setClickable(true);
					ll_player2.setOnClickListener(NumbsRoundResultsActivity.this);
				} else {
					ll_player2.setClickable(false);
					ll_player2.setOnClickListener(null);
				}
				
				setupAdInterstitialIfNeeded();
			} else {
				// A failed fetch is retried once; after a second failure the tile's click listener
				// is removed and the screen stays as it was.
				if(mTry < 1){
					mTry++;
					taskGetGameInfo = new TaskGetGameInfo();
					taskGetGameInfo.execute();
				} else {
					ll_player2.setOnClickListener(null);
					
					setupAdInterstitialIfNeeded();
				}
			}
		}
	}
	
	private class TaskSendGameReport extends AsyncTask<String, Void, Object>{
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			NumbsUtil.showProgressWindow(mContext);
		}

		@Override
		protected Integer doInBackground(String... args) {
			return sendGameReport();
		}
		
		@Override
		protected void onPostExecute(Object result){
			super.onPostExecute(result);
			NumbsUtil.dismissProgressWindow();
			
			int resultado = (Integer)result;
			
			// Success marks that a reload is needed (storeReloadProperty) and then fetches the
			// opponent side; the report must land before that fetch.
			if(resultado == 0){
				mTry = 0;
				NumbsUtil.storeReloadProperty(mContext);
				
				taskGetGameInfo = new TaskGetGameInfo();
				taskGetGameInfo.execute();
			} else {
				// A failed report is retried once; after a second failure, the error is shown and
				// the round is saved for later reporting.
				if(mTry < 1){
					mTry++;
					taskSendGameReport = new TaskSendGameReport();
					taskSendGameReport.execute();
				} else {
					// Code 1 gets its own invalid-game message; every other code, including -1,
					// gets the general error with the code appended.
					if(resultado == 1) {
						NumbsUtil.showDialog(mContext, getString(R.string.str_invalid_game) + " (" + 1 + ")");
					} else {
						NumbsUtil.showDialog(mContext, getString(R.string.err_turn_general) + " (" + resultado + ")");
					}
				
					// Remember the round so it can be reported later
					SharedPreferences preferences = getSharedPreferences("ROUND_NUMBS", MODE_PRIVATE);
					// Comma-separated list of gameId_round entries, for example "g1_2,g7_3". An
					// entry is appended even if the same one is already in the list.
					String unreportedRounds = preferences.getString("unreported_rounds", "");
					
					if(unreportedRounds.equals("")){
						unreportedRounds += gameId + "_" + String.valueOf(gameRound+1);
					} else {
						unreportedRounds += ("," + gameId + "_" + String.valueOf(gameRound+1));
					}
					SharedPreferences.Editor editor = preferences.edit();
					editor.putString("unreported_rounds", unreportedRounds);
					editor.commit();
					
					// Slash-separated report fields followed by the combinations JSON. The file is
					// named roundCompleted<gameId>_<round>, and MODE_PRIVATE overwrites an earlier
					// file with the same name.
					String reportData = gameId + "/" + String.valueOf(gameRound + 1) + "/" + NumbsUtil.getUserId(mContext) + "/" + String.valueOf(totalScore) + "/" + combinations;
					FileOutputStream fos;
					
					try {
						fos = openFileOutput("roundCompleted" + gameId + "_" + String.valueOf(gameRound+1), Context.MODE_PRIVATE);
						fos.write(reportData.getBytes());
						fos.close();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					
					// The interstitial is also offered after a failed report, since the fetch that
					// would normally trigger it never runs.
					setupAdInterstitialIfNeeded();
				}
			}
		}
	}
	
	/**
	 * Splits on runs of whitespace. The first two words are kept when they fit in 9 characters
	 * with their space ("abc defgh" fits exactly); otherwise only the first word is kept ("abcdef
	 * ghij" becomes "abcdef"). A single-word name is returned unchanged, whatever its length.
	 */
	private String adjustDisplayName(String mName) {
		String nameForDisplay = mName;
		String mNameParts[] = mName.split("\\s+");
		if (mNameParts.length >= 2) {
			if (mNameParts[0].length() + 1 + mNameParts[1].length() <= 9)
				nameForDisplay = mNameParts[0] + " " + mNameParts[1];
			else
				nameForDisplay = mNameParts[0];
		}
		return nameForDisplay;
	}
	
}
