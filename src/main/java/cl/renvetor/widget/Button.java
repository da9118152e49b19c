/*
 * Turns raw touch events into hook calls. Down, up and cancel go either to the owning
 * ButtonGroupView, when mGroup is set, or straight to the button's own action* methods, and long
 * clicks follow the same route through performLongClick. The default actionDown gives press
 * feedback: a sound when a subclass supplies a SoundPool and a sound id, and a short vibration
 * from the shared vibrator. The superclass still handles every event, so pressed state and click
 * listeners keep working.
 */
package cl.renvetor.widget;

import android.content.Context;
import android.media.SoundPool;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Button whose touches drive overridable actionDown/actionUp/actionCancel/actionLongClick hooks.
 * Inside a ButtonGroupView the group receives the touches and routes them to the hooks. A press
 * plays the button's sound from getSoundPool() and vibrates when a vibrator is set.
 */
public class Button extends android.widget.Button {

	/**
	 * Vibration length in milliseconds.
	 */
	private static final long VIBRATE_TIME = 30;

	/**
	 * Shared by all buttons; null turns vibration off.
	 */
	private static Vibrator sVibrator;

	/**
	 * Sound id from SoundPool.load; 0 means no sound.
	 */
	private int mSoundIndex;

	/**
	 * Set by the ButtonGroupView that maps this button.
	 */
	ButtonGroupView mGroup;

	public Button(Context context) {
		super(context);
		// Long-clickable, so the platform calls performLongClick and with it the long-click hook.
		setLongClickable(true);
	}

	public Button(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLongClickable(true);
	}

	public Button(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setLongClickable(true);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A disabled button skips the hooks but still passes the event to the superclass.
		if (isEnabled()) {
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				if (mGroup != null) mGroup.onButtonDown(this); else actionDown();
				break;
			case MotionEvent.ACTION_UP:
				if (mGroup != null) mGroup.onButtonUp(this); else actionUp();
				break;
			case MotionEvent.ACTION_CANCEL:
				if (mGroup != null) mGroup.onButtonCancel(this); else actionCancel();
				break;
			}
		}
		// Always delegated, whatever the hooks did, so standard pressed and click behaviour stays.
		return super.onTouchEvent(event);
	}

	/**
	 * A long click the hook consumes is not passed on to the long-click listener.
	 */
	@Override
	public boolean performLongClick() {
		boolean handled = mGroup != null ? mGroup.onButtonLongClick(this) : actionLongClick();
		// When the hook returns false, the normal long-click handling runs and its result is
		// returned.
		return handled || super.performLongClick();
	}

	public void actionDown() {
		SoundPool soundPool = getSoundPool();
		if (soundPool != null && mSoundIndex != 0) {
			// Plays at full volume on both channels, priority 0, no loop, normal rate.
			soundPool.play(mSoundIndex, 1f, 1f, 0, 0, 1f);
		}
		vibrate();
	}

	public void actionUp() {
	}

	public void actionCancel() {
	}

	/**
	 * Returns true when the long click was consumed.
	 */
	public boolean actionLongClick() {
		return false;
	}

	public SoundPool getSoundPool() {
		// Returns no pool by default, so a button plays no sound until a subclass returns one.
		return null;
	}

	public void setSoundIndex(int soundIndex) {
		mSoundIndex = soundIndex;
	}

	public static void setVibrator(Vibrator vibrator) {
		sVibrator = vibrator;
	}

	public void vibrate() {
		if (sVibrator != null) {
			sVibrator.vibrate(VIBRATE_TIME);
		}
	}
}
