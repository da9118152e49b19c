/*
 * Keeps one account's XmppConnection online. connectAndRetainConnectedState records account,
 * connection and listener and starts a worker thread; the worker runs one connect or reConnect
 * attempt and reports the result, while the inner ConnectionListener watches the connection for
 * closes and schedules delayed workers. All shared fields are guarded by mLock, and mWorker marks
 * the one worker whose outcome still counts: startWorker and close replace or clear it, and an old
 * worker that finds itself replaced returns without reporting.
 */
package cl.renvetor.service.xmpp.connection;

import cl.renvetor.service.xmpp.XmppAccount;
import cl.renvetor.service.xmpp.XmppAvatarInfo;
import cl.renvetor.service.xmpp.XmppError;
import cl.renvetor.service.xmpp.XmppException;
import cl.renvetor.service.xmpp.XmppMessage;
import cl.renvetor.service.xmpp.core.XmppPredefinedHostConfigurationProvider;
import cl.renvetor.service.xmpp.core.XmppPredefinedHostConfigurationProvider.ConnectionConfiguration;

import com.jalvatra.util.Log;

/**
 * Connects on a worker thread with the account's settings, mapped through
 * XmppPredefinedHostConfigurationProvider. A failed first connect is only reported; after the
 * connection closes on error it is retried with a doubling delay until it connects or close() is
 * called. Listener callbacks run outside mLock.
 */
public class XmppConnectionStateHandler implements IXmppConnectionStateHandler {

    /**
     * Delay in milliseconds before the first retry after a close on error.
     */
    private static final long FIRST_RETRY_DELAY = 5000;

    /**
     * Cap on the doubled delay: 5000, 10000, 20000, ... 160000, then 300000 (not 320000) for every
     * later retry.
     */
    private static final long MAX_RETRY_DELAY = 5 * 60 * 1000;

    private final Object mLock = new Object();

    private final XmppPredefinedHostConfigurationProvider mConfigurationProvider = new XmppPredefinedHostConfigurationProvider();

    private final IXmppConnectionListener mConnectionListener = new ConnectionListener();

    private XmppAccount mAccount;

    private XmppConnection mConnection;

    private IConnectionStateListener mListener;

    /**
     * The only worker allowed to act; a replaced or closed worker sees it changed and stops.
     */
    private Thread mWorker;

    /**
     * True from the start of an immediate attempt until it ends; a worker still sleeping off its
     * delay leaves it false.
     */
    private boolean mConnecting;

    private boolean mClosed;

    /**
     * 0 while no retry is due, otherwise the delay before the current retry.
     */
    private long mRetryDelay;

    public XmppConnectionStateHandler() {
    }

    @Override
    public void connectAndRetainConnectedState(XmppAccount account, XmppConnection connection,
            IConnectionStateListener listener) {
        synchronized (mLock) {
            // Events of a previous connection stop reaching this handler once it is replaced.
            if (mConnection != connection) {
                if (mConnection != null) {
                    mConnection.removeListener(mConnectionListener);
                }
                connection.addListener(mConnectionListener);
            }
            mAccount = account;
            mConnection = connection;
            mListener = listener;
            mClosed = false;
            // Resetting the delay to 0 means a failure of this first attempt is reported but not
            // retried.
            mRetryDelay = 0;
            // Any worker already running or waiting is interrupted and replaced.
            startWorker(0);
        }
    }

    @Override
    public boolean isConnecting() {
        synchronized (mLock) {
            return mConnecting;
        }
    }

    /**
     * Reconnects at once (a live connection through reConnect, a lost one through connect),
     * unless closed or an attempt is already running.
     */
    @Override
    public void reconnectionAsync() {
        synchronized (mLock) {
            if (mConnection != null && !mClosed && !mConnecting) {
                // A worker waiting out a retry delay is replaced by an immediate attempt;
                // mRetryDelay is kept, so if this attempt fails the doubling continues from it,
                // e.g. 10000 becomes 20000.
                startWorker(0);
            }
        }
    }

    @Override
    public void close() {
        XmppConnection connection;
        IConnectionStateListener listener;
        synchronized (mLock) {
            if (mConnection == null || mClosed) {
                return;
            }
            // Set before connection.close so the close event it triggers is ignored by onLost.
            mClosed = true;
            mConnecting = false;
            if (mWorker != null) {
                mWorker.interrupt();
                mWorker = null;
            }
            connection = mConnection;
            listener = mListener;
        }
        connection.close();
        listener.onClosed(connection);
    }

    /**
     * Caller holds mLock. A worker waiting for its delay is replaced.
     */
    private void startWorker(final long delay) {
        if (mWorker != null) {
            mWorker.interrupt();
        }
        // A delayed worker does not count as connecting until its sleep ends.
        mConnecting = delay == 0;
        mWorker = new Thread("XmppConnectionStateHandler") {
            @Override
            public void run() {
                work(this, delay);
            }
        };
        mWorker.start();
    }

    private void work(Thread self, long delay) {
        if (delay > 0) {
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                // Interrupted while waiting means replaced or closed, so nothing is reported.
                return;
            }
        }

        XmppAccount account;
        XmppConnection connection;
        IConnectionStateListener listener;
        synchronized (mLock) {
            // Also catches a worker replaced after its sleep ended but before the interrupt
            // reached it.
            if (mWorker != self) {
                return;
            }
            mConnecting = true;
            account = mAccount;
            connection = mConnection;
            listener = mListener;
        }

        listener.onConnecting();
        XmppError error = null;
        try {
            // A connection that is still up only re-establishes its session; otherwise the stored
            // account settings are mapped and passed to connect with SSL off.
            if (connection.isConnected()) {
                connection.reConnect();
            } else {
                ConnectionConfiguration c = mConfigurationProvider.getConfiguration(
                        account.getLogin(), account.getHost(), account.getPort(),
                        account.getServiceName());
                connection.connect(c.getHost(), c.getPort(), c.getServiceName(), c.getLogin(),
                        account.getPassword(), account.getResource(), false);
            }
        } catch (XmppException e) {
            Log.w(String.format("XMPP connection state - connecting %s failed: %s", account, e));
            error = e.getError();
        }

        synchronized (mLock) {
            // A result from a worker replaced or closed during the attempt is dropped unreported.
            if (mWorker != self) {
                return;
            }
            mWorker = null;
            mConnecting = false;
            if (error == null) {
                mRetryDelay = 0;
            } else if (mRetryDelay > 0) {
                mRetryDelay = Math.min(mRetryDelay * 2, MAX_RETRY_DELAY);
                startWorker(mRetryDelay);
            }
        }

        if (error == null) {
            listener.onConnected(connection);
        } else {
            listener.onConnectionError(connection, error);
        }
    }

    /**
     * A close by the server is reported as a disconnect; a close on error also starts the
     * retries. close() detaches the connection's listeners first, so our own close is not seen.
     */
    private class ConnectionListener implements IXmppConnectionListener {

        @Override
        public void onConnectionClosed(XmppConnection connection) {
            onLost(connection, false);
        }

        @Override
        public void onConnectionClosedOnError(XmppConnection connection, XmppError error) {
            onLost(connection, true);
        }

        private void onLost(XmppConnection connection, boolean retry) {
            IConnectionStateListener listener;
            synchronized (mLock) {
                // Ignores events after close() and from a connection this handler no longer
                // manages.
                if (mClosed || connection != mConnection) {
                    return;
                }
                listener = mListener;
                if (retry) {
                    // Replaces any worker; an attempt in progress is interrupted and its result
                    // dropped.
                    mRetryDelay = FIRST_RETRY_DELAY;
                    startWorker(mRetryDelay);
                }
            }
            listener.onDisconnected(connection);
        }

        @Override
        public void onMessage(XmppConnection connection, XmppMessage message) {
        }

        @Override
        public void onSubscriptionRequest(XmppConnection connection, String addr) {
        }

        @Override
        public void onAvatar(XmppConnection connection, XmppAvatarInfo avatarInfo, byte[] data) {
        }

        @Override
        public void onAvatarInfo(XmppConnection connection, XmppAvatarInfo avatarInfo) {
        }
    }
}
