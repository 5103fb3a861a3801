/*
 * Runs one timed round of the numbers board game. Round data comes from the launching intent, the
 * shared 4×4 board is filled from a JSON string, and the layout-based engine activity builds the
 * camera, resources and scene; two seconds after the scene is populated, startGame begins a
 * one-second clock that drives the top bar. At zero the engine stops and the round ends with a
 * congratulations view when every combination was found. Otherwise practice rounds show a summary,
 * and other rounds offer extra time, with button text fetched from the server, bought and consumed
 * through in-app billing. Pause, resume, back key and lifecycle callbacks share both timer
 * handlers, the engine state and the saved sound position, and every ending hands the found
 * combinations to a shared manager and opens the round results screen after four seconds.
 */
package welbenix.game.numbs.board;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.smartadserver.android.library.SASBannerView;
import com.smartadserver.android.library.model.SASAdElement;
import com.smartadserver.android.library.ui.SASAdView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.andengine.engine.Engine;
import org.andengine.engine.LimitedFPSEngine;
import org.andengine.engine.camera.Camera;
import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.engine.options.EngineOptions;
import org.andengine.engine.options.ScreenOrientation;
import org.andengine.engine.options.WakeLockOptions;
import org.andengine.engine.options.resolutionpolicy.FillResolutionPolicy;
import org.andengine.entity.scene.Scene;
import org.andengine.ui.IGameInterface;
import org.andengine.ui.activity.LayoutGameActivity;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import welbenix.game.numbs.billing.IabHelper;
import welbenix.game.numbs.billing.IabResult;
import welbenix.game.numbs.billing.Purchase;
import welbenix.game.numbs.ui.NumbsRoundResultsActivity;
import welbenix.game.numbs.util.NumbsBoard;
import welbenix.game.numbs.util.NumbsGameObjectManager;
import welbenix.game.numbs.util.NumbsUtil;
import welbenix.game.numbsandroid.R;

/**
 * Acts as the click listener for every overlay button wired in initUI, so onClick tells them apart
 * by view id.
 */
public class NumbsGameActivity extends LayoutGameActivity implements View.OnClickListener {

	/**
	 * Static, so every instance shares it: loadBoardInfo replaces only the cells its JSON covers,
	 * and other classes read it without holding this activity.
	 */
	public static final NumbsBoard[][] numbsBoard = new NumbsBoard[4][4];
	/**
	 * Starting values only; onCreateEngineOptions replaces both with the real screen size before
	 * the camera is built.
	 */
	public static int CAMERA_WIDTH = 800;
	public static int CAMERA_HEIGHT = 480;

	/**
	 * Read from the intent in onCreate and passed on unchanged to the results screen.
	 */
	public static int gameTarget;
	
	private boolean isSoundEnabled;

	private Camera camera;

	private ProgressBar pb_timer;
	private TextView tv_score;
	private TextView tv_time;
	private TextView tv_combinations;
	private TextView tv_tu_score;
	private Button btn_pause;

	/**
	 * Counts clock ticks upward and is written straight into the top progress bar.
	 */
	private int progress_time = 0;
	/**
	 * Seconds left in the round. It starts at 60, drops by one per tick, ends the round at zero
	 * and is set to 20 when extra time is bought.
	 */
	private int real_time = 60;
	private int totalScore = 0;
	/**
	 * Expected number of combinations. timeIsUp compares it with the number found to choose
	 * between the congratulations and time-up views.
	 */
	private int possibleCombinations = 0;
	/**
	 * Number of combinations found, stored by timeIsUp so the later server-text callbacks can
	 * still show it.
	 */
	private int combinations = 0;
	private int gameRound = 0;
	/**
	 * Seconds left on the ready countdown shown before bought time starts.
	 */
	private int ready_time = 0;
	
	private LinearLayout ll_loading;
	private LinearLayout ll_pause;
	private LinearLayout ll_time_up;
	private LinearLayout ll_congrats;
	private RelativeLayout rl_game_bar;
	private FrameLayout fl_ready;
	private TextView tv_ready_int;

	private String gameId;
	private String opponentUsername;
	private String opponentFacebookId;
	private String roundInfo;
	
	private Context mContext;
	private String gameBoard;
	
	private NumbsResourceManager resourcesManager;
	
	// Pause related vars
	private boolean isSoundPaused = false;
	/**
	 * Set in onPause and cleared in onResume once the game textures have been reloaded.
	 */
	private boolean isOnBackground = false;
	/**
	 * Stays true until startGame runs, so resumeGame does not start the round clock before the
	 * round has begun.
	 */
	private boolean waitingForStart = true;
	/**
	 * Playback position of the time-up sound saved by pauseGame, so that a later resume continues
	 * from the same spot.
	 */
	private int audioCurrentPos = 0;
	
	// Timer related
	private final Handler handlerViewTimer = new Handler();
	/**
	 * Both handlers are created with the activity on the main thread, so their runnables run on
	 * the UI thread and may touch views. This one drives the round clock, and handlerViewTimer
	 * drives the ready countdown.
	 */
	private final Handler handlerTimer = new Handler();
	
	// AdBanner
	private SASBannerView mBannerView;
	
	// Game Buttons
	private Button bu_buy;
	private Button bu_buy_no;
	
	/**
	 * Retry counter shared by both background tasks. A failed task runs again once, then the
	 * counter returns to zero and a fallback or error is shown.
	 */
	private int mTry = 0;
	
	// In App Billing
	private IabHelper mHelper;
	/**
	 * Request code given to launchPurchaseFlow; onActivityResult passes results to the billing
	 * helper, which checks the code.
	 */
	private static final int RC_REQUEST = 30104;
	
	// AsyncTasks
	private TaskSendGameReport taskSendGameReport;
	/**
	 * Kept in fields because each failed task replaces itself with a new instance for its single
	 * retry.
	 */
	private TaskRequestString taskRequestString;
	
	// ---------------------------------------
	// LIFE CYCLE METHODS
	// ---------------------------------------

	@Override
	protected void onCreate(final Bundle pSavedInstanceState) {
		super.onCreate(pSavedInstanceState);

		// Keeps the soft keyboard from appearing over the board.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		mContext = this;
		
		isSoundEnabled = NumbsUtil.isSoundEnabled(this);
		
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			gameId = bundle.getString("game_id");
			gameRound = bundle.getInt("game_round");
			opponentFacebookId = bundle.getString("opponent_facebook_id");
			opponentUsername = bundle.getString("opponent_username");
			roundInfo = bundle.getString("round_info");
			gameBoard = bundle.getString("board_info");
			// Bundle.getInt gives 0 for a missing key, so a round without these extras has target
			// 0 and expects 0 combinations.
			gameTarget = bundle.getInt("target_info");
			possibleCombinations = bundle.getInt("solutions_info");
		}
		
		// Must run after the extras are read, since initUI uses opponentUsername and roundInfo. It
		// also has to come before loadBoardInfo and before the timers, which use the views it
		// finds.
		initUI();
		initAppBilling();
		loadBoardInfo();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
	
	/**
	 * View.getHeight returns 0 until the layout pass has measured the bar, so callers get a real
	 * value only after layout.
	 */
	public int getGameBarHeight() {
		return rl_game_bar.getHeight();
	}

	/**
	 * Finds every overlay and label in the layout, gives the text views the rounded bold font and
	 * routes all button clicks to onClick.
	 */
	private void initUI() {
		
		Typeface tf_helveticaRB = NumbsUtil.getRoundedBoldFont(this);

		// Loading window
		ll_loading = (LinearLayout) findViewById(R.id.ll_loading);
		TextView tv_loading = (TextView) findViewById(R.id.tv_loading);
		tv_loading.setTypeface(tf_helveticaRB);

		ProgressBar pb_loading = (ProgressBar) findViewById(R.id.pb_loading);
		// MULTIPLY with white leaves the spinner's own colours but applies the filter to its
		// indeterminate drawable.
		pb_loading.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);

		// Top game bar (score)
		rl_game_bar = (RelativeLayout) findViewById(R.id.rl_game_bar);

		// Pause button
		btn_pause = (Button) findViewById(R.id.btn_pause);
		btn_pause.setOnClickListener(this);

		// Score
		tv_score = (TextView) findViewById(R.id.tv_score);
		tv_score.setTypeface(tf_helveticaRB);

		TextView tv_pts = (TextView) findViewById(R.id.tv_pts);
		tv_pts.setTypeface(tf_helveticaRB);

		// Time bar
		tv_time = (TextView) findViewById(R.id.tv_time);
		tv_time.setTypeface(tf_helveticaRB);
		pb_timer = (ProgressBar) findViewById(R.id.pb_timer);
		pb_timer.setProgress(0);

		// Pause window
		ll_pause = (LinearLayout) findViewById(R.id.ll_pause);
		
		TextView tv_player1 = (TextView) findViewById(R.id.tv_player1);
		tv_player1.setTypeface(tf_helveticaRB);
		tv_player1.setText(NumbsUtil.getUsername(mContext));

		TextView tv_versus = (TextView) findViewById(R.id.tv_versus);
		tv_versus.setTypeface(tf_helveticaRB);

		TextView tv_player2 = (TextView) findViewById(R.id.tv_player2);
		tv_player2.setTypeface(tf_helveticaRB);
		tv_player2.setText(opponentUsername);

		Button btn_resume = (Button) findViewById(R.id.btn_resume);
		btn_resume.setTypeface(tf_helveticaRB);
		btn_resume.setOnClickListener(this);

		Button btn_resign = (Button) findViewById(R.id.btn_resign);
		btn_resign.setTypeface(tf_helveticaRB);
		btn_resign.setOnClickListener(this);
		
		// Practice rounds have no opponent, so the player row of the pause overlay is hidden.
		if (roundInfo.equals(getString(R.string.str_practice_round))) {
			LinearLayout ll_players = (LinearLayout) ll_pause.findViewById(R.id.ll_players);
			ll_players.setVisibility(View.GONE);
		}
		
		// Time Up window
		ll_time_up = (LinearLayout) findViewById(R.id.ll_time_up);

		tv_tu_score = (TextView) findViewById(R.id.tv_tu_score);
		tv_tu_score.setTypeface(tf_helveticaRB);
		
		tv_combinations = (TextView) findViewById(R.id.tv_combinations);
		tv_combinations.setTypeface(tf_helveticaRB);
		
		TextView tv_tu_score_made = (TextView) findViewById(R.id.tv_score_made);
		tv_tu_score_made.setTypeface(tf_helveticaRB);
		
		bu_buy = (Button) findViewById(R.id.bu_buy);
		bu_buy.setTypeface(tf_helveticaRB);
		bu_buy.setOnClickListener(this);
		
		bu_buy_no = (Button) findViewById(R.id.bu_buy_no);
		bu_buy_no.setTypeface(tf_helveticaRB);
		bu_buy_no.setOnClickListener(this);

		// Congrats window
		ll_congrats = (LinearLayout) findViewById(R.id.ll_congrats);
		TextView tv_congrats = (TextView) findViewById(R.id.tv_congrats);
		tv_congrats.setTypeface(tf_helveticaRB);

		TextView tv_yes = (TextView) findViewById(R.id.tv_yes);
		tv_yes.setTypeface(tf_helveticaRB);

		TextView tv_all_comb = (TextView) findViewById(R.id.tv_all_comb);
		tv_all_comb.setTypeface(tf_helveticaRB);
		
		// Ready window
		fl_ready = (FrameLayout) findViewById(R.id.fl_ready);
		
		TextView tv_ready_resume = (TextView) findViewById(R.id.tv_ready_resume);
		tv_ready_resume.setTypeface(tf_helveticaRB);
		
		tv_ready_int = (TextView) findViewById(R.id.tv_ready_int);
		tv_ready_int.setTypeface(tf_helveticaRB);
		
		TextView tv_ready_seconds = (TextView) findViewById(R.id.tv_ready_seconds);
		tv_ready_seconds.setTypeface(tf_helveticaRB);
	}
	
	/**
	 * Reads gameBoard as an array of rows. Each cell is either a bare number, stored with an empty
	 * bonus, or a two-item array of number and bonus string. For example, the row [4, [9, "s"]]
	 * gives cell 0 the number 4 with bonus "" and cell 1 the number 9 with bonus "s".
	 */
	private void loadBoardInfo() {
		
		try {
			JSONArray ja_board_info = new JSONArray(gameBoard);
			int ja_board_info_size = ja_board_info.length();
			for (int i = 0; i < ja_board_info_size; i++) {
				JSONArray ja_board = ja_board_info.getJSONArray(i);
				int ja_board_size = ja_board.length();
				for (int j = 0; j < ja_board_size; j++) {
					NumbsBoard obj_board = new NumbsBoard();
					boolean isNumb = true;
					try {
						// getInt throws when the cell is an array, and that failure is the only
						// way a cell reaches the array branch below.
						obj_board.setNumb(ja_board.getInt(j));
						obj_board.setBonus("");
					} catch (Exception e) {
						isNumb = false;
					}
					if (!isNumb) {
						JSONArray ja_box = ja_board.getJSONArray(j);
						obj_board.setNumb(ja_box.getInt(0));
						obj_board.setBonus(ja_box.getString(1));
					}
					// A row or column past index 3 throws ArrayIndexOutOfBoundsException, which
					// lands in the general catch below and leaves the cells parsed so far in
					// place.
					numbsBoard[i][j] = obj_board;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called from the engine's two-second timer rather than the main thread, so view changes go
	 * through runOnUiThread and the clock is posted to the main-thread handler.
	 */
	private void startGame() {

		// Cleared first so that a pause and resume from here on also restarts the round clock.
		waitingForStart = false;
		// Track board view
		EasyTracker.getTracker().sendView("/gameboard");
		
		// Hide loading window
		runOnUiThread(new Runnable() {
			public void run() {
				ll_loading.setVisibility(View.GONE);
				ll_loading = null;
			}
		});

		// Play game start sound
		if (resourcesManager != null && isSoundEnabled) {
			resourcesManager.gameStartSound.play();
		}
		
		// Start game timer
		handlerTimer.postDelayed(updateTimerThread, 0);
	}

	/**
	 * One clock tick: advances the progress bar, lowers the seconds and returns false once the
	 * round is over, which stops the runnable from rescheduling. From 60, the 50th tick reaches 10
	 * and plays the warning sound, and the 60th reaches 0 and calls timeIsUp. After bought time
	 * (20 s) the same happens on the 10th and 20th ticks.
	 */
	private boolean updateTopBar() {

		// Top Time Bar progress
		progress_time++;
		pb_timer.setProgress(progress_time);

		// Top Time Bar time values
		real_time--;
		tv_time.setText(real_time + "s");
		
		if (real_time == 10) {
			if (resourcesManager != null && isSoundEnabled) {
				resourcesManager.gameTimeUp.play();
			}
		}
		
		// End of round
		if (real_time == 0) {
			timeIsUp();
			return false;
		}
		
		return true;
	}
	
	/**
	 * One tick of the ready countdown. It counts only while the overlay is visible and returns
	 * false when it reaches zero. add20seconds starts it at 4, so the ticks show 3, 2, 1 and then
	 * 0, which hides the overlay and calls restartGame.
	 */
	private boolean updateViewReady() {
		
		if (fl_ready.isShown()) {
			ready_time--;
			tv_ready_int.setText(ready_time + "");
			
			if (ready_time == 0) {
				fl_ready.setVisibility(View.GONE);
				restartGame();
				return false;
			}	
		}
		return true;
	}

	/**
	 * Adds to the running total instead of replacing it. The text update goes through
	 * runOnUiThread so the view is only touched on the UI thread, whichever thread calls.
	 */
	public void setScore(int score) {
		totalScore = totalScore + score;

		// Update UI with Score
		runOnUiThread(new Runnable() {
			public void run() {
				tv_score.setText(totalScore + "");
			}
		});
	}

	@Override
	public Engine onCreateEngine(EngineOptions pEngineOptions) {
		// Caps engine updates at 60 per second.
		return new LimitedFPSEngine(pEngineOptions, 60);
	}

	@Override
	public EngineOptions onCreateEngineOptions() {
		
		// Stored in the static fields so other classes read the real screen size once the engine
		// options exist.
		CAMERA_WIDTH = NumbsUtil.getScreenWidth(this);
		CAMERA_HEIGHT = NumbsUtil.getScreenHeight(this);
		
		camera = new Camera(0, 0, CAMERA_WIDTH, CAMERA_HEIGHT);

		// The first argument asks for fullscreen, and FillResolutionPolicy stretches the camera
		// over the whole render view.
		EngineOptions engineOptions = new EngineOptions(true, ScreenOrientation.PORTRAIT_FIXED,
				new FillResolutionPolicy(), camera);

		// Both kinds of audio are enabled because the resource manager plays the start and time-up
		// sounds.
		engineOptions.getAudioOptions().setNeedsSound(true).setNeedsMusic(true);
		engineOptions.setWakeLockOptions(WakeLockOptions.SCREEN_ON);
		engineOptions.getRenderOptions().setDithering(true);
		
		return engineOptions;
	}

	@Override
	public void onCreateResources(IGameInterface.OnCreateResourcesCallback pOnCreateResourcesCallback) throws IOException {
		// The manager has to be prepared before getInstance is used, and the engine moves on to
		// scene creation only after the callback below.
		NumbsResourceManager.prepareManager(mEngine, this, camera, getVertexBufferObjectManager());
		resourcesManager = NumbsResourceManager.getInstance();
		pOnCreateResourcesCallback.onCreateResourcesFinished();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Need to reload game resources as they were removed from OpenGL context
		if (isOnBackground && resourcesManager != null) {
			resourcesManager.loadGameResources();
			isOnBackground = false;
		}
		
		// If the app left before the round began, the pause overlay is dismissed on return instead
		// of waiting for the resume button.
		if (waitingForStart) {
			btn_pause.setVisibility(View.VISIBLE);
			ll_pause.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Stops the engine and both timers before the textures are released.
		pauseGame();
		
		// Release texture atlas sources while in background
		clearTextureAtlas();
		
		isOnBackground = true;
	}
	
	/**
	 * Releases texture sources held by the resource manager. The null checks cover an onPause
	 * before onCreateResources has set the manager, and atlases already nulled by onDestroy.
	 */
	private void clearTextureAtlas() {

		if (resourcesManager == null) {
			return;
		}
		
		if (resourcesManager.boardTextureAtlas != null) {
			resourcesManager.boardTextureAtlas.clearTextureAtlasSources();
		}
		
		if (resourcesManager.backgroundTextureAtlas != null) {
			for (int i = 0; i < resourcesManager.backgroundTextureAtlas.size(); i++) {
				resourcesManager.backgroundTextureAtlas.get(i).clearTextureAtlasSources();
			}
		}
	}

	@Override
	public void onCreateScene(IGameInterface.OnCreateSceneCallback pOnCreateSceneCallback) throws IOException {
		NumbsSceneManager.getInstance().createGameScene(pOnCreateSceneCallback);
	}

	@Override
	public void onPopulateScene(Scene pScene, IGameInterface.OnPopulateSceneCallback pOnPopulateSceneCallback) throws IOException {
		System.out.println("onPopulateScene called!");
		// One-shot two-second timer on the engine's update thread; it unregisters itself before
		// calling startGame so it fires only once.
		mEngine.registerUpdateHandler(new TimerHandler(2f, new ITimerCallback() {
			public void onTimePassed(final TimerHandler pTimerHandler) {
				mEngine.unregisterUpdateHandler(pTimerHandler);
				startGame();
			}
		}));

		pOnPopulateSceneCallback.onPopulateSceneFinished();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Removing both runnables keeps a pending tick from reaching views or the scene after
		// destruction.
		handlerTimer.removeCallbacks(updateTimerThread);
		handlerViewTimer.removeCallbacks(viewTimerThread);
		
		((NumbsGameScene) NumbsSceneManager.getInstance().getCurrentScene()).endGame();
		// Nulling the atlases makes clearTextureAtlas skip them from now on.
		resourcesManager.boardTextureAtlas = null;
		resourcesManager.backgroundTextureAtlas = null;
		
		if (mBannerView != null) {
			mBannerView.onDestroy();
		}
		
		// Disposing and nulling the helper makes the billing listeners see mHelper == null and
		// return early.
		if (mHelper != null) {
			mHelper.dispose();
			mHelper = null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key opens the pause overlay. The method returns false for every key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			pauseGame();
		}
		return false;
	}

	@Override
	protected int getLayoutID() {
		return R.layout.activity_numbs_game;
	}

	@Override
	protected int getRenderSurfaceViewID() {
		return R.id.game_board_view;
	}

	/**
	 * Callback for when something is clicked.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_resume:
				resumeGame();
				break;
			case R.id.btn_resign:
				resignGame();
				break;
			case R.id.btn_pause:
				// Analytics events use a separate category for practice rounds, here and in
				// resumeGame, restartGame and the resign path.
				if (roundInfo.equals(getString(R.string.str_practice_round))) {
					EasyTracker.getTracker().sendEvent("practice_mode_gameboard", "button_press", "pause_button", (long) 0);
				} else {
					EasyTracker.getTracker().sendEvent("gameboard", "button_press", "pause_button", (long) 0);
				}
				pauseGame();
				break;
			case R.id.bu_buy:
				// In App Billing purchase +20s
				String payload = getPayLoad();
				if (payload != null) {
					try {
						// Launch purchase flow
						NumbsUtil.showProgressWindow(mContext);
						// The purchase result comes back through onActivityResult to
						// mPurchaseFinishedListener, which consumes the item and grants the time.
						mHelper.launchPurchaseFlow(this, "numbs_20s", RC_REQUEST, mPurchaseFinishedListener, payload);
					} catch (Exception e) { // Already purchased, consume the
											// item
						NumbsUtil.dismissProgressWindow();
						try {
							Purchase p = mHelper.queryInventory(true, null).getPurchase("numbs_20s");
							mHelper.consumeAsync(p, mConsumeFinishedListener);
						} catch (Exception ex) {
							// Reached when the inventory query or consume call throws, for example
							// when no earlier purchase is found.
							NumbsUtil.showDialog(this, getString(R.string.err_setup_purchase));
						}
					}
				} else {
					addGoogleAccountDialog();
				}
				break;
			case R.id.bu_buy_no:
				timeIsUpNoBuy();
				break;
		}
	}
	
	/**
	 * Freezes the round: saves the time-up sound position if it is playing, shows the pause
	 * overlay, stops the engine and cancels both timer runnables.
	 */
	private void pauseGame() {

		// Pause sounds
		if (isSoundEnabled && resourcesManager != null && resourcesManager.gameTimeUp.isPlaying()) {
			resourcesManager.gameTimeUp.pause();
			audioCurrentPos = resourcesManager.gameTimeUp.getMediaPlayer().getCurrentPosition();
			isSoundPaused = true;
		}

		btn_pause.setVisibility(View.INVISIBLE);
		ll_pause.setVisibility(View.VISIBLE);
		// Hiding the ready overlay here ends a bought-time countdown in progress, since
		// updateViewReady counts only while the overlay is shown.
		fl_ready.setVisibility(View.GONE);
		mEngine.stop();
		handlerTimer.removeCallbacks(updateTimerThread);
		handlerViewTimer.removeCallbacks(viewTimerThread);
	}
	
	private void resumeGame() {
		
		if (roundInfo.equals(getString(R.string.str_practice_round))) {
			EasyTracker.getTracker().sendEvent("practice_mode_gameboard", "button_press", "resume_button", (long) 0);
		} else {
			EasyTracker.getTracker().sendEvent("gameboard", "button_press", "resume_button", (long) 0);
		}
		
		// Check if sounds were paused and resume them
		if (isSoundEnabled && isSoundPaused) {
			resourcesManager.gameTimeUp.seekTo(audioCurrentPos);
			resourcesManager.gameTimeUp.resume();
			isSoundPaused = false;
		}
		
		btn_pause.setVisibility(View.VISIBLE);
		ll_pause.setVisibility(View.GONE);
		// A round whose time is up stays stopped, and the ready countdown restarts its own round
		if (real_time > 0 && !fl_ready.isShown()) {
			mEngine.start();
			// Before startGame has run, only the engine restarts; startGame posts the clock
			// itself.
			if (!waitingForStart) {
				handlerTimer.postDelayed(updateTimerThread, 0);
			}
		}
	}

	/**
	 * Called when the ready countdown reaches zero. It restores the sound and overlays like
	 * resumeGame, resets the scene text, and restarts the engine and the clock with the 20 seconds
	 * set by add20seconds.
	 */
	private void restartGame() {
		
		if (roundInfo.equals(getString(R.string.str_practice_round))) {
			EasyTracker.getTracker().sendEvent("practice_mode_gameboard", "button_press", "resume_button", (long) 0);
		} else {
			EasyTracker.getTracker().sendEvent("gameboard", "button_press", "resume_button", (long) 0);
		}
		
		// Check if sounds were paused and resume them
		if (isSoundEnabled && isSoundPaused) {
			resourcesManager.gameTimeUp.seekTo(audioCurrentPos);
			resourcesManager.gameTimeUp.resume();
			isSoundPaused = false;
		}
		
		btn_pause.setVisibility(View.VISIBLE);
		ll_pause.setVisibility(View.GONE);
		mEngine.start();
		
		NumbsSceneManager.getInstance().getCurrentScene().resetText();
		
		handlerTimer.postDelayed(updateTimerThread, 0);
	}

	// ---------------------------------------
	// NUMBS TIMERS
	// ---------------------------------------
	private final Runnable updateTimerThread = new Runnable() {
		public void run() {
			if (updateTopBar()) {
				handlerTimer.postDelayed(this, 1000);
			}
		}
	};
	
	/**
	 * Same pattern for the ready countdown, on its own handler, so the two can be cancelled
	 * independently.
	 */
	private final Runnable viewTimerThread = new Runnable() {
		public void run() {
			if (updateViewReady()) {
				handlerViewTimer.postDelayed(this, 1000);
			}
		}
	};
	
	// ---------------------------------------
	// NUMBS TIME IS UP
	// ---------------------------------------
	
	private void initAppBilling() {
		String base64EncodedPublicKEY1 = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
		mHelper = new IabHelper(this, base64EncodedPublicKEY1);

		// enable debug logging (for a production application, you should set this to false).
		mHelper.enableDebugLogging(false);

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {

				if (!result.isSuccess()) {
					if (result.getMessage().contains("Error checking for billing v3 support")) {
						NumbsUtil.showDialog(mContext, getString(R.string.err_setup_billing_support));
					} else { // Unknown error
						NumbsUtil.showDialog(mContext, getString(R.string.err_setup_billing));
					}
				}
			}
		});
	}

	// Callback for when a purchase is finished
	final IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			// if we were disposed of in the meantime, quit.
			if (mHelper == null) {
				return;
			}

			// The progress window from the buy click is closed on every failure. A cancelled
			// purchase closes silently, and any other failure shows an error.
			if (result.isFailure()) {
				NumbsUtil.dismissProgressWindow();
				if (!result.getMessage().contains("canceled")) { // Unknown
																	// error,
																	// ignore
																	// canceled
					NumbsUtil.showDialog(mContext, getString(R.string.err_purchase_20s));
				}
				return;
			}

			// Only the extra-time item is consumed; time is granted only when the consumption
			// succeeds.
			if (purchase != null) {
				if (purchase.getSku().equals("numbs_20s")) {
					// Consume the purchase. Upon consumption, the mConsumeFinishedListener
					// will fire.
					mHelper.consumeAsync(purchase, mConsumeFinishedListener);
				}
			}
		}
	};
	
	// Called when consumption is complete
	final IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			// Dismissed before the checks, so the progress window closes even when consumption
			// fails or the helper is gone.
			NumbsUtil.dismissProgressWindow();
			
			// if we were disposed of in the meantime, quit.
			if (mHelper != null && result.isSuccess()) {
				add20seconds();
			}
		}
	};
	
	@Override
	  protected void onActivityResult(final int pRequestCode, final int pResultCode, final Intent pData) {
	    // The helper consumes results for its own request code. Any other result goes to the
	    // superclass.
	    if(mHelper != null && !mHelper.handleActivityResult(pRequestCode, pResultCode, pData))
	    {		        
	        super.onActivityResult(pRequestCode, pResultCode, pData);
	    }
	}
	
	/**
	 * Grants 20 more seconds: shows a four-step ready countdown over the board and hides the
	 * time-up overlay. The engine stays stopped from timeIsUp until restartGame runs at the end of
	 * the countdown.
	 */
	private void add20seconds() {
		
		ready_time = 4;
		real_time = 20;
		progress_time = 100;

		fl_ready.setVisibility(View.VISIBLE);
		ll_time_up.setVisibility(View.GONE);
		
		handlerViewTimer.postDelayed(viewTimerThread, 0);
	}
	
	/**
	 * Offers to open the system add-account screen. Choosing no just closes the dialog.
	 */
	private void addGoogleAccountDialog() {
		final AlertDialog.Builder helpBuilder = new AlertDialog.Builder(mContext);
		helpBuilder.setTitle(getString(R.string.str_premium_add_gmail_title));
		helpBuilder.setMessage(getString(R.string.str_premium_add_gmail_text));
		helpBuilder.setPositiveButton(getString(R.string.str_yes), new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int which) {
				// Open the add account settings screen
				startActivity(new Intent(android.provider.Settings.ACTION_ADD_ACCOUNT));
			}
		});
		helpBuilder.setNegativeButton(getString(R.string.str_no), new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int which) {
				// Do nothing
			}
		});
		final AlertDialog accountDialog = helpBuilder.create();
		accountDialog.show();
	}
	
	/**
	 * Builds the purchase payload from the first Google account: an account named n gives
	 * "n/numbs_20s". It returns null when there is no such account, which onClick treats as a cue
	 * to ask for one.
	 */
	private String getPayLoad() {
		
		AccountManager accountManager = (AccountManager) getSystemService(ACCOUNT_SERVICE);
		Account[] accounts = accountManager.getAccountsByType("com.google");
		if (accounts.length == 0) { // no google default user account
			return null;
		} else {
			List<Account> accountsList = new ArrayList<Account>();
			for (Account a : accounts) {
				accountsList.add(a);
			}
			Account account = accountsList.get(0);
			return account.name + "/numbs_20s";
		}
	}
	
	/**
	 * Runs from the last clock tick on the UI thread. It stops the engine, records how many
	 * combinations were found and chooses the ending.
	 */
	private void timeIsUp() {
		mEngine.stop();
		
		final ArrayList<NumbsCombination> gameCombinations = ((NumbsGameScene) NumbsSceneManager.getInstance().getCurrentScene()).getGameCombinations();
		combinations = gameCombinations.size();
		
		// Verify it's game over
		if (combinations == possibleCombinations) {
			congrats(gameCombinations);
		} else { // Game hasn't been finished	
			
			EasyTracker.getTracker().sendView("/timesup");

			ll_time_up.setVisibility(View.VISIBLE);
			
			tv_tu_score.setText(totalScore + "");
			
			String combinationsText = combinations + "";
			
			// The found count follows the "found" string and one space, so it is highlighted from
			// there. With a 5-character string and 12 combinations, the span covers indices 6 to
			// 8, which is "12".
			int span_init = getString(R.string.str_tu_found).length() + 1;
			int span_end = span_init + combinationsText.length();
			
			if (roundInfo.equals(getString(R.string.str_practice_round))) {
				
				Spannable wordtoSpan = new SpannableString(getString(R.string.str_tu_found) + " " + combinations + " " + getString(R.string.str_tu_of) + " " + possibleCombinations + getString(R.string.str_tu_pos_comb));
				
				// Practice rounds cannot buy time, so both buy buttons are hidden and the round
				// ends on its own.
				bu_buy.setVisibility(View.GONE);
				bu_buy_no.setVisibility(View.GONE);
				
				// The combinations go through the shared manager, not the intent. Four seconds
				// later the results screen opens and this activity finishes.
				new Handler().postDelayed(new Runnable() {
					
					public void run() {
						
						NumbsGameObjectManager.setCombinations(gameCombinations);
						
						Intent intent = new Intent().setClass(mContext, NumbsRoundResultsActivity.class);
						intent.putExtra("game_id", gameId);
						intent.putExtra("game_round", gameRound);
						intent.putExtra("opponent_username", opponentUsername);
						intent.putExtra("opponent_facebook_id", opponentFacebookId);
						intent.putExtra("round_info", roundInfo);
						intent.putExtra("player_score", totalScore);
						intent.putExtra("game_target", gameTarget);
						startActivity(intent);
						finish();
					}
				}, 4000);
				
				wordtoSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#EF3E46")), span_init, span_end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				tv_combinations.setText(wordtoSpan);
			} else {
				// Request string for game time to buy
				taskRequestString = new TaskRequestString();
				taskRequestString.execute();
			}
			
		}
	}
	
	/**
	 * Shows the congratulations overlay, then after four seconds hands the combinations to the
	 * shared manager and moves to the results screen.
	 */
	private void congrats(final ArrayList<NumbsCombination> gameCombinations) {
		
		EasyTracker.getTracker().sendView("/congrats");

		ll_congrats.setVisibility(View.VISIBLE);
		
		new Handler().postDelayed(new Runnable() {
 
            public void run() {
            	
            	NumbsGameObjectManager.setCombinations(gameCombinations);
        		
        		// Start Round Results Activity
        		Intent intent = new Intent().setClass(mContext, NumbsRoundResultsActivity.class);
        		intent.putExtra("game_id", gameId);
        		intent.putExtra("game_round", gameRound);
        		intent.putExtra("opponent_username", opponentUsername);
        		intent.putExtra("opponent_facebook_id", opponentFacebookId);
        		intent.putExtra("round_info", roundInfo);
        		intent.putExtra("player_score", totalScore);
        		intent.putExtra("game_target", gameTarget);
        		startActivity(intent);
        		finish();
            }
        }, 4000);
	}
	
	/**
	 * The player declined extra time. It may show an ad banner, rewrites the summary with the
	 * count highlighted and the declined-time note added, hides both buttons and leaves for the
	 * results screen after four seconds.
	 */
	private void timeIsUpNoBuy() {
		
		setupAdBannerIfNeeded();
		
		// The count is read again from the scene instead of from the combinations field set in
		// timeIsUp.
		final ArrayList<NumbsCombination> gameCombinations = ((NumbsGameScene) NumbsSceneManager.getInstance().getCurrentScene()).getGameCombinations();
		
		String combinationsText = gameCombinations.size() + "";
		
		int span_init = getString(R.string.str_tu_found).length() + 1;
		int span_end = span_init + combinationsText.length();
		
		Spannable wordtoSpan = new SpannableString(getString(R.string.str_tu_found) + " " + gameCombinations.size() + " " + getString(R.string.str_tu_of) + " " + possibleCombinations + getString(R.string.str_tu_pos_comb) + " " + getString(R.string.str_tu_no_20s));
		wordtoSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#EF3E46")), span_init, span_end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		tv_combinations.setText(wordtoSpan);
		
		bu_buy_no.setVisibility(View.GONE);
		bu_buy.setVisibility(View.GONE);
		
		new Handler().postDelayed(new Runnable() {
 
            public void run() {
            	NumbsGameObjectManager.setCombinations(gameCombinations);
        		
        		// Start Round Results Activity
        		Intent intent = new Intent().setClass(mContext, NumbsRoundResultsActivity.class);
        		intent.putExtra("game_id", gameId);
        		intent.putExtra("game_round", gameRound);
        		intent.putExtra("opponent_username", opponentUsername);
        		intent.putExtra("opponent_facebook_id", opponentFacebookId);
        		intent.putExtra("round_info", roundInfo);
        		intent.putExtra("player_score", totalScore);
        		intent.putExtra("game_target", gameTarget);
        		startActivity(intent);
        		finish();
            }
        }, 4000);
	}
	
	/**
	 * Asks for confirmation. A practice round just finishes, while other rounds first report the
	 * resignation in the background and finish only when the report succeeds.
	 */
	private void resignGame() {

		AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(getString(R.string.str_resign_title))
				.setMessage(getString(R.string.str_resign_message))
				.setNegativeButton(getString(R.string.str_cancel), null)
				.setPositiveButton(getString(R.string.str_resign), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if (roundInfo.equals(getString(R.string.str_practice_round))) {
							EasyTracker.getTracker().sendEvent("practice_mode_gameboard", "button_press", "resign_button", (long) 0);
							finish();
						} else {
							taskSendGameReport = new TaskSendGameReport();
							taskSendGameReport.execute();
						}
					}
				})
				.create();

		// Show dialog
		dialog.show();
	}
	
	/**
	 * Runs on the background thread of TaskSendGameReport. It reports the round as gameRound + 1
	 * with score 0 and an empty combination list. Any non-empty response body counts as success
	 * (0); an empty one gives -1.
	 */
	private int sendGameReport() {
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(6);
		nameValuePairs.add(new BasicNameValuePair("game_id", gameId));
		nameValuePairs.add(new BasicNameValuePair("round", String.valueOf(gameRound+1)));
		nameValuePairs.add(new BasicNameValuePair("user_id", NumbsUtil.getUserId(mContext)));
		nameValuePairs.add(new BasicNameValuePair("score", "0"));
		nameValuePairs.add(new BasicNameValuePair("combinations", "[]"));
		nameValuePairs.add(new BasicNameValuePair("numbsToken", "DummyToken"));
		
		String result = NumbsUtil.sendPostRequest(getString(R.string.cms_url) + "/games/report", nameValuePairs);
		
		if (result.equals("")) {
			return -1;
		} else {
			return 0;
		}
	}
	
	/**
	 * Runs on the background thread and returns the raw response body for the player's language,
	 * which parseMensagesJSON interprets.
	 */
	private String requestStringPurchase() {
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		nameValuePairs.add(new BasicNameValuePair("language", getString(R.string.lang)));
		
		return NumbsUtil.sendPostRequest(getString(R.string.cms_url) + "/configurations/get_game_time_sales", nameValuePairs);
	}
	
	/**
	 * Returns -1 for a null or empty response, 1 for code "1" and 0 otherwise, including JSON
	 * errors and codes with empty branches. Only a code of 0 with a data object is applied to the
	 * screen.
	 */
	private int parseMensagesJSON(final String result) {
		
		if (result != null && !result.equals("")) {
			try {
				final JSONObject jsonMessages = new JSONObject(result);
				String code = jsonMessages.getString("code");
				if (code.equals("0")) {
					final JSONObject jo_messages = jsonMessages.getJSONObject("data");
					String round_finished_text = jo_messages.getString("round_finished_text");
					
					bu_buy.setText(jo_messages.getString("btn_buy_time_text"));
					bu_buy_no.setText(jo_messages.getString("btn_reject_time_text"));
					// The text is split at the found-count placeholder and the count is put
					// between the halves with a space on each side. For
					// "A%combinationsfound%B%availablecombinations%" with 3 of 10 the result is "A
					// 3 B10", and the span from 2 to 3 highlights "3".
					String[] split = round_finished_text.split("%combinationsfound%");
					
					int span_init = split[0].length() + 1;
					String combinationsText = combinations + "";
					int span_end = span_init + combinationsText.length();
					
					Spannable wordtoSpan = new SpannableString(split[0] + " " + combinations + " " + split[1].replace("%availablecombinations%", possibleCombinations + ""));
					wordtoSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#EF3E46")), span_init, span_end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					tv_combinations.setText(wordtoSpan);
					
					return 0;
				} else if (code.equals("1")) {
					return 1;
				} else if (code.equals("1000")) {
					
				} else if (code.equals("1001")) {
					
				}
			} catch (JSONException e) {
				return 0;
			}	
		} else {
			return -1;
		}
		return 0;
	}
	
	private void setupAdBannerIfNeeded() {
		
		// Premium players and players with the no-ads promotion never get a banner.
		if (NumbsUtil.isPremiumUser(this) || NumbsUtil.hasPromoNoAds(this)) {
			return;
		}
		
		// Banner instantiation
		mBannerView = new SASBannerView(this);
		
		// Set the banner view size on screen
		int heightPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
		int widthPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320, getResources().getDisplayMetrics());
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(widthPx, heightPx);
		params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		mBannerView.setLayoutParams(params);

		// Add it to your view
		FrameLayout frameLayout = (FrameLayout) findViewById(R.id.adFrameContent);
		frameLayout.addView(mBannerView);
                
        // Setup an ad response handler to eventually perform additional tasks after loading an ad.
        SASAdView.AdResponseHandler bannerResponseHandler = new SASAdView.AdResponseHandler() {
			
			public void adLoadingFailed(Exception e) {
				// Just print the exception
				e.printStackTrace();
			}
			
			public void adLoadingCompleted(SASAdElement adElement) {
				// Nothing to do
			}
		};
	
		// Load a banner ad
        mBannerView.loadAd(Integer.parseInt(getString(R.string.bannerSiteID)), 
        				getString(R.string.bannerPageID), 
        				Integer.parseInt(getString(R.string.bannerFormatID)), 
        				true, 
        				"", 
        				bannerResponseHandler);
	}
	
	// ---------------------------------------
	// ASYNCTASKS
	// ---------------------------------------
	
	private class TaskSendGameReport extends AsyncTask<String, Void, Object> {
		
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
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			NumbsUtil.dismissProgressWindow();

			// The boxed result from sendGameReport is 0 on success or -1 on an empty response, and
			// the same value appears in the error text.
			int resultado = (Integer) result;
			
            if (resultado == 0) {                                               
            	EasyTracker.getTracker().sendEvent("gameboard", "button_press", "resign_button", (long) 0);
    			finish();
            } else {
        		// A failure retries once with a new task. A second failure resets the counter and
        		// shows an error, so the player stays on the board.
        		if (mTry < 1) {
					mTry ++;
					taskSendGameReport = new TaskSendGameReport();
					taskSendGameReport.execute();
				} else {
					mTry = 0;
					NumbsUtil.showDialog(mContext, getString(R.string.str_general_error) + " (" + resultado + ")");
				}
            }
		}
	}
	
	/**
	 * Fetches the server text for the buy-time offer and applies it through parseMensagesJSON on
	 * the UI thread.
	 */
	private class TaskRequestString extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			NumbsUtil.showProgressWindow(mContext);
		}

		@Override
		protected String doInBackground(Void... args) {

			return requestStringPurchase();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			NumbsUtil.dismissProgressWindow();

			int resultCode = parseMensagesJSON(result);
			
			// Any non-zero parse result retries once. After a second failure the summary is built
			// from local strings with the extra-time note and the count highlighted as in
			// timeIsUp, leaving the buy buttons visible.
			if (resultCode != 0) {
				if (mTry < 1) {
					mTry ++;
					taskRequestString = new TaskRequestString();
					taskRequestString.execute();
				} else {
					mTry = 0;
					
					String combinationsText = combinations + "";
					int span_init = getString(R.string.str_tu_found).length() + 1;
					int span_end = span_init + combinationsText.length();
					Spannable wordtoSpan = new SpannableString(getString(R.string.str_tu_found) + " " + combinations + " " + getString(R.string.str_tu_of) + " " + possibleCombinations + getString(R.string.str_tu_pos_comb) + " " + getString(R.string.str_tu_20s));
					wordtoSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#EF3E46")), span_init, span_end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					tv_combinations.setText(wordtoSpan);
				}
			}
		}
	}	
}
