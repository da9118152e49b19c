/*
 * Callback contract for XMPP events on one account: connection lifecycle, sent and received
 * messages, contact and own presence, roster and contact changes, subscription requests, vCards
 * and avatars. Each method receives the XmppAccount the event belongs to, and XmppListenerStub
 * supplies empty implementations to extend.
 */
package cl.renvetor.service.xmpp;

public interface IXmppListener {

    public void onConnecting(XmppAccount account);

    public void onConnected(XmppAccount account);

    public void onConnectionError(XmppAccount account, XmppError error);

    public void onDisconnected(XmppAccount account);

    public void onMessageSent(XmppAccount account, XmppMessage message);

    public void onMessageReceived(XmppAccount account, XmppMessage message);

    public void onPresenceChanged(XmppAccount account, XmppPresence presence);

    /**
     * Own presence is reported as an int code plus status text, the same pair held in
     * XmppAccount's presence and presence-status fields.
     */
    public void onMyPresenceChanged(XmppAccount account, int presence, String presenceStatus);

    public void onRosterRetrieved(XmppAccount account, XmppRoster roster);

    public void onContactAdded(XmppAccount account, XmppContact contact);

    public void onContactDeleted(XmppAccount account, String contact);

    public void onContactUpdated(XmppAccount account, XmppContact contact);

    public void onSubscriptionRequest(XmppAccount account, String contact);

    public void onVCard(XmppAccount account, String userName, XmppVCard vCard);

    public void onAvatar(XmppAccount account, XmppAvatarInfo xmppAvatarInfo, byte[] data);

    public void onAvatarInfo(XmppAccount account, XmppAvatarInfo xmppAvatarInfo);

}
