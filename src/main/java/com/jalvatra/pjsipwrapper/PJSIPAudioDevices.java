/*
 * Holds one shared audio Configuration object that every caller reads and the settings screen
 * changes in place. getPJAudioDevice turns its OpenSL choice into the device id passed to the SIP
 * stack. Configuration stores raw settings, some with -1 as "auto", and its getters resolve them.
 * SoundPreprocessingConfig is a fixed triple of preprocessor values.
 */
package com.jalvatra.pjsipwrapper;

import android.media.AudioManager;
import android.os.Build;

/**
 * Audio configuration of the device the application runs on. One default configuration serves
 * every device; the audio settings screen edits it in place.
 */
public class PJSIPAudioDevices {

	/**
	 * Audio device ids passed to PJSIPWrapper.init.
	 */
	private static final int PJ_AUDIO_DEVICE_JAVA = 0;
	private static final int PJ_AUDIO_DEVICE_OPENSL = 1;

	/**
	 * Created once and never replaced, so a change made through any reference is seen by all
	 * callers.
	 */
	private static final Configuration sConfiguration = new Configuration();

	/**
	 * Returns the configuration, always the same object.
	 */
	public static Configuration getConfigurationForThisDevice() {
		return sConfiguration;
	}

	/**
	 * The OpenSL ES device when the configuration uses OpenSL, else the Java
	 * AudioTrack/AudioRecord device.
	 */
	public static int getPJAudioDevice() {
		// Example: openSL 1 on SDK 8 gives the Java device 0; openSL 1 on SDK 9 or higher gives
		// OpenSL device 1.
		return sConfiguration.useOpenSL() ? PJ_AUDIO_DEVICE_OPENSL : PJ_AUDIO_DEVICE_JAVA;
	}

	/**
	 * Audio settings of one device.
	 */
	public static class Configuration {

		/**
		 * A bit mask. Example: addHacks(1 | 4) on 0 gives 5, isHackEnabled(4) is then true, and
		 * removeHacks(4) leaves 1.
		 */
		private int mHacks = 0;
		private boolean mAudioFocus = true;
		private int mAudioMode = -1;
		private int mOpenSL = 1;
		private int mAudioSource = -1;
		private int mRecChannel = 0;

		/**
		 * @param hack 1 SGS, 2 TONE, 4 SPEAKER, 8 leave microphone mute and streams alone
		 */
		public boolean isHackEnabled(int hack) {
			return (mHacks & hack) != 0;
		}

		public void addHacks(int hacks) {
			mHacks |= hacks;
		}

		public void removeHacks(int hacks) {
			mHacks &= ~hacks;
		}

		public boolean isAudioFocusEnabled() {
			return mAudioFocus;
		}

		public void audioFocus(boolean enabled) {
			mAudioFocus = enabled;
		}

		/**
		 * The AudioManager mode for calls: the configured one, or MODE_IN_COMMUNICATION (VoIP
		 * call) for auto.
		 */
		public int getAudioMode() {
			// Example: the stored -1 resolves to MODE_IN_COMMUNICATION, while a stored MODE_NORMAL
			// is returned unchanged.
			return mAudioMode == -1 ? AudioManager.MODE_IN_COMMUNICATION : mAudioMode;
		}

		/**
		 * The configured mode: -1 auto, AudioManager.MODE_IN_CALL or MODE_NORMAL.
		 */
		public int audioMode() {
			return mAudioMode;
		}

		public void audioMode(int mode) {
			mAudioMode = mode;
		}

		public int getSampleRateFrequency() {
			// Fixed at 16000 Hz, whatever the device.
			return 16000;
		}

		/**
		 * No sound preprocessing: null.
		 */
		public SoundPreprocessingConfig getSoundPreprocessingConfig() {
			// Callers must accept null here, since no config is ever built.
			return null;
		}

		/**
		 * OpenSL ES came with Android 2.3.
		 */
		public boolean supportsOpenSL() {
			return Build.VERSION.SDK_INT >= 9;
		}

		public boolean useOpenSL() {
			// 2 forces OpenSL even below SDK 9, 1 follows supportsOpenSL(), and 0 or any other
			// value never uses it.
			return mOpenSL == 2 || (mOpenSL == 1 && supportsOpenSL());
		}

		/**
		 * @return 0 don't use, 1 use if available, 2 force use
		 */
		public int openSL() {
			return mOpenSL;
		}

		public void openSL(int openSL) {
			mOpenSL = openSL;
		}

		/**
		 * @return -1 auto, 0 microphone
		 */
		public int audioSource() {
			return mAudioSource;
		}

		public void audioSource(int audioSource) {
			mAudioSource = audioSource;
		}

		/**
		 * @return 0 default, 1 mono
		 */
		public int recChannel() {
			return mRecChannel;
		}

		public void recChannel(int recChannel) {
			mRecChannel = recChannel;
		}

		@Override
		public String toString() {
			// Prints the stored audio mode, so auto shows as -1 rather than the resolved mode.
			return String.format("Configuration[hacks=%d audioFocus=%b audioMode=%d sampleRate=%d openSL=%d audioSource=%d recChannel=%d]",
					mHacks, mAudioFocus, mAudioMode, getSampleRateFrequency(), mOpenSL, mAudioSource, mRecChannel);
		}
	}

	/**
	 * Noise suppression and dereverberation settings of the sound preprocessor.
	 */
	public static class SoundPreprocessingConfig {

		/**
		 * Stored as given and never changed after construction.
		 */
		private final int mNoiseSuppresion;
		private final int mDereverbLevel;
		private final int mDereverbDecay;

		public SoundPreprocessingConfig(int noiseSuppresion, int dereverbLevel, int dereverbDecay) {
			mNoiseSuppresion = noiseSuppresion;
			mDereverbLevel = dereverbLevel;
			mDereverbDecay = dereverbDecay;
		}

		public int getNoiseSuppresion() {
			return mNoiseSuppresion;
		}

		public int getDereverbLevel() {
			return mDereverbLevel;
		}

		public int getDereverbDecay() {
			return mDereverbDecay;
		}
	}
}
