/*
 * Callbacks an XmppConnection makes to report that it closed, normally or on error, and what it
 * received: messages, subscription requests and avatars.
 */
package cl.renvetor.service.xmpp.connection;

import cl.renvetor.service.xmpp.XmppAvatarInfo;
import cl.renvetor.service.xmpp.XmppError;
import cl.renvetor.service.xmpp.XmppMessage;

/**
 * Events of one XmppConnection; each names the connection it comes from.
 */
public interface IXmppConnectionListener {

    void onConnectionClosed(XmppConnection connection);

    void onConnectionClosedOnError(XmppConnection connection, XmppError error);

    void onMessage(XmppConnection connection, XmppMessage message);

    void onSubscriptionRequest(XmppConnection connection, String addr);

    /**
     * onAvatar carries the image bytes together with their info; onAvatarInfo carries the info
     * alone.
     */
    void onAvatar(XmppConnection connection, XmppAvatarInfo avatarInfo, byte[] data);

    void onAvatarInfo(XmppConnection connection, XmppAvatarInfo avatarInfo);
}
