/* Stand-in for the Facebook Android SDK 3 (sign-in service): the error of an operation the user canceled. */
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {
	public FacebookOperationCanceledException(String message) {
		super(message);
	}
}
