/* Stand-in for Crashlytics: reports nothing. */
package com.crashlytics.android;

public class Crashlytics {
	/**
	 * Empty body; the real Crashlytics keeps the key for its crash reports.
	 */
	public static void setString(String key, String value) {
	}
}
