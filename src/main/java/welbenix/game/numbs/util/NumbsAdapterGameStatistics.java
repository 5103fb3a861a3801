package welbenix.game.numbs.util;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import welbenix.game.numbs.logic.NumbsGame;
import welbenix.game.numbsandroid.R;

/**
 * adapter for the game statistics per opponent
 * 
 */
public class NumbsAdapterGameStatistics extends ArrayAdapter<NumbsGame> {

	private final Context mContext;
	private final Typeface tf_helv_rounded_bold;
	private final ArrayList<NumbsGame> al_games;

	public NumbsAdapterGameStatistics(Context mContext, int textViewResourceId, ArrayList<NumbsGame> al_games) {
		super(mContext, textViewResourceId, al_games);
		this.mContext = mContext;
		// The font is loaded from assets once per adapter.
		tf_helv_rounded_bold = Typeface.createFromAsset(this.mContext.getAssets(),
				"fonts/helvetica_rounded_bold.ttf");
		this.al_games = al_games;
	}

	/**
	 * There is one view type, so every recycled row holds a ViewHolderGame tag.
	 */
	@Override
	public int getItemViewType(int position) {

		return 0;
	}

	@Override
	public int getViewTypeCount() {

		return 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// get the game of the row
		NumbsGame cmi = al_games.get(position);
		View vg_row;
		ViewHolderGame vh_game;

		// when the view is NULL, then create a new one
		if (convertView == null) {
			// The row is inflated without a parent. findViewById runs only here.
			vg_row = LayoutInflater.from(mContext).inflate(R.layout.row_game_statistics, null);
			vh_game = new ViewHolderGame();

			// set typeface of text
			vh_game.tv_player_name = (TextView) vg_row.findViewById(R.id.tv_player_name);
			vh_game.tv_player_name.setTypeface(tf_helv_rounded_bold);

			// set typeface of text
			vh_game.tv_wins = (TextView) vg_row.findViewById(R.id.tv_wins);
			vh_game.tv_wins.setTypeface(tf_helv_rounded_bold);

			// set typeface of text
			vh_game.tv_losses = (TextView) vg_row.findViewById(R.id.tv_losses);
			vh_game.tv_losses.setTypeface(tf_helv_rounded_bold);

			// set typeface of text
			vh_game.tv_draws = (TextView) vg_row.findViewById(R.id.tv_draws);
			vh_game.tv_draws.setTypeface(tf_helv_rounded_bold);

			// get a reference to the image view of the picture
			vh_game.siv_player_picture = (NumbsImageViewCircle) vg_row.findViewById(R.id.siv_player_picture);

			// store the holder with the view.
			vg_row.setTag(vh_game);
		} else {
			vg_row = convertView;
			// we've just avoided calling findViewById() on resource everytime
			vh_game = (ViewHolderGame) vg_row.getTag();
		}

		// All text fields are overwritten on every bind, because the row may be recycled.
		vh_game.tv_player_name.setText(cmi.getUsername());
		// String.valueOf is needed because setText with an int is taken as a string resource id.
		vh_game.tv_wins.setText(String.valueOf(cmi.getWins()));
		vh_game.tv_losses.setText(String.valueOf(cmi.getLosses()));
		vh_game.tv_draws.setText(String.valueOf(cmi.getDraws()));

		// just debugging...
		System.out.println(position + cmi.getFacebookId());

		// Rows without a Facebook id get the avatar. Any other id goes into a Graph API picture
		// URL at 184x133.
		if (!cmi.getFacebookId().equals("")) {
			// get the correct sized facebook image
			vh_game.siv_player_picture.setImageUrl("https://graph.facebook.com/" + cmi.getFacebookId()
					+ "/picture?width=184&height=133");
		} else {
			// user has no facebook picture --> set silhouette
			vh_game.siv_player_picture.setImageResource(R.drawable.ic_avatar);
		}
		return vg_row;
	}

	/**
	 * contains all the elements for one row <br/>
	 * map the views to the objects in the xml file
	 * 
	 * 
	 */
	public static class ViewHolderGame {

		public TextView tv_player_name;
		public TextView tv_wins;
		public TextView tv_losses;
		public TextView tv_draws;
		public NumbsImageViewCircle siv_player_picture;
	}
}
