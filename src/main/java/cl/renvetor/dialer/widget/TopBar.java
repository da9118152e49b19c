/*
 * Inflates its layout into itself in the constructor and wires its children in onFinishInflate.
 * setTipNumber then sets the tip text, and the recharge button opens
 * VersionManager.VOISSNET_RECHARGE_URL with ACTION_VIEW.
 */
package cl.renvetor.dialer.widget;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cl.renvetor.R;
import cl.renvetor.util.VersionManager;

/**
 * Dialer top bar that inflates its own layout: shows the tip number and a recharge button that
 * opens the recharge page in the browser.
 */
public class TopBar extends LinearLayout {

	private TextView mTipNumber;

	public TopBar(final Context context, final AttributeSet attrs) {
		super(context, attrs);

		final LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.dialer_top_bar, this);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// onFinishInflate runs only when the bar itself is inflated from a layout file, so the bar
		// must come from one before setTipNumber is used.
		mTipNumber = (TextView) findViewById(R.id.topbar_tip_number);
		findViewById(R.id.topbar_recharge).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The URL is read on each click, since login may replace it.
				getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(VersionManager.VOISSNET_RECHARGE_URL)));
			}
		});
	}

	public void setTipNumber(final String tipNumber) {
		mTipNumber.setText(tipNumber);
	}
}
