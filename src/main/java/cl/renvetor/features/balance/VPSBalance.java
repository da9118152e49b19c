/*
 * Passes on the account state reported by the SIP link manager as the balance. It subscribes to
 * that manager only while at least one balance listener exists. After a call ends it asks the
 * manager for the account, and the answer arrives through onAccountState.
 */
package cl.renvetor.features.balance;

import com.jalvatra.sip.ISiplinkManager;
import com.jalvatra.util.Log;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * {@link IBalanceHandler} implementation using
 * vps.
 */
public class VPSBalance implements IBalanceHandler{

	private ISiplinkManager.SiplinkManagerListener mSiplinkListener = new ISiplinkManager.SiplinkManagerListener() {
		@Override
		public void onAccountState(ISiplinkManager siplinkManager, String accountState) {
			// Each account-state report replaces the stored value and is forwarded to all
			// listeners; rate and call-cost reports are ignored.
			mCurrentValue = accountState;
			for(IBalanceListener l: mListeners)
				l.onBalance(accountState);
		}
		
		@Override
		public void onRate(ISiplinkManager siplinkManager, ISiplinkManager.RateInfo rate) {
			// do nothing
		}

		@Override
		public void onCallCost(ISiplinkManager siplinkManager, String callCost) {
			// do nothing
		}
	};

	private ISiplinkManager mSiplinkManager;
	private String mCurrentValue;
	private CopyOnWriteArraySet<IBalanceHandler.IBalanceListener> mListeners = new CopyOnWriteArraySet<IBalanceHandler.IBalanceListener>(); 
	private boolean mListenerRegistered = false;
	
	public VPSBalance(ISiplinkManager siplinkManager) {
		Log.d("VPSBalance: <init>");
		mSiplinkManager = siplinkManager;
	}

	@Override
	public void registerListener(IBalanceListener listener) {
		if(listener != null) {
			mListeners.add(listener);

			// The flag stops the SIP listener from being added more than once, however many
			// balance listeners join.
			if(mSiplinkManager != null && !mListenerRegistered) {
				mSiplinkManager.registerListener(mSiplinkListener);
				mListenerRegistered = true;
			}
		}
	}
	
	@Override
	public void unregisterListener(IBalanceListener listener) {
		if(listener != null) {
			mListeners.remove(listener);

			if(mSiplinkManager != null && mListenerRegistered) {
				// The SIP listener is dropped only once the last balance listener is gone.
				if(mListeners.size() == 0 ) {
					mSiplinkManager.unregisterListener(mSiplinkListener);
					mListenerRegistered = false;
				}
			}
		}
	}

	@Override
	public void check(OnAction action, String... params) {
		switch (action) {
		case ON_FINISH_CALL: {
			Log.d("VPSBalance check(): ask VPS for balance after call end");
			// A failed request is only printed, so listeners get nothing. Registration and the
			// other actions do nothing here.
			if(mSiplinkManager != null)
			try {mSiplinkManager.getAccount();}
			catch (ISiplinkManager.SiplinkException e) {e.printStackTrace();}
		} break;
		default:
			break;
		}
	}

	@Override
	public String getCurrentBalance() {
		return mCurrentValue;
	}

}
