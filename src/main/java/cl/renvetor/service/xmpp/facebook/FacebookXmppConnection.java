/*
 * Smack connection for Facebook chat that logs in with the X-FACEBOOK-PLATFORM SASL mechanism,
 * using the account's access token instead of a password.
 */
package cl.renvetor.service.xmpp.facebook;

import cl.renvetor.service.xmpp.XmppAccount;
import cl.renvetor.service.xmpp.connection.asmack.AsmackXmppConnection;

import com.jalvatra.xmpp.facebook.SASLXFacebookPlatformMechanism;

import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.XMPPException;

public class FacebookXmppConnection extends AsmackXmppConnection {
	private XmppAccount mAccount;

	static {
		SASLAuthentication.registerSASLMechanism("X-FACEBOOK-PLATFORM", SASLXFacebookPlatformMechanism.class);
		// Runs once at class load, so it applies before any connection is made. Index 0 puts this
		// mechanism first in the preference order.
		SASLAuthentication.supportSASLMechanism("X-FACEBOOK-PLATFORM", 0);
	}

	public FacebookXmppConnection(XmppAccount account) {
		mAccount = account;
	}
	
	@Override
	protected void doLogin() throws XMPPException {
		// The app id goes in the username slot and the token in the password slot. The resource is
		// a random number from 0 to 999.
		getConnection().login("YOUR_FACEBOOK_APP_ID", mAccount.getToken(), Integer.toString((int) (1000 * Math.random())));
	}
}
