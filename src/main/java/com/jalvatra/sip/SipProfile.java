package com.jalvatra.sip;

/**
 * Data class used to store user information and SIP settings.
 */
public class SipProfile {
	
	/**
	 * Contact's user name.
	 */
	public String userName;

	/**
	 * Contact's password.
	 */
	public String password;

	/**
	 * SIP registrar.
	 */
	public String proxy;
	
	/**
	 * SIP registrar port.
	 */
	public int port;

	/**
	 * Display name.
	 */
	public String displayName;
	
	public boolean allowContactRewrite;
	public boolean allowViaRewrite;
	public String authName;

	/**
	 * @return the SipUri representing this SIP profile.
	 */
	public SipUri getSipUri() {
		// The port is added only when it is not the SIP default 5060. With port 5080 the host part
		// is proxy + ":5080"; with 5060 it is proxy alone.
		return SipUri.create(userName, port != 5060 ? proxy + ":" + port : proxy, displayName, "");
	}

	/**
	 * @return the display name.
	 */
	public String getDisplayhName() {
		// Method name kept as spelled.
		return displayName;
	}
}
