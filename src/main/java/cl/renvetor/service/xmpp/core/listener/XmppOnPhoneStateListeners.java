/*
 * Mirrors phone and SIP call activity into the user's XMPP presence. The constructor registers a
 * SIP call listener and a telephony call-state listener, and both feed changeMyPresenceOn. A
 * ringing, offhook or incoming call, or a started conference, sets do-not-disturb. An ended or
 * failed call, an ended conference or an idle phone sets available. Only accounts whose stored
 * presence is available or away are switched, so any other presence the user chose is left alone;
 * close unregisters both listeners.
 */
package cl.renvetor.service.xmpp.core.listener;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import cl.renvetor.VippieApplication;
import cl.renvetor.service.xmpp.XmppAccount;
import cl.renvetor.service.xmpp.XmppException;
import cl.renvetor.service.xmpp.XmppPresence;
import cl.renvetor.service.xmpp.core.XmppAccountHandler;
import cl.renvetor.service.xmpp.core.XmppManager;

import com.jalvatra.sip.ConferenceCall;
import com.jalvatra.sip.ISipCall;
import com.jalvatra.sip.ISipCallsManager;
import com.jalvatra.sip.SipCallsManagerListenerStub;
import com.jalvatra.util.Log;

import java.util.Map;

public class XmppOnPhoneStateListeners {
	private final XmppManager mXmppManager;
	private OnSipCallListeners mSipListener = null;
	private OnNativePhoneListener mNativeCallListener = null;
	private ISipCallsManager mCallManager;
	private TelephonyManager mTelManager;
	
	public XmppOnPhoneStateListeners(XmppManager xmppManager) {
		mXmppManager = xmppManager;

		mSipListener = new OnSipCallListeners();
		mCallManager = VippieApplication.getSipManager().getCallManager();
		// Listening starts as soon as the object is constructed, and close is the only place that
		// undoes it.
		mCallManager.registerListener(mSipListener);
		
		mTelManager = (TelephonyManager) VippieApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		mNativeCallListener = new OnNativePhoneListener();
		mTelManager.listen(mNativeCallListener, PhoneStateListener.LISTEN_CALL_STATE);
	}
	
	private class OnSipCallListeners extends SipCallsManagerListenerStub {
		@Override
		public void onOutgoingCall(ISipCall call) {
			// presence is changed once the call is ringing
		}

		@Override
		public void onIncomingCall(ISipCall call) {
			changeMyPresenceOnBusy();
		}
		
		@Override
		public void onCallRinging(ISipCall call) {
			changeMyPresenceOnBusy();
		}

		@Override
		public void onCallEnded(ISipCall call) {
			changeMyPresenceOnAvaiable();
		}

		@Override
		public void onConferenceStart(ConferenceCall conference) {
			changeMyPresenceOnBusy();
		}

		@Override
		public void onConferenceEnd(ConferenceCall conference) {
			changeMyPresenceOnAvaiable();
		}
		
		@Override
		public void onError(ISipCall call) {
			// A failed call is treated like an ended one and restores availability.
			changeMyPresenceOnAvaiable();
		}
	}
	
	private class OnNativePhoneListener extends PhoneStateListener {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
			
			// Any other state value leaves presence unchanged.
			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:
				changeMyPresenceOnAvaiable();
				break;
			case TelephonyManager.CALL_STATE_RINGING:
			case TelephonyManager.CALL_STATE_OFFHOOK:
				changeMyPresenceOnBusy();
				break;
			}
		}
	}
	
	private void changeMyPresenceOnBusy() {
		changeMyPresenceOn(XmppPresence.PRESENCE_DO_NOT_DISTURB);
	}
	
	private void changeMyPresenceOnAvaiable() {
		changeMyPresenceOn(XmppPresence.PRESENCE_AVAILABLE);
	}
	
	// Only accounts currently in presence 2 or 3 are switched
	private void changeMyPresenceOn(int presence) {
		Map<XmppAccount, XmppAccountHandler> map = mXmppManager.getActiveAccountHandlers();
		// A failure to send for one account is logged, and the loop continues with the remaining
		// accounts.
		for (Map.Entry<XmppAccount, XmppAccountHandler> entry : map.entrySet()) {
			XmppAccountHandler handler = entry.getValue();
			int currPresence = entry.getKey().getPresence();
			switch (currPresence) {
			// Example: an account stored as away gets a native call going offhook, so
			// sendMyPresence(PRESENCE_DO_NOT_DISTURB, null) is called for it.
			case XmppPresence.PRESENCE_AVAILABLE:
			case XmppPresence.PRESENCE_AWAY:
				try {
					// The null status means no status text goes with the change; for a Facebook
					// account, FacebookPresenceCommand then skips posting and notifies listeners
					// directly.
					handler.sendMyPresence(presence, null);
				} catch (XmppException e) {
					Log.w("XmppOnPhoneStateListeners.changeMyPresenceOn Problem with sending presence", e);
				}
				break;
			default:
				break;
			}
		}

	}
	
	/**
	 * Stops both event sources; after this, calls no longer change presence.
	 */
	public void close() {
		mCallManager.unregisterListener(mSipListener);
		mTelManager.listen(mNativeCallListener, PhoneStateListener.LISTEN_NONE);
	}
}
