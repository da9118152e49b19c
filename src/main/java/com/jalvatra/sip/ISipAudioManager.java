/*
 * Controls the call sounds, the volume and the microphone, speaker and Bluetooth routing. The
 * start and stop methods come in pairs and take the call concerned.
 */
package com.jalvatra.sip;

/**
 * Call sounds (ringing, knocking, dialing, notification) and the audio routing of calls.
 */
public interface ISipAudioManager {

	public void incVolume();

	public void decVolume();

	public void startRinging(ISipCall call);

	/**
	 * The call may be null.
	 */
	public void stopRinging(ISipCall call);

	public void startKnocking(ISipCall call);

	public void stopKnocking(ISipCall call);

	public void startDialing(ISipCall call);

	public void stopDialing(ISipCall call);

	public void playNotification();

	public void setMicrophoneMute(boolean mute);

	public boolean isMicrophoneMuted();

	public void setSpeakerEnable(boolean enable);

	public boolean isSpeakerEnable();

	public void setBluetoothEnable(boolean enable);
}
