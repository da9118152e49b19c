/*
 * Holds no buttons of its own. Each setEventHandler clears the children, inflates the handler's
 * layout into the bar, binds one shared click listener to every listed button id, and finally lets
 * the handler adjust the bar.
 */
package cl.renvetor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Bar whose buttons come from its event handler: setEventHandler inflates the handler's layout,
 * reports clicks on the handler's button ids and lets the handler set the bar up.
 */
public class BottomBar extends LinearLayout {

	public interface BottomBarEventHandler {
		void bottomBarButtonPressed(Button button);

		int getBottomBarLayoutId();

		int[] getBottomBarButtonsId();

		void onSetupBottomBar(BottomBar bottomBar);
	}

	private BottomBarEventHandler mEventHandler;

	private final OnClickListener mClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// A click that arrives after the handler was cleared is ignored.
			if (mEventHandler != null) {
				// The cast requires every listed id to be a cl.renvetor.widget.Button.
				mEventHandler.bottomBarButtonPressed((Button) v);
			}
		}
	};

	public BottomBar(Context context) {
		super(context);
	}

	public BottomBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Null removes the buttons. Otherwise the handler's layout is inflated at once and
	 * onSetupBottomBar is called before this returns.
	 */
	public void setEventHandler(BottomBarEventHandler handler) {
		mEventHandler = handler;
		// The old handler's views are removed first, so switching handlers never leaves both
		// layouts in the bar.
		removeAllViews();
		if (handler != null) {
			LayoutInflater.from(getContext()).inflate(handler.getBottomBarLayoutId(), this);
			initButtons();
			handler.onSetupBottomBar(this);
		}
	}

	/**
	 * Binds the click listener to the handler's buttons.
	 */
	public void initButtons() {
		// Reads the current handler, so it needs one to be set. Each id must exist in the inflated
		// layout, because findViewById returns null for a missing id.
		for (int id : mEventHandler.getBottomBarButtonsId()) {
			findViewById(id).setOnClickListener(mClickListener);
		}
	}
}
