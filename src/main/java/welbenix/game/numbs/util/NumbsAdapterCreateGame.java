package welbenix.game.numbs.util;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import welbenix.game.numbsandroid.R;

/**
 * extends ArrayAdapter
 * 
 * this is for the possibilities of creating a new game<br/>
 * the class shows the different possibilities
 * 
 */
public class NumbsAdapterCreateGame extends ArrayAdapter<NumbsCreateGameItem> {

	private final Context mContext;
	private final Typeface tf_helv_rounded_bold;
	private final Typeface tf_helv_55_roman;

	/**
	 * No items are passed in here. They are added through the ArrayAdapter methods and read back
	 * with getItem.
	 */
	public NumbsAdapterCreateGame(Context context, int resource) {
		super(context, resource);
		mContext = context;
		// load the fonts
		tf_helv_rounded_bold = Typeface.createFromAsset(mContext.getAssets(),
				"fonts/helvetica_rounded_bold.ttf");
		// The fonts are loaded from assets once per adapter rather than once per row.
		tf_helv_55_roman = Typeface.createFromAsset(mContext.getAssets(), "fonts/helvetica_55_roman.ttf");
	}

	/**
	 * There is one view type, so every recycled row carries a ViewHolderCreateGame tag.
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

		// get the correct model of the row
		NumbsCreateGameItem createGameItem = getItem(position);
		View vg_row;
		ViewHolderCreateGame vh_create_game;

		// when the view is NULL, then create a new one
		if (convertView == null) {
			vg_row = LayoutInflater.from(mContext).inflate(R.layout.row_create_game, null);

			vh_create_game = new ViewHolderCreateGame();
			vh_create_game.rl_cell = (RelativeLayout) vg_row.findViewById(R.id.rl_cell);
			vh_create_game.iv_icon = (ImageView) vg_row.findViewById(R.id.iv_icon);

			// set typeface of textview
			vh_create_game.tv_title = (TextView) vg_row.findViewById(R.id.tv_title);
			vh_create_game.tv_title.setTypeface(tf_helv_rounded_bold);

			// set typeface of textview
			vh_create_game.tv_description = (TextView) vg_row.findViewById(R.id.tv_description);
			vh_create_game.tv_description.setTypeface(tf_helv_55_roman);

			// store the holder with the view.
			vg_row.setTag(vh_create_game);
		} else {
			vg_row = convertView;
			// we've just avoided calling findViewById() on resource everytime
			vh_create_game = (ViewHolderCreateGame) vg_row.getTag();
		}

		// do different stuff for the game option (icon == 0) (only text, other
		// background, no icon)
		if (createGameItem.getIcon() == 0) {
			// background
			vh_create_game.rl_cell.setBackgroundResource(R.drawable.offline_button_selector);
			// center text
			vh_create_game.tv_title.setGravity(Gravity.CENTER_HORIZONTAL);
			// Icon 0 marks the option without an icon: centered text, the offline background, and
			// setImageResource(0) clears any image left from a recycled row.
			vh_create_game.tv_description.setGravity(Gravity.CENTER_HORIZONTAL);
			// no icon
			vh_create_game.iv_icon.setImageResource(0);
		}
		// other options
		else {
			// background
			vh_create_game.rl_cell.setBackgroundResource(R.drawable.basic_button_selector);
			// left text
			vh_create_game.tv_title.setGravity(Gravity.LEFT);
			// Both branches set the background, gravity and image, because a recycled row keeps
			// the previous row's settings.
			vh_create_game.tv_description.setGravity(Gravity.LEFT);
			// add icon
			vh_create_game.iv_icon.setImageResource(createGameItem.getIcon());
		}

		// update the values
		vh_create_game.tv_title.setText(createGameItem.getTitle());
		// Title and description are set after the layout choice and overwrite whatever the
		// recycled row showed.
		vh_create_game.tv_description.setText(createGameItem.getDescription());
		return vg_row;
	}

	/**
	 * contains all views of a row<br/>
	 * just map the elements TextView, ImageView and Typefaces of this class with the views in xml
	 * 
	 * 
	 */
	public static class ViewHolderCreateGame {

		protected RelativeLayout rl_cell;
		protected TextView tv_title;
		protected TextView tv_description;
		protected ImageView iv_icon;
	}
}
