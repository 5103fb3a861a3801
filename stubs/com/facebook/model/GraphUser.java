/* Stand-in for the Facebook Android SDK 3 (sign-in service): a Graph user. */
package com.facebook.model;

public interface GraphUser {
	String getId();

	String getName();

	String getUsername();
}
