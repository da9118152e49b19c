/*
 * A caller registers listeners, starts a callback with call, and uses isLogedin to know whether
 * hangUp and end are needed afterwards.
 */
package cl.renvetor.features.callback;

/**
 * Places a callback call: the server rings the source number, then connects it to the
 * destination. Progress is reported to the registered listeners.
 */
public interface ICallbackHandler {

	void registerListener(ICallbackListener listener);

	void unregisterListener(ICallbackListener listener);

	/** True while a callback session is open, so it must be hung up and ended. */
	boolean isLogedin();

	/**
	 * @param type connection type, 1-based position in callback_connection_type_array
	 */
	void call(String account, String password, String from, String to, int type);

	void hangUp();

	void end();

	/**
	 * Receives the handler's reports of status, start, hang-up, end and errors.
	 */
	interface ICallbackListener {
		void onStatusChanged(int status, String msg);

		void onCallStarted();

		void onCallHangUp();

		void onCallEnd();

		void onCallError(String msg);
	}
}
