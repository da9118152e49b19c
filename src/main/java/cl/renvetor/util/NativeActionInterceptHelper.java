/*
 * Catches native call intents, recognizes SMS send actions, and redirects an intercepted call to
 * the app's SIP stack. The call URI taken from an intent is stored in mCallInterceptUri and a
 * handler message is posted. The handler places the call at once if SIP is registered; otherwise
 * it attaches a SipManager listener and waits. A successful registration result posts a second
 * message, which places the call and then clears both the URI and the listener. A closed
 * connection or failed registration clears them without calling. The stored URI is the only shared
 * state, so a new intercept overwrites one that is still pending.
 */
package cl.renvetor.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import cl.renvetor.VippieApplication;

import com.jalvatra.sip.ISipManager;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

/**
 * Klasse zum Abfangen von Call-Requests bzw. zu Send-Requests (sms_body)
 */
public class NativeActionInterceptHelper {
	
	/**
	 * These are the actions matched by isCallInterceptAction;
	 * handleCallInterceptFromIntentIfProvided ignores an intent with any other action.
	 */
	public static final String[] CALL_INTERCEPT_ACTIONS = new String[] { "android.intent.action.CALL_PRIVILEGED",
		"android.intent.action.CALL_DIAL" };
	public static final String[] SMS_INTERCEPT_ACTIONS = new String[] { Intent.ACTION_SENDTO,
		Intent.ACTION_SEND };	
	
	/**
	 * The first code tries the call and may start waiting for registration; the second is the
	 * final attempt after registration, and it always cleans up.
	 */
	private static final int MSG_MAKE_INTERCEPTED_CALL = 7;
	private static final int MSG_MAKE_INTERCEPTED_CALL_AFTER_REGISTER = 8;
	
	private Context mContext;
	private String mCallInterceptUri;
	public static final String KEY_SMS_BODY = "sms_body";
	
	public NativeActionInterceptHelper(Context context) {
		this.mContext = context;
	}
	

	private void scheduleInterceptedCallMake() {
		handler.sendEmptyMessage(MSG_MAKE_INTERCEPTED_CALL);
	}
	
	private void scheduleInterceptedCallMakeAfterRegistration() {
		handler.sendEmptyMessage(MSG_MAKE_INTERCEPTED_CALL_AFTER_REGISTER);
	}
	
	/**
	 * Drops the pending URI and detaches the listener, which ends any wait; a message handled
	 * afterwards finds a null number and does nothing.
	 */
	private void clean() {
		mCallInterceptUri = null;
		unregisterSipManagerListener();
	}
	
	private void waitUntilRegistered() {
		Log.d("NativeActionInterceptHelper waiting until register");
		// The listener is attached before the registered check, so a registration that completes
		// between the two is still seen, either by the check or by the callback.
		registerSipManagerListener();

		// Check if SIP is registered in the meantime, if yes -> call make
		if (VippieApplication.getSipManager().isRegistered()) {
			scheduleInterceptedCallMakeAfterRegistration();
		}
	}
	
	/**
	 * The handler is bound to the looper of the thread that constructs this helper, so both
	 * message kinds read mCallInterceptUri on that thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_MAKE_INTERCEPTED_CALL:
				try {
					String number = mCallInterceptUri;
					Log.d("NativeActionInterceptHelper making call registration: " + number);

					if (number != null) {
						// Perform call on SIP.
						// Only if SIP net + account connected.
						if (VippieApplication.getSipManager().isRegistered()) {
							makeInterceptedCall(number);
						} else {
							// Wait for registration...
							waitUntilRegistered();
						}
					}
				} catch (Exception e) {
					Log.w("NativeActionInterceptHelper Error while handling call interception: " + e);
					// On any exception the wait is abandoned and the pending URI is dropped.
					clean();
				}
				break;

			case MSG_MAKE_INTERCEPTED_CALL_AFTER_REGISTER:
				try {
					String number = mCallInterceptUri;
					Log.d("NativeActionInterceptHelper making call after registration: " + number);

					if (number != null) {
						if (VippieApplication.getSipManager().isRegistered()) {
							makeInterceptedCall(number);
						}
					}
				} catch (Exception e) {
					Log.w("NativeActionInterceptHelper Error while handling call interception: " + e, e);
				}
				// Cleanup runs whether or not the call was placed, so each intercepted URI gets at
				// most one attempt after registration.
				clean();				
				break;

			default:
				break;
			}
		}
	};
	
	private void registerSipManagerListener() {
		VippieApplication.getSipManager().registerListener(sipManagerListener);
	}
	
	private void unregisterSipManagerListener() {
		VippieApplication.getSipManager().unregisterListener(sipManagerListener);
	}
	
	private ISipManager.SipManagerListener sipManagerListener = new ISipManager.SipManagerListener() {

		@Override
		public void onClose(ISipManager ua) {
			// A closed SIP manager cancels the pending call.
			Log.d("NativeActionInterceptHelper registration failed, intercepted call cancelled");
			clean();
		}

		@Override
		public void onOpen(ISipManager ua) {
		}

		@Override
		public void onReady(ISipManager ua) {
			
		}

		@Override
		public void onRegistrationStarted(ISipManager ua) {
		}

		@Override
		public void onRegistrationResult(ISipManager ua, int code,int codeBefore, String[] rply) {
			// Only a change into 200 starts the call: for example, codeBefore 401 with code 200
			// schedules it. Any other result, including 200 following 200, cancels the pending
			// call.
			if (code == 200 && codeBefore != 200) {
				scheduleInterceptedCallMakeAfterRegistration();
			} else {
				Log.d("NativeActionInterceptHelper registration failed, intercepted call cancelled");
				clean();
			}
		}
	};
	
	private void makeInterceptedCall(String number) {
		// The raw number is normalized into a full URL and parsed into a SipUri for handleNumber;
		// the SipUri is recycled once the number has been handled.
		String fullUrl = VippieApplication.normalizeNumber(number);
		SipUri uri = SipUri.parse(fullUrl);
		VippieApplication.handleNumber(mContext, uri, 1);
		uri.recycle();
	}
	
	/**
	 * Examines startIntent and adds to newIntent data needed to re-perform that intent
	 * 
	 * @param startIntent
	 * @param newIntent
	 */
	public static void extractDataFromStartIntent(Intent startIntent, Intent newIntent) {
		// Intents relaunched from the recent-apps list are not copied, so reopening the app from
		// history does not repeat an old call or send request.
		if (!isStartedFromHistory(startIntent)) {
			if (startIntent.getAction() != null) {
				newIntent.setAction(startIntent.getAction());
			}

			if (startIntent.getData() != null) {
				newIntent.setData(startIntent.getData());
			}

			if (startIntent.getExtras() != null) {
				newIntent.putExtras(startIntent.getExtras());
			}
		}
	}
	
	private static boolean isStartedFromHistory(Intent startIntent) {
		return (startIntent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;
	}
	

	public void handleCallInterceptFromIntentIfProvided(Intent newIntent) {
		String action = newIntent.getAction();
		Uri data = newIntent.getData();
			
		if (isCallInterceptAction(action) && data != null) {
			// The URI is decoded before it is stored, so for example tel:%2B1234 becomes
			// tel:+1234.
			String uriStr = Uri.decode(data.toString());
			handleCallIntercept(uriStr);
		}
	}

	private void handleCallIntercept(String uri) {
		this.mCallInterceptUri = uri;
		scheduleInterceptedCallMake();
	}
	
	public static boolean isCallInterceptAction(String action) {
		// A null action never matches; otherwise the comparison is an exact, case-sensitive string
		// match.
		if(action != null) {
			for(String a : CALL_INTERCEPT_ACTIONS) {
				if(a.equals(action)) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	public static boolean isSmsInterceptAction(String action) {
		if(action != null) {
			for(String a : SMS_INTERCEPT_ACTIONS) {
				if(a.equals(action)) {
					return true;
				}
			}
		}
		
		return false;
	}
}
