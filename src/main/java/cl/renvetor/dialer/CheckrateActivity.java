/*
 * Shows the rate for a dialing prefix, which comes either from an intent extra or from what the
 * user types, using the check-rate handler from the application's features manager. onCreate
 * registers a listener with that handler, and onDestroy removes it. checkRate clears the result
 * fields and starts a request. Each result reaches the listener, is passed to a Handler as a
 * message, and is written there into the destination, rate and duration views, with the duration
 * reformatted as hours, minutes and seconds.
 */
package cl.renvetor.dialer;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cl.renvetor.R;
import cl.renvetor.VippieApplication;
import cl.renvetor.features.checkrate.ICheckRateHandler;
import cl.renvetor.widget.Button;

import com.jalvatra.util.Log;

public class CheckrateActivity extends Activity {
	/**
	 * Intent extra holding a prefix; when it is present, the activity checks that prefix at once
	 * and hides the input field and the check button.
	 */
	public static final String EXTRA_PREFIX = "EXTRA_PREFIX";
	
	private static final String DURATION_FORMAT = "%s:%s:%s";

	private static final int MSG_CHECK_RATE_INFO = 1;

	private ICheckRateHandler mCheckRateHandler;
	
	private Button mButtonCancel;
	private Button mButtonCheck;
	private EditText mPrefixEdit;
	
	private String mPrefix;
	
	private TextView mTitle;
	private TextView mDestinationText;
	private TextView mDurationText;
	private TextView mRateText;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mCheckRateHandler = VippieApplication.getFeaturesManager().getCheckRateHandler();

		// Without a handler nothing can be checked, so the activity closes before any view is set
		// up; the null check in onDestroy covers this early exit.
		if (mCheckRateHandler == null) {
			finish();
			return;
		}

		setContentView(R.layout.checkrate);
		
		mPrefix = getIntent().getStringExtra(EXTRA_PREFIX);

		mTitle = (TextView) findViewById(R.id.checkrate_title);
		mTitle.setText(R.string.checkrate_title);
		
		mPrefixEdit = (EditText) findViewById(R.id.checkrate_prefix);
		mDestinationText = (TextView) findViewById(R.id.checkrate_info_destination_value);
		mRateText = (TextView) findViewById(R.id.checkrate_info_rate_value);
		mDurationText = (TextView) findViewById(R.id.checkrate_info_duration_value);
		mButtonCheck = (Button) findViewById(R.id.checkrate_btn_checkrate);
		mButtonCancel = (Button) findViewById(R.id.checkrate_btn_cancel);
		
        mButtonCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The typed text replaces any prefix taken from the intent before each check.
				mPrefix = mPrefixEdit.getText().toString();
				checkRate();
			}
        });
        
        mButtonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
        });
        
		// Registered before the automatic check below so that its result reaches the listener.
		mCheckRateHandler.registerListener(mCheckRateListener);

		if (mPrefix != null) {
			// already have a prefix to be checked
			mPrefixEdit.setVisibility(View.GONE);
			mButtonCheck.setVisibility(View.GONE);
			checkRate();
		}
	}

	protected void onDestroy() {
		super.onDestroy();
		
		if (mCheckRateHandler != null) {
			mCheckRateHandler.unregisterListener(mCheckRateListener);
			mCheckRateHandler = null;
		}
	}
	
	protected final void checkRate() {
		// An empty or missing prefix starts no request and leaves earlier results on screen.
		if (mPrefix == null || mPrefix.length() == 0) {
			return;
		}
		
		// Old values are cleared so a previous result is not shown alongside a new request.
		mDestinationText.setText(null);
		mRateText.setText(null);
		mDurationText.setText(null);
		
		try {
			mCheckRateHandler.check(mPrefix);
		} catch (Exception ex) {
			Log.e(ex);
		}
	}

	private ICheckRateHandler.ICheckRateListener mCheckRateListener = new ICheckRateHandler.ICheckRateListener() {
		@Override
		public void onError() {
			// TODO, display error?
		}

		@Override
		public void onCheckRate(ICheckRateHandler.RateInfo rateinfo) {
			// The result is posted to mHandler so the views are written on the thread that owns
			// that Handler, not on whichever thread calls the listener.
			mHandler.sendMessage(mHandler.obtainMessage(MSG_CHECK_RATE_INFO, rateinfo));
		}
	};

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_CHECK_RATE_INFO:
				ICheckRateHandler.RateInfo rateinfo = (ICheckRateHandler.RateInfo) msg.obj;
				mDestinationText.setText(rateinfo.mDestination);
				mRateText.setText(rateinfo.mRate);
				mDurationText.setText(prepareDutarion(rateinfo.mDuration));
				break;
			}
		}
	};
	
	/**
	 * Reads the duration as a whole number of seconds and formats it as h:m:s without zero
	 * padding; for "3725", 3725/3600 gives 1, 125/60 gives 2 and 125%60 gives 5, so the result is
	 * "1:2:5". Null or non-numeric input yields an empty string.
	 */
	private String prepareDutarion(String duration){
		String str = "";
		int d;
		int m;
		int s;
		
		if (duration == null){
			return str;
		}

		try {
			d = Integer.valueOf(duration);
		} catch (Exception ex) {
			Log.e("CheckRateActivity: error parsing duration", ex);
			return str;
		}
		
		d = Integer.valueOf(duration);
		d = d / 3600;
		
		m = Integer.valueOf(duration);
		m = (m % 3600) / 60;

		s = Integer.valueOf(duration);
		s = (s % 3600) % 60; 
		str = String.format(DURATION_FORMAT, d, m, s);
		
		return str;
	}
}
