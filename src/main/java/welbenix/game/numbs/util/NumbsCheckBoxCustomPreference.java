/*
 * A settings row that shows its title in a bundled font beside a check box and stores the box's
 * state as a boolean preference. The framework reads the declared default, then sets mCurrentValue
 * from storage or that default. Each bind copies mCurrentValue into the check box, and each toggle
 * updates and persists it.
 */
package welbenix.game.numbs.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import welbenix.game.numbsandroid.R;

public class NumbsCheckBoxCustomPreference extends Preference implements CheckBox.OnCheckedChangeListener {

	private boolean defaultValue;
	/**
	 * Survives rebinding of the row, so the check box is reset from this value on every bind.
	 */
	private boolean mCurrentValue;
	private Context mContext;

	public NumbsCheckBoxCustomPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public NumbsCheckBoxCustomPreference(Context context) {
		super(context);
		mContext = context;
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		// The font is loaded from assets on every bind.
		Typeface tf_helv_65_medium = Typeface.createFromAsset(mContext.getAssets(), "fonts/helvetica_65_medium.ttf");
		TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
		tv_title.setTypeface(tf_helv_65_medium);
		tv_title.setText(getTitle());
		tv_title.setGravity(Gravity.CENTER_VERTICAL);
		CheckBox cb_preference = (CheckBox) view.findViewById(R.id.cb_preference);
		cb_preference.setChecked(mCurrentValue);
		// The listener is attached after setChecked, so setting the initial state does not persist
		// anything.
		cb_preference.setOnCheckedChangeListener(this);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		super.onSetInitialValue(restorePersistedValue, defaultValue);

		if (restorePersistedValue) {
			// When a stored value is restored, the fallback is the defaultValue field, not the
			// parameter.
			mCurrentValue = getPersistedBoolean(this.defaultValue);
		} else {
			mCurrentValue = (Boolean) defaultValue;
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// Reads the XML default as a boolean; the framework passes the result to
		// onSetInitialValue.
		return a.getBoolean(index, defaultValue);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Each toggle is written to storage at once, under this preference's key.
		mCurrentValue = isChecked;
		if (isChecked) {
			persistBoolean(true);
		} else {
			persistBoolean(false);
		}
	}
}
