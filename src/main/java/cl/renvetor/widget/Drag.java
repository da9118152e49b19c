/*
 * Lets a view follow the finger by rewriting its margins. Each gesture's ACTION_DOWN must reach
 * update() before its moves, because it stores the start point and start margins that every move
 * measures from. Each move then sets the new margins, passes them to the optional listener for
 * changes, and applies them.
 */
package cl.renvetor.widget;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Moves a view with the finger by changing its margins. A touch-down records the raw touch point
 * and the view's margins; each move shifts the margins by the distance moved, lets the listener
 * adjust them, then applies them.
 */
public class Drag {

	public interface ILayoutParamsChangeListener {
		/**
		 * dx and dy are the raw distance moved since the touch-down. The listener may change lp
		 * before it is applied.
		 */
		void onLayoutParamsChange(Drag drag, ViewGroup.MarginLayoutParams lp, int dx, int dy);
	}

	private final View mView;
	private ILayoutParamsChangeListener mListener;
	private int mStartX;
	private int mStartY;
	private int mInitialLeftMargin;
	private int mInitialTopMargin;

	public Drag(View view) {
		mView = view;
	}

	public void setLayoutParamsChangeListener(ILayoutParamsChangeListener listener) {
		mListener = listener;
	}

	public void update(MotionEvent event) {
		// The cast throws ClassCastException unless the view's parent gives it margin layout
		// params.
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mView.getLayoutParams();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Raw screen coordinates do not change when the view itself moves, so the distance is
			// not skewed by the margins being changed.
			mStartX = (int) event.getRawX();
			mStartY = (int) event.getRawY();
			mInitialLeftMargin = lp.leftMargin;
			mInitialTopMargin = lp.topMargin;
			break;
		case MotionEvent.ACTION_MOVE:
			int dx = (int) event.getRawX() - mStartX;
			int dy = (int) event.getRawY() - mStartY;
			// Example: a down at raw (100, 200) with margins (10, 20), then a move to (130, 190),
			// gives dx 30, dy -10 and margins (40, 10).
			lp.leftMargin = mInitialLeftMargin + dx;
			lp.topMargin = mInitialTopMargin + dy;
			if (mListener != null) {
				mListener.onLayoutParamsChange(this, lp, dx, dy);
			}
			mView.setLayoutParams(lp);
			break;
		}
	}

	public View getView() {
		return mView;
	}

	public int getStartX() {
		return mStartX;
	}

	public int getStartY() {
		return mStartY;
	}

	public int getInitialLeftMargin() {
		return mInitialLeftMargin;
	}

	public int getInitialTopMargin() {
		return mInitialTopMargin;
	}
}
