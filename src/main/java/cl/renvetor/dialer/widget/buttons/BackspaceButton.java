/*
 * A TextEditButton that deletes the character before the cursor when released and empties the
 * whole field on a long press.
 */
package cl.renvetor.dialer.widget.buttons;

import android.content.Context;
import android.util.AttributeSet;

public class BackspaceButton extends TextEditButton {

	public BackspaceButton(Context context) {
		super(context);
	}

	public BackspaceButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BackspaceButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	
	@Override
	public void actionDown() {
		super.actionDown();
	}

	@Override
	public void actionUp() {		
		super.actionUp();
		// Deletion happens on release, not on press.
		backspace();
	}

	@Override
	public void actionCancel() {
		super.actionCancel();
	}

	@Override
	public boolean actionLongClick() {
		super.actionLongClick();
		// A long press clears everything instead of deleting one character.
		clearText();
		
		return true;
	}

	
}
