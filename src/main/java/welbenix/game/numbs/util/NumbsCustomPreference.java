/*
 * A plain settings row whose title view is filled with the preference title and drawn in a bundled
 * medium-weight font on every bind.
 */
package welbenix.game.numbs.util;

import android.content.Context;
import android.graphics.Typeface;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import welbenix.game.numbsandroid.R;

public class NumbsCustomPreference extends Preference {

	private Context mContext;

	public NumbsCustomPreference(Context context) {
		super(context);
		mContext = context;
	}

	public NumbsCustomPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	@Override
	protected void onBindView(View view) {
		// The default binding runs first; the layout must contain tv_title, or the next calls fail
		// on a null view.
		super.onBindView(view);
		Typeface tf_helv_65_medium = Typeface.createFromAsset(mContext.getAssets(), "fonts/helvetica_65_medium.ttf");
		TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
		tv_title.setTypeface(tf_helv_65_medium);
		tv_title.setText(getTitle());
	}
}
