/* Stand-in for Google Analytics v2 Tracker: sends nothing. */
package com.google.analytics.tracking.android;

public class Tracker {
	/**
	 * Sends nothing, unlike the real Tracker.
	 */
	public void sendView(String appScreen) {
	}

	public void sendEvent(String category, String action, String label, Long value) {
	}
}
