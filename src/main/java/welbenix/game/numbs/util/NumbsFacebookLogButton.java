/*
 * A Facebook SDK login button restyled in its constructor: a selector background, text size from
 * an integer resource, an icon on the left, horizontal padding from dimension resources and
 * centered content.
 */
package welbenix.game.numbs.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;

import com.facebook.widget.LoginButton;

import welbenix.game.numbsandroid.R;

public class NumbsFacebookLogButton extends LoginButton {

	public NumbsFacebookLogButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundResource(R.drawable.facebook_connect_button_selector);
		setTextSize(getResources().getInteger(R.integer.fb_txt_size));
		setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_facebook, 0, 0, 0);
		// Negative padding pulls the label slightly toward the icon.
		setCompoundDrawablePadding(-2);
		setPadding(getResources().getDimensionPixelSize(R.dimen.padding_button_login_facebook_left), 0, getResources().getDimensionPixelSize(R.dimen.padding_button_login_facebook_right), 0);
		setGravity(Gravity.CENTER);
	}
}
