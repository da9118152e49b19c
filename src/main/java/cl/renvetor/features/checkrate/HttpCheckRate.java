/*
 * Fetches the call rate for a number over HTTP and hands it to the registered listeners. check
 * starts an async task whose CheckRate action carries the number as its URL. An OK response's
 * results go to onCheckRate, which wraps them in a RateInfo for each listener; other statuses
 * notify no one.
 */
package cl.renvetor.features.checkrate;

import cl.renvetor.http.HttpAction;
import cl.renvetor.http.HttpActionResponse;
import cl.renvetor.http.HttpRequestAsyncTask;
import cl.renvetor.http.IHttpAction;

import com.jalvatra.util.Log;

import java.util.concurrent.CopyOnWriteArraySet;

public class HttpCheckRate implements ICheckRateHandler {
	private CopyOnWriteArraySet<ICheckRateListener> mListeners = new CopyOnWriteArraySet<ICheckRateHandler.ICheckRateListener>();

	@Override
	public void registerListener(ICheckRateListener listener) {
		if (listener != null) {
			mListeners.add(listener);
		}
	}

	@Override
	public void unregisterListener(ICheckRateListener listener) {
		if (listener != null) {
			mListeners.remove(listener);
		}
	}

	@Override
	public void check(final String number) {
		Log.d("HttpCheckRate: check for number=" + number);
		HttpRequestAsyncTask task =
		new HttpRequestAsyncTask() {

			@Override
			public IHttpAction getAction() {
				IHttpAction action = HttpAction.CheckRate;
				action.setUrl(number);
				return action;
			}

			@Override
			public void onResponseResult(HttpActionResponse response) {
				if (HttpActionResponse.Status.OK.equals(response.getStatus())) {
					onCheckRate(response.getResults());
				}
			}

		};
		task.execute();
	}

	/**
	 * Expects at least two results, destination first and rate second; duration and currency stay
	 * null.
	 */
	private void onCheckRate(String[] params) {
		String destination = params[0];
		String rate = params[1];
		RateInfo rateInfo = new RateInfo(destination, rate, null);
		for (ICheckRateListener l : mListeners) {
			l.onCheckRate(rateInfo);
		}
	}
}
