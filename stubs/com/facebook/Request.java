/* Stand-in for the Facebook Android SDK 3 (sign-in service): the /me request answers, on the main thread,
 * with the user the session signed in, or null. */
package com.facebook;

import com.facebook.model.GraphUser;

public class Request {
	private final Session session;
	private final GraphUserCallback callback;

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	private Request(Session session, GraphUserCallback callback) {
		this.session = session;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(session, callback);
	}

	public void executeAsync() {
		// Nothing is asked of the Graph API; the user comes from the session, and is null when it
		// is not open.
		final GraphUser user = session.isOpened() ? session.me : null;
		Session.handler.post(new Runnable() {
			public void run() {
				callback.onCompleted(user, new Response());
			}
		});
	}
}
