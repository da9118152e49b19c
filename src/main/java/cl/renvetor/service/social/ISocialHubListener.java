/*
 * Callback contract for account events: roster, other users' presence, the account's own presence,
 * messages, connection state, contact removal and addition, and vCards. It is package-private, and
 * SocialHubListenerStub supplies empty bodies for every callback.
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
 * give a social listener callbacks from the connection library.
 */
interface ISocialHubListener {

    void onRosterRetrieved(XmppAccount accountData, XmppRoster roster);

    void onPresenceChanged(XmppAccount accountData, XmppPresence presence);

    /**
     * Own presence arrives as a plain int code plus text, whereas onPresenceChanged carries an
     * XmppPresence object.
     */
    void onMyPresenceChanged(XmppAccount accountData, int presence, String presenceText);

    void onMessageChanged(Message message);

    void onConnectionChanged(XmppAccount accountData, XmppManager.XmppLoginState connectionState, XmppError error);

    void onContactRemoved(XmppAccount account, String jid);

    void onVCard(XmppAccount accountData, XmppVCard vCard);
    
    void onContactAdded(XmppAccount account);
}
