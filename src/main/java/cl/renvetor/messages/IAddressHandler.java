package cl.renvetor.messages;

/**
 * Callback interface for handling SIP address.
 */
public interface IAddressHandler {
	/**
	 * Handles given address as a SIP address.
	 */
	public void handleAsSipAddress(String address);

	/**
	 * Handles unresolved address.
	 */
	public void handleUnresolvedAddress(String address);
}
