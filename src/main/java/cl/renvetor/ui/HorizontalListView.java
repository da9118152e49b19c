/*
 * Horizontal AdapterView. setAdapter and the adapter's observer set mDataChanged and request a
 * layout. onLayout then recreates every child from the adapter, measures each one at the view's
 * height, places them left to right and derives mMaxScrollX from the total width. All touches go
 * to the GestureDetector, whose listener drags with scrollBy, flings with mScroller (advanced in
 * computeScroll) and maps taps to children. Every scroll passes through scrollTo, which clamps it
 * to 0..mMaxScrollX.
 */
package cl.renvetor.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

/**
 * AdapterView that lays all adapter items out in one row and scrolls them horizontally by drag
 * and fling. A tap on an item goes to the OnItemClickListener. Meant for short lists: every item
 * has a child view, rebuilt on each data change.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter mAdapter;
	/**
	 * Set on every adapter change. It tells the next onLayout to rebuild all children from
	 * scratch.
	 */
	private boolean mDataChanged;
	/**
	 * Total width of the items minus the view's width, never below 0. It is the upper limit for
	 * scrollX.
	 */
	private int mMaxScrollX;
	private final Scroller mScroller;
	private final GestureDetector mGestureDetector;

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			mDataChanged = true;
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			onChanged();
		}
	};

	private final GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {
			// Stops a running fling so a touch holds the list in place. Returning true lets the
			// detector see the rest of the gesture.
			mScroller.forceFinished(true);
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// distanceX is the finger's movement since the last event and is positive when moving
			// left, so the content follows the finger. scrollBy ends in the clamping scrollTo.
			scrollBy((int) distanceX, 0);
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// The velocity is negated because a finger moving right (positive velocity) must lower
			// scrollX. The fling is bounded to 0..mMaxScrollX, and computeScroll drives it after
			// the invalidate.
			mScroller.fling(getScrollX(), 0, (int) -velocityX, 0, 0, mMaxScrollX, 0, 0);
			postInvalidate();
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// Converts the tap to content coordinates, since children are laid out from x 0
			// regardless of scrolling. Example: a tap at 50 with scrollX 200 hits the child
			// spanning 180..300. The child index is the adapter position because each item has
			// exactly one child, in order.
			int x = (int) e.getX() + getScrollX();
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				if (x >= child.getLeft() && x < child.getRight()) {
					performItemClick(child, i, mAdapter.getItemId(i));
					break;
				}
			}
			return true;
		}
	};

	public HorizontalListView(Context context) {
		this(context, null);
	}

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mGestureDetector = new GestureDetector(context, mGestureListener);
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// Detaches from the previous adapter so its changes no longer trigger a relayout here.
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(mObserver);
		}
		mDataChanged = true;
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (mDataChanged) {
			mDataChanged = false;
			removeAllViewsInLayout();
			// getView receives no convert view, so every item is a fresh view. addViewInLayout
			// adds it without requesting another layout while this one runs.
			for (int i = 0; mAdapter != null && i < mAdapter.getCount(); i++) {
				View child = mAdapter.getView(i, null, this);
				ViewGroup.LayoutParams lp = child.getLayoutParams();
				addViewInLayout(child, -1, lp != null ? lp : generateDefaultLayoutParams(), true);
			}
		}
		int height = bottom - top;
		int x = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// The width spec is unspecified, so each child takes its natural width. The height
			// comes from the child's layout params against the view's exact height, so
			// MATCH_PARENT gives the full height.
			child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					getChildMeasureSpec(MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY), 0, child.getLayoutParams().height));
			child.layout(x, 0, x + child.getMeasuredWidth(), child.getMeasuredHeight());
			x += child.getMeasuredWidth();
		}
		// Example: items 120, 150 and 200 wide in a 300-wide view give 470 - 300 = 170. Items
		// narrower in total than the view give 0.
		mMaxScrollX = Math.max(0, x - (right - left));
		// Re-clamps the current scroll to the new limit, for instance after items were removed.
		scrollTo(getScrollX(), 0);
	}

	/**
	 * Keeps the scroll position between the first and the last item.
	 */
	@Override
	public void scrollTo(int x, int y) {
		// y is always forced to 0.
		super.scrollTo(Math.max(0, Math.min(x, mMaxScrollX)), 0);
	}

	@Override
	public void computeScroll() {
		// While a fling runs, each frame moves to the scroller's current position and asks for
		// another frame.
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), 0);
			postInvalidate();
		}
	}

	/**
	 * All touches go to the list itself, which scrolls or reports the tapped item.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mGestureDetector.onTouchEvent(event);
	}
}
