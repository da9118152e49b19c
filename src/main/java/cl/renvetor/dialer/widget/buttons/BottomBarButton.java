/*
 * A Button subclass whose overrides all pass straight to cl.renvetor.widget.Button, so its touch
 * and long-click behaviour is exactly the parent's.
 */
package cl.renvetor.dialer.widget.buttons;

import android.content.Context;
import android.util.AttributeSet;

import cl.renvetor.widget.Button;

public class BottomBarButton extends Button {

	public BottomBarButton(Context context) {
		super(context);
	}

	public BottomBarButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BottomBarButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	
	@Override
	public void actionDown() {
		super.actionDown();
	}

	@Override
	public void actionUp() {		
		// Release adds nothing beyond the parent's handling.
		super.actionUp();
		
	}

	@Override
	public void actionCancel() {
		super.actionCancel();
	}

	@Override
	public boolean actionLongClick() {
		// Passes on the parent's result unchanged.
		return super.actionLongClick();
		
	}

	
}
