/*
 * Call control contract: listeners register for call events, and the manager's methods make,
 * accept, end, transfer, hold, record and join calls into conferences, each failing with
 * SipCallsManagerException. Several callbacks pair with operations, e.g. the two onCallTransfer
 * forms match the two transferCall forms, and onConferenceStart and onConferenceEnd hand out the
 * ConferenceCall itself.
 */
package com.jalvatra.sip;

import java.util.List;

public interface ISipCallsManager {

	public static class SipCallsManagerException extends Exception {
		private static final long serialVersionUID = 1L;

		public SipCallsManagerException() {
			super();
		}

		public SipCallsManagerException(String detailMessage) {
			super(detailMessage);
		}

		public SipCallsManagerException(Throwable throwable) {
			super(throwable);
		}
	}
	
	public static interface SipCallsManagerListener {
		public void onError(ISipCall call);

		public void onOutgoingCall(ISipCall call);

		public void onIncomingCall(ISipCall call);

		public void onCallEnded(ISipCall call);

		public void onCallConfirmed(ISipCall call);

		public void onCallRinging(ISipCall call);
		
		public void onCallDTMF(ISipCall call, String key);

		public void onCallTransfer(ISipCall source, ISipCall destination);
		
		public void onCallTransfer(ISipCall source, SipUri destinationUri);

		/**
		 * Delivers the whole set of calls at once together with the active one.
		 */
		public void onCalls(ISipCall[] calls, ISipCall active);

		public void onCallAudioMediaStateChanged(ISipCall call, int mediaState);
		
		public void onCallVideoMediaStateChanged(ISipCall call, int state);

		public void onCallMute(ISipCall simCall, boolean mute);
		
		public void onActiveCallChanged(ISipCall call);
		
		public void onConferenceStart(ConferenceCall call);
		
		public void onConferenceEnd(ConferenceCall call);
		
		public void onCallRemoteVideoOffer(ISipCall call);
	}

	public void registerListener(SipCallsManagerListener listener);

	public void unregisterListener(SipCallsManagerListener listener);

	/**
	 * Takes the listener to answer directly, separate from registerListener.
	 */
	public void requestCalls(SipCallsManagerListener listener) throws SipCallsManagerException;

	public void setActiveCall(ISipCall call) throws SipCallsManagerException;
	
	/**
	 * Unlike the other call operations this takes AbstractSipCall rather than ISipCall.
	 */
	public void scheduleIncomingCall(AbstractSipCall call) throws SipCallsManagerException;

	public void sendDTMF(ISipCall call, String key) throws SipCallsManagerException;

	public void setCallHold(ISipCall call, boolean setHold) throws SipCallsManagerException;
	public void setCallRecord(ISipCall call, boolean setRecord) throws SipCallsManagerException;
	
	public void makeCall(SipUri sipUri, boolean withVideo) throws SipCallsManagerException;

	/**
	 * Two forms: one with no arguments and one with an explicit list of calls to join.
	 */
	public void makeConference() throws SipCallsManagerException;
	
	public void makeConference(List<ISipCall> calls) throws SipCallsManagerException;

	public void acceptCall(ISipCall call, boolean withVideo) throws SipCallsManagerException;

	public void endCall(ISipCall call) throws SipCallsManagerException;

	/**
	 * Conferences have their own end method taking ConferenceCall, alongside endCall for any
	 * ISipCall.
	 */
	public void endConference(ConferenceCall call) throws SipCallsManagerException;

	public void transferCall(ISipCall source, SipUri destinationUri) throws SipCallsManagerException;
	
	public void transferCall(ISipCall source, ISipCall destinationCall) throws SipCallsManagerException;
	
	public String getCallInfo(ISipCall simCall) throws SipCallsManagerException;

	public void toggleVideoStream(ISipCall call) throws SipCallsManagerException;

}
