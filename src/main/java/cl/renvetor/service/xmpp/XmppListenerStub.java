/*
 * Implements every IXmppListener callback with an empty body, so a listener can extend it and
 * override only the events it handles; any callback not overridden has no effect.
 */
package cl.renvetor.service.xmpp;

public class XmppListenerStub implements IXmppListener {

    @Override
    public void onConnecting(XmppAccount account) {
    }

    @Override
    public void onConnected(XmppAccount account) {
    }

    @Override
    public void onConnectionError(XmppAccount account, XmppError error) {
    }

    @Override
    public void onDisconnected(XmppAccount account) {
    }

    @Override
    public void onMessageSent(XmppAccount account, XmppMessage message) {
    }

    @Override
    public void onMessageReceived(XmppAccount account, XmppMessage message) {
    }

    @Override
    public void onPresenceChanged(XmppAccount account, XmppPresence presence) {
    }

    /**
     * Own presence arrives as the raw int code plus status text, whereas contacts' presence
     * arrives as an XmppPresence.
     */
    @Override
    public void onMyPresenceChanged(XmppAccount account, int presence, String presenceStatus) {
    }

    @Override
    public void onRosterRetrieved(XmppAccount account, XmppRoster roster) {
    }

    @Override
    public void onContactAdded(XmppAccount account, XmppContact contact) {
    }

    /**
     * A deleted contact is identified only by a string; no XmppContact is passed.
     */
    @Override
    public void onContactDeleted(XmppAccount account, String contact) {
    }

    @Override
    public void onContactUpdated(XmppAccount account, XmppContact contact) {
    }

    @Override
    public void onSubscriptionRequest(XmppAccount account, String contact) {
    }

    @Override
    public void onVCard(XmppAccount account, String userName, XmppVCard vCard) {
    }

    /**
     * Delivers avatar bytes together with their XmppAvatarInfo; onAvatarInfo below delivers the
     * info without data.
     */
    @Override
    public void onAvatar(XmppAccount account, XmppAvatarInfo xmppAvatarInfo, byte[] data) {
    }

    @Override
    public void onAvatarInfo(XmppAccount account, XmppAvatarInfo xmppAvatarInfo) {
    }

}
