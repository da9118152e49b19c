/*
 * Wraps a PopupWindow that the constructor configures. The subclass's onCreate supplies the
 * content lazily, and showLikeQuickAction measures that content to place it above the anchor.
 */
package cl.renvetor.widget;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * Popup anchored to a view. The subclass builds its content in onCreate (setContentView,
 * setAnimationStyle), which runs when the popup is first shown. A touch outside or the back key
 * dismisses it. It wraps a PopupWindow, so subclasses are free to add their own update().
 */
public abstract class BetterPopupWindow {

	protected final View mAnchor;

	private final PopupWindow mWindow;

	private View mRoot;

	public BetterPopupWindow(View anchor) {
		mAnchor = anchor;
		mWindow = new PopupWindow(anchor.getContext());
		mWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		mWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// A PopupWindow dismisses on an outside touch or the back key only when it has a
		// background, so a transparent one is set.
		mWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Focusable so the popup receives the back key.
		mWindow.setFocusable(true);
		mWindow.setOutsideTouchable(true);
	}

	protected abstract void onCreate();

	public void setContentView(View root) {
		mRoot = root;
		mWindow.setContentView(root);
	}

	public void setAnimationStyle(int animationStyle) {
		mWindow.setAnimationStyle(animationStyle);
	}

	public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
		mWindow.setOnDismissListener(listener);
	}

	public void dismiss() {
		mWindow.dismiss();
	}

	/**
	 * Shows the popup above the anchor with its right edge on the anchor's right edge, moved by
	 * the offsets.
	 */
	public void showLikeQuickAction(int xOffset, int yOffset) {
		if (mRoot == null) {
			// The content is built lazily on the first show. onCreate must call setContentView, or
			// mRoot stays null when it is measured below.
			onCreate();
		}
		int[] location = new int[2];
		mAnchor.getLocationOnScreen(location);
		// Measured before showing because the popup has no size yet, and the position depends on
		// that size.
		mRoot.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		// Example: an anchor at x 500 and 100 wide with content 250 wide and no offsets gives x
		// 350, so both right edges sit at 600. y is the anchor's top minus the content height.
		int x = location[0] + mAnchor.getWidth() - mRoot.getMeasuredWidth() + xOffset;
		int y = location[1] - mRoot.getMeasuredHeight() + yOffset;
		mWindow.showAtLocation(mAnchor, Gravity.NO_GRAVITY, x, y);
	}
}
