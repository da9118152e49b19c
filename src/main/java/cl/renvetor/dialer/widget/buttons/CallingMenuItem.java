/*
 * A Button with white text on a transparent background that carries an integer id taken from the
 * Id constants. Code handling menu items compares these ids, not the button objects' identities.
 */
package cl.renvetor.dialer.widget.buttons;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import cl.renvetor.widget.Button;

public class CallingMenuItem extends Button {

    /**
     * Distinct ids 0 to 10 for the menu actions; equals relies on them being unique per action.
     */
    public class Id {

	public static final int ID_MUTE_UNMUTE = 0;
	public static final int ID_HOLD_UNHOLD = 1;
	public static final int ID_SPEAKER_ON_OFF = 2;
	public static final int ID_ADD_CALL = 3;
	public static final int ID_KEYPAD = 4;
	public static final int ID_VIDEO_ON_OFF = 5;
	public static final int ID_MERGE_SPLIT = 6;
	public static final int ID_CALL_TRANSFER = 7;
	public static final int ID_RECORD_ON_OFF = 8;
	public static final int ID_SEND_MESSAGE = 9;
	public static final int ID_ATTENDED_CALL_TRANSFER = 10;

    }

    /**
     * Defaults to 0, which equals ID_MUTE_UNMUTE, until setButtonId is called.
     */
    private int mMenuButtonId;

    public CallingMenuItem(Context context, AttributeSet attrs, int defStyle) {
	super(context, attrs, defStyle);
	init();
    }

    public CallingMenuItem(Context context, AttributeSet attrs) {
	super(context, attrs);
	init();
    }

    public CallingMenuItem(Context context) {
	super(context);
	init();
    }

    /**
     * Runs from every constructor, so each item gets the same look.
     */
    private void init() {
	setTextColor(Color.WHITE);
	setBackgroundColor(Color.TRANSPARENT);
    }

    public int getButtonId() {
	return mMenuButtonId;
    }

    public void setButtonId(int mMenuButtonId) {
	this.mMenuButtonId = mMenuButtonId;
    }

    @Override
    public boolean equals(Object o) {
	// Items are equal when their ids match, whatever their text or state; any other object is
	// not equal. hashCode is not overridden.
	return o instanceof CallingMenuItem && getButtonId() == ((CallingMenuItem) o).getButtonId();
    }

}
