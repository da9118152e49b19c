/*
 * Applies a presence change for a Facebook account through the Facebook SDK, using the account's
 * stored token and expiry time. With a valid session and no status text, it only notifies
 * listeners. With text, it posts that text to the user's feed asynchronously and notifies
 * listeners only when the request completes. An invalid session logs a warning and notifies no
 * one.
 */
package cl.renvetor.service.xmpp.facebook;

import android.os.Bundle;

import cl.renvetor.service.xmpp.XmppAccount;
import cl.renvetor.service.xmpp.XmppException;
import cl.renvetor.service.xmpp.command.XmppPresenceCommand;
import cl.renvetor.service.xmpp.connection.XmppConnection;
import cl.renvetor.service.xmpp.core.XmppListenersNotifier;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.jalvatra.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class FacebookPresenceCommand extends XmppPresenceCommand {
	public FacebookPresenceCommand(XmppAccount account, int presence, String presenceStatus) {
		super(account, presence, presenceStatus);
	}

	@Override
	public void execute(
			XmppConnection connection, 
			final XmppListenersNotifier listeners) throws XmppException
	{
		Log.d(String.format("Facebook connection - sending presence: %d status: %s", mPresence, mPresenceStatus));
		
		Facebook fb = new Facebook("YOUR_FACEBOOK_APP_ID");
		fb.setAccessExpires(getAccount().getExpirationTime());
		fb.setAccessToken(getAccount().getToken());
		// Validity is judged from the token and expiry set just above.
		if(fb.isSessionValid()) {
			// Null or "" skips the network call, so listeners hear of the change at once.
			if(mPresenceStatus == null || mPresenceStatus.equals("")) {
				listeners.onMyPresenceChanged(getAccount(), mPresence, mPresenceStatus);
				return;
			}
				
			AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner(fb);
			Bundle params = new Bundle();
			params.putString("message", mPresenceStatus);
            // The runner performs the POST off the caller's thread, so execute returns before the
            // post finishes and listeners are notified from that callback.
            mAsyncRunner.request("me/feed", params, "POST", new AbstractRequestListener() {
				@Override
				public void onComplete(String response, Object state) {
					listeners.onMyPresenceChanged(getAccount(), mPresence, mPresenceStatus);
				}
            }, null);
		}
		else {
			Log.w("Seems that session token has expited!");
		}
		
	}

	@Override
	public String toString() {
		return String.format("Presence: %d Status: %s", mPresence, mPresenceStatus);
	}
	
	/**
	 * Every failure callback only logs, so a failed post never reaches the listeners and the
	 * presence change is not reported.
	 */
	private abstract class AbstractRequestListener implements AsyncFacebookRunner.RequestListener {
		
		 @Override
		 public abstract void onComplete(String response, Object state);

		 @Override
		 public void onIOException(IOException e, Object state) {
		        Log.e("Network Error:" + e.getMessage());
		 }

		 @Override
		 public void onFileNotFoundException(FileNotFoundException e,
		    Object state) {
			 Log.e("Resource not found:" + e.getMessage());
		 }

		 @Override
		 public void onMalformedURLException(MalformedURLException e,
		    Object state) {
			 Log.e("Invalid URL:" + e.getMessage());
		 }

		 @Override
		 public void onFacebookError(FacebookError e, Object state) {
		    Log.e("Facebook Error:" + e.getMessage());
		 }
	}
}
