/* Stand-in for the Facebook Android SDK 3 (sign-in service): its error type. */
package com.facebook;

public class FacebookException extends RuntimeException {
	public FacebookException(String message) {
		super(message);
	}
}
