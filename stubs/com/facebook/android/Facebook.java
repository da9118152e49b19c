/*
 * Stand-in for the Facebook Android SDK's sign-in client (com.facebook.android.Facebook), which
 * is not part of this build: it has only the members the app calls and never signs anyone in.
 * authorize ends in the listener's onError; the session holds only what setAccessToken and
 * setAccessExpires put in it.
 */
package com.facebook.android;

import android.app.Activity;
import android.os.Bundle;

public class Facebook {

	public static final int FORCE_DIALOG_AUTH = -1;

	private final String mAppId;

	private String mAccessToken;

	private long mAccessExpires;

	public Facebook(String appId) {
		mAppId = appId;
	}

	/**
	 * Sign-in is not available here: the listener is told so through onError.
	 */
	public void authorize(Activity activity, String[] permissions, int activityCode, DialogListener listener) {
		// The SDK's authorize starts single sign-on or the sign-in dialog. This stub ignores the
		// activity, the permissions and the code, and calls onError at once on the caller's
		// thread.
		listener.onError(new DialogError("Facebook sign-in is not available (app " + mAppId + ")"));
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public long getAccessExpires() {
		return mAccessExpires;
	}

	public void setAccessToken(String token) {
		mAccessToken = token;
	}

	public void setAccessExpires(long time) {
		mAccessExpires = time;
	}

	/**
	 * A token is held and its expiry time (0 meaning none) has not passed.
	 */
	public boolean isSessionValid() {
		return mAccessToken != null && (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
	}

	public static interface DialogListener {

		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}
}
