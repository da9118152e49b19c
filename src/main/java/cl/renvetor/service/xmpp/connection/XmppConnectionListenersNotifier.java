/*
 * Lets one XmppConnection serve many listeners: add and remove manage a set, and each callback
 * method repeats the call on every member in turn.
 */
package cl.renvetor.service.xmpp.connection;

import cl.renvetor.service.xmpp.XmppAvatarInfo;
import cl.renvetor.service.xmpp.XmppError;
import cl.renvetor.service.xmpp.XmppMessage;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Fans each IXmppConnectionListener callback out to every registered listener, as
 * core.XmppListenersNotifier does one level up. With no listeners, every callback does nothing.
 */
public class XmppConnectionListenersNotifier implements IXmppConnectionListener
{
    /**
     * Listeners may add or remove themselves during dispatch; each loop iterates a snapshot.
     */
    private final Set<IXmppConnectionListener> mListeners = new CopyOnWriteArraySet<IXmppConnectionListener>();

    /**
     * Being a set, adding a listener already present does nothing, so it still receives each event
     * once; listeners are called in the order they were first added.
     */
    public void add(IXmppConnectionListener listener)
    {
        mListeners.add(listener);
    }

    /**
     * Removing a listener that was never added does nothing.
     */
    public void remove(IXmppConnectionListener listener)
    {
        mListeners.remove(listener);
    }

    @Override
    public void onConnectionClosed(XmppConnection connection)
    {
        // Runs the listeners on the caller's thread, one after another.
        for (IXmppConnectionListener l : mListeners)
            l.onConnectionClosed(connection);
    }

    @Override
    public void onConnectionClosedOnError(XmppConnection connection, XmppError error)
    {
        for (IXmppConnectionListener l : mListeners)
            l.onConnectionClosedOnError(connection, error);
    }

    @Override
    public void onMessage(XmppConnection connection, XmppMessage message)
    {
        for (IXmppConnectionListener l : mListeners)
            l.onMessage(connection, message);
    }

    @Override
    public void onSubscriptionRequest(XmppConnection connection, String addr)
    {
        for (IXmppConnectionListener l : mListeners)
            l.onSubscriptionRequest(connection, addr);
    }

    @Override
    public void onAvatar(XmppConnection connection, XmppAvatarInfo avatarInfo, byte[] data)
    {
        // The same data array is passed to every listener.
        for (IXmppConnectionListener l : mListeners)
            l.onAvatar(connection, avatarInfo, data);
    }

    @Override
    public void onAvatarInfo(XmppConnection connection, XmppAvatarInfo avatarInfo)
    {
        for (IXmppConnectionListener l : mListeners)
            l.onAvatarInfo(connection, avatarInfo);
    }
}
