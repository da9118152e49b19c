/*
 * Connects broadcasts from the SIP service to the inherited call-management logic, and turns
 * manager requests into operations on SipCall objects. Two static receivers find the manager
 * through VippieApplication: one reacts to GSM phone-state changes and the other builds and
 * schedules incoming calls. Four instance receivers are registered in open() and unregistered in
 * close(). They turn call-state, audio-media, video-media and remote-video-offer broadcasts into
 * handler objects, which they pass to the inherited scheduleCallStateChange along with the call
 * id. The on* overrides start the calling activity, switch audio between ringing and normal
 * through AudioController, and pass the rest to SipCall or the service.
 */
package cl.renvetor.sip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.TelephonyManager;

import cl.renvetor.VippieApplication;

import com.jalvatra.audio.AudioController;
import com.jalvatra.sip.AbstractSipCall;
import com.jalvatra.sip.AbstractSipCallsManager;
import com.jalvatra.sip.ISipCall;
import com.jalvatra.sip.ISipCall.SipCallException;
import com.jalvatra.sip.ISipCallsManager.SipCallsManagerException;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;
import com.jalvatra.util.Uri;

import java.util.Calendar;

public class SipCallsManager extends AbstractSipCallsManager {

	/**
	 * Holds no manager reference of its own and looks it up on each broadcast, so it also works
	 * when no instance exists. It does nothing while the SIP manager has no call manager.
	 */
	public static class PhoneStateChangedReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Both casts assume the application's manager and call manager are this package's
			// classes. Any other implementation fails here with ClassCastException.
			SipManager sipManager = (SipManager) VippieApplication.getSipManager();
			SipCallsManager callsManager = (SipCallsManager) sipManager.getCallManager();
			if (callsManager != null) {
				callsManager.scheduleGsmCallStateChange();
			}
		}

	}

	/**
	 * Unlike the phone-state receiver, this one calls sipManager.open() before getCallManager and
	 * does not check the result for null. The call is created, given the service's id and initial
	 * state, and only then scheduled.
	 */
	public static class IncommingCallReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The extras bundle must be present. Absent keys read as 0, null and false.
			int callId = intent.getExtras().getInt("EXTRA_CALL_ID");
			String uri = intent.getExtras().getString("EXTRA_URI");
			boolean isVideoRequested = intent.getExtras().getBoolean("EXTRA_IS_VIDEO_CALL_REQUESTED");
			Log.v("SipCallsManager: IncommingCallReceiver: id = " + callId + " uri = " + uri + " isVideoRequested = " + isVideoRequested);

			SipManager sipManager = (SipManager) VippieApplication.getSipManager();
			sipManager.open();
			SipCallsManager callsManager = (SipCallsManager) sipManager.getCallManager();

			SipUri sipUri = SipUri.parse(uri);

			android.util.Log.d("TEST", "Creating incoming call");
			SipCall call = (SipCall) callsManager.createCall(sipUri, ISipCall.Type.INCOMING, isVideoRequested);
			// setId runs before scheduling so the call carries the service's id, the same value
			// that later state broadcasts send as EXTRA_CALL_ID.
			call.setId(callId);
			call.setPJSipState(2);

			try {
				// A scheduling failure is logged and not rethrown, so onReceive always returns
				// normally.
				callsManager.scheduleIncomingCall(call);
			} catch (SipCallsManagerException e) {
				Log.w("IncomingCallReceiver error scheduling incoming call: " + e);
			}
		}
	}

	/**
	 * The entry is stamped with the current time. Any exception from the call log is logged and
	 * swallowed, so callers such as onRejectCall never fail because of logging.
	 */
	private static void saveToCallLog(SipUri uri, int direction, int duration) {
		Log.d("SipCallsManager - saving call to call log: " + uri);

		try {
			VippieApplication.getCallLog().add(uri, direction, 0, Calendar.getInstance().getTime());
		} catch (Exception e) {
			Log.e("SipCallsManager - error saving to call log: " + e);
		}
	}

	/**
	 * Maps TelephonyManager states as follows: IDLE to NONE, OFFHOOK to IN_PROGRESS, RINGING to
	 * RINGING. Any other value keeps the NONE default.
	 */
	@Override
	public int getGsmCallState() {
		int result = ISipCall.GsmCall.NONE;
		TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		int state = tm.getCallState();
		switch (state) {
		case TelephonyManager.CALL_STATE_IDLE:
			result = ISipCall.GsmCall.NONE;
			break;
		case TelephonyManager.CALL_STATE_OFFHOOK:
			result = ISipCall.GsmCall.IN_PROGRESS;
			break;
		case TelephonyManager.CALL_STATE_RINGING:
			result = ISipCall.GsmCall.RINGING;
			break;
		}
		return result;
	}

	/**
	 * Compares by equals against the current profile's own SIP URI. The argument must be non-null
	 * because equals is called on it.
	 */
	private boolean isMyUri(Uri uri) {
		Uri myUri = VippieApplication.getSipManager().getSipProfile().getSipUri();
		return uri.equals(myUri);
	}

	private static final String ACTION_PREFIX = "cl.renvetor.";

	/**
	 * These actions are the activity-start intents used by onIncomingCall, onOutgoingCall and
	 * getDefaultCallingActivityStartIntent.
	 */
	public static final String ACTION_SIP_INCOMING_CALL = ACTION_PREFIX + "ACTION_SIP_INCOMING_CALL";

	public static final String ACTION_SIP_OUTGOING_CALL = ACTION_PREFIX + "ACTION_SIP_OUTGOING_CALL";

	/**
	 * Registered for CALLSTATE_CHANGED in open(). It changes no call directly: state, status and
	 * status text are packed into a handler, and scheduleCallStateChange applies it to the call
	 * with that id.
	 */
	private BroadcastReceiver mCallstateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context c, Intent intent) {
			int callId = intent.getExtras().getInt("EXTRA_CALL_ID");
			int callState = intent.getExtras().getInt("EXTRA_CALLSTATE");
			int status = intent.getExtras().getInt("EXTRA_STATUS");
			String statusInfo = intent.getExtras().getString("EXTRA_STATUS_INFO");
			Log.v("SipCallsManager: CallstateReceiver: id=" + callId + " state=" + callState + " status=" + status + " "
					+ statusInfo);
			scheduleCallStateChange(callId, new SipCallPjSipStateChangeHandler(callState, status, statusInfo));
		}
	};

	/**
	 * Captures the broadcast values at receive time. handleStateChange writes the state first and
	 * then the last status into the call, which must be a SipCall or the cast throws.
	 */
	private class SipCallPjSipStateChangeHandler implements ISipCallStateChangeHandler {
		private int mCallState;
		private int mStatus;
		private String mStatusInfo;

		public SipCallPjSipStateChangeHandler(int callState, int status, String statusInfo) {
			mCallState = callState;
			mStatus = status;
			mStatusInfo = statusInfo;
		}

		@Override
		public void handleStateChange(ISipCall call) {
			Log.v(String.format("SipCallsManager: handleStateChange call:%s pjsipState=%s status:%d info:%s", call,
					SipCall.getPjsipStateDescription(mCallState), mStatus, mStatusInfo));
			SipCall sipCall = (SipCall) call;
			sipCall.setPJSipState(mCallState);
			sipCall.setPJSipLastStatus(mStatus);
		}
	}

	/**
	 * Registered for MEDIASTATE_CHANGED in open(). It defers the audio media state to a handler
	 * for the given call id.
	 */
	private BroadcastReceiver mAudioMediaStateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context c, Intent intent) {
			int callId = intent.getExtras().getInt("EXTRA_CALL_ID");
			int audioMediaState = intent.getExtras().getInt("EXTRA_AUDIO_MEDIA_STATE");
			scheduleCallStateChange(callId, new SipCallMediaStateChangeHandler(audioMediaState));
		}
	};

	private class SipCallMediaStateChangeHandler implements ISipCallStateChangeHandler {
		private int mAudioMediaState;

		public SipCallMediaStateChangeHandler(int mediaState) {
			mAudioMediaState = mediaState;
		}

		@Override
		public void handleStateChange(ISipCall call) {
			// The state is stored before the switch, so even a value outside the known MediaState
			// constants reaches the call. The switch only picks a log label, which stays empty for
			// unknown values.
			SipCall sipCall = (SipCall) call;
			sipCall.setAudioMediaState(mAudioMediaState);
			String callMediaState = "";

			switch (mAudioMediaState) {
			case ISipCall.MediaState.NONE:
				callMediaState = "NONE";
				break;
			case ISipCall.MediaState.ACTIVE:
				callMediaState = "ACTIVE";
				break;
			case ISipCall.MediaState.HOLD_LOCAL:
				callMediaState = "LOCAL_HOLD";
				break;
			case ISipCall.MediaState.HOLD_REMOTE:
				callMediaState = "REMOTE_HOLD";
				break;
			case ISipCall.MediaState.ERROR:
				callMediaState = "ERROR";
				break;
			}

			Log.v(String.format("SipCallsManager: handleAudioMediaStateChange call:%s (Audio = %s)", call, callMediaState));
		}
	}


	/**
	 * Registered for VIDEOMODE_CHANGED in open(). It reads the video media state as an int stored
	 * under EXTRA_IS_VIDEO_CALL_REQUESTED.
	 */
	private BroadcastReceiver mVideoMediaStateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context c, Intent intent) {
			int callId = intent.getExtras().getInt("EXTRA_CALL_ID");
			int videoMediaState = intent.getExtras().getInt("EXTRA_IS_VIDEO_CALL_REQUESTED");
			scheduleCallStateChange(callId, new SipCallVideoChangeHandler(videoMediaState));			
		}
	};

    private class SipCallVideoChangeHandler implements ISipCallStateChangeHandler {
        private int mVideoMediaState;

        public SipCallVideoChangeHandler(int videoMode) {
			mVideoMediaState = videoMode;
        }

        @Override
        public void handleStateChange(ISipCall call) {
            SipCall sipCall = (SipCall) call;
            // As with audio, the state is set before the switch, and the switch only labels the
            // log line.
            sipCall.setVideoMediaState(mVideoMediaState);
			String callMediaState = "";

			switch (mVideoMediaState) {
			case ISipCall.MediaState.NONE:
				callMediaState = "NONE";
				break;
			case ISipCall.MediaState.ACTIVE:
				callMediaState = "ACTIVE";
				break;
			case ISipCall.MediaState.HOLD_LOCAL:
				callMediaState = "LOCAL_HOLD";
				break;
			case ISipCall.MediaState.HOLD_REMOTE:
				callMediaState = "REMOTE_HOLD";
				break;
			case ISipCall.MediaState.ERROR:
				callMediaState = "ERROR";
				break;
			}
			
            Log.v(String.format("SipCallsManager: handleVideoMediaStateChange call:%s (Video = %s)", call, callMediaState));
        }
    }

    /**
     * Registered for INTENT_REMOTE_VIDEO_OFFER. It carries only the call id, and the handler
     * passes the offer to the call.
     */
    private BroadcastReceiver mRemoteVideoOfferReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context c, Intent intent) {
			int callId = intent.getExtras().getInt("EXTRA_CALL_ID");
			scheduleCallStateChange(callId, new SipCallNotifyRemoteVideoOfferHandler());
		}
	};

    private class SipCallNotifyRemoteVideoOfferHandler implements ISipCallStateChangeHandler {
		@Override
		public void handleStateChange(ISipCall call) {
			SipCall sipCall = (SipCall) call;
			sipCall.notifyRemoteVideoOffer();
			Log.v(String.format("SipCallsManager: handleRemoteVideoOffer call:%s", call));
		}
	}

	/**
	 * This context serves for the telephony service lookup, receiver registration and activity
	 * starts.
	 */
	private Context mContext;
	/**
	 * Fixed at 4 and only read by getMaxCallsCount; nothing in this class changes it.
	 */
	private int mMaxCalls = 4;

    /**
     * Create calls manager
     * @param context parent context
     */
    protected SipCallsManager(Context context) {
        Log.i("SipCallsManager.create()");
        mContext = context;
    }

    /**
     * Every call made by this manager is a SipCall, which the casts in the handlers and the on*
     * methods rely on.
     */
    @Override
    protected AbstractSipCall createCall(SipUri uri, int type, boolean isVideo) {
        return new SipCall(uri, type, isVideo);
    }

    /**
     * super.open runs first, then each receiver is registered in its own try block, so one failure
     * does not stop the others. The action strings must match what the service broadcasts, or the
     * handlers never run.
     */
    @Override
	protected void open(ISipManager sipManager) {
		super.open(sipManager);

		try {
			mContext.registerReceiver(mCallstateReceiver, new IntentFilter("cl.renvetor.CALLSTATE_CHANGED"));
		} catch (Exception e) {
			Log.w("Error registering callStateReceiver - already registered?" + e);
		}

		try {
			mContext.registerReceiver(mVideoMediaStateReceiver, new IntentFilter("cl.renvetor.VIDEOMODE_CHANGED"));
		} catch (Exception e) {
			Log.w("Error registering videoModeReceiver - already registered?" + e);
		}

		try {
			mContext.registerReceiver(mRemoteVideoOfferReceiver, new IntentFilter("cl.renvetor.INTENT_REMOTE_VIDEO_OFFER"));
		} catch (Exception e) {
			Log.w("Error registering incomingVideoOfferReceiver - already registered?" + e);
		}

		try {
			mContext.registerReceiver(mAudioMediaStateReceiver, new IntentFilter("cl.renvetor.MEDIASTATE_CHANGED"));
		} catch (Exception e) {
			Log.w("Error registering mediaStateReceiver - already registered?" + e);
		}
	}

	/**
	 * Mirrors open(). Unregistering a receiver that is not registered throws
	 * IllegalArgumentException, which is caught and logged, so calling close twice or without open
	 * only produces warnings.
	 */
	@Override
	protected void close() {
		super.close();
		try {
			mContext.unregisterReceiver(mCallstateReceiver);
		} catch (Exception e) {
			Log.w("SipCallsManager error while unregistering receiver: " + e);
		}

		try {
			mContext.unregisterReceiver(mVideoMediaStateReceiver);
		} catch (Exception e) {
			Log.w("SipCallsManager error while unregistering receiver: " + e);
		}

		try {
			mContext.unregisterReceiver(mRemoteVideoOfferReceiver);
		} catch (Exception e) {
			Log.w("SipCallsManager error while unregistering receiver: " + e);
		}

		try {
			mContext.unregisterReceiver(mAudioMediaStateReceiver);
		} catch (Exception e) {
			Log.w("SipCallsManager error while unregistering receiver: " + e);
		}
	}

	@Override
	public int getMaxCallsCount() {
		return mMaxCalls;
	}

	/**
	 * Carries no call extras. REORDER_TO_FRONT brings an existing calling activity forward instead
	 * of creating a new one.
	 */
	public static Intent getDefaultCallingActivityStartIntent() {
		Intent aIntent = new Intent(ACTION_SIP_OUTGOING_CALL);
		aIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		return aIntent;
	}

	@Override
	protected void onOutgoingCall(ISipCall call) {
		Intent aIntent = new Intent(ACTION_SIP_OUTGOING_CALL);
		// NEW_TASK is required when starting an activity from a context that is not an activity.
		// CLEAR_TOP removes activities stacked above an existing instance.
		aIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_NO_ANIMATION);
		putCallDataIntoIntent(call, aIntent);
		mContext.startActivity(aIntent);
		// The activity is started before super.onOutgoingCall, so the screen is launched before
		// the inherited outgoing-call handling runs.
		super.onOutgoingCall(call);
	}

	@Override
	protected void onIncomingCall(ISipCall call) {
		// Ringing audio is broadcast before the incoming-call screen opens.
		AudioController.broadcastAudioRinging(mContext);
		Intent aIntent = new Intent(ACTION_SIP_INCOMING_CALL);
		aIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_NO_ANIMATION);
		putCallDataIntoIntent(call, aIntent);
		mContext.startActivity(aIntent);
		super.onIncomingCall(call);
	}

	/**
	 * Writes five extras from the SipCall. Its keys (EXTRA_CALL_URI and others) differ from the
	 * EXTRA_URI key read by IncommingCallReceiver.
	 */
	private void putCallDataIntoIntent(ISipCall call, Intent aIntent) {
		aIntent.putExtra("EXTRA_CALL_ID", ((SipCall) call).getId());
		aIntent.putExtra("EXTRA_CALL_URI", ((SipCall) call).getUri());
		aIntent.putExtra("EXTRA_CALL_TYPE", ((SipCall) call).getType());
		aIntent.putExtra("EXTRA_CALL_STATE", ((SipCall) call).getState());
		aIntent.putExtra("EXTRA_CALL_VIDEO", ((SipCall) call).isVideoRequested());
	}

	@Override
	protected void onCallEnded(AbstractSipCall call)
	{
		// Audio is returned to normal before the inherited end-of-call handling.
		AudioController.broadcastAudioNormal(mContext);
		super.onCallEnded(call);
	}

	/**
	 * Ringing audio is broadcast before dialing. Any exception from make() is wrapped in
	 * SipCallException. A negative result is rejected, so for example make() returning -1, the
	 * value of getInvalidCallId, throws instead of being returned as an id.
	 */
	@Override
	protected int onMakeCall(ISipCall outgoingCall) throws SipCallException {
		int ret;
		SipCall call = (SipCall) outgoingCall;
		AudioController.broadcastAudioRinging(mContext);
		try {
			Log.d("SipCallsManager making " + call);
			ret = call.make();
			Log.i("SipCallsManager - makeCall - assigned call id: " + call);
		} catch (Exception e) {
			throw new SipCallException(e);
		}
		if (ret < 0) {
			throw new SipCallException("PJSipCall: id < 0");
		}
		return ret;

	}

	/**
	 * A call that is already confirmed is left alone with a warning, so accepting twice has no
	 * effect.
	 */
	@Override
	protected void onAcceptCall(ISipCall call, boolean video) throws SipCallException {
		AbstractSipCall sipcall = (AbstractSipCall) call;
		if (sipcall.isConfirmed()) {
			Log.w("SipCallsManager call accept ignored, already accepted: " + call);
			return;
		}
		sipcall.accept(video);
	}

	/**
	 * The value -1 marks "no call". onMakeCall treats every negative id as failure.
	 */
	@Override
	protected int getInvalidCallId() {
		return -1;
	}

	/**
	 * Rejects through the service by call id. Errors are only logged, and the call-log entry
	 * (direction 2, duration 0) is written whether or not the reject succeeded.
	 */
	@Override
	protected void onRejectCall(ISipCall call) {
		AbstractSipCall sipCall = (AbstractSipCall) call;
		int callId = sipCall.getId();
		Log.d("SipCallsManager - rejecting call: " + callId);
		try {
			SipManager.getService().rejectCall(callId);
			Log.d("SipCallsManager - call rejected: " + callId);
		} catch (Exception e) {
			Log.w("SipCallsManager - call reject error! " + e);
		}
		saveToCallLog(call.getUri(), 2, 0);
	}

	@Override
	protected void onEndCall(ISipCall call) throws SipCallException {
		AbstractSipCall sipCall = (AbstractSipCall) call;
		sipCall.end();
	}

	@Override
	protected void onSetCallHold(ISipCall call, boolean hold) throws SipCallException {
		AbstractSipCall sipCall = (AbstractSipCall) call;
		sipCall.setHold(hold);
	}

	@Override
	protected void onSetCallRecord(ISipCall call, boolean record) throws SipCallException {
		AbstractSipCall sipCall = (AbstractSipCall) call;
		sipCall.setRecord(record);
	}

	@Override
	protected void onSendDTMF(ISipCall call, String digits) throws SipCallException {
		AbstractSipCall sipCall = (AbstractSipCall) call;
		sipCall.sendDTMF(digits);
	}

	/**
	 * The text comes directly from SipCall's getCallInfoFromPJSIP. This manager neither parses it
	 * nor caches it.
	 */
	@Override
	public String getCallInfo(ISipCall call) throws SipCallsManagerException {
		AbstractSipCall sipCall = (AbstractSipCall) call;
		return sipCall.getCallInfoFromPJSIP();
	}
	
	@Override
	protected void onToggleCallVideoStream(ISipCall call) throws SipCallException {
		AbstractSipCall sipCall = (AbstractSipCall) call;
		sipCall.toggleVideoStream();
	}

	/**
	 * Left empty, so state transitions trigger no extra action in this class.
	 */
	@Override
	protected void onStateChanged(ISipCall call, int lastState, int newState) {
	}

	@Override
	protected void onTransferCall(ISipCall call, SipUri uri) throws SipCallException {
		AbstractSipCall sipCall = (AbstractSipCall) call;
		sipCall.transfer(uri);
	}

	/**
	 * Transfers to the target call's URI through the same transfer(SipUri) path as the other
	 * overload. targetCall itself is only read for its URI.
	 */
	@Override
	protected void onTransferCall(ISipCall call, ISipCall targetCall) throws SipCallException {
		SipCall sipCall = (SipCall) call;
		sipCall.transfer(targetCall.getUri());
	}

}
