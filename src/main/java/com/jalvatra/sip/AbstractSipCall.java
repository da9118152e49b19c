/*
 * Holds the shared state of one SIP call: type, lifecycle state, hold, mute, recording, media
 * states, timestamps and URI. Subclasses supply the signalling actions such as accept, make, end
 * and transfer. Changes go through protected setters that compare against the stored value and, on
 * a real change, forward an event to one SipCallListener. setState drives the lifecycle: CONFIRMED
 * stamps the confirm time, and ENDED stamps the end time, writes a call log entry through
 * VippieApplication and renames any recording to the new log id.
 */
package com.jalvatra.sip;

import cl.renvetor.VippieApplication;
import cl.renvetor.settings.SettingsEditor;

import com.jalvatra.util.Log;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

public abstract class AbstractSipCall implements ISipCall {
	/**
	 * Last SIP status code seen; getLastError exposes it only when it is 400 or higher.
	 */
	protected int mLastStatus;
	private boolean mRecord;
	/**
	 * Stays -1 until setRecordId gives an id.
	 */
	private int mRecordId = -1;
	private int mId;
	private int mState = State.IDLE;
	private int mType;
	private int mVideoMediaState;
	private int mAudioMediaState;
	private boolean mHold;
	private boolean mMute;
	private long mStartTime;
	private long mConfirmTime;
	private long mEndTime;
	/**
	 * Set when the call first reaches CONFIRMED and not cleared by later states, so it still reads
	 * true after the call ends; getCallLogType relies on this.
	 */
	private boolean mConfirmed;
	private boolean mIsVideoRequested;
	private SipUri mUri;

	/**
	 * Single listener. Every on* hook checks it for null, so a call with no listener just updates
	 * its own fields.
	 */
	private SipCallListener mListener;
	private boolean mConference;
	/**
	 * Package-visible, so classes in this package can read or set it directly as well as through
	 * getParent and setParent.
	 */
	AbstractSipCall mParentCall;

	protected interface SipCallListener {
		public abstract void onStateChanged(AbstractSipCall call, int lastState, int newState);

		public abstract void onMuteChanged(AbstractSipCall call, boolean mute);

		public abstract void onAudioMediaStateChanged(AbstractSipCall call, int audioMediaState);

		public abstract void onVideoMediaStateChanged(AbstractSipCall call, int videoMediaState);

		public abstract void onNotifyRemoteVideoOffer(AbstractSipCall call);

		public abstract void onDTMFSend(AbstractSipCall call, String dtmf);

		public abstract void onConference(AbstractSipCall call, boolean isConference);
	}

	/**
	 * Start time is taken at construction, not when dialing or ringing begins. Confirm and end
	 * times stay 0 until setState reaches CONFIRMED and ENDED.
	 */
	protected AbstractSipCall(int type) {
		mType = type;
		mVideoMediaState = MediaState.NONE;
		mAudioMediaState = MediaState.NONE;
		mHold = false;
		mMute = false;
		mStartTime = Calendar.getInstance().getTimeInMillis();
		mConfirmTime = 0;
		mEndTime = 0;
	}

	public abstract void accept(boolean withVideo) throws SipCallException;

	public abstract void transfer(AbstractSipCall dest) throws SipCallException;

	public abstract void transfer(SipUri dest) throws SipCallException;

	public abstract void end() throws SipCallException;

	public abstract int make() throws SipCallException;

	public abstract void addToConference() throws SipCallException;

	public abstract void removeFromConference() throws SipCallException;

	@Override
	public int getType() {
		return mType;
	}

	@Override
	public int getState() {
		return mState;
	}

	protected void setLastStatus(int status) {
		mLastStatus = status;
	}

	@Override
	public int getLastError() {
		// For example, 486 is returned as is, while 180 or 200 give 0.
		return mLastStatus >= 400 ? mLastStatus : 0;
	}

	@Override
	public int getVideoMediaState() {
		return mVideoMediaState;
	}

	@Override
	public int getAudioMediaState() {
		return mAudioMediaState;
	}

	@Override
	public boolean isLocalHeld() {
		return mHold;
	}

	@Override
	public boolean isRemoteHeld() {
		// True when this side has not put the call on hold yet audio is not ACTIVE, which includes
		// NONE before any media is set up.
		return !mHold && mAudioMediaState != MediaState.ACTIVE;
	}

	@Override
	public boolean isMuted() {
		return mMute;
	}

	@Override
	public boolean hasBeenConfimed() {
		return mConfirmed;
	}

	@Override
	public boolean inConference() {
		return mConference;
	}

	@Override
	public long getStartTime() {
		return mStartTime;
	}

	@Override
	public long getConfirmTime() {
		return mConfirmTime;
	}

	@Override
	public long getEndTime() {
		return mEndTime;
	}

	@Override
	public int getCallDuration() {
		// Whole seconds from confirmation, truncated: confirm at 10000 ms and end at 75500 ms
		// gives 65. Before the end time is set the current clock is used, so the value grows while
		// the call runs; a call never confirmed gives 0.
		int duration = 0;
		if (mConfirmTime != 0) { // call confirmed
			if (mEndTime != 0) { // call ended
				duration = (int) ((mEndTime - mConfirmTime) / 1000);
			} else {
				duration = (int) ((Calendar.getInstance().getTimeInMillis() - mConfirmTime) / 1000);
			}
		}
		return duration;
	}

	@Override
	public boolean isIncoming() {
		return mState == State.INCOMING;
	}

	@Override
	public boolean isDialing() {
		return mState == State.DIALING;
	}

	@Override
	public boolean isRinging() {
		return mState == State.RINGING;
	}

	@Override
	public boolean isConfirmed() {
		return mState == State.CONFIRMED;
	}

	@Override
	public boolean isEnded() {
		return mState == State.ENDED;
	}

	@Override
	public SipUri getUri() {
		return mUri;
	}

	@Override
	public boolean isOutgoingCall() {
		return mType == Type.OUTGOING;
	}

	@Override
	public boolean isIncomingCall() {
		return mType == Type.INCOMING;
	}

	@Override
	public boolean isConferenceCall() {
		return mType == Type.CONFERENCE;
	}

	public void setHold(boolean hold) throws SipCallException {
		// Only records the flag and re-sends the unchanged audio media state to the listener; any
		// hold signalling is left to subclasses.
		if (mHold != hold) {
			mHold = hold;
			onAudioMediaStateChanged(mAudioMediaState);
		}
	}

	public void setRecord(boolean rec) throws SipCallException {
		if (mRecord != rec) {
			mRecord = rec;
			onAudioMediaStateChanged(mAudioMediaState);
		}
	}

	public void toggleVideoStream() throws SipCallException {
		// The base isVideoActive always returns false, so unless a subclass overrides it this
		// always requests ACTIVE.
		setVideoMediaState(isVideoActive() ? MediaState.NONE : MediaState.ACTIVE);
	}

	protected void setMute(boolean mute) throws SipCallException {
		if (mMute != mute) {
			mMute = mute;
			onMuteChanged(mute);
		}
	}

	protected void setVideoMediaState(int mediaState) {
		if (mVideoMediaState != mediaState) {
			mVideoMediaState = mediaState;
			onVideoMediaStateChanged(mediaState);
		}
	}

	protected void setAudioMediaState(int mediaState) {
		if (mAudioMediaState != mediaState) {
			mAudioMediaState = mediaState;
			// A call already in a conference is added again whenever its audio state changes. A
			// failure is logged and the listener is still notified.
			if (inConference()) {
				try {
					this.addToConference();
				} catch (SipCallException e) {
					Log.e(e);
				}
			}
			onAudioMediaStateChanged(mediaState);
		}
	}

	protected void notifyRemoteVideoOffer() {
		onNotifyRemoteVideoOffer();
	}

	protected void setUri(SipUri uri) {
		mUri = uri;
	}

	public void sendDTMF(String dtmf) throws SipCallException {
		onDTMFSend(dtmf);
	}

	protected void setConference(boolean conference) throws SipCallException {
		if (mConference != conference) {
			mConference = conference;
			onConference(conference);
		}
		// Runs even when the flag was already false, so removeFromConference can be called for a
		// call that was never in a conference.
		if (conference == false) {
			this.removeFromConference();
		}
	}

	protected AbstractSipCall getParent() {
		return mParentCall;
	}

	protected void setParent(AbstractSipCall parent) {
		mParentCall = parent;
	}

	protected void setListener(SipCallListener listener) {
		mListener = listener;
	}

	protected void setState(int state) {
		int oldState = mState;
		if (oldState != state) {
			mState = state;

			// Timestamps are set before the listener is told, so a listener reading
			// getCallDuration or getEndTime in onStateChanged sees the new values.
			if (mState == State.CONFIRMED) {
				mConfirmTime = Calendar.getInstance().getTimeInMillis();
				mConfirmed = true;
			} else if (mState == State.ENDED) {
				mEndTime = Calendar.getInstance().getTimeInMillis();
				// The log entry is written before the listener hears of ENDED, and its duration
				// uses the end time stamped just above.
				int callLogType = getCallLogType();
				Long callLogId = VippieApplication.getCallLog().add(this.getUri(), callLogType,
						getCallDuration(), new Date(getStartTime()));
				renameRecord(callLogId);

			}

			onStateChanged(oldState, state);

		}
	}

	/**
	 * Looks in the app files directory for the start time followed by ".wav" and renames it to the
	 * bare call log id with no extension. For example, 12345.wav becomes 42; nothing happens if no
	 * such file exists.
	 */
	private void renameRecord(Long callLogId) {
		File source = new File(VippieApplication.getContext().getFilesDir(), getStartTime() + ".wav");
		if (source.exists()) {
			File dest = new File(VippieApplication.getContext().getFilesDir(), Long.toString(callLogId));
			source.renameTo(dest);
		}
	}

	// call log type: 0 = answered incoming, 1 = outgoing, 2 = missed incoming
	private int getCallLogType() {
		// An incoming call that was answered and then ended gives 0 because hasBeenConfimed stays
		// true. One that ended without ever being confirmed gives 2, and any other type gives 1.
		boolean isIncoming = getType() == Type.INCOMING ? true : false;
		int resultState = 0;
		if (isIncoming) {
			if (this.hasBeenConfimed()) {
				resultState = 0;
			} else {
				resultState = 2;
			}
		} else {
			resultState = 1;
		}
		return resultState;
	}

	private void autoAnswerOnCall() {
		// When the audio auto-answer key is true, this accepts without video at once. Exceptions
		// from accept are logged, not rethrown.
		SettingsEditor settings = VippieApplication.getSettings().getEditor();
		boolean isAutoAnswerAudio = settings.get(
				"settings_key_auto_answer_audio").getValueBoolean();
		settings.get("settings_key_auto_answer_video").getValueBoolean();
		if (isAutoAnswerAudio) { // audio answer
			try {
				Log.d("AbstractSipCall:autoAnswerAction on audio call after 1s");
				accept(false);
			} catch (SipCallException e) {
				Log.e("AbstractSipCall:autoAnswerAction exception", e);
			}
		}
	}

	@Override
	public String toString() {
		return "SipCall(number=" + mUri + " state=" + getStateDescription(mState) + ")";
	}

	/**
	 * Unknown values map to "INVALID!!!" rather than throwing, so toString works for any int.
	 */
	public static String getStateDescription(int state) {
		String description;
		switch (state) {
		case State.IDLE:
			description = "IDLE";
			break;
		case State.INCOMING:
			description = "INCOMING";
			break;
		case State.DIALING:
			description = "DIALING";
			break;
		case State.RINGING:
			description = "RINGING";
			break;
		case State.CONFIRMED:
			description = "CONFIRMED";
			break;
		case State.ENDED:
			description = "ENDED";
			break;
		default:
			description = "INVALID!!!";
		}
		return description;
	}

	@Override
	public boolean isVideoActive() {
		return false;
	}

	@Override
	public boolean isVideoRequested() {
		return mIsVideoRequested;
	}

	protected void setVideoRequested(boolean videoRequested) {
		mIsVideoRequested = videoRequested;
	}

	@Override
	public boolean isRecording() {
		return mRecord;
	}

	@Override
	public int getRecordId() {
		return mRecordId;
	}

	@Override
	public void setRecordId(int recId) {
		mRecordId = recId;
	}

	@Override
	public int getId() {
		return mId;
	}

	protected void setId(int id) {
		mId = id;
	}

	protected void onStateChanged(int oldState, int state) {
		Log.d(String.format("AbstractSipCall onStateChanged %s->%s", getStateDescription(oldState),
				getStateDescription(state)));
		if (mListener != null)
			mListener.onStateChanged(this, oldState, state);
	}

	protected void onMuteChanged(boolean mute) {
		if (mListener != null)
			mListener.onMuteChanged(this, mute);
	}

	protected void onVideoMediaStateChanged(int state) {
		if (mListener != null)
			mListener.onVideoMediaStateChanged(this, state);
	}

	protected void onAudioMediaStateChanged(int state) {
		if (mListener != null)
			mListener.onAudioMediaStateChanged(this, state);
	}

	protected void onNotifyRemoteVideoOffer() {
		if (mListener != null)
			mListener.onNotifyRemoteVideoOffer(this);
	}

	protected void onDTMFSend(String dtmf) {
		if (mListener != null)
			mListener.onDTMFSend(this, dtmf);
	}

	protected void onConference(boolean conference) {
		if (mListener != null)
			mListener.onConference(this, conference);
	}

	/**
	 * These package-private setters write fields directly and bypass setState, so no listener
	 * event, call log entry or recording rename follows.
	 */
	void setConfirmTime(long timeInMillis) {
		mConfirmTime = timeInMillis;
	}

	void setConfirmed(boolean b) {
		mConfirmed = b;
	}

	void setEndTime(long timeInMillis) {
		mEndTime = timeInMillis;
	}

	/**
	 * Default forbids this call from taking the place of an existing one; subclasses override to
	 * allow it.
	 */
	protected boolean canReplaceExistingCall() {
		return false;
	}
}
