/*
 * Contract for balance sources: listeners receive balance strings, check() starts a lookup on
 * registration or call end, and getCurrentBalance() returns the last value.
 */
package cl.renvetor.features.balance;

/**
 * Interface to implement for different balance
 * check mechanisms.
 */
public interface IBalanceHandler {
	
	public enum OnAction {ON_REGISTRATION, ON_FINISH_CALL}
	
	public void registerListener(IBalanceListener listener);
	public void unregisterListener(IBalanceListener listener);
	public void check(OnAction action, String... params);
	public String getCurrentBalance();

    public static interface IBalanceListener {
		public void onBalance(String balance);
	}
}
