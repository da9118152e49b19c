/*
 * A multi-character keypad key. Pressing appends the first character, and while it is held a
 * Handler replaces that character every 600 ms with the next one, cycling. Release or cancel
 * removes the pending message, which ends the cycle. The SoundPool is static, so it is shared by
 * all instances.
 */
package cl.renvetor.dialer.widget.buttons;

import android.content.Context;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;

public class DialpadButton extends TextEditButton {

	private static final int CHARACTER_CHANGE_PERIOD = 600;
	
	private static final int MSG_WHAT_UPDATE_CHARACTER = 1;
	
	private String[] mCharacters;
	
	private int mCharacterNumber;
	
	private static SoundPool sSoundPool;
	
	/**
	 * Created with the default constructor, so it runs on the looper of the thread that built the
	 * view. Each step deletes the last character and appends the next, wrapping to the first;
	 * holding {"2","a","b"} for 1.3 s shows "2", then "a" at 600 ms and "b" at 1200 ms.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == MSG_WHAT_UPDATE_CHARACTER){
				backspace();
				if (++mCharacterNumber >= mCharacters.length)
					mCharacterNumber = 0;
				appendText(mCharacters[mCharacterNumber]);
				vibrate();
				updateDeleyed();
			}
		};
	};

	public DialpadButton(Context context) {
		super(context);
	}

	public DialpadButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DialpadButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private void updateDeleyed(){
		mHandler.sendEmptyMessageDelayed(MSG_WHAT_UPDATE_CHARACTER, CHARACTER_CHANGE_PERIOD);
	}
	
	/**
	 * Must be given a non-empty array before the first press; an array of length 1 never schedules
	 * cycling.
	 */
	public void setCharacters(String[] characters){
		mCharacters = characters;
	}
	
	@Override
	public void actionDown() {
		super.actionDown();
		mCharacterNumber = 0;
		appendText(mCharacters[mCharacterNumber]);
		
		if (mCharacters.length > 1) {
			updateDeleyed();
		}
	}

	@Override
	public void actionUp() {		
		super.actionUp();
		// Removing the queued message stops cycling and keeps the character currently shown.
		mHandler.removeMessages(MSG_WHAT_UPDATE_CHARACTER);
	}

	@Override
	public void actionCancel() {
		super.actionCancel();
		mHandler.removeMessages(MSG_WHAT_UPDATE_CHARACTER);
	}

	@Override
	public boolean actionLongClick() {
		return super.actionLongClick();
	}

	
	@Override
	public SoundPool getSoundPool() {
		return sSoundPool;
	}
	
	public static void setSoundPool(SoundPool soundPool){
		sSoundPool = soundPool;
	}
	
}
