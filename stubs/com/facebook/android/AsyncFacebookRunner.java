/*
 * Stand-in for the Facebook Android SDK's request runner (com.facebook.android.AsyncFacebookRunner),
 * which is not part of this build: it has only the members the app calls. There is no Facebook
 * service to reach, so every request fails through the listener's onIOException, called before
 * the method returns.
 */
package com.facebook.android;

import android.content.Context;
import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class AsyncFacebookRunner {

	private final Facebook mFacebook;

	public AsyncFacebookRunner(Facebook facebook) {
		mFacebook = facebook;
	}

	/**
	 * Drops the local session, then fails like any request.
	 */
	public void logout(Context context, RequestListener listener) {
		mFacebook.setAccessToken(null);
		mFacebook.setAccessExpires(0);
		fail("auth.expireSession", listener, null);
	}

	public void request(String graphPath, Bundle parameters, RequestListener listener) {
		request(graphPath, parameters, "GET", listener, null);
	}

	public void request(String graphPath, Bundle parameters, String httpMethod, RequestListener listener, Object state) {
		fail(graphPath, listener, state);
	}

	private void fail(String path, RequestListener listener, Object state) {
		// The SDK runs each request on a new thread and passes the service's reply to the
		// listener. This stub reaches no service and calls onIOException on the caller's thread.
		listener.onIOException(new IOException("Facebook service not available: " + path), state);
	}

	public static interface RequestListener {

		void onComplete(String response, Object state);

		void onIOException(IOException e, Object state);

		void onFileNotFoundException(FileNotFoundException e, Object state);

		void onMalformedURLException(MalformedURLException e, Object state);

		void onFacebookError(FacebookError e, Object state);
	}
}
