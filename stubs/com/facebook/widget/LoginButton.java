/* Stand-in for the Facebook Android SDK 3 (sign-in service): the login button. A click starts the login
 * activity for result (Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE); the result reaches the session through
 * UiLifecycleHelper.onActivityResult. It leaves its look to the layout and to subclasses. */
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.FacebookException;
import com.facebook.LoginActivity;
import com.facebook.Session;

public class LoginButton extends Button {
	private Session.StatusCallback statusCallback;

	public interface OnErrorListener {
		void onError(FacebookException error);
	}

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		super.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Activity activity = (Activity) getContext();
				Session.getActiveSession().addCallback(statusCallback);
				// Always starts login, even with a session open, where the SDK's button offers
				// logout instead.
				activity.startActivityForResult(new Intent(activity, LoginActivity.class), Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE);
			}
		});
	}

	/** The stand-in's login raises no errors, so the listener is never called. */
	public void setOnErrorListener(OnErrorListener listener) {
	}

	public void setSessionStatusCallback(Session.StatusCallback callback) {
		statusCallback = callback;
	}
}
