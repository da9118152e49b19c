/*
 * Turns three app-wide broadcast actions into Android audio state for calls. The static helpers
 * send the broadcast, and the receiver registered in init queues each action on a single-thread
 * executor, which stores it in mLastAction and applies the matching setup. In call, it mutes
 * music, unmutes the microphone, takes audio focus and sets the per-device mode. Normal releases
 * focus, restores MODE_NORMAL, unmutes music and drops Bluetooth, while ringing only tries to
 * connect Bluetooth. A Bluetooth disconnect re-applies the stored action; init must run before
 * actions arrive, and release stops the receiver, Bluetooth and executor.
 */
package com.jalvatra.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.ToneGenerator;

import cl.renvetor.VippieApplication;
import cl.renvetor.util.VersionManager;

import com.jalvatra.audio.bluetooth.Bluetooth;
import com.jalvatra.audio.bluetooth.IBluetoothListener;
import com.jalvatra.pjsipwrapper.PJSIPAudioDevices;
import com.jalvatra.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AudioController {

	/**
	 * PUBLIC INTERFACE
	 */
	public static final String ACTION_AUDIO_RINGING = "com.jalvatra.audio.RINGING";
	public static final String ACTION_AUDIO_IN_CALL = "com.jalvatra.audio.IN_CALL";
	public static final String ACTION_AUDIO_NORMAL = "com.jalvatra.audio.NORMAL";

	/**
	 * Each helper builds an intent carrying only the action string; the instance receiver picks it
	 * up and queues it, so the audio change happens later on the executor thread, not in the
	 * caller.
	 */
	public static void broadcastAudioRinging(Context context) {
		Intent intent = new Intent(ACTION_AUDIO_RINGING);
		sendBroadcast(context, intent);
	}

	public static void broadcastAudioInCall(Context context) {
		Intent intent = new Intent(ACTION_AUDIO_IN_CALL);
		sendBroadcast(context, intent);
	}

	public static void broadcastAudioNormal(Context context) {
		Intent intent = new Intent(ACTION_AUDIO_NORMAL);
		sendBroadcast(context, intent);
	}

	/**
	 * Any exception from sendBroadcast is logged and dropped, so callers never see a failure and
	 * the audio state stays as it was.
	 */
	private static void sendBroadcast(Context context, Intent intent) {
		try {
			context.sendBroadcast(intent);
		} catch (Exception e) {
			Log.w(String.format(
					"AudioController error sending broadcast:%s e:%s", intent
							.getAction(), e));
		}
	}

	/**
	 * INTERNALS
	 */
	private Context mContext;
	/**
	 * Written and read only inside tasks on mExecutor; null until the first action is handled,
	 * which the handler treats as normal.
	 */
	private String mLastAction;
	private AudioManager mAudioManager;
	private Bluetooth mBluetooth;
	private ExecutorService mExecutor;
	/**
	 * True only while this controller has muted STREAM_MUSIC, so unmuting never undoes a mute it
	 * did not apply and repeated in-call setups mute once.
	 */
	private boolean mNonCallStreamsMuted;
	/**
	 * Focus changes are only logged; losing focus alters no audio state here.
	 */
	private final AudioManager.OnAudioFocusChangeListener mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {

		@Override
		public void onAudioFocusChange(int focusChange) {
			Log
					.d("AudioController onAudioFocusChange: "
							+ focusChange);
		}
	};

	public AudioController(Context context) {
		mContext = context;
		mBluetooth = new Bluetooth(context);
		mAudioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
	}

	public void init() {
		Log.d("AudioController initializing...");
		// One thread runs every queued action in arrival order, so mode, mute and Bluetooth
		// changes never interleave; before this line mExecutor is null and a scheduled action
		// fails in submit and is only logged.
		mExecutor = Executors.newSingleThreadExecutor();
		registerBroadcastReceiver();
		mBluetooth.init();
		mBluetooth.setListener(bluetoothListener);
		Log.d("AudioController initialized");
	}

	public void release() {
		Log.d("AudioController releasing...");

		// The listener is detached first so a disconnect reported while Bluetooth releases
		// schedules no further action.
		if (mBluetooth != null) {
			mBluetooth.setListener(null);
			mBluetooth.release();
		}

		unregisterBroadcastReceiver();
		releaseExecutor();
		Log.d("AudioController released");
	}

	private void releaseExecutor() {
		try {
			// shutdownNow drops queued actions and interrupts the running one; anything scheduled
			// afterwards is rejected and only logged by scheduleActionHandle.
			mExecutor.shutdownNow();
		} catch (Exception e) {
			Log.w("AudioController release executor error: " + e);
		}
	}

	private void setAudioInCall() {
		PJSIPAudioDevices.Configuration configuration = PJSIPAudioDevices
				.getConfigurationForThisDevice();
		Log.i(String.format("AudioController device %s model: %s (%s)",
				VersionManager.getManufacturer(), VersionManager.getModel(),
				VersionManager.getPlatformVersion()));
		Log.i("AudioController configuration " + configuration);

		muteNonCallStreams(configuration);
		setMicrophoneMute(configuration, false);
		requestAudioFocus(configuration);
		setAudioMode(configuration);
		unmuteCallStream(configuration);
	}

	private void setMicrophoneMute(PJSIPAudioDevices.Configuration configuration, boolean on) {
		// Hack flag 8 turns off every direct mute call in this class: microphone, voice call
		// stream and music stream, together with the mNonCallStreamsMuted bookkeeping.
		if (!configuration.isHackEnabled(8))
			mAudioManager.setMicrophoneMute(on);
	}

	private void unmuteCallStream(PJSIPAudioDevices.Configuration configuration) {
		if (!configuration.isHackEnabled(8))
			mAudioManager.setStreamMute(AudioManager.STREAM_VOICE_CALL, false);
	}

	private void requestAudioFocus(PJSIPAudioDevices.Configuration configuration) {
		if (configuration.isAudioFocusEnabled()) {
			try {
				Log.d("AudioController requesting audio focus");
				// The result code is only logged; the in-call setup continues whether focus was
				// granted or not.
				int result = mAudioManager.requestAudioFocus(
						mAudioFocusListener, AudioManager.STREAM_VOICE_CALL,
						AudioManager.AUDIOFOCUS_GAIN);
				Log.d("AudioController requested audio focus result: " + result);
			} catch (Exception e) {
				Log.w("AudioController request audio focus error: " + e);
			}
		}
	}

	private void abandonAudioFocus(PJSIPAudioDevices.Configuration configuration) {
		if (configuration.isAudioFocusEnabled()) {
			int result = mAudioManager.abandonAudioFocus(mAudioFocusListener);
			Log.d("AudioController abandoned audio focus result: " + result);
		}
	}

	/**
	 * Re-applies whichever state mLastAction names; null counts as normal, and a string matching
	 * none of the three constants changes nothing. Example: a Bluetooth disconnect during a call
	 * passes null, mLastAction stays IN_CALL, and the whole in-call setup runs again.
	 */
	private void setAudioModeBasingOnLastAction() {
		String action = mLastAction;
		if (action == null)
			action = AudioController.ACTION_AUDIO_NORMAL;

		if (AudioController.ACTION_AUDIO_IN_CALL.equals(action))
			setAudioInCall();

		if (AudioController.ACTION_AUDIO_NORMAL.equals(action)) {
			setAudioNormal();
			// Returning to normal also drops the Bluetooth connection that ringing may have
			// opened.
			disableBluetooth();
		}

		if (AudioController.ACTION_AUDIO_RINGING.equals(action))
			setAudioRinging();
	}

	private void setAudioNormal() {
		PJSIPAudioDevices.Configuration configuration = PJSIPAudioDevices
				.getConfigurationForThisDevice();
		abandonAudioFocus(configuration);
		// Normal mode is set even while Bluetooth is connected, unlike the in-call path, which
		// skips the mode change then.
		setAudioMode(AudioManager.MODE_NORMAL);
		unmuteNonCallStreams(configuration);
	}

	private void setAudioRinging() {
		// Ringing changes no mode or mute; it only tries to connect Bluetooth.
		enableBluetoothIfAvailable();
	}

	private void muteNonCallStreams(PJSIPAudioDevices.Configuration configuration) {
		if (!configuration.isHackEnabled(8) && !mNonCallStreamsMuted) {
			mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC,
				true);
			mNonCallStreamsMuted = true;
		}
	}

	private void unmuteNonCallStreams(PJSIPAudioDevices.Configuration configuration) {
		if (!configuration.isHackEnabled(8) && mNonCallStreamsMuted) {
			mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC,
				false);
			mNonCallStreamsMuted = false;
		}
	}

	/**
	 * The tone hack runs first regardless of Bluetooth; only the mode change is skipped while
	 * Bluetooth is connected.
	 */
	private void setAudioMode(PJSIPAudioDevices.Configuration configuration) {
		Log.d("AudioController set audio mode for configuration");
		applyToneHackIfNeeded(configuration);
		if (!mBluetooth.connected()) {
			int mode = configuration.getAudioMode();
			applyGalaxyHackIfNeeded(configuration);
			setAudioMode(mode);
		} else
			Log
					.d("AudioController set audio mode for configuration skipped (bluetooth connected)");
	}

	@SuppressWarnings("deprecation")
	private void setAudioMode(final int mode) {
		Log.v("AudioManager setting audio manager mode: " + mode);
		mAudioManager.setMode(mode);
	}

	/**
	 * Example: a configuration with mode MODE_IN_COMMUNICATION and hack 1 set first switches to
	 * MODE_IN_CALL, then the caller sets MODE_IN_COMMUNICATION; when the configured mode is
	 * already MODE_IN_CALL nothing extra happens.
	 */
	private void applyGalaxyHackIfNeeded(PJSIPAudioDevices.Configuration configuration) {
		int mode = configuration.getAudioMode();
		boolean sgsHackEnabled = configuration.isHackEnabled(1);
		if (mode != AudioManager.MODE_IN_CALL && sgsHackEnabled) {
			Log.i("AudioController applying galaxy hack");
			setAudioMode(AudioManager.MODE_IN_CALL);
		}
	}

	private void applyToneHackIfNeeded(PJSIPAudioDevices.Configuration configuration) {
		boolean toneHack = configuration.isHackEnabled(2);
		if (toneHack) {
			// The generator is created, started, stopped and released within this call, so it
			// holds nothing afterwards.
			ToneGenerator toneGen = new ToneGenerator(
					AudioManager.STREAM_VOICE_CALL, 1);
			toneGen.startTone(41);
			toneGen.stopTone();
			toneGen.release();
		}
	}

	private void scheduleActionHandle(final String action) {
		try {
			mExecutor.submit(new Runnable() {

				@Override
				public void run() {
					// A null action keeps the previous mLastAction and only re-applies it, which
					// is how a Bluetooth disconnect asks for the current state again.
					if (action != null)
						mLastAction = action;

					setAudioModeBasingOnLastAction();
				}
			});
		} catch (Exception e) {
			Log.w("AudioController submit action error: " + e);
		}
	}

	private void registerBroadcastReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_AUDIO_RINGING);
		filter.addAction(ACTION_AUDIO_IN_CALL);
		filter.addAction(ACTION_AUDIO_NORMAL);

		try {
			mContext.registerReceiver(receiver, filter);
		} catch (Exception e) {
			Log.w("AudioController error registering broadcast receiver: " + e);
		}
	}

	private void unregisterBroadcastReceiver() {
		try {
			mContext.unregisterReceiver(receiver);
		} catch (Exception e) {
			Log
					.w("AudioController error unregistering broadcast receiver: "
							+ e);
		}
	}

	/**
	 * Does no audio work on the delivering thread; it only queues the action.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.d("AudioController action: " + action);
			scheduleActionHandle(action);
		}
	};

	private IBluetoothListener bluetoothListener = new IBluetoothListener() {

		@Override
		public void onBluetoothConnected(boolean connected) {
			// Only a disconnect triggers work; a connect is just logged.
			if (connected)
				handleBluetoothConnected();
			else
				handleBluetoothDisconnected();
		}

	};

	private void handleBluetoothConnected() {
		Log.i("AudioController handle bluetooth connected");
	}

	private void handleBluetoothDisconnected() {
		Log.w("AudioController handle bluetooth disconnected");
		scheduleActionHandle(null);
	}

	private void enableBluetoothIfAvailable() {
		Log.d("Bluetooth checking...");
		boolean supported = Bluetooth.isBluetoothSupported();
		// Both device support and the app's Bluetooth setting must be true before connecting.
		boolean enabled = VippieApplication.getSettings().isBluetoothEnable();
		Log.d(String.format("Bluetooth supported:%b enabled:%b", supported,
				enabled));
		if (supported && enabled) {
			mBluetooth.connect(true);
		}
	}

	private void disableBluetooth() {
		// Does nothing when no Bluetooth connection is up, so it can run on every switch to
		// normal.
		if (mBluetooth.connected())
			mBluetooth.connect(false);
	}
}
