/*
 * Stand-in for the Facebook Android SDK's error type (com.facebook.android.FacebookError), which
 * is not part of this build: an error reported by the Facebook service.
 */
package com.facebook.android;

public class FacebookError extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * The SDK's FacebookError can also carry an error type and code; this stub keeps only the
	 * message.
	 */
	public FacebookError(String message) {
		super(message);
	}
}
