/* Stand-in for the Facebook Android SDK 3 (sign-in service): the login screen. It closes at once with
 * RESULT_OK when a user was handed to Session.setUser, RESULT_CANCELED otherwise. */
package com.facebook;

import android.app.Activity;
import android.os.Bundle;

public class LoginActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Closes without any login screen, unlike the SDK's, which asks the user.
		setResult(Session.user != null ? RESULT_OK : RESULT_CANCELED);
		finish();
	}
}
