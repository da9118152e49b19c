/*
 * Adapts a Smack XMPPConnection to the XmppConnection abstraction. connect checks and sets the
 * in-progress flag under mLock, stores the parameters, closes any previous connection and builds a
 * new one with message, subscription and avatar-update listeners, an avatar manager and a PEP
 * handler. It then has startConnecting open the socket and log in on the calling thread. Each
 * failure clears the flag and is rethrown as an XmppException carrying an XmppError code. Public
 * operations take mLock and call throwIfNotConnected before they touch mConnection. Incoming
 * packets and connection events are turned into callbacks on mListeners.
 */
package cl.renvetor.service.xmpp.connection.asmack;

import cl.renvetor.service.xmpp.XmppAvatarInfo;
import cl.renvetor.service.xmpp.XmppContact;
import cl.renvetor.service.xmpp.XmppError;
import cl.renvetor.service.xmpp.XmppException;
import cl.renvetor.service.xmpp.XmppMessage;
import cl.renvetor.service.xmpp.XmppRoster;
import cl.renvetor.service.xmpp.XmppVCard;
import cl.renvetor.service.xmpp.connection.XmppConnection;

import com.jalvatra.util.Log;

import java.io.IOException;
import java.util.Collection;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.OrFilter;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.VCard;

public class AsmackXmppConnection extends XmppConnection {

    private static final boolean DEBUG_MODE = false;

    /**
     * interpretAsmackConnectionException maps this XMPP error code to
     * ERROR_SERVER_CONNECTION_TIMEOUT. Any other code maps to ERROR_SERVER_NOT_REACHABLE.
     */
    private static final int ASMACK_ERROR_CODE_REQUEST_TIMEOUT = 408;

    /**
     * Added to the connection only after the socket connects in startConnecting, and removed in
     * close.
     */
    private final AsmackXmppConnectionListener mConnectionListener = new AsmackXmppConnectionListener();

    /**
     * Set in connect while holding mLock, and cleared by handleConnected or handleConnectionError.
     * While it is true, connect rejects new attempts and isConnected reports false even if the
     * socket is already open.
     */
    private boolean mConnectionInProgress;

    /**
     * Connection parameters saved by connect. createConnection, getMyJid and the log messages read
     * them later, and reConnect reuses them.
     */
    private String mHost;
    private int mPort;
    private String mServiceName;
    private String mLogin;
    private String mPassword;
    private String mResource;
    private boolean mIsSslEnabled;

    /**
     * Null before the first connect and after close. connect and reConnect replace it with a fresh
     * instance.
     */
    private XMPPConnection mConnection;

    /**
     * Guards the in-progress flag and every public use of mConnection, so a close cannot run
     * between a connectivity check and a send.
     */
    private final Object mLock = new Object();

    /**
     * A single instance per connection object, reattached to each new XMPPConnection in connect
     * and reConnect.
     */
    private final MessagePacketListener mMessagePacketListener = new MessagePacketListener();

    private final SubscribePacketListener mSubscribePacketListener = new SubscribePacketListener();

    /**
     * Static, so every instance shares it. initPEPProvider registers it with the process-wide
     * ProviderManager.
     */
    private static AsmackPEPProvider sPEPProvider = new AsmackPEPProvider();

    /**
     * Created by connect for each new XMPPConnection and closed by close. Null until the first
     * connect.
     */
    private AsmackAvatarManager mAvatarManager;

    private AsmackPEPHandler mPEPHandler;

    /**
     * Gets only presences that carry the vcard-temp:x:update extension, per the filter set in
     * connect. It ignores the account's own presence and reports a contact's photo value through
     * onAvatarInfo.
     */
    private PacketListener mAvatarUpdateListener = new PacketListener() {

        @Override
        public void processPacket(Packet packet) {
            if (packet instanceof Presence) {
                Presence presence = (Presence) packet;

                PacketExtension pe = presence.getExtension("x", "vcard-temp:x:update");
                if (pe != null) {
                    // The cast relies on connect having registered AsmackVCardUpdateProvider for
                    // this element, so the parsed extension is of that type.
                    AsmackVCardUpdateProvider.AsmackVCardUpdateExtension ext = (AsmackVCardUpdateProvider.AsmackVCardUpdateExtension) pe;
                    if (ext != null) {
                        // Drops the resource part, e.g. "a@b/res" becomes "a@b". The avatar info
                        // is then keyed by account, not by device, and can be compared with
                        // getMyJid.
                        String bareJid = StringUtils.parseBareAddress(presence.getFrom());
                        if (!getMyJid().equals(bareJid)) {
                            String photo = ext.getPhoto();
                            // Only a non-null, non-empty photo value triggers a notification.
                            if (photo != null && !photo.equals("")) {
                                XmppAvatarInfo avatarInfo = new XmppAvatarInfo(bareJid, photo);
                                Log.i(String.format("vCard:x:update ready!", avatarInfo));
                                mListeners.onAvatarInfo(AsmackXmppConnection.this, avatarInfo);
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Called on every connect. It registers the shared provider with the global ProviderManager,
     * so pubsub#event extensions in incoming packets are parsed by it.
     */
    private static void initPEPProvider() {
        Log.d("Initializing AsmackPEPProvider");
        ProviderManager manager = ProviderManager.getInstance();
        manager.addExtensionProvider("event", "http://jabber.org/protocol/pubsub#event",
                sPEPProvider);
    }

    /**
     * Blocks until the login succeeds or fails. Checking and setting the flag inside one
     * synchronized block means two concurrent callers cannot both get past the checks.
     */
    @Override
    public void connect(String host, int port, String serviceName, String login, String password,
            String resource, boolean isSslEnabled) throws XmppException {

        synchronized (mLock) {
            if (isConnectionInProgress()) {
                throw new XmppException(new XmppError(XmppError.ERROR_CONNECTION_IN_PROGRESS));
            }

            if (isConnected()) {
                throw new XmppException(new XmppError(XmppError.ERROR_ALREADY_CONNECTED));
            }

            setConnectionInProgress(true);
        }

        mHost = host;
        mPort = port;
        mServiceName = serviceName;
        mLogin = login;
        mPassword = password;
        mResource = resource;
        mIsSslEnabled = isSslEnabled;

        // Tears down any previous connection, with its listeners, avatar manager and PEP handler,
        // before mConnection is replaced. On the first call it only logs.
        close();
        // Packet listeners are attached before startConnecting, so packets that arrive right after
        // login are already delivered.
        mConnection = createConnection();
        mConnection.addPacketListener(mMessagePacketListener,
                mMessagePacketListener.getPacketFilter());

        mConnection.addPacketListener(mSubscribePacketListener,
                mSubscribePacketListener.getPacketFilter());

        //Listen for Avatar Hash update notifications
        ProviderManager.getInstance().addExtensionProvider("x", "vcard-temp:x:update",
                new AsmackVCardUpdateProvider());
        mConnection.addPacketListener(mAvatarUpdateListener, new PacketExtensionFilter("x",
                "vcard-temp:x:update"));

        // The PEP provider is registered before the PEP handler is built on this connection.
        initPEPProvider();
        mAvatarManager = new AsmackAvatarManager(mConnection,
                new AsmackXmppConnectionListenersNotifierWrapper(mListeners, this));
        // PEP events are only logged here and are not forwarded to mListeners.
        mPEPHandler = new AsmackPEPHandler(mConnection, new IAsmackPEPListener() {
            @Override
            public void eventReceived(String fromJid, AsmackPEPEvent event) {
                Log.v(String.format("XMPP asmack - PEP event from: %s", fromJid));
            }
        });

        // Returns only after a successful login, with the flag cleared. On failure the flag is
        // also cleared and an XmppException propagates.
        startConnecting();
    }

    /**
     * Acts only when no connect is running and the current connection is connected and
     * authenticated. Otherwise the call does nothing. It builds a new connection with just the
     * message and subscription listeners, then runs the same connect-and-login sequence.
     */
    @Override
    public void reConnect() throws XmppException {
        // dont reconnect while connection in progress
        if (!isConnectionInProgress() && isConnected()) {
            close();
            mConnection = createConnection();
            mConnection.addPacketListener(mMessagePacketListener,
                    mMessagePacketListener.getPacketFilter());

            mConnection.addPacketListener(mSubscribePacketListener,
                    mSubscribePacketListener.getPacketFilter());

            startConnecting();
        }
    }

    private void setConnectionInProgress(boolean inProgress) {
        mConnectionInProgress = inProgress;
    }

    private boolean isConnectionInProgress() {
        return mConnectionInProgress;
    }

    /**
     * A service name that is blank per isNullOrEmptyWhenTrimmed gives the host/port configuration.
     * Otherwise the service name is passed as well.
     */
    private XMPPConnection createConnection() {
        Log.v(String.format("XMPP asmack - creating connection: %s:%s", mHost, mPort));

        ConnectionConfiguration configuration = null;
        if (cl.renvetor.util.StringUtils.isNullOrEmptyWhenTrimmed(mServiceName)) {
            configuration = new ConnectionConfiguration(mHost, mPort);
        } else {
            configuration = new ConnectionConfiguration(mHost, mPort, mServiceName);
        }

        configuration.setSASLAuthenticationEnabled(true);
        // Smack's automatic reconnection is off, so only connect or reConnect open a new session.
        // The reconnect callbacks in AsmackXmppConnectionListener only log.
        configuration.setReconnectionAllowed(false);
        // No presence is sent on login, so the account appears online only after setPresence is
        // called.
        configuration.setSendPresence(false);

        // FIXME: Handle SSL settings

        return new XMPPConnection(configuration);
    }

    /**
     * Built as login@host, e.g. login "a" and host "b" give "a@b". The avatar-update listener
     * compares it with bare sender addresses.
     */
    private String getMyJid() {
        return String.format("%s@%s", mLogin, mHost);
    }

    /**
     * Socket connect comes first, then login, then handleConnected. handleConnectionError always
     * throws, so a connect failure never reaches the login step, and a login failure never reaches
     * handleConnected.
     */
    private void startConnecting() throws XmppException {
        try {
            Log.v(String.format("XMPP asmack - connecting: %s@%s:%d service: %s", mLogin, mHost,
                    mPort, mServiceName));

            mConnection.connect();
            // Registered only once a socket exists, so close and error events are reported from
            // here on.
            mConnection.addConnectionListener(mConnectionListener);
        } catch (XMPPException e) {
            Log.w(String.format("XMPP asmack - exception: %s", e));

            final int errorCode = interpretAsmackConnectionException(e);
            handleConnectionError(errorCode, e);
        }

        try {
            doLogin();
        } catch (XMPPException e) {
            // A login reply timeout from Smack is reported as a connection timeout. Any other
            // login XMPPException is reported as invalid credentials.
            if(e.getMessage().startsWith("No response from the server")) {
                handleConnectionError(XmppError.ERROR_SERVER_CONNECTION_TIMEOUT, e);
            } else {
                Log.w(String.format("XMPP asmack - exception: %s", e));
                handleConnectionError(XmppError.ERROR_INVALID_CREDENTIALS, e);
            }
            return;
        } catch (IllegalStateException e) {
            // An IllegalStateException from login is reported as ERROR_ALREADY_CONNECTED.
            Log.w(String.format("XMPP asmack - exception: %s", e));
            handleConnectionError(XmppError.ERROR_ALREADY_CONNECTED, e);
        }

        handleConnected();
    }

    /**
     * Gives subclasses the current connection. It is null before connect and after close.
     */
    protected final XMPPConnection getConnection() {
        return mConnection;
    }

    /**
     * Protected so subclasses can change how credentials are sent. The resource is a random number
     * from 0 to 999 as text; e.g. Math.random() returning 0.4567 gives "456".
     */
    protected void doLogin() throws XMPPException {
        Log.v(String.format("XMPP asmack - sending credentials: %s@%s", mLogin, mHost));
        mConnection.login(mLogin, mPassword, Integer.toString((int) (1000 * Math.random())));
    }

    /**
     * An IOException cause counts as a timeout. Otherwise the XMPP error code decides: the
     * request-timeout code gives a timeout, and any other code, or no XMPPError at all, gives
     * ERROR_SERVER_NOT_REACHABLE. For example, an error with code 503 maps to not reachable.
     */
    private int interpretAsmackConnectionException(XMPPException asmackException) {
        int errorCode = XmppError.ERROR_SERVER_CONNECTION_TIMEOUT;

        Throwable cause = asmackException.getCause();
        if (cause != null && cause instanceof IOException) {
            errorCode = XmppError.ERROR_SERVER_CONNECTION_TIMEOUT;
        } else {
            XMPPError xmppError = asmackException.getXMPPError();
            if (xmppError != null) {
                switch (xmppError.getCode()) {
                    case ASMACK_ERROR_CODE_REQUEST_TIMEOUT:
                        errorCode = XmppError.ERROR_SERVER_CONNECTION_TIMEOUT;
                        break;
                    default:
                        errorCode = XmppError.ERROR_SERVER_NOT_REACHABLE;
                        break;
                }
            } else {
                errorCode = XmppError.ERROR_SERVER_NOT_REACHABLE;
            }
        }

        return errorCode;
    }

    /**
     * Never returns normally. It clears the flag under mLock, so a later connect is accepted, then
     * throws. mConnection is left in place for the next connect or close to tear down.
     */
    private void handleConnectionError(int errorCode, Exception exception) throws XmppException {

        Log.w(exception);

        synchronized (mLock) {
            setConnectionInProgress(false);
        }

        throw new XmppException(new XmppError(errorCode));
    }

    /**
     * From here on, isConnected reflects Smack's own connected and authenticated state.
     */
    private void handleConnected() {
        Log.v(String.format("XMPP asmack - connected: %s@%s", mLogin, mHost));

        synchronized (mLock) {
            setConnectionInProgress(false);
        }
    }

    /**
     * Safe to call repeatedly: once mConnection is null, further calls only log. It does not
     * change the in-progress flag.
     */
    @Override
    public void close() {
        synchronized (mLock) {

            if (mConnection != null) {
                Log.v(String.format("XMPP asmack - connection closing: %s@%s"
                        + " connecting: %b", mLogin, mHost, mConnectionInProgress));

                if (mAvatarManager != null) {
                    mAvatarManager.close();
                }

                if (mPEPHandler != null) {
                    mPEPHandler.close();
                }

                // The connection listener is removed before disconnect, so a deliberate close is
                // not reported to mListeners as onConnectionClosed.
                mConnection.removePacketListener(mMessagePacketListener);
                mConnection.removePacketListener(mSubscribePacketListener);
                mConnection.removePacketListener(mAvatarUpdateListener);
                mConnection.removeConnectionListener(mConnectionListener);

                closeSafely();
                mConnection = null;
            } else {
                Log.v("XMPP asmack - connection close ignored - not connected");
            }
        }
    }

    /**
     * Any exception from disconnect is logged and swallowed, so close always goes on to null
     * mConnection.
     */
    private void closeSafely() {
        try {
            mConnection.disconnect();
            Log.v(String.format("XMPP asmack - connection closed: %s@%s", mLogin, mHost));
        } catch (Exception e) {
            Log.w(e);
        }
    }

    /**
     * All four conditions must hold. During connect this returns false even after the socket
     * opens, so operations fail with ERROR_NOT_CONNECTED until login completes.
     */
    @Override
    public boolean isConnected() {
        synchronized (mLock) {
            boolean isConnected = (mConnection != null) &&
                    !isConnectionInProgress() &&
                    mConnection.isConnected() &&
                    mConnection.isAuthenticated();

            return isConnected;
        }
    }

    private String getConnectionState() {
        boolean created = mConnection != null;
        boolean isConnectionInProgress = false;
        boolean isConnected = false;
        boolean isAuthenticated = false;
        if (created) {
            isConnectionInProgress = isConnectionInProgress();
            isConnected = mConnection.isConnected();
            isAuthenticated = mConnection.isAuthenticated();
        }

        return String.format("XMPP asmack - connection status - created: %b,"
                + " connectionInProgress: %b, isConnected: %b, isAuthenticated: %b", created,
                isConnectionInProgress, isConnected, isAuthenticated);
    }

    /**
     * Builds an available presence whose mode comes from AsmackPresence.convertToAsmackPresence,
     * with priority 0 and a status only when one is given. It is sent with the full user JID as
     * the sender.
     */
    @Override
    public void setPresence(int presence, String presenceStatus) throws XmppException {
        Presence asmackPresence = new Presence(Presence.Type.available);
        AsmackPresence.convertToAsmackPresence(presence, asmackPresence);

        if (presenceStatus != null) {
            asmackPresence.setStatus(presenceStatus);
        }

        asmackPresence.setPriority(0);

        // The check and the send share one lock, so close cannot null mConnection between them.
        synchronized (mLock) {
            throwIfNotConnected();

            String from = mConnection.getUser();
            asmackPresence.setFrom(from);

            Log.v(String.format("XMPP asmack - sending presence: %s", asmackPresence));

            mConnection.sendPacket(asmackPresence);
        }
    }

    /**
     * Sends a subscribe presence to the given JID. The recipient's answer arrives later as a
     * presence, not as a return value.
     */
    @Override
    public void sendSubscriptionRequest(String jid) throws XmppException {
        Presence presencePacket = new Presence(Presence.Type.subscribe);
        presencePacket.setTo(jid);
        Log.v(String.format("XMPP asmack - sending subscription request to: %s", jid));

        synchronized (mLock) {
            throwIfNotConnected();

            mConnection.sendPacket(presencePacket);
        }
    }

    /**
     * Each call creates a new AsmackXmppRoster over the same Smack roster, and each wrapper
     * registers its own roster listener.
     */
    @Override
    public XmppRoster getRoster() throws XmppException {
        synchronized (mLock) {
            throwIfNotConnected();

            Roster roster = mConnection.getRoster();
            Collection<RosterEntry> entries = roster.getEntries();

            AsmackXmppRoster asmackRoster = new AsmackXmppRoster(roster);

            for (RosterEntry entry : entries) {
                asmackRoster.addEntry(new AsmackXmppRosterEntry(entry));
            }

            return asmackRoster;
        }
    }

    /**
     * Loads the vCard with a network round trip while holding mLock, so other operations wait for
     * it. Any XMPPException becomes ERROR_GENERAL_ERROR.
     */
    @Override
    public XmppVCard getVCard(String jid) throws XmppException {
        synchronized (mLock) {
            throwIfNotConnected();

            final VCard vcard = new VCard();
            try {
                vcard.load(mConnection, jid);
                return new AsmackXmppVCard(vcard);
            } catch (XMPPException e) {
                Log.w(e);
                throw new XmppException(new XmppError(XmppError.ERROR_GENERAL_ERROR));
            }
        }
    }

    @Override
    public void sendMessage(XmppMessage message) throws XmppException {
        synchronized (mLock) {
            throwIfNotConnected();

            // Sends a chat-type message that carries only the recipient and the body.
            final Message messagePacket = new Message(message.getJid(), Message.Type.chat);
            messagePacket.setBody(message.getBody());
            // FIXME: Check if this packet needs some attention (subject, from...)
            mConnection.sendPacket(messagePacket);
        }
    }

    @Override
    public void acceptSubscriptionRequest(String jid) throws XmppException {
        // TODO: Implement me!
    }

    /**
     * Does nothing, and throws nothing, when no avatar manager exists.
     */
    @Override
    public void downloadAvatar(XmppAvatarInfo avatarInfo) throws XmppException {
        synchronized (mLock) {
            throwIfNotConnected();

            if (mAvatarManager != null) {
                mAvatarManager.downloadAvatar(avatarInfo);
            }
        }
    }

    /**
     * Callers already hold mLock. isConnected takes it again, which works because Java monitors
     * are reentrant.
     */
    private void throwIfNotConnected() throws XmppException {
        if (!isConnected()) {
            throw new XmppException(new XmppError(XmppError.ERROR_NOT_CONNECTED));
        }
    }

    @Override
    public void addContact(XmppContact contact) throws XmppException {
        synchronized (mLock) {
            throwIfNotConnected();

            try {
                Roster roster = mConnection.getRoster();
                // The contact's URI string is used as the JID, and null is passed for the groups.
                roster.createEntry(contact.getUri().getUriString(), contact.getName(), null);
            } catch (XMPPException e) {
                Log.e(e);
                throw new XmppException(new XmppError(XmppError.ERROR_GENERAL_ERROR));
            }
        }
    }

    /**
     * Finds the entry by exact string equality between its user and the contact's URI string,
     * scanning the whole roster.
     */
    @Override
    public void deleteContact(XmppContact contact) throws XmppException {
        synchronized (mLock) {
            throwIfNotConnected();

            try {
                final Roster roster = mConnection.getRoster();
                final Collection<RosterEntry> entries = roster.getEntries();
                RosterEntry entryToRemove = null;
                for (final RosterEntry entry : entries) {
                    if (entry.getUser().equals(contact.getUri().getUriString())) {
                        entryToRemove = entry;
                        break;
                    }
                }

                if (entryToRemove == null) {
                    // This XmppException is not caught below, because that catch only handles
                    // Smack's XMPPException, so the caller gets ERROR_CONTACT_NOT_FOUND.
                    throw new XmppException(new XmppError(XmppError.ERROR_CONTACT_NOT_FOUND));
                }
                roster.removeEntry(entryToRemove);
            } catch (XMPPException e) {
                Log.e(e);
                throw new XmppException(new XmppError(XmppError.ERROR_GENERAL_ERROR));
            }
        }
    }

    /**
     * Renames an existing roster entry looked up by the contact's URI string. An unknown contact
     * gives ERROR_GENERAL_ERROR.
     */
    @Override
    public void editContact(XmppContact contact) throws XmppException {
        synchronized (mLock) {
            throwIfNotConnected();

            final Roster roster = mConnection.getRoster();
            final RosterEntry entry = roster.getEntry(contact.getUri().getUriString());

            if (entry == null) {
                throw new XmppException(new XmppError(XmppError.ERROR_GENERAL_ERROR));
            }

            entry.setName(contact.getName());
        }
    }

    private static class AllPacketListener implements PacketListener {

        @Override
        public void processPacket(Packet packet) {
            if (packet instanceof Presence) {
                Log.v(String.format("XMPP asmack - packet received %s", packet.toXML()));
            }
        }
    }

    /**
     * Forwards close events to mListeners. Any close on error is reported as
     * ERROR_SOCKET_DISCONNECTED, whatever the exception was.
     */
    private class AsmackXmppConnectionListener implements ConnectionListener {

        @Override
        public void connectionClosed() {
            Log.w("XMPP asmack - connection closed");
            mListeners.onConnectionClosed(AsmackXmppConnection.this);
        }

        @Override
        public void connectionClosedOnError(Exception exception) {
            Log.w(String.format("XMPP asmack - connection closed on error: %s", exception));
            mListeners.onConnectionClosedOnError(AsmackXmppConnection.this, new XmppError(XmppError.ERROR_SOCKET_DISCONNECTED));
        }

        @Override
        public void reconnectingIn(int seconds) {
            Log.w(String.format("XMPP asmack - reconnecting in: %d seconds", seconds));
        }

        @Override
        public void reconnectionFailed(Exception exception) {
            Log.w(String.format("XMPP asmack - reconnection failed: %s", exception));
        }

        @Override
        public void reconnectionSuccessful() {
            Log.i("XMPP asmack - reconnection successful");
        }
    }

    /**
     * Accepts chat and normal messages. Messages whose sender or body is blank per
     * isNullOrEmptyWhenTrimmed are logged but not forwarded.
     */
    private class MessagePacketListener implements PacketListener {

        public PacketFilter getPacketFilter() {
            return new OrFilter(new MessageTypeFilter(Message.Type.chat),
                    new MessageTypeFilter(Message.Type.normal));
        }

        @Override
        public void processPacket(Packet packet) {
            // The cast holds because the filter passes only Message packets.
            Message message = (Message) packet;

            Log.i(packetToString(message));

            String body = message.getBody();
            String sender = message.getFrom();

            if (cl.renvetor.util.StringUtils.isNullOrEmptyWhenTrimmed(sender)
                    || cl.renvetor.util.StringUtils.isNullOrEmptyWhenTrimmed(body)) {
                return;
            }

            XmppMessage xmppMessage = new XmppMessage(sender, body);
            mListeners.onMessage(AsmackXmppConnection.this, xmppMessage);
        }

        private String packetToString(Message packet) {
            return String.format("XMPP asmack - message packet received type: %s"
                    + " sender: %s body: %s", packet.getType(), packet.getFrom(), packet.getBody());
        }
    }

    /**
     * Its filter passes every presence, but only subscribe requests with a non-blank sender reach
     * onSubscriptionRequest.
     */
    private class SubscribePacketListener implements PacketListener {

        public PacketFilter getPacketFilter() {
            return new PacketTypeFilter(Presence.class);
        }

        @Override
        public void processPacket(Packet packet) {
            Presence presence = (Presence) packet;
            if (presence.getType() == Presence.Type.subscribe) {
                String sender = presence.getFrom();

                if (!cl.renvetor.util.StringUtils.isNullOrEmptyWhenTrimmed(sender)) {
                    Log.i(String.format("XMPP asmack - subscription request arrived from: %s",
                            sender));
                    mListeners.onSubscriptionRequest(AsmackXmppConnection.this, sender);
                }
            }

        }
    }
}
