/*
 * Implements every ISocialHubListener callback with an empty body, so a subclass overrides only
 * the events it needs and silently ignores the rest. Because this class is public while the
 * interface is package-private, code outside the package can still extend it.
 */
package cl.renvetor.service.social;

import cl.renvetor.service.xmpp.XmppAccount;
import cl.renvetor.service.xmpp.XmppError;
import cl.renvetor.service.xmpp.XmppPresence;
import cl.renvetor.service.xmpp.XmppRoster;
import cl.renvetor.service.xmpp.XmppVCard;
import cl.renvetor.service.xmpp.core.XmppManager;

import com.jalvatra.messages.Message;

/**
 * Note that there is no need to implement all methods in classes which are
 * inheriting from this one.
 */
public class SocialHubListenerStub implements ISocialHubListener {

	@Override
	public void onRosterRetrieved(XmppAccount accountData, XmppRoster roster) {
		
	}

	@Override
	public void onPresenceChanged(XmppAccount accountData, XmppPresence presence) {
		
	}

	@Override
    public void onContactRemoved(XmppAccount account, String jid) {
	}

	@Override
    public void onVCard(XmppAccount accountData, XmppVCard vCard) {
	}

    @Override
    public void onContactAdded(XmppAccount account) {
    }


    @Override
	public void onMyPresenceChanged(XmppAccount accountData, int presence,
            String presenceText) {
    }

    /**
     * The listener in AccountProvider does not override this, so message events reaching it end
     * here.
     */
    @Override
	public void onMessageChanged(Message message) {
	}

	@Override
	public void onConnectionChanged(XmppAccount accountData, XmppManager.XmppLoginState connectionState, XmppError error) {
	}
}
