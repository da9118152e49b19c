/*
 * Passes message-waiting broadcasts from the service to onMwiNotify while open; SipManager opens
 * it after register and closes it on unregister and close.
 */
package cl.renvetor.sip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.jalvatra.sip.AbstractSipMwiManager;
import com.jalvatra.sip.ISipManager;

public class SipMwiManager extends AbstractSipMwiManager {

	Context mContext;
	protected SipMwiManager(Context context) {
		mContext = context;
	}

	private BroadcastReceiver mMwiReceiver  = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String body = intent.getStringExtra("EXTRA_MESSAGE_BODY");
			onMwiNotify(body);
		}
	};
	
	@Override
	protected void open(ISipManager sipManager) {
		super.open(sipManager);
		mContext.registerReceiver(mMwiReceiver, new IntentFilter("cl.renvetor.MWI"));
	}
	
	@Override
	protected void close() {
		super.close();
		// Unregistering a receiver that is not registered throws, and the exception is ignored, so
		// close can safely run more than once.
		try {
			mContext.unregisterReceiver(mMwiReceiver);
		} catch (Exception e) {
		}
	}
}
