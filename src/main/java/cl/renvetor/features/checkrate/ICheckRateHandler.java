/*
 * Defines the contract shared by the rate checkers: listeners are registered, check is called with
 * a number, and results come back as an immutable RateInfo through onCheckRate.
 */
package cl.renvetor.features.checkrate;

public interface ICheckRateHandler {
	public interface ICheckRateListener {
		public void onCheckRate(RateInfo rateInfo);
		public void onError();
	}
	public class RateInfo {
		public final String mDestination;
		public final String mRate;
		public final String mDuration;
		public final String mCurrency;
		/**
		 * The three-argument form leaves the currency null.
		 */
		public RateInfo(String destination, String rate, String duration) {
			this(destination, rate, duration, null);
		}
		public RateInfo(String destination, String rate, String duration, String currency) {
			mDestination = destination;
			mRate = rate;
			mDuration = duration;
			mCurrency = currency;
		}
	}
	public void registerListener(ICheckRateListener listener);
	public void unregisterListener(ICheckRateListener listener);
	public void check(final String number);
}
