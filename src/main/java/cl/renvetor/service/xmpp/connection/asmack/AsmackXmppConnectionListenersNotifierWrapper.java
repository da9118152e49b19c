package cl.renvetor.service.xmpp.connection.asmack;

import cl.renvetor.service.xmpp.XmppAvatarInfo;
import cl.renvetor.service.xmpp.connection.XmppConnection;
import cl.renvetor.service.xmpp.connection.XmppConnectionListenersNotifier;

/**
 * Wrapper class around {@link XmppConnectionListenersNotifier} which exposes only the avatar
 * info and avatar notifications, bound to a single {@link XmppConnection}.
 */
public class AsmackXmppConnectionListenersNotifierWrapper {

    /**
     * Both fields are set once by the constructor. Every notification names this connection as its
     * source.
     */
    private XmppConnectionListenersNotifier mNotifier;

    private XmppConnection mConnection;

    public AsmackXmppConnectionListenersNotifierWrapper(XmppConnectionListenersNotifier notifier,
            XmppConnection connection) {
        mNotifier = notifier;
        mConnection = connection;
    }

    public void notifyOnAvatarInfo(XmppAvatarInfo avatarInfo) {
        mNotifier.onAvatarInfo(mConnection, avatarInfo);
    }

    public void notifyOnAvatar(XmppAvatarInfo avatarInfo, byte[] data) {
        mNotifier.onAvatar(mConnection, avatarInfo, data);
    }
}
