/*
 * Switches call audio onto a Bluetooth headset's SCO link and tracks whether that link is up.
 * Audio state broadcasts reach the receiver only between init() and release(). Only a real flip
 * between connected and disconnected updates the stored flag and is passed to the listener.
 * connect() only asks AudioManager to change the route, so the result arrives later through the
 * receiver.
 */
package com.jalvatra.audio.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import cl.renvetor.VippieApplication;

import com.jalvatra.util.Log;

/**
 * Routes call audio over a Bluetooth headset (SCO link) and reports when the link comes up or
 * goes down, between init() and release().
 */
public class Bluetooth {

	private final Context mContext;
	private final AudioManager mAudioManager;
	private IBluetoothListener mListener;
	private boolean mConnected;

	private final BroadcastReceiver mScoReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra reads as SCO_AUDIO_STATE_ERROR and falls outside the check below, so
			// it changes nothing; states such as connecting are ignored too.
			int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_ERROR);
			Log.d("Bluetooth SCO audio state: " + state);
			if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED || state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
				boolean connected = state == AudioManager.SCO_AUDIO_STATE_CONNECTED;
				// Repeated broadcasts of the same state give no second callback.
				if (connected != mConnected) {
					mConnected = connected;
					// Reading the listener once means a setListener(null) made after the null
					// check cannot cause a NullPointerException.
					IBluetoothListener listener = mListener;
					if (listener != null) {
						listener.onBluetoothConnected(connected);
					}
				}
			}
		}
	};

	public Bluetooth(Context context) {
		mContext = context;
		mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	/**
	 * Whether the device has Bluetooth and can route audio over SCO outside phone calls.
	 */
	public static boolean isBluetoothSupported() {
		AudioManager audioManager = (AudioManager) VippieApplication.getContext().getSystemService(Context.AUDIO_SERVICE);
		// getDefaultAdapter returns null on devices without Bluetooth hardware, so both checks
		// must pass.
		return BluetoothAdapter.getDefaultAdapter() != null && audioManager.isBluetoothScoAvailableOffCall();
	}

	public void init() {
		mContext.registerReceiver(mScoReceiver, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
	}

	public void release() {
		try {
			// Unregistering throws IllegalArgumentException if init() never ran or release()
			// already ran. It is only logged, so release() can be called in either case.
			mContext.unregisterReceiver(mScoReceiver);
		} catch (IllegalArgumentException e) {
			Log.w("Bluetooth receiver was not registered");
		}
	}

	/**
	 * @param listener the listener, or null to stop reporting
	 */
	public void setListener(IBluetoothListener listener) {
		mListener = listener;
	}

	public boolean connected() {
		return mConnected;
	}

	/**
	 * Starts or stops routing audio over the SCO link; the state arrives through the listener.
	 */
	public void connect(boolean on) {
		Log.d("Bluetooth connect: " + on);
		if (on) {
			mAudioManager.startBluetoothSco();
			mAudioManager.setBluetoothScoOn(true);
		} else {
			mAudioManager.setBluetoothScoOn(false);
			mAudioManager.stopBluetoothSco();
		}
	}
}
