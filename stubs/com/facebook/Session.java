/* Stand-in for the Facebook Android SDK 3 (sign-in service): Session. It signs in only the user that a run or
 * test hands it with setUser (call it before starting activities; it also drops the active session). With no
 * user, login fails: the session closes as CLOSED_LOGIN_FAILED with "User canceled log in.". */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Session {
	public static final int DEFAULT_AUTHORIZE_ACTIVITY_CODE = 0xface;
	static final Handler handler = new Handler(Looper.getMainLooper());
	static GraphUser user;
	static Session active;
	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private final List<String> permissions = new ArrayList<String>();
	private SessionState state = SessionState.CREATED;
	private String accessToken;
	GraphUser me;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class NewPermissionsRequest {
		final List<String> permissions;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			this.permissions = permissions;
		}
	}

	/** Hands the sign-in service its user (null id: no user); only runs and tests call this. */
	public static void setUser(final String id, final String name, final String username) {
		active = null;
		user = id == null ? null : new GraphUser() {
			public String getId() { return id; }
			public String getName() { return name; }
			public String getUsername() { return username; }
		};
	}

	public static Session getActiveSession() {
		return active;
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		if (active == null) {
			active = new Session();
		}
		active.addCallback(callback);
		// allowLoginUI is ignored. No login screen opens, and the session opens or fails at once,
		// whereas the SDK shows its login screen when allowed.
		active.finishLogin(user != null);
		return active;
	}

	public void addCallback(StatusCallback callback) {
		if (!callbacks.contains(callback)) {
			callbacks.add(callback);
		}
	}

	void removeCallback(StatusCallback callback) {
		callbacks.remove(callback);
	}

	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		if (requestCode != DEFAULT_AUTHORIZE_ACTIVITY_CODE) {
			return false;
		}
		finishLogin(resultCode == Activity.RESULT_OK && user != null);
		return true;
	}

	private void finishLogin(boolean ok) {
		if (ok) {
			me = user;
			// The token is a random id, not one issued by Facebook.
			accessToken = UUID.randomUUID().toString();
			state = SessionState.OPENED;
			post(null);
		} else {
			state = SessionState.CLOSED_LOGIN_FAILED;
			post(new FacebookOperationCanceledException("User canceled log in."));
		}
	}

	private void post(final Exception exception) {
		final SessionState s = state;
		for (final StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
			handler.post(new Runnable() {
				public void run() {
					callback.call(Session.this, s, exception);
				}
			});
		}
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public boolean isClosed() {
		return state.isClosed();
	}

	public SessionState getState() {
		return state;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public List<String> getPermissions() {
		return permissions;
	}

	public void requestNewPublishPermissions(NewPermissionsRequest request) {
		if (isOpened()) {
			// Granted at once without asking the user, unlike the SDK, which opens an
			// authorization screen.
			permissions.addAll(request.permissions);
		}
	}

	public void closeAndClearTokenInformation() {
		accessToken = null;
		me = null;
		permissions.clear();
		if (isOpened()) {
			state = SessionState.CLOSED;
			post(null);
		}
	}
}
