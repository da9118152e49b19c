/*
 * Fetches the balance over HTTP in a background task, pushes each returned value to the registered
 * listeners and keeps the latest value for getCurrentBalance(). Listeners are held in a
 * copy-on-write set, so duplicates are dropped and notifying them does not fail when listeners
 * register or unregister at the same time.
 */
package cl.renvetor.features.balance;

import cl.renvetor.http.HttpAction;
import cl.renvetor.http.HttpActionResponse;
import cl.renvetor.http.HttpRequestAsyncTask;
import cl.renvetor.http.IHttpAction;

import java.util.concurrent.CopyOnWriteArraySet;

public class HttpBalance implements IBalanceHandler {

	protected static final int CONNECTION_TIMEOUT = 5000;
	private CopyOnWriteArraySet<IBalanceListener> mListeners = new CopyOnWriteArraySet<IBalanceListener>(); 
	private String mCurrentValue;
	
	@Override
	public void registerListener(IBalanceListener listener) {
		if(listener != null)
			mListeners.add(listener);
	}
	
	@Override
	public void unregisterListener(IBalanceListener listener) {
		if(listener != null)
			mListeners.remove(listener);
	}

	@Override
	public void check(OnAction action, String... params) {
		HttpRequestAsyncTask task = new HttpRequestAsyncTask() {
			@Override
			public IHttpAction getAction() {
				return HttpAction.Balance;
			}
			
			@Override
			public void onResponseResult(HttpActionResponse response) {
				// Non-OK responses are ignored, leaving the previous balance in place and
				// notifying nobody. When there are several results, each one is announced in turn
				// and the last one stays current.
				if(HttpActionResponse.Status.OK.equals(response.getStatus())) {
					String[] strings = response.getResults();
					for(String str: strings)
						onBalance(str);
				}
			}
		};
        task.execute();
	}
	
	private void onBalance(String balance) {
		mCurrentValue = balance;
		for(IBalanceListener l: mListeners)
			l.onBalance(balance);
	}
	
	@Override
	public String getCurrentBalance() {
		return mCurrentValue;
	}
}
