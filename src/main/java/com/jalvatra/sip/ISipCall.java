/*
 * Read-only view of one call, with its type, state and media constants as plain int holder classes
 * and SipCallException as the checked error for call operations. ConferenceCall is one
 * implementation: it passes Type.CONFERENCE, starts in State.CONFIRMED and moves to State.ENDED
 * when ended.
 */
package com.jalvatra.sip;

public interface ISipCall {

	public static class Type {
		public static final int INCOMING = 0;
		public static final int OUTGOING = 1;
		public static final int CONFERENCE = 2;
	}

	/**
	 * Plain ints rather than an enum, so nothing rejects an out-of-range value, and numbers repeat
	 * across these classes: 1 is State.INCOMING, MediaMode.INACTIVE, MediaState.ACTIVE and
	 * GsmCall.RINGING, so a value only has meaning next to the getter it came from.
	 */
	public static class State {
		public static final int IDLE = 0;
		public static final int INCOMING = 1;
		public static final int DIALING = 2;
		public static final int RINGING = 3;
		public static final int CONFIRMED = 4;
		public static final int ENDED = 5;
	}

	public static class MediaMode {
		public static final int DISABLED = 0;
		public static final int INACTIVE = 1;
		public static final int SENDONLY = 2;
		public static final int RECVONLY = 3;
		public static final int SENDRECV = 4;
	}

	public static class MediaState {
		public static final int NONE = 0;
		public static final int ACTIVE = 1;
		public static final int HOLD_LOCAL = 2;
		public static final int HOLD_REMOTE = 3;
		public static final int ERROR = 4;
	}

	public static class GsmCall {
		public static final int NONE = 0;
		public static final int RINGING = 1;
		public static final int IN_PROGRESS = 2;
	}

	public int getId();

	public int getType();

	public int getState();

	public int getCallDuration();

	public boolean isConfirmed();

	public boolean isRinging();

	public boolean isIncoming();

	public boolean isEnded();

	public int getAudioMediaState();
	
	public int getVideoMediaState();
	
	public boolean isLocalHeld();
	
	public boolean isRemoteHeld();

	public boolean isConferenceCall();

	public boolean isIncomingCall();

	public boolean isOutgoingCall();
	
	public boolean isVideoActive();
	
	public boolean isVideoRequested();
	
	public boolean isMuted();

	public boolean isDialing();

	public boolean inConference();

	public boolean hasBeenConfimed();
	
	public boolean isRecording();

	public int getLastError();

	public SipUri getUri();

	public int getRecordId();

	public void setRecordId(int recordId);

	public long getStartTime();

	public long getConfirmTime();

	public long getEndTime();

	public String getCallInfoFromPJSIP();
	
	/**
	 * ConferenceCall throws this, with no message, for operations a conference refuses and after a
	 * loop in which any member failed.
	 */
	public static class SipCallException extends Exception {
		private static final long serialVersionUID = -4147432921836421743L;

		public SipCallException() {
			super();
		}

		public SipCallException(Throwable throwable) {
			super(throwable);
		}

		public SipCallException(String detailMessage) {
			super(detailMessage);
		}
	}
}
