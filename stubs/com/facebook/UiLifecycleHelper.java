/* Stand-in for the Facebook Android SDK 3 (sign-in service): keeps the active session and hands it the
 * login activity's result and the activity's status callback. */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {
	private final Activity activity;
	private final Session.StatusCallback callback;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
		this.activity = activity;
		this.callback = callback;
	}

	/**
	 * savedInstanceState is ignored; the SDK restores a saved session from it.
	 */
	public void onCreate(Bundle savedInstanceState) {
		if (Session.active == null) {
			Session.active = new Session();
		}
	}

	public void onResume() {
		Session.active.addCallback(callback);
	}

	public void onPause() {
		Session.active.removeCallback(callback);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Session.active.onActivityResult(activity, requestCode, resultCode, data);
	}

	public void onDestroy() {
	}
}
