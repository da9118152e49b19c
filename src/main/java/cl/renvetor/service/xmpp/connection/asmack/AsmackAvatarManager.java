/*
 * Fetches a contact's vCard over the Smack connection and passes its avatar bytes to the notifier
 * wrapper. close() clears the connection, after which downloads fail at once.
 */
package cl.renvetor.service.xmpp.connection.asmack;

import cl.renvetor.service.xmpp.XmppAvatarInfo;
import cl.renvetor.service.xmpp.XmppError;
import cl.renvetor.service.xmpp.XmppException;

import com.jalvatra.util.Log;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.packet.VCard;

/**
 * Downloads a contact's avatar from its vCard and reports it through the connection's listeners.
 */
public class AsmackAvatarManager {

    private Connection mConnection;

    private final AsmackXmppConnectionListenersNotifierWrapper mNotifier;

    public AsmackAvatarManager(Connection connection,
            AsmackXmppConnectionListenersNotifierWrapper notifier) {
        mConnection = connection;
        mNotifier = notifier;
    }

    /**
     * Error 7 after close(), error 0 when the vCard cannot be loaded.
     */
    public void downloadAvatar(XmppAvatarInfo avatarInfo) throws XmppException {
        Connection connection;
        synchronized (this) {
            // Copied under the lock so close() can run while a slow load is in progress without
            // waiting for it.
            connection = mConnection;
        }
        if (connection == null) {
            throw new XmppException(new XmppError(XmppError.ERROR_NOT_CONNECTED));
        }

        VCard vCard = new VCard();
        try {
            // Loads the vCard of the jid from avatarInfo; a Smack failure is logged and rethrown
            // as an XmppException with the cause.
            vCard.load(connection, avatarInfo.getJid());
        } catch (XMPPException e) {
            Log.w(e);
            throw new XmppException(new XmppError(XmppError.ERROR_GENERAL_ERROR), e);
        }
        // The same avatarInfo is passed back with the image bytes, so listeners can match the two.
        mNotifier.notifyOnAvatar(avatarInfo, vCard.getAvatar());
    }

    public synchronized void close() {
        mConnection = null;
    }
}
