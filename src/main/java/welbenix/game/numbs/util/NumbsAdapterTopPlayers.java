/*
 * Fills the rows of a top-players list. Each row shows the player's name, a rank taken from the
 * row position, a skill value and a round avatar. A row is inflated only when no recycled view is
 * passed in; a holder kept in the view's tag then lets later binds skip the view lookups. A player
 * whose type is "facebook" gets a picture from the Facebook Graph picture URL built from the
 * username, and any other player gets a bundled avatar drawable.
 */
package welbenix.game.numbs.util;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import welbenix.game.numbs.logic.NumbsTopPlayer;
import welbenix.game.numbsandroid.R;

public class NumbsAdapterTopPlayers extends ArrayAdapter<NumbsTopPlayer> {

	/**
	 * Holds the child views of one row, so the lookups run once per inflated row rather than on
	 * every bind.
	 */
	public static class ViewHolderPlayer {
		private TextView tv_player_name;
		private TextView tv_player_position;
		private TextView tv_player_skill;
		private NumbsImageViewCircle siv_player_picture;
	}

	private final Context mContext;
	private final ArrayList<NumbsTopPlayer> al_top_players;
	/**
	 * Loaded from assets once per adapter, then set on the three text fields of every inflated
	 * row.
	 */
	private final Typeface tf_helv_rounded_bold;

	public NumbsAdapterTopPlayers(Context context, int textViewResourceId, ArrayList<NumbsTopPlayer> objects) {
		super(context, textViewResourceId, objects);
		this.mContext = context;
		this.al_top_players = objects;
		tf_helv_rounded_bold = Typeface.createFromAsset(mContext.getAssets(), "fonts/helvetica_rounded_bold.ttf");
	}

	@Override
	public int getItemViewType(int position) {
		// There is only one row layout, so any convertView handed back holds a ViewHolderPlayer
		// tag and the cast in getView holds.
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolderPlayer vh_player;
		NumbsTopPlayer cmi = al_top_players.get(position);
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			// Typefaces are set only when a row is inflated, because recycled rows keep them.
			v = inflater.inflate(R.layout.row_top_player, null);
			vh_player = new ViewHolderPlayer();
			vh_player.tv_player_name = (TextView) v.findViewById(R.id.tv_player_name);
			vh_player.tv_player_name.setTypeface(tf_helv_rounded_bold);
			vh_player.tv_player_position = (TextView) v.findViewById(R.id.tv_player_position);
			vh_player.tv_player_position.setTypeface(tf_helv_rounded_bold);
			vh_player.tv_player_skill = (TextView) v.findViewById(R.id.tv_player_skill);
			vh_player.tv_player_skill.setTypeface(tf_helv_rounded_bold);
			vh_player.siv_player_picture = (NumbsImageViewCircle) v.findViewById(R.id.siv_player_picture);
			v.setTag(vh_player);
		} else {
			vh_player = (ViewHolderPlayer) v.getTag();
		}
		vh_player.tv_player_name.setText(cmi.getName());
		// Rank is 1-based, so the player at position 0 shows as 1.
		vh_player.tv_player_position.setText(String.valueOf(position + 1));
		vh_player.tv_player_skill.setText(cmi.getSkill());
		// The else branch also replaces any picture left in a recycled row by its previous player.
		if (cmi.getType().equals("facebook")) {
			vh_player.siv_player_picture.setImageUrl("https://graph.facebook.com/" + cmi.getUsername() + "/picture?width=176&height=156");
		} else {
			vh_player.siv_player_picture.setImageResource(R.drawable.ic_avatar);
		}
		return v;
	}
}
