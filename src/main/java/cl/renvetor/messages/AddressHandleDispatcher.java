package cl.renvetor.messages;

/**
 * Dispatches the correct handler depending on the address type.
 */
public class AddressHandleDispatcher {
	/**
	 * XMPP address prefix.
	 */
	public static final String JID_PREFIX = "xmpp";

	/**
	 * XMPP address regex.
	 */
	private static final String JID_REGEX = "^" + JID_PREFIX + ":\\S+@\\S+$";

	/**
	 * SIP address prefix.
	 */
	public static final String SIP_PREFIX = "sip";

	/**
	 * SIP address regex.
	 */
	private static final String SIP_REGEX = "^sip:\\S+@?[^@]*$";

	/**
	 * Dispatches handler for the given address. If the given address is not
	 * resolved the handleUnresolvedAddress will be called.
	 */
	public void dispatch(final String address, IAddressHandler handler) {
		// Only the SIP check is made, and isXmppAddress is not consulted here.
		if (isSipAddress(address)) {
			handler.handleAsSipAddress(address);
		} else {
			handler.handleUnresolvedAddress(address);
		}
	}

	/**
	 * Checks whether address is XMPP/Jabber.
	 */
	public static boolean isXmppAddress(String address) {
		return address.matches(JID_REGEX);
	}

	/**
	 * Checks whether address is SIP.
	 */
	public static boolean isSipAddress(String address) {
		// Only "sip:"-prefixed addresses match, so "alice" and "xmpp:a@b" are unresolved, and so
		// is "".
		return address.matches(SIP_REGEX);
	}

	/**
	 * Modifies the address. If the given address starts already with prefix()
	 * it will be return unchanged.
	 */
	public static String appendPrefixIfNeeded(String prefix, String address) {
		// The comparison is case-sensitive: ("sip", "SIP:x") gives "sip:SIP:x", while ("sip",
		// "alice@host") gives "sip:alice@host".
		if (!address.startsWith(String.format("%s:", prefix))) {
			return String.format("%s:%s", prefix, address);
		}

		return address;
	}
}
