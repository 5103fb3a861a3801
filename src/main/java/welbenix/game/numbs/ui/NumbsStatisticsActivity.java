/*
 * Shows a player's game statistics: on creation it styles the views and, when online, starts a
 * background POST that fetches the player's figures from the server. The task's onPostExecute
 * parses the JSON reply into the string fields and the longest_combination list, then
 * fillStatistics copies them into the TextViews and renders the combination with a computed score.
 * onPause cancels an unfinished fetch and clears the task field, and onResume starts a new fetch
 * when that field is null, so the field is the shared record of a running fetch. Two buttons open
 * further statistics screens, and screen views and clicks are reported through EasyTracker.
 */
package welbenix.game.numbs.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import welbenix.game.numbs.board.NumbsCubeIndex;
import welbenix.game.numbs.util.NumbsImageViewCircle;
import welbenix.game.numbs.util.NumbsUtil;
import welbenix.game.numbsandroid.R;

public class NumbsStatisticsActivity extends Activity implements View.OnClickListener {

	/**
	 * Set to this activity in onCreate and used wherever NumbsUtil needs a Context, including from
	 * the task's onPostExecute.
	 */
	private Context mContext;

	private NumbsImageViewCircle siv_player_picture;

	/**
	 * Non-null from the start of a fetch until onPause cancels it, and left non-null once
	 * finished, so onResume does not fetch a second time.
	 */
	private TaskRetrieveStatistics taskRetrieveStatistics;

	private LinearLayout ll_statistics_info;
	private Button btn_game_stats, btn_top_players;
	private TextView tv_player_name, tv_skill, tv_combination, tv_result_combination,
			tv_high_round_score, tv_best_comb, tv_high_game_score,
			tv_high_comb_count, tv_total_sum, tv_games_number,
			tv_wins_number, tv_losses_number,
			tv_draws_number, tv_bonus, tv_swipe_dist;

	/**
	 * Server values kept as the text the JSON reply holds; set in onPostExecute and shown
	 * unchanged by fillStatistics.
	 */
	private String skill_level, highest_round_score, highest_game_score,
			highest_combination_count, number_of_games, number_of_wins,
			number_of_losses, numbers_of_draws, best_combination,
			total_sum_calculated, swipe_distance, number_of_collected_bonus;

	/**
	 * Null until a reply carries a combination other than "null"; while null, fillStatistics skips
	 * the combination and score views.
	 */
	private ArrayList<NumbsCubeIndex> longest_combination;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_statistics);

		mContext = this;

		initUI();

		// Without a connection only an error dialog appears; onResume, which runs after onCreate,
		// checks again and starts the fetch if the device is online by then.
		if (NumbsUtil.isOnline(mContext)) {
			NumbsUtil.showProgressWindow(mContext);

			taskRetrieveStatistics = new TaskRetrieveStatistics();
			// The user id and the token text become param[0] and param[1], the order
			// doInBackground reads them in.
			taskRetrieveStatistics.execute(NumbsUtil.getUserId(mContext),
					"numbsToken");
		} else
			NumbsUtil.showDialog(mContext, getString(R.string.str_internet_error));
	}

	@Override
	public void onStart() {
		super.onStart();
		
		// activityStart is paired with activityStop in onStop; a "/statistics" view is sent on
		// every start, including returns from the screens the buttons open.
		EasyTracker.getInstance().activityStart(this);
		EasyTracker.getTracker().sendView("/statistics");
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		EasyTracker.getInstance().activityStop(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Starts the fetch again when onPause cancelled it before it finished.
		if (taskRetrieveStatistics == null && NumbsUtil.isOnline(mContext)) {
			NumbsUtil.showProgressWindow(mContext);
			taskRetrieveStatistics = new TaskRetrieveStatistics();
			taskRetrieveStatistics.execute(NumbsUtil.getUserId(mContext), "numbsToken");
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Cancelling means onPostExecute never runs for this task, so an unfinished fetch is
		// dropped here and started again in onResume.
		if (taskRetrieveStatistics != null && taskRetrieveStatistics.getStatus() != AsyncTask.Status.FINISHED) {
			taskRetrieveStatistics.cancel(true);
			taskRetrieveStatistics = null;
		}
		NumbsUtil.dismissDialog();
		NumbsUtil.dismissProgressWindow();
	}

	private void initUI() {
		Typeface tf_helv_rounded_bold = Typeface.createFromAsset(getAssets(),
				"fonts/helvetica_rounded_bold.ttf");

		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setTypeface(tf_helv_rounded_bold);

		tv_player_name = (TextView) findViewById(R.id.tv_player_name);
		tv_player_name.setTypeface(tf_helv_rounded_bold);
		// Only the first whitespace-separated word is shown, so a stored name of "Ana Maria"
		// displays as "Ana".
		tv_player_name.setText(NumbsUtil.getUsername(mContext)
				.split("\\s+")[0]);

		siv_player_picture = (NumbsImageViewCircle) findViewById(R.id.siv_player_picture);

		String facebookId = NumbsUtil.getFacebookId(mContext);
		// A non-empty Facebook id loads the 200x200 profile picture from the Graph API; an empty
		// one falls back to the bundled avatar.
		if (!facebookId.equals(""))
			siv_player_picture.setImageUrl("https://graph.facebook.com/"
					+ facebookId + "/picture?width=200&height=200");
		else
			siv_player_picture.setImageResource(R.drawable.ic_avatar);

		TextView tv_skill_title_1 = (TextView) findViewById(R.id.tv_skill_title_1);
		tv_skill_title_1.setTypeface(tf_helv_rounded_bold);
		TextView tv_skill_title_2 = (TextView) findViewById(R.id.tv_skill_title_2);
		tv_skill_title_2.setTypeface(tf_helv_rounded_bold);

		tv_skill = (TextView) findViewById(R.id.tv_skill);
		tv_skill.setTypeface(tf_helv_rounded_bold);

		TextView tv_longest_1 = (TextView) findViewById(R.id.tv_longest_1);
		tv_longest_1.setTypeface(tf_helv_rounded_bold);
		TextView tv_longest_2 = (TextView) findViewById(R.id.tv_longest_2);
		tv_longest_2.setTypeface(tf_helv_rounded_bold);

		tv_combination = (TextView) findViewById(R.id.tv_combination);
		tv_combination.setTypeface(tf_helv_rounded_bold);

		tv_result_combination = (TextView) findViewById(R.id.tv_result_combination);
		tv_result_combination.setTypeface(tf_helv_rounded_bold);

		btn_game_stats = (Button) findViewById(R.id.btn_game_stats);
		btn_game_stats.setTypeface(tf_helv_rounded_bold);
		btn_game_stats.setOnClickListener(this);

		btn_top_players = (Button) findViewById(R.id.btn_top_players);
		btn_top_players.setTypeface(tf_helv_rounded_bold);
		btn_top_players.setOnClickListener(this);

		ll_statistics_info = (LinearLayout) findViewById(R.id.ll_statistics_info);
		// Every child of ll_statistics_info must be a LinearLayout whose first child is a
		// TextView, or these casts throw ClassCastException; only that first label gets the font
		// here, and the value views are set up one by one below.
		int statsCount = ll_statistics_info.getChildCount();
		for (int i = 0; i < statsCount; i++) {
			TextView tv = (TextView) ((LinearLayout) ll_statistics_info
					.getChildAt(i)).getChildAt(0);
			tv.setTypeface(tf_helv_rounded_bold);
		}

		tv_high_round_score = (TextView) findViewById(R.id.tv_high_round_score);
		tv_high_round_score.setTypeface(tf_helv_rounded_bold);

		tv_best_comb = (TextView) findViewById(R.id.tv_best_comb);
		tv_best_comb.setTypeface(tf_helv_rounded_bold);

		tv_high_game_score = (TextView) findViewById(R.id.tv_high_game_score);
		tv_high_game_score.setTypeface(tf_helv_rounded_bold);

		tv_high_comb_count = (TextView) findViewById(R.id.tv_high_comb_count);
		tv_high_comb_count.setTypeface(tf_helv_rounded_bold);

		tv_games_number = (TextView) findViewById(R.id.tv_games_number);
		tv_games_number.setTypeface(tf_helv_rounded_bold);

		tv_wins_number = (TextView) findViewById(R.id.tv_wins_number);
		tv_wins_number.setTypeface(tf_helv_rounded_bold);

		tv_losses_number = (TextView) findViewById(R.id.tv_losses_number);
		tv_losses_number.setTypeface(tf_helv_rounded_bold);

		tv_draws_number = (TextView) findViewById(R.id.tv_draws_number);
		tv_draws_number.setTypeface(tf_helv_rounded_bold);

		tv_total_sum = (TextView) findViewById(R.id.tv_total_sum);
		tv_total_sum.setTypeface(tf_helv_rounded_bold);

		tv_swipe_dist = (TextView) findViewById(R.id.tv_swipe_dist);
		tv_swipe_dist.setTypeface(tf_helv_rounded_bold);

		tv_bonus = (TextView) findViewById(R.id.tv_bonus);
		tv_bonus.setTypeface(tf_helv_rounded_bold);
	}

	/**
	 * Called only from onPostExecute on the UI thread, after the string fields and
	 * longest_combination have been filled from the reply.
	 */
	private void fillStatistics() {
		tv_skill.setText(skill_level);
		tv_high_round_score.setText(highest_round_score);
		tv_best_comb.setText(best_combination);
		tv_high_game_score.setText(highest_game_score);
		tv_high_comb_count.setText(highest_combination_count);
		tv_games_number.setText(number_of_games);
		tv_wins_number.setText(number_of_wins);
		tv_losses_number.setText(number_of_losses);
		tv_draws_number.setText(numbers_of_draws);
		tv_total_sum.setText(total_sum_calculated);
		tv_swipe_dist.setText(swipe_distance);
		tv_bonus.setText(number_of_collected_bonus);

		if (longest_combination != null) {
			int combSize = longest_combination.size();
			// Builds text such as "4 + 5x2 + 7(x3)", putting " + " between parts but not after the
			// last.
			SpannableStringBuilder fullCombination = new SpannableStringBuilder();
			for (int i = 0; i < combSize; i++) {
				NumbsCubeIndex tmpBoard = longest_combination
						.get(i);
				String bonus = tmpBoard.getBonus();

				// An empty bonus is a plain number. "DD" and "TD" get "x2" or "x3", "DC" and "TC"
				// get "(x2)" or "(x3)".
				if (!bonus.equals(""))
					if (bonus.equals("DD") || bonus.equals("TD")) {
						SpannableString combinationPart = new SpannableString(
								String.valueOf(tmpBoard.getNumber()) + (bonus.equals("TD") ? "x3" : "x2"));
						// For a one-digit number such as 5 the part is "5x2": indices 0 to 3
						// colour all three characters in #E80C48 and 1 to 3 draw "x2" at half
						// size.
						combinationPart.setSpan(new ForegroundColorSpan(Color
								.parseColor("#E80C48")), 0, 3,
								Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
						combinationPart.setSpan(new RelativeSizeSpan(0.5f), 1,
								3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						fullCombination.append(combinationPart);
					} else {
						SpannableString combinationPart = new SpannableString(
								String.valueOf(tmpBoard.getNumber()) + (bonus.equals("TC") ? "(x3)" : "(x2)"));
						// With a one-digit number such as 7 the part is "7(x3)", five characters,
						// so 0 to 5 colours it all in #56BCDB and 1 to 5 draws "(x3)" at half
						// size.
						combinationPart.setSpan(new ForegroundColorSpan(Color
								.parseColor("#56BCDB")), 0, 5,
								Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
						combinationPart.setSpan(new RelativeSizeSpan(.5f), 1,
								5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						fullCombination.append(combinationPart);
					}
				else {
					SpannableString combinationPart = new SpannableString(
							String.valueOf(tmpBoard.getNumber()));
					fullCombination.append(combinationPart);
				}
				if (i != combSize - 1)
					fullCombination.append(" + ");
			}
			tv_combination.setText(fullCombination);

			// The score shown depends only on the bonus codes and the count of cubes, not on the
			// cube numbers; see calculateScore.
			int score = calculateScore(longest_combination);
			tv_result_combination.setText(String.valueOf(score));
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent;

		// Each button logs an analytics event before opening its screen; any other id reaches
		// default and does nothing.
		switch (v.getId()) {
		case R.id.btn_game_stats:
			EasyTracker.getTracker().sendEvent("statistics", "button_press", "game_statistics_button",0L);
			
			intent = new Intent();
			intent.setClass(mContext, NumbsGameStatisticsActivity.class);
			startActivity(intent);

			break;

		case R.id.btn_top_players:
			EasyTracker.getTracker().sendEvent("statistics", "button_press", "top_players_button",0L);
			
			intent = new Intent();
			intent.setClass(mContext, NumbsTopPlayersActivity.class);
			startActivity(intent);

			break;

		default:
			break;
		}

	}

	/**
	 * Gives one point per cube, two for "DD" and three for "TD"; each "DC" and "TC" cube adds one
	 * point and doubles or triples a multiplier applied to the whole sum at the end. Example:
	 * plain, "DD", "TC", "DC" gives 1+2+1+1 = 5, then 5 x 3 x 2 = 30. An empty list yields 0.
	 */
	private int calculateScore(ArrayList<NumbsCubeIndex> cubesTouched) {
		int score = 0, TC = 1, DC = 1;
		int cubesTouched_size = cubesTouched.size();
		for (int i = 0; i < cubesTouched_size; i++) {
			NumbsCubeIndex tmp_index = cubesTouched.get(i);
			String bonus = tmp_index.getBonus();
			if (bonus.equals("DD"))
				score = score + 2;
			else if (bonus.equals("TD"))
				score = score + 3;
			else if (bonus.equals("DC")) {
				score++;
				DC = DC * 2;
			} else if (bonus.equals("TC")) {
				score++;
				TC = TC * 3;
			} else
				score++;
		}
		// Multipliers compound: two "TC" cubes make TC = 9, and one "DC" with one "TC" multiplies
		// the sum by 6.
		score = score * TC * DC;
		return score;
	}

	private class TaskRetrieveStatistics extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... param) {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("user_id", param[0]));
			nameValuePairs.add(new BasicNameValuePair("numbsToken", param[1]));
			return NumbsUtil.sendPostRequest(getString(R.string.cms_url) + "/users/mobile_statistics",
					nameValuePairs);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// The progress window opened before execute is closed first, so it goes away on every
			// reply, including error codes and text that fails to parse.
			NumbsUtil.dismissProgressWindow();

			try {
				JSONObject json_result = new JSONObject(result);
				String code = json_result.getString("code");
				// "0" fills the screen and "1" shows the invalid-username dialog; any other code
				// leaves the screen unfilled with no message.
				if (code.equals("0")) {
					// The data member is read as a string and parsed again, which accepts both a
					// nested object and a string holding JSON text.
					JSONObject json_data = new JSONObject(
							json_result.getString("data"));

					skill_level = json_data.getString("skill_level");
					highest_round_score = json_data
							.getString("highest_round_score");
					highest_game_score = json_data
							.getString("highest_game_score");
					highest_combination_count = json_data
							.getString("highest_combination_count");
					number_of_games = json_data.getString("number_of_games");
					number_of_wins = json_data.getString("number_of_wins");
					number_of_losses = json_data.getString("number_of_losses");
					numbers_of_draws = json_data.getString("numbers_of_draws");
					best_combination = json_data.getString("best_combination");
					swipe_distance = json_data.getString("swipe_distance");
					total_sum_calculated = json_data
							.getString("total_sum_calculated");
					number_of_collected_bonus = json_data
							.getString("number_of_collected_bonus");

					String longCombination = json_data
							.getString("longest_combination");
					// A JSON null read through getString arrives as the text "null", and this
					// check leaves longest_combination unchanged in that case.
					if (!longCombination.equals(null)
							&& longCombination != null
							&& !longCombination.equals("null")) {
						longest_combination = new ArrayList<NumbsCubeIndex>();
						JSONArray ja_box = new JSONArray(
								json_data.getString("longest_combination"));

						int combSize = ja_box.length();
						// Example: [4, [5, "DD"], 7] yields three cubes: 4 with bonus "", 5 with
						// "DD", and 7 with "".
						for (int j = 0; j < combSize; j++) {
							boolean isNumb = true;
							NumbsCubeIndex obj_board = new NumbsCubeIndex();
							// Plain entries are numbers; bonus entries are [number, bonus] arrays
							try {
								// getInt throws when the element is an array, which marks the
								// element as a bonus entry for the branch below.
								obj_board.setNumber(ja_box.getInt(j));
								obj_board.setBonus("");
							} catch (Exception e) {
								isNumb = false;
							}
							if (!isNumb) {
								JSONArray ja_tmp_box = ja_box.getJSONArray(j);

								int ja_box_size = ja_tmp_box.length();
								for (int k = 0; k < ja_box_size; k++) {
									// Element 0 is the number and element 1 the bonus code; a
									// one-element array throws at getString(1) and lands in the
									// JSONException handler below.
									obj_board.setNumber(ja_tmp_box.getInt(0));
									obj_board.setBonus(ja_tmp_box.getString(1));
								}
							}
							longest_combination.add(obj_board);
						}
					}
					// Reached only for code "0", after every field and the combination list have
					// been set.
					fillStatistics();
				} else if (code.equals("1"))
					NumbsUtil.showDialog(mContext,
							getString(R.string.str_invalid_username));

			} catch (JSONException je) {
				je.printStackTrace();
				NumbsUtil.showDialog(mContext,
						getString(R.string.str_json_error));
			}
		}
	}
}
