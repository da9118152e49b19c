/*
 * Contract for activation strategies: a caller picks a trigger from Action, calls activate with
 * its parameters, and can query isActivated at any time. A listener set through setListener
 * receives the final outcome through onActivationResult, together with the raw HTTP response,
 * until removeListener clears it.
 */
package cl.renvetor.activation;

import cl.renvetor.http.HttpActionResponse;

public interface IActivationHandler {
	/**
	 * Triggers passed to activate; each handler decides which ones it acts on, and
	 * CodeActivationHandler acts only on ACTIVATION_PAGE.
	 */
	public static enum Action {
		ON_SIP_REGISTRATION,

		/** Activation started from the activation page */
		ACTIVATION_PAGE,

		ON_APP_START,

		ON_SCHEDULED_RUNTIME
	}
	
	/**
	 * This method activates application in specific way
	 * This method return false when the process of activation isn't finished yet. 
	 * You must call activationListener when activation process will finish to notify client about activation result.
	 * @return true or false that depends on activation stage
	 * @see IActivationListener
	 */
	public boolean activate(Action action, String... params);

	public boolean isActivated();
	
	public interface IActivationListener {
		/**
		 * The method which will be called when activation process is finished
		 */
		public void onActivationResult(boolean success, HttpActionResponse actionResult);
	}

	public void setListener(IActivationListener listener);
	
	public void removeListener();
	
	public void sendReportProblems(Object httpAction);
}
