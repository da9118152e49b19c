/*
 * Stand-in for the Facebook Android SDK's dialog error (com.facebook.android.DialogError), which
 * is not part of this build: the sign-in dialog could not be completed.
 */
package com.facebook.android;

public class DialogError extends Throwable {

	private static final long serialVersionUID = 1L;

	/**
	 * The SDK's DialogError constructor also takes an error code and a failing URL; this stub
	 * keeps only the message.
	 */
	public DialogError(String message) {
		super(message);
	}
}
