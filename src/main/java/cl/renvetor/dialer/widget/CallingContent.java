/*
 * Each constructor inflates the subclass's layout into this frame, and subclasses then fill it
 * through setCall and update.
 */
package cl.renvetor.dialer.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.jalvatra.sip.ISipCall;

/**
 * Base of the call screen's content areas: inflates getContentLayout() into itself and shows the
 * call given to setCall.
 */
public abstract class CallingContent extends FrameLayout {

	public CallingContent(Context context) {
		super(context);
		init();
	}

	public CallingContent(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CallingContent(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// Runs from the constructor, before subclass fields are initialised, so getContentLayout
		// must not depend on them.
		LayoutInflater.from(getContext()).inflate(getContentLayout(), this);
	}

	protected abstract int getContentLayout();

	/**
	 * Null clears the content.
	 */
	public abstract void setCall(ISipCall call);

	public abstract void update();

	/**
	 * The content lives in an activity, whose UI thread runs the action.
	 */
	protected void runOnUiThread(Runnable action) {
		((Activity) getContext()).runOnUiThread(action);
	}
}
