/*
 * Plays and stops the sounds of a SIP call, and passes microphone, speaker and Bluetooth requests
 * on to the SIP service. Incoming ringing and call-waiting knocking each run on a
 * MediaPlayerRingtoneThread. That thread loops an optional ringtone and pulses the vibrator until
 * it is stopped. The outgoing dialing tone uses one looping MediaPlayer held in mMediaPlayer. Each
 * start method does nothing while its thread or player reference is non-null, and the matching
 * stop method clears that reference, so start and stop calls must be paired. The mute, speaker and
 * Bluetooth methods go through SipManager.getService() and catch any failure, logging it or
 * returning false.
 */
package cl.renvetor.sip;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;

import cl.renvetor.R;
import cl.renvetor.VippieApplication;
import cl.renvetor.service.ISipService;

import com.jalvatra.sip.AbstractSipAudioManager;
import com.jalvatra.sip.ISipCall;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.util.Log;

public class SipAudioManager extends AbstractSipAudioManager {

	protected Context mContext;

	protected AudioManager mAudioManager;
	protected Vibrator mVibrator;
	protected MediaPlayer mMediaPlayer;

	/**
	 * These references are non-null while the matching sound is active. The start methods test
	 * them to avoid launching a second thread, and the stop methods reset them to null.
	 */
	protected MediaPlayerRingtoneThread mRingingThread;
	protected MediaPlayerRingtoneThread mKnockingThread;
	
	/**
	 * System services are looked up once here. The context is also used later to build resource
	 * URIs and as the data source context for media players.
	 */
	SipAudioManager(Context context) {
		mContext = context;

		mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		mVibrator =(Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
	}

	@Override
	public void incVolume() {
		// This adjusts the in-call voice stream, not the ringer, and shows the system volume UI.
		mAudioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
	}

	@Override
	public void decVolume() {
		mAudioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
	}

	@Override
	public void startRinging(ISipCall call) {
		if (mRingingThread == null) {
			// If the settings return a null ringtone, the thread creates no player and only
			// vibrates.
			Uri ringtone = VippieApplication.getSettings().getRingtoneUri();
			mRingingThread = new MediaPlayerRingtoneThread(ringtone, true);
			mRingingThread.start();
		}
	}

	@Override
	public void stopRinging(ISipCall call) {
		if (mRingingThread != null) {
			// stopPlaying only clears the thread's flag. The thread sees this within about 100 ms
			// and releases its own player, so this method returns without waiting.
			mRingingThread.stopPlaying();
			mRingingThread = null;
		}
	}

	@Override
	public synchronized void startKnocking(ISipCall call) {
		if (mKnockingThread == null) {
			// With a null URI, startMediaPlayer never creates a player, so knocking is vibration
			// alone, and nothing happens in silent mode.
			Uri ringtone = null;
			mKnockingThread = new MediaPlayerRingtoneThread(ringtone, true);
			mKnockingThread.start();
		}
	}

	@Override
	public synchronized void stopKnocking(ISipCall call) {
		if (mKnockingThread != null) {
			mKnockingThread.stopPlaying();
			mKnockingThread = null;
		}
	}
	
	@Override
	public synchronized void startDialing(ISipCall call) {
		Log.d("SipAudioManager - Start dialing");
		if (mMediaPlayer == null) {
			mMediaPlayer = new MediaPlayer();
			// The stream type must be set before prepare() for it to take effect.
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
			try {
				mMediaPlayer.setDataSource(mContext, getRawResource(cl.renvetor.R.raw.dialing));
				mMediaPlayer.prepare();
				mMediaPlayer.setVolume(0.8f, 0.8f);
			} catch (Exception e) {
				Log.e(e);
			}
			mMediaPlayer.setLooping(true);
			mMediaPlayer.start();
		}
	}
	
	private Uri getRawResource(int resourceId) {
		String uriPath = String.format("android.resource://%s/%d", mContext.getPackageName(), resourceId);
		return Uri.parse(uriPath);
	}

	@Override
	public synchronized void stopDialing(ISipCall call) {
		Log.d("SipAudioManager - Stop dialing");
		if (mMediaPlayer != null) {
			// Any exception from stop or release is ignored, and mMediaPlayer is cleared only when
			// both succeed.
			try {
				mMediaPlayer.stop();
				mMediaPlayer.release();
				mMediaPlayer = null;
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void playNotification() {
		Ringtone r = null;
		// The default notification sound is used only when the SMS ringtone URI is set but cannot
		// be resolved to a Ringtone; a null setting plays nothing.
		Uri uri = VippieApplication.getSettings().getSmsRingtoneUri();
		if (uri != null) {
			r = RingtoneManager.getRingtone(mContext, uri);
			if (r == null) {
				uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				r = RingtoneManager.getRingtone(mContext, uri);
			}
		}
		if (r != null) {
			r.play();
		}
	}
	
    private void playWithMediaPlayer(int ringToneId, int streamType) {
    	Uri ringtone = getRawResource(ringToneId);
        playWithMediaPlayer(ringtone, streamType);
    }

    private MediaPlayer playWithMediaPlayer(Uri ringtone, int streamType) {
    	return playWithMediaPlayer(ringtone, streamType, false);
    }

    /**
     * The player is created, prepared and started synchronously on streamType, and the completion
     * listener releases it when non-looping playback ends. On any exception the player is stopped
     * and released through releaseMediaPlayer, and that reference is still returned.
     */
    private MediaPlayer playWithMediaPlayer(Uri ringtone, int streamType, boolean looping) {
        MediaPlayer mp = null;
        try {
            mp = new MediaPlayer();
            Log.d("SipAudioManager playing with media player: " + ringtone);
            mp.setDataSource(mContext, ringtone);
            mp.setAudioStreamType(streamType);
            mp.setLooping(looping);
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					Log.d("SipAudioManager releasing media player on completion");
					releaseMediaPlayer(mp);
				}
        	});
            mp.prepare();
            mp.start();
        } catch (Exception e) {
        	Log.w("SipAudioManager error starting media player");
        	releaseMediaPlayer(mp);
        }
        return mp;
    }
    
    /**
     * Stop and release are tried separately, so a failing stop, such as on a player that never
     * started, still lets release run.
     */
    private void releaseMediaPlayer(MediaPlayer mp) {
    	if (mp != null) {
	        try {
	        	mp.stop();
	        } catch (Exception e) {
	        	Log.w("SipAudioManager error stoping media player: " + e);
	        }
	        try {
	        	mp.release();
	        } catch (Exception e) {
	        	Log.w("SipAudioManager error releasing media player: " + e);
	        }
    	}
    }

	@Override
	public void setMicrophoneMute(boolean mute) {
		try {
			getService().setMute(mute);
		} catch (Exception e) {
			Log.e(e);
		}
	}

	@Override
	public boolean isMicrophoneMuted() {
		// This returns false when the service call fails.
		boolean muted = false;
		try {
			muted = getService().isMuted();
		} catch (Exception e) {
		}
		return muted;
	}

	@Override
	public void setSpeakerEnable(boolean enable) {
		try {
			getService().setSpeakerEnable(enable);
		} catch (Exception e) {
			Log.e(e);
		}
	}

	@Override
	public boolean isSpeakerEnable() {
		boolean enabled = false;
		try {
			enabled = getService().isSpeakerEnabled();
		} catch (Exception e) {
		}
		return enabled;
	}

	@Override
	public void setBluetoothEnable(boolean enable) {
		try {
			getService().setBluetoothEnable(enable);
		} catch (Exception e) {
			Log.e(e);
		}
	}
	
	@Override
	public void open(ISipManager manager) {
		super.open(manager);
	}
	
	@Override
	public void close() {
		super.close();
	}
	
    private ISipService getService() {
        return SipManager.getService();
    }

	/**
	 * Background loop that plays an optional looping ringtone and vibrates in a fixed pattern,
	 * polling the ringer mode every 100 ms until stopPlaying clears mPlaying.
	 */
	private class MediaPlayerRingtoneThread extends Thread {

		private boolean mPlaying = false;
		private Uri mRingtoneUri = null;
		private boolean mVibration = false;
		private MediaPlayer mMediaPlayer = null;

		public MediaPlayerRingtoneThread(Uri ringtoneUri, boolean vibration) {
			mRingtoneUri = ringtoneUri;
			mVibration = vibration;
		}

		public synchronized void stopPlaying() {
			mPlaying = false;
		}

		@Override
		public synchronized void start() {
			// The flag is set before the thread starts so run() sees it true. A thread stopped
			// before run begins skips all playback.
			mPlaying = true;
			super.start();
		}

		@Override
		public void run() {
			if (mPlaying) {
				// The mode is remembered so that a later switch to RINGER_MODE_NORMAL can start
				// the ringtone.
				int previousRingerMode = mAudioManager.getRingerMode();
				startMediaPlayer();
				while (mPlaying) {
					int vibrateStep = -1;
					try {
						for (; mPlaying; ) {
							int ringerMode = mAudioManager.getRingerMode();
							try {
								Thread.sleep(100); // 100 ms
								// Each pass sleeps 100 ms. vibrateStep goes from -1 to 0 (vibrate
								// 300 ms), reaches 6 (a second 300 ms pulse 600 ms later), and at
								// 18 is reset to -1, so the next pass is 0 again. That gives a
								// double pulse about every 1.9 s. In silent mode the counter does
								// not advance.
								if (mVibration && ringerMode != AudioManager.RINGER_MODE_SILENT) {
									vibrateStep++;
									if (vibrateStep == 0) {
										mVibrator.vibrate(300);
									} else if (vibrateStep == 6) {
										mVibrator.vibrate(300);
									} else if (vibrateStep == 18) {
										vibrateStep = -1;
									}
								}
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							// Only changes of ringer mode are acted on, and startMediaPlayer does
							// nothing when a player already exists.
							if (previousRingerMode != ringerMode) {
								// Sound switched back on, so start playing
								if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
									startMediaPlayer();
								}
								previousRingerMode = ringerMode;
							}
						}
					} catch (IllegalStateException e) {
						// The exception is logged. If mPlaying is still true, the outer loop
						// re-enters polling with vibrateStep reset to -1.
						Log.e(e);
					}
				}
				// This is reached once the flag is cleared, so the ringtone player is released on
				// the thread that created it.
				stopMediaPlayer();
			}
		}

		private void startMediaPlayer() {
			if (mRingtoneUri != null) {
				if (mMediaPlayer == null) {
					int streamType = AudioManager.STREAM_RING;
					// With Bluetooth enabled in settings, the ringtone goes to the voice-call
					// stream instead of the ring stream.
					if (VippieApplication.getSettings().isBluetoothEnable()) {
						streamType = AudioManager.STREAM_VOICE_CALL;
					}
					mMediaPlayer = playWithMediaPlayer(mRingtoneUri, streamType, true);
				}
			}
		}

		private void stopMediaPlayer() {
			if (mMediaPlayer != null) {
				// Clearing the field leaves the thread holding no released player.
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
		}
	}
}
