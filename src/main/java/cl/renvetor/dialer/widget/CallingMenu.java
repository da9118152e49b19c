/*
 * Asks CallingMenuContentFactory for a row of screens, widens each to the display width, and pages
 * through them in a horizontal scroller. updateMenu rebuilds the row and restores the remembered
 * page. A touch release posts mSnapToPage, which rounds the scroll position to a page, and
 * showPage clamps that page, scrolls to it and redraws the dots. mPage is the state shared between
 * rebuilds and snaps.
 */
package cl.renvetor.dialer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cl.renvetor.R;

import com.jalvatra.sip.ISipCall;

/**
 * In-call menu: hosts the screens CallingMenuContentFactory builds in a horizontal scroller, one
 * screen wide per page, snapping to the nearest page when a drag ends. A row of dots marks the
 * page shown.
 */
public class CallingMenu extends LinearLayout {

	public interface CallingMenuItemsListener {
		void onSpeakerToggle();

		void onHoldToggle();

		void onMuteToggle();

		void onConferenceToggle();

		void onKeyPadShow();

		void onVideoToggle();

		void onAddCall();

		void onRecordToggle();

		void onSendMessage();

		void onBlindTransferCall();

		void onAttendedTransferCall();
	}

	private final CallingMenuContentFactory mContentFactory;
	private final HorizontalScrollView mScrollView;
	private final TextView mDotsView;
	private LinearLayout mContent;
	/**
	 * Index of the page shown, kept across updateMenu calls so a rebuilt menu stays on the same
	 * screen when that screen still exists.
	 */
	private int mPage;

	private final Runnable mSnapToPage = new Runnable() {
		@Override
		public void run() {
			// Example: content 2160 px wide with 3 screens gives 720 px pages, so a scroll of 1000
			// px is 1.39 pages and rounds to page 1.
			showPage(Math.round((float) mScrollView.getScrollX() / getPageWidth()));
		}
	};

	public CallingMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContentFactory = new CallingMenuContentFactory(context);
		LayoutInflater.from(context).inflate(R.layout.calling_menu_view, this);
		mScrollView = (HorizontalScrollView) findViewById(R.id.calling_menu_menu_scroll_view);
		mDotsView = (TextView) findViewById(R.id.calling_menu_dots_view);
		mScrollView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The scroller handles the release first; the snap then replaces any fling.
				if (event.getAction() == MotionEvent.ACTION_UP && mContent != null) {
					post(mSnapToPage);
				}
				// Returning false leaves the event to the scroller, so dragging keeps working.
				return false;
			}
		});
	}

	public void setCallingMenuListener(CallingMenuItemsListener listener) {
		mContentFactory.setMenuItemsListener(listener);
	}

	/**
	 * Rebuilds the menu for the calls and the active call, staying on the page shown before.
	 */
	public void updateMenu(CallsList callsList, ISipCall activeCall) {
		mContent = mContentFactory.getMenuContent(callsList, activeCall);
		mScrollView.removeAllViews();
		// With no content, the scroller stays empty and the dots are hidden.
		if (mContent == null) {
			mDotsView.setVisibility(GONE);
			return;
		}
		int width = getResources().getDisplayMetrics().widthPixels;
		for (int i = 0; i < mContent.getChildCount(); i++) {
			// Every child screen is at least as wide as the display, so one screen fills a page.
			mContent.getChildAt(i).setMinimumWidth(width);
		}
		mScrollView.addView(mContent);
		mDotsView.setVisibility(mContentFactory.getMenuScreensCount() > 1 ? VISIBLE : GONE);
		// Posted so the page is shown after layout, when the content has a width from which to
		// compute pages.
		post(new Runnable() {
			@Override
			public void run() {
				showPage(mPage);
			}
		});
	}

	private int getPageWidth() {
		// Takes every screen to have the same width.
		return mContent.getWidth() / mContentFactory.getMenuScreensCount();
	}

	private void showPage(int page) {
		if (mContent == null) {
			return;
		}
		int count = mContentFactory.getMenuScreensCount();
		// Clamped to 0..count-1; for example, page 4 with 3 screens shows page 2, and -1 shows
		// page 0.
		mPage = Math.max(0, Math.min(page, count - 1));
		mScrollView.smoothScrollTo(mPage * getPageWidth(), 0);
		StringBuilder dots = new StringBuilder();
		for (int i = 0; i < count; i++) {
			// A filled circle marks the page shown and hollow circles mark the others.
			dots.append(i == mPage ? '\u25CF' : '\u25CB');
		}
		mDotsView.setText(dots);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mContentFactory.destroy();
	}
}
