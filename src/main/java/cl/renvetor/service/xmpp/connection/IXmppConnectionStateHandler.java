/*
 * Contract of the object that keeps one XMPP account online: connectAndRetainConnectedState starts
 * it, reconnectionAsync asks for a new attempt, close ends it, and IConnectionStateListener
 * reports each step.
 */
package cl.renvetor.service.xmpp.connection;

import cl.renvetor.service.xmpp.XmppAccount;
import cl.renvetor.service.xmpp.XmppError;

/**
 * Connects an account's connection in the background and keeps it connected until close().
 */
public interface IXmppConnectionStateHandler {

    /**
     * State changes of the handled connection, reported from the handler's worker thread.
     */
    public interface IConnectionStateListener {

        /**
         * Called before each attempt, without the connection.
         */
        void onConnecting();

        void onClosed(XmppConnection connection);

        void onConnected(XmppConnection connection);

        void onDisconnected(XmppConnection connection);

        void onConnectionError(XmppConnection connection, XmppError error);
    }

    void connectAndRetainConnectedState(XmppAccount account, XmppConnection connection,
            IConnectionStateListener listener);

    boolean isConnecting();

    void reconnectionAsync();

    void close();
}
