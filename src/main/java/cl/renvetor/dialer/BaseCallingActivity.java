/*
 * Serves as the base for call screens: it subscribes to the SIP calls manager and relays each call
 * event, through an inner listener, to a protected hook that subclasses override. The hooks only
 * log by default, except onCalls, which posts to the activity's handler, replaces the local call
 * list and active call, calls onInitialCallsUpdated after the first snapshot, and calls
 * onCallsUpdated every time. Setup runs in order: onCreate prepares keyguard handling and the
 * proximity sensor, and the first window focus runs onInflateViews, onSetupViews and
 * onActivitySetup, which registers the listener, requests calls and fetches the audio manager.
 * onDestroy releases the wake lock, keyguard lock and listener, and static flags report whether a
 * calls screen is running or visible.
 */
package cl.renvetor.dialer;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;

import cl.renvetor.VippieApplication;
import cl.renvetor.contacts.ContactsActivity;
import cl.renvetor.features.balance.IBalanceHandler;
import cl.renvetor.util.KeyguardUtil;

import com.jalvatra.sip.ConferenceCall;
import com.jalvatra.sip.ISipAudioManager;
import com.jalvatra.sip.ISipCall;
import com.jalvatra.sip.ISipCallsManager;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class BaseCallingActivity extends Activity {            

	/**
	 * Static, so they reflect the last calls activity that changed them, and isRunning and
	 * isHidden can be read without an instance.
	 */
	private static boolean mRunning = false;
	private static boolean mHidden = true;
	/**
	 * Call waiting for a number from the dialer; it is static so whichever instance receives the
	 * ACTION_GET_NUMBER intent can read it, and it is cleared once handleNewIntent consumes it or
	 * onDestroy runs.
	 */
	protected static ISipCall sCallToTransfer;
	private ISipCallsManager mCallsManager;
	private ISipAudioManager mAudioManager;
	protected boolean mStartedInScreenLock;
	private PowerManager.WakeLock mWakeLock;
	private KeyguardManager.KeyguardLock mKeyguardLock;
    protected KeyguardUtil keyguard;
    private boolean mFirstShow;
    private ProximitySensor mProximitySensor;
    
    
    /**
     * Kept as one instance so the same object is registered, passed to requestCalls and later
     * unregistered in onDestroy.
     */
    private ISipCallsManager.SipCallsManagerListener mCallsManagerListener = new ISipCallsManager.SipCallsManagerListener() {
		@Override
		public void onOutgoingCall(final ISipCall call) {
			BaseCallingActivity.this.onOutgoingCall(call);
		}
		
		@Override
		public void onIncomingCall(final ISipCall call) {
			BaseCallingActivity.this.onIncomingCall(call);
		}
		
		@Override
		public void onCallRinging(final ISipCall call) {
			BaseCallingActivity.this.onCallRinging(call);
		}
		
		@Override
		public void onCallConfirmed(final ISipCall call) {
			BaseCallingActivity.this.onCallConfirmed(call);
		}
		
		@Override
		public void onCallEnded(final ISipCall call) {
			BaseCallingActivity.this.onCallEnded(call);
		}
		
		@Override
		public void onCallAudioMediaStateChanged(final ISipCall call, final int audioMediaState) {
			BaseCallingActivity.this.onAudioMediaStateChanged(call, audioMediaState);
		}

		@Override
		public void onCallMute(final ISipCall call, final boolean mute) {
			BaseCallingActivity.this.onCallMute(call, mute);
		}

		@Override
		public void onCallDTMF(final ISipCall call, final String digits) {
			BaseCallingActivity.this.onCallDTMF(call, digits);
		}
		
		@Override
		public void onCallVideoMediaStateChanged(final ISipCall call,
				final int videoMediaState) {
			BaseCallingActivity.this.onCallVideoMediaState(call, videoMediaState);			
		}

		@Override
		public void onCallRemoteVideoOffer(final ISipCall call) {
			 BaseCallingActivity.this.onCallRemoteVideoOffer(call);
		}
		
		@Override
		public void onActiveCallChanged(final ISipCall activeCall) {
			BaseCallingActivity.this.onActiveCallChanged(activeCall);
		}

		@Override
		public void onCallTransfer(final ISipCall call, final SipUri uri) {
			BaseCallingActivity.this.onCallTransfer(call, uri);
		}
		
		@Override
		public void onCallTransfer(final ISipCall call1, final ISipCall call2) {
			BaseCallingActivity.this.onCallTransfer(call1, call2);
		}

		@Override
		public void onConferenceStart(final ConferenceCall conference) {
			BaseCallingActivity.this.onConferenceStart(conference);
		}

		@Override
		public void onConferenceEnd(final ConferenceCall conference) {
			BaseCallingActivity.this.onConferenceEnd(conference);
		}
		
		@Override
		public void onError(final ISipCall uaCall) {
			BaseCallingActivity.this.onError(uaCall);
		}
		
		@Override
		public void onCalls(final ISipCall[] uaCalls, final ISipCall activeCall) {
			BaseCallingActivity.this.onCalls(uaCalls, activeCall);
		}
	};
	
	/**
	 * Both handlers are created with the activity, so posted work runs on the thread that
	 * constructed it.
	 */
	private Handler mHandler = new Handler();
	
	/**
	 * Snapshot of calls from the last onCalls; it is rewritten only inside the posted runnable.
	 */
	private List<ISipCall> mCalls = new ArrayList<ISipCall>();
	private ISipCall mActiveCall = null;
	/**
	 * Set just before requestCalls so the first onCalls after it is treated as the initial
	 * snapshot.
	 */
	private boolean mInitialCallsUpdate;
	
    Handler handler = new Handler();
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		Log.v("Calling.onCreate()");
		
		mRunning = true;
		
		super.onCreate(savedInstanceState);
		
        keyguard = new KeyguardUtil(this);
        mStartedInScreenLock = keyguard.isScreenLockEnabled();
        KeyguardUtil.addUnlockParams(this);
        mFirstShow = true;
        // This value, whether the keyguard restricts input at creation time, replaces the one read
        // from KeyguardUtil just above.
        mStartedInScreenLock = detectIfStartedInScreenLock();
        Log.v("BaseCallingActivity mStartedInScreenLock: " + mStartedInScreenLock);
        
        // Created here so the enable and disable calls, including the one in onPause, always have
        // a sensor.
        createProximitySensor();
	}
	
	private boolean detectIfStartedInScreenLock() {
		boolean result = false;
		
		KeyguardManager km = (KeyguardManager) this.getSystemService(Context.KEYGUARD_SERVICE);
		result = km.inKeyguardRestrictedInputMode();
		
		return result;
	}
	
	protected void onActivitySetup() {
		retrieveActiveCalls();
		setAudioManager();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		// Runs the setup chain only on the first focus gain, so views are inflated once the window
		// is shown and later focus changes do nothing.
		if (hasFocus && mFirstShow) {
			mFirstShow = false;
			
			this.onInflateViews();
			this.onSetupViews();
			this.onActivitySetup();
		}
	}

	protected void onInflateViews() {
	};

	protected void onSetupViews() {
	};
	
	private void createProximitySensor() {
		mProximitySensor = new ProximitySensor(this);
	}
	
	protected void enableProximitySensor() {
		mProximitySensor.setEnabled(true);
	}
	
	protected void disableProximitySensor() {
		mProximitySensor.setEnabled(false);
	}
	
	/**
	 * The listener is registered and the initial flag set before requestCalls, so the reply
	 * reaches onCalls as the initial update; if the request throws, the screen closes because it
	 * has no calls to show.
	 */
	protected void retrieveActiveCalls() {
		ISipManager sipManager = VippieApplication.getSipManager();
		mCallsManager = sipManager.getCallManager();		
		
		mCallsManager.registerListener(mCallsManagerListener);
		
		mInitialCallsUpdate = true;
		
		try {
			mCallsManager.requestCalls(mCallsManagerListener);
		}
		catch (ISipCallsManager.SipCallsManagerException e) {
			Log.w("BaseCallingActivity requestCalls error: " + e);
			this.finish();
		}
	}
	
	private void setAudioManager() {
		ISipManager sipManager = VippieApplication.getSipManager();
		mAudioManager = sipManager.getAudioManager();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onResume() {
		mHidden = false;
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
        // The sensor is turned off whenever the screen leaves the foreground.
        disableProximitySensor();
        
		mHidden = true;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		Log.v("Calling.onDestroy()");
		
        // Releases what enableWakeLock and disableKeyguard took; both calls do nothing if nothing
        // is held.
        disableWakeLock();
		enableKeyguard();
		
		if (mCallsManager != null) {
			mCallsManager.unregisterListener(mCallsManagerListener);
		}
		
		// Nulling the listener and managers after unregistering drops the references to the SIP
		// layer, and clearing sCallToTransfer keeps a pending transfer from outliving the screen.
		mCallsManagerListener = null;
		mCallsManager = null;
		mAudioManager = null;
		sCallToTransfer = null;
		
		mRunning = false;
		
		// Asks the balance feature to recheck after calls end; any exception is logged so
		// destruction still completes.
		refreshBalance();
		
		super.onDestroy();
	}
	
	private void refreshBalance() {
		try {
			IBalanceHandler bh = VippieApplication.getFeaturesManager().getBalanceHandler();
			
			if (bh != null) {
				bh.check(IBalanceHandler.OnAction.ON_FINISH_CALL);
			}
		}
		catch (Exception e) {
			Log.e("BaseCallingActivity error refresh balance: " + e);
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		Log.v("Calling.onNewIntent()");
		
		handleNewIntent(intent);
	    
		super.onNewIntent(intent);
	}
	
	private void handleNewIntent(Intent intent) {
		// Only ACTION_GET_NUMBER is handled: extra_number is parsed, given a host if it lacks one,
		// and used to transfer sCallToTransfer; the pending call is cleared even when no number
		// was supplied.
		if (intent.getAction() != null && intent.getAction().equals("ACTION_GET_NUMBER")) {
			String uri = intent.getStringExtra("extra_number");
			
			Log.v("Calling.onNewIntent() Transfering Call to number: " + uri);
			
			if (uri != null) {
				SipUri sipUri = SipUri.parse(uri);
				sipUri = VippieApplication.addHostIfMissing(sipUri);
				
				transferCall(sCallToTransfer, sipUri);
			}
			
			sCallToTransfer = null;
		}
	}
	
	@Override
	public void onBackPressed() {
		// While calls remain, the task goes to the background instead of finishing, so the calls
		// keep their screen.
		if (getCallsCount() <= 0) {
			finish();
		} else {
			moveTaskToBack(true);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Defaults to true so volume keys and keys accepted by isKeyHandled are consumed and never
		// reach the system.
		boolean result = true;
		
		switch (keyCode) {
		    case KeyEvent.KEYCODE_VOLUME_UP:
		    	// Volume keys adjust the SIP audio manager obtained in onActivitySetup rather than
		    	// the system stream.
		    	mAudioManager.incVolume();
		    	break;
		    	
		    case KeyEvent.KEYCODE_VOLUME_DOWN:
		    	mAudioManager.decVolume();
		    	break;
		    	
		    default:
		    	if (!isKeyHandled(keyCode)) {
		    		result = super.onKeyDown(keyCode, event);
		    	}
		    	break;
		}
		
		return result;
	}
	
	protected boolean isKeyHandled(int keyCode) {
		boolean result = false;
		
		switch (keyCode) {
		// Menu is swallowed by default; subclasses can override this to accept more keys.
		case KeyEvent.KEYCODE_MENU:
			result = true;
			break;
		}
		
		return result;
	}
	
	protected final ISipCallsManager getCallsManager() {
		return mCallsManager;
	}
	
	protected List<ISipCall> getCalls() {
		return mCalls;
	}
	
	protected final int getCallsCount() {
		return mCalls.size();
	}
	
	protected final int getConfirmedCallsCount() {
		int result = 0;
		
		for (ISipCall call : mCalls) {
			if (call.isConfirmed()) {
				++result;
			}
		}
		
		return result;
	}
	
	protected final int getConferenceCount() {
		int result = 0;
		
		for (ISipCall call : mCalls) {
			if (call.isConferenceCall()) {
				++result;
			}
		}
		
		return result;
	}
	
    protected final ISipAudioManager getAudioManager() {
    	return mAudioManager;
    }
    
	protected final ISipCall getActiveCall() {
		return mActiveCall;
	}
	
	/**
	 * Failures from the calls manager are only logged, so callers get no signal that the accept
	 * failed; endCall below behaves the same way.
	 */
	protected final void acceptCall(final ISipCall call, final boolean video) {
		try {
			mCallsManager.acceptCall(call, video);
		}
		catch (Exception e) {
			Log.e(e);
		}
	}
	
	protected final void endCall(final ISipCall call) {
		try {
			mCallsManager.endCall(call);
		}
		catch (Exception e) {
			Log.e(e);
		}
	}
	
	/**
	 * Only SipCallsManagerException is caught here, unlike acceptCall and endCall, which catch
	 * every exception.
	 */
	protected final void transferCall(final ISipCall call, final SipUri toUri) {
		Log.i("Calling.transferCall: " + call + " to " + toUri);
		
		try {
			mCallsManager.transferCall(call, toUri);
		}
		catch (ISipCallsManager.SipCallsManagerException e) {
			Log.e(e);
		}
	}
	
	protected final void transferCall(final ISipCall call1, final ISipCall call2) {
		Log.i("Calling.transferCall: " + call1 + " and " + call2);
		
		try {
			mCallsManager.transferCall(call1, call2);
		}
		catch (ISipCallsManager.SipCallsManagerException e) {
			Log.e(e);
		}
	}
	
	protected final void addCallFromDialer() {
        // Posted through the handler rather than started at once; CLEAR_TOP removes activities
        // above an existing DialerActivity in the task before it receives ACTION_ADD_CALL.
        handler.post(new Runnable() {
			
			@Override
			public void run() {
				final Intent intent =
						new Intent(BaseCallingActivity.this, DialerActivity.class)
						.setAction("ACTION_ADD_CALL")
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				
				startActivity(intent);
			}
		});
        
	}
	
	protected final void restoreDialer() {
        handler.post(new Runnable() {
			
			@Override
			public void run() {
				final Intent intent =
						new Intent(BaseCallingActivity.this, DialerActivity.class)
						.setAction("ACTION_GET_NUMBER")
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				
				startActivity(intent);
			}
		});
	}
	
	protected final void restoreContacts() {
		Intent intent = new Intent (this, ContactsActivity.class)
				.setAction("ACTION_RESTORE")
				.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		
		startActivity(intent);
	}
	
	/**
	 * First half of a transfer: the call is stored and the dialer is opened with
	 * ACTION_GET_NUMBER, and a later ACTION_GET_NUMBER intent carrying extra_number completes the
	 * transfer in handleNewIntent.
	 */
	protected final void getNumberFromDialerAndTransferCall(ISipCall call) {		
		BaseCallingActivity.sCallToTransfer = call;
		Intent intent = new Intent(this, DialerActivity.class).setAction("ACTION_GET_NUMBER")
				.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		
		startActivity(intent);
	}
	
	/**
	 * The event hooks from here on only log; subclasses override them to react to call events.
	 */
	protected void onOutgoingCall(final ISipCall call) {
		Log.i("SipCallsManagerListener.onOutgoingCall: " + call);
	}
	
	protected void onIncomingCall(final ISipCall call) {
		Log.i("SipCallsManagerListener.onIncomingCall: " + call);
	}
	
	protected void onCallRinging(final ISipCall call) {
		Log.i("SipCallsManagerListener.onCallRinging: " + call);
	}
	
	protected void onCallConfirmed(final ISipCall call) {
		Log.i("SipCallsManagerListener.onCallConfirmed: " + call);
	}
	
	protected void onCallEnded(final ISipCall call) {
		Log.i("SipCallsManagerListener.onCallEnded: " + call);
	}
	
	protected void onAudioMediaStateChanged(final ISipCall call, final int mediaState) {
		Log.i("SipCallsManagerListener.onMediaStateChanged: " + call + " mediaState=" + mediaState);
	}
	
	protected void onCallMute(final ISipCall call, final boolean mute) {
		Log.i("SipCallsManagerListener.onCallMute: " + call + " mute=" + mute);
	}
	
	protected void onCallDTMF(final ISipCall call, final String digits) {
		Log.i("SipCallsManagerListener.onCallDTMF: " + call + " digits=" + digits);
	}
	
	protected void onCallVideoMediaState(ISipCall call, int videoMediaState) {
		Log.i("SipCallsManagerListener.onCallVideoMediaState: " + call +
				" video=" + videoMediaState);
	}
	
	protected void onCallRemoteVideoOffer(ISipCall call) {
		Log.i("SipCallsManagerListener.onCallRemoteVideoOffer: " + call);
	}
	
	protected void onActiveCallChanged(final ISipCall activeCall) {
		Log.v("SipCallsManagerListener.onActiveCallChanged: " + activeCall);
	}
	
	protected void onCallTransfer(final ISipCall call, final SipUri toUri) {
		Log.v("SipCallsManagerListener.onCallTransfer: " + call + " to " + toUri);
	}
	
	protected void onCallTransfer(final ISipCall call1, final ISipCall call2) {
		Log.v("SipCallsManagerListener.onCallTransfer: " + call1 + " and " + call2);
	}
	
	protected void onConferenceStart(final ConferenceCall conference) {
		Log.v("SipCallsManagerListener.onConferenceStart: " + conference);
	}

	protected void onConferenceEnd(final ConferenceCall conference) {
		Log.v("SipCallsManagerListener.onConferenceEnd: " + conference);
	}
	
	protected void onError(final ISipCall call) {
		Log.e("SipCallsManagerListener.onError: " + call);
	}
	
	protected void onCalls(final ISipCall[] calls, final ISipCall active) {
		// Posted so that the list and active call change on the handler's thread; the array's
		// elements are copied into mCalls, so later changes to the array do not alter the list.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Log.v(String.format("SipCallsManagerListener.onCalls: %s active:%s", Arrays.toString(calls), active));
				
				mCalls.clear();
				for(ISipCall call : calls) {
					mCalls.add(call);
				}
				
				mActiveCall = active;
				
				// Only the first snapshot after retrieveActiveCalls triggers the initial hook,
				// while onCallsUpdated runs for every snapshot, that one included.
				if (mInitialCallsUpdate) {
					mInitialCallsUpdate = false;
					
					onInitialCallsUpdated(calls, active);
				}
				
				onCallsUpdated(calls, active);
			}
		});
	}
	
	/**
	 * The launch intent is handled only now, once calls are known, so a pending transfer runs
	 * against the registered calls manager; with zero calls the screen closes.
	 */
	protected void onInitialCallsUpdated(final ISipCall[] calls, final ISipCall active) {
		handleNewIntent(getIntent());
    	
		if (getCallsCount() == 0) {
        	this.finish();
        }
	}
	
	protected void onCallsUpdated(final ISipCall[] calls, final ISipCall active) {
	}
	
	public final static boolean isRunning() {
		return mRunning;
	}
	
	public final static boolean isHidden() {
		return mHidden;
	}
	
	/**
	 * Has the View-argument signature of an XML onClick handler and does nothing.
	 */
	public final void nop(final View v) {
	}
	
	protected void enableWakeLock() {
		// Acquired at most once until disableWakeLock; FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP
		// keeps the screen on and turns it on when acquired, and failures are logged rather than
		// thrown.
		if(mWakeLock == null) {
			Log.d("Calling: acquiring WakeLock");
			try	{
				PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
				mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "Vippie");
				mWakeLock.acquire();
				Log.i("Calling: acquired WakeLock");
			}
			catch (Exception e) {
				Log.w("Calling: error acquiring WakeLock: " + e);
			}
		}
	}
	
	protected void disableWakeLock() {
		if(mWakeLock != null){
			Log.d("Calling: Releasing WakeLock");
			try {
				mWakeLock.release();
				Log.i("Calling: Released WakeLock");
			}
			catch (Exception e) {
				Log.w("Calling: error releasing WakeLock: " + e);
			}
			// Cleared even if release threw, so the next enableWakeLock creates a fresh lock.
			mWakeLock = null;
		}
	}
	
	protected void enableKeyguard() {
		// Re-enabling drops the lock so disableKeyguard can take a new one later; with no lock
		// held this does nothing.
		if (mKeyguardLock != null) {
			mKeyguardLock.reenableKeyguard();
			mKeyguardLock = null;
		}
	}
	
	protected void disableKeyguard() {
		// Only one keyguard lock is held at a time, so repeated calls keep the keyguard disabled
		// without creating new locks.
		if (mKeyguardLock == null) {
			KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
			mKeyguardLock = km.newKeyguardLock("Vippie");
			mKeyguardLock.disableKeyguard();
		}
	}
}
