/*
 * Manages call audio for the PJSIP wrapper through static state. The sample rate, frame size and
 * buffer sizes are fixed when the class loads, and the system AudioManager is held from init()
 * until close(). init() must run before start(), because start() logs settings through the stored
 * manager, while the mute and speaker calls tolerate its absence. start() and stop() broadcast
 * in-call and normal audio through AudioController, and stop() first turns the speaker and mute
 * off.
 */
package com.jalvatra.pjsipwrapper;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;

import cl.renvetor.VippieApplication;
import cl.renvetor.util.VersionManager;

import com.jalvatra.audio.AudioController;
import com.jalvatra.util.Log;

public class PJSIPAudio {
	private static AudioManager sAudioManager;

	private static boolean sMute;

	/**
	 * Read from the device configuration during class loading, before MUL and FRAME_SIZE, which
	 * depend on it. It must be at least 8000, otherwise FRAME_SIZE is 0 and the modulo in the
	 * static block throws.
	 */
	private static final int SAMPLE_RATE = selectBestSampleRate();

	private static final int MUL = SAMPLE_RATE / 8000;
	/**
	 * Bytes in one frame: 80 samples per 8 kHz of rate, at two bytes per sample; 16000 Hz gives
	 * MUL 2 and 320 bytes.
	 */
	private static final int FRAME_SIZE = 2 * 80 * MUL;
	private static int sPlayBufferSize;
	private static int sRecordBufferSize;

	static {
		// play buffer
		int min = AudioTrack.getMinBufferSize(SAMPLE_RATE,
				AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		// Takes at least twice the platform minimum and at least five frames, and a negative error
		// code from getMinBufferSize leaves five frames. At 8000 Hz with a minimum of 1000,
		// max(2000, 800) is 2000, and adding 2000 % 160 = 80 gives 2080.
		sPlayBufferSize = Math.max(min * 2, FRAME_SIZE * 5);
		sPlayBufferSize += sPlayBufferSize % FRAME_SIZE;

		// rec buffer
		min = AudioRecord.getMinBufferSize(SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		sRecordBufferSize = Math.max(min * 2, FRAME_SIZE * 5);
		sRecordBufferSize += sRecordBufferSize % FRAME_SIZE;

		// Playback and recording then share the larger size, so both latency getters report the
		// same value.
		int max = Math.max(sPlayBufferSize, sRecordBufferSize);
		sPlayBufferSize = max;
		sRecordBufferSize = max;
	}

	private static int selectBestSampleRate() {
		PJSIPAudioDevices.Configuration configuration = PJSIPAudioDevices.getConfigurationForThisDevice();
		return configuration.getSampleRateFrequency();
	}

	private static int getSampleRate() {
		Log.v("PJSIPAudio.getSampleRate sr = " + SAMPLE_RATE);
		return SAMPLE_RATE;
	}

	public static void init() {
		logInfo();

		Context context = VippieApplication.getContext();
		sAudioManager = ((AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE));

		enableSoundPreprocessingIfNeeded();
	}

	private static void enableSoundPreprocessingIfNeeded() {
		PJSIPAudioDevices.Configuration configuration = PJSIPAudioDevices.getConfigurationForThisDevice();
		PJSIPAudioDevices.SoundPreprocessingConfig sndPreprocessConfig = configuration.getSoundPreprocessingConfig();
		// Preprocessing is only enabled when the device configuration supplies a config; otherwise
		// nothing is passed to PJSIPWrapper.
		if (sndPreprocessConfig != null) {
			Log.i("Sound preprocessing: " + sndPreprocessConfig);
			PJSIPWrapper.enableSoundPreprocessing(FRAME_SIZE, getSampleRate(), sndPreprocessConfig.getNoiseSuppresion(), 
					sndPreprocessConfig.getDereverbLevel(), sndPreprocessConfig.getDereverbDecay());
		}
	}

	private static void logInfo() {
		PJSIPAudioDevices.Configuration configuration = PJSIPAudioDevices.getConfigurationForThisDevice();
		Log.i("Configuration: " + configuration);
		Log.i(String.format("jniSoundSampleRate: %d", SAMPLE_RATE));
		Log.i(String.format("supportsOpenSL: %b useOpenSL: %b", 
				configuration.supportsOpenSL(), configuration.useOpenSL()));  
		
		VersionManager.CpuInfo cpuInfo = VersionManager.getCpuInfo();
		Log.i(String.format("mips: %f", cpuInfo.mips));
	}

	public static void close() {
		Log.v("PJSIPAudio.close()");
		sAudioManager = null;
	}

	public static void start() {
		Log.v("PJSIPAudio.start()");

		Context context = VippieApplication.getContext();
		AudioController.broadcastAudioInCall(context);

		Log.d("PJSIPAudio Audio Manager settings before starting playing/recording...");
		logAudioManagerSettings();
	}

	private static void logAudioManagerSettings() {
		Log.d("PJSIPAudio audio mode: " + sAudioManager.getMode());
		Log.d("PJSIPAudio stream volume: " + sAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
		Log.d("PJSIPAudio stream max volume: " + sAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL));
		Log.d("PJSIPAudio mic mute: " + sAudioManager.isMicrophoneMute());
		Log.d("PJSIPAudio speakerphone on: " + sAudioManager.isSpeakerphoneOn());
		Log.d("PJSIPAudio wiredheadset on: " + sAudioManager.isWiredHeadsetOn());
	}

	public static void stop() {
		Log.v("PJSIPAudio.stop()");
		// Speaker and mute are reset before the normal-audio broadcast, so the next call starts
		// with both off.
		PJSIPAudio.setSpeaker(false);
		PJSIPAudio.setMute(false);
		Context context = VippieApplication.getContext();

		AudioController.broadcastAudioNormal(context);
	}

	public static void setMute(boolean mute) {
		// sMute is updated even before init() or after close(), but the microphone is only changed
		// when a manager exists and its state differs.
		if (mute == sMute)
			return;

		sMute = mute;
		if (sAudioManager != null && sAudioManager.isMicrophoneMute() != mute)
			sAudioManager.setMicrophoneMute(mute);	
	}

	public static boolean isMuted() {
		return sMute;
	}

	public static void setSpeaker(boolean enable) {
		if (sAudioManager == null)
			return;

		boolean currentlyEnabled = sAudioManager.isSpeakerphoneOn();
		Log.d(String.format("PJSIPAudio enabling speaker: %b currentlyEnabled: %b", enable, currentlyEnabled));
		if (enable == currentlyEnabled) {
			Log.w("PJSIPAudio speaker already in this state");
			return;
		}

		sAudioManager.setSpeakerphoneOn(enable);          
	}

	public static boolean isSpeakerEnable() {
		return sAudioManager == null ? false : sAudioManager.isSpeakerphoneOn();
	}

	public static void setBluetoothEnable(boolean enable) {
	}

	public static int getPlayLatency() {
		// Buffer bytes times 1000 divided by the sample rate, truncated; 2080 bytes at 8000 Hz
		// gives 260.
		int playlatency = sPlayBufferSize * 1000 / SAMPLE_RATE;
		Log.i("PJSIPAudio: play latency="+playlatency);
		return playlatency;
	}

	public static int getRecLatency() {
		int reclatency = sRecordBufferSize * 1000 / SAMPLE_RATE;
		Log.i("PJSIPAudio: rec latency="+reclatency);
		return reclatency;
	}

	public static boolean isOpenSLAllowed() {
		return PJSIPAudioDevices.getConfigurationForThisDevice().useOpenSL();
	}
	
	public static int validateAudioClockRate(int check) {
		return 0;
	}
}
