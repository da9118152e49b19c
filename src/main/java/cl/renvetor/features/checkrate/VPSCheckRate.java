/*
 * Gets call rates through an ISiplinkManager and forwards them to its own listeners. check asks
 * the manager for the rate, and the manager's onRate callback copies destination, rate and
 * duration into a check-rate RateInfo for every listener. The internal manager listener is
 * registered with the manager whenever a listener is added, and unregistered once the set becomes
 * empty, so the callback stays hooked up only while at least one listener is present.
 */
package cl.renvetor.features.checkrate;

import com.jalvatra.sip.ISiplinkManager;
import com.jalvatra.util.Log;

import java.util.concurrent.CopyOnWriteArraySet;

public class VPSCheckRate implements ICheckRateHandler {
	private ISiplinkManager mSiplinkManager;

	private ISiplinkManager.SiplinkManagerListener mSiplinkListener = new ISiplinkManager.SiplinkManagerListener() {

		@Override
		public void onAccountState(ISiplinkManager siplinkManager, String accountState) {
		}

		@Override
		public void onRate(ISiplinkManager siplinkManager, ISiplinkManager.RateInfo rate) {
			ICheckRateHandler.RateInfo rateInfo = new ICheckRateHandler.RateInfo(rate.mDestination, rate.mRate, rate.mDuration);
			for (ICheckRateListener l : mListeners) {
				l.onCheckRate(rateInfo);
			}
		}

		@Override
		public void onCallCost(ISiplinkManager siplinkManager, String callCost) {
		}
	};
	private CopyOnWriteArraySet<ICheckRateListener> mListeners = new CopyOnWriteArraySet<ICheckRateHandler.ICheckRateListener>();


	public VPSCheckRate(ISiplinkManager siplinkManager) {
		Log.d("VPSCheckRate: <init>");
		mSiplinkManager = siplinkManager;
	}

	@Override
	public synchronized void registerListener(ICheckRateListener listener) {
		if (listener != null) {
			mListeners.add(listener);
			if (mSiplinkManager != null) {
				mSiplinkManager.registerListener(mSiplinkListener);
			}
		}
	}

	@Override
	public synchronized void unregisterListener(ICheckRateListener listener) {
		if (listener != null) {
			mListeners.remove(listener);
			// Unregisters from the manager only after the last listener leaves; earlier removals
			// keep rate callbacks flowing to the remaining listeners.
			if (mSiplinkManager != null && mListeners.size() == 0) {
					mSiplinkManager.unregisterListener(mSiplinkListener);
			}
		}
	}

	@Override
	public void check(String number) {
		try {
			mSiplinkManager.checkRate(number);
		} catch (Exception e) {
			Log.e(e);
		}
	}

}
