/*
 * Implements every call manager callback as a no-op. Subclasses override only the events they need
 * and still satisfy the listener interface.
 */
package com.jalvatra.sip;

/**
 * Empty implementation of every SipCallsManagerListener callback. Extend it and override only the
 * events needed.
 */
public class SipCallsManagerListenerStub implements ISipCallsManager.SipCallsManagerListener {

	@Override
	public void onError(ISipCall call) {
	}

	@Override
	public void onOutgoingCall(ISipCall call) {
	}

	@Override
	public void onIncomingCall(ISipCall call) {
	}

	@Override
	public void onCallEnded(ISipCall call) {
	}

	@Override
	public void onCallConfirmed(ISipCall call) {
	}

	@Override
	public void onCallRinging(ISipCall call) {
	}

	@Override
	public void onCallDTMF(ISipCall call, String key) {
	}

	/**
	 * Two transfer callbacks exist: one names the target as an existing call, the other as a
	 * SipUri.
	 */
	@Override
	public void onCallTransfer(ISipCall source, ISipCall destination) {
	}

	@Override
	public void onCallTransfer(ISipCall source, SipUri destinationUri) {
	}

	/**
	 * Receives the full list of calls together with the one that is active.
	 */
	@Override
	public void onCalls(ISipCall[] calls, ISipCall active) {
	}

	@Override
	public void onCallAudioMediaStateChanged(ISipCall call, int mediaState) {
	}

	@Override
	public void onCallVideoMediaStateChanged(ISipCall call, int state) {
	}

	@Override
	public void onCallMute(ISipCall call, boolean mute) {
	}

	@Override
	public void onActiveCallChanged(ISipCall call) {
	}

	@Override
	public void onConferenceStart(ConferenceCall call) {
	}

	@Override
	public void onConferenceEnd(ConferenceCall call) {
	}

	@Override
	public void onCallRemoteVideoOffer(ISipCall call) {
	}
}
