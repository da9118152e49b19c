/*
 * Animates the arrow by posting a runnable on the view's message queue. The runnable shows the
 * current frame and posts itself again every FRAME_PERIOD ms. start resets to the first frame, and
 * stop removes the pending post.
 */
package cl.renvetor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import cl.renvetor.R;

/**
 * Arrow hinting the slide direction: while started it cycles the ic_arrow_1..3 frames.
 */
public class AnsweringArrow extends ImageView {

	private static final int[] FRAMES = { R.drawable.ic_arrow_1, R.drawable.ic_arrow_2, R.drawable.ic_arrow_3 };

	/**
	 * Milliseconds between frames.
	 */
	private static final int FRAME_PERIOD = 300;

	private int mFrame;

	private final Runnable mNextFrame = new Runnable() {
		@Override
		public void run() {
			setImageResource(FRAMES[mFrame]);
			// The frames run 0, 1, 2, 0, and so on, each shown for 300 ms.
			mFrame = (mFrame + 1) % FRAMES.length;
			postDelayed(this, FRAME_PERIOD);
		}
	};

	public AnsweringArrow(Context context) {
		super(context);
	}

	public AnsweringArrow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AnsweringArrow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void start() {
		// Removing any pending runnable first stops repeated start calls from running two chains
		// at double speed.
		stop();
		mFrame = 0;
		post(mNextFrame);
	}

	public void stop() {
		removeCallbacks(mNextFrame);
	}
}
