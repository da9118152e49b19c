/*
 * Fans out each IXmppListener callback to every registered listener, in the order they were added.
 * Backed by a CopyOnWriteArraySet, adding the same listener twice keeps one entry. Each loop walks
 * a snapshot, so listeners may add or remove listeners during dispatch without a
 * ConcurrentModificationException; such changes apply from the next callback.
 */
package cl.renvetor.service.xmpp.core;

import cl.renvetor.service.xmpp.IXmppListener;
import cl.renvetor.service.xmpp.XmppAccount;
import cl.renvetor.service.xmpp.XmppAvatarInfo;
import cl.renvetor.service.xmpp.XmppContact;
import cl.renvetor.service.xmpp.XmppError;
import cl.renvetor.service.xmpp.XmppMessage;
import cl.renvetor.service.xmpp.XmppPresence;
import cl.renvetor.service.xmpp.XmppRoster;
import cl.renvetor.service.xmpp.XmppVCard;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class XmppListenersNotifier implements IXmppListener
{
    /**
     * Every write copies the whole backing array, which suits a set that changes rarely and is
     * read on every event.
     */
    private final Set<IXmppListener> mListeners = new CopyOnWriteArraySet<IXmppListener>();
    
    public XmppListenersNotifier()
    {
        
    }

    /**
     * Does nothing when an equal listener is already present.
     */
    public void add(IXmppListener listener)
    {
        mListeners.add(listener);
    }
    
    /**
     * Removing a listener that is not present does nothing.
     */
    public void remove(IXmppListener listener)
    {
        mListeners.remove(listener);
    }
    
    @Override
    public void onConnected(XmppAccount account)
    {
        // The calls are not wrapped in try/catch. An exception from one listener propagates to the
        // caller, and listeners later in the loop miss that event; the same holds for every
        // callback below.
        for (IXmppListener l : mListeners)
            l.onConnected(account);
    }

    @Override
    public void onConnectionError(XmppAccount account, XmppError error)
    {
        for (IXmppListener l : mListeners)
            l.onConnectionError(account, error);
    }

    @Override
    public void onDisconnected(XmppAccount account)
    {
        for (IXmppListener l : mListeners)
            l.onDisconnected(account);
    }

    
    @Override
    public void onRosterRetrieved(XmppAccount account, XmppRoster roster) 
    {
        for (IXmppListener l : mListeners)
            l.onRosterRetrieved(account, roster);
    }

    @Override
    public void onMessageSent(XmppAccount account, XmppMessage message)
    {
        for (IXmppListener l : mListeners)
            l.onMessageSent(account, message);
    }

    @Override
    public void onMessageReceived(XmppAccount account, XmppMessage message)
    {
        for (IXmppListener l : mListeners)
            l.onMessageReceived(account, message);
    }
    
    
    @Override
    public void onPresenceChanged(XmppAccount account,
            XmppPresence presence) 
    {
        for (IXmppListener l : mListeners)
            l.onPresenceChanged(account, presence);
    }

    @Override
    public void onMyPresenceChanged(XmppAccount account,
            int presence, String presenceStatus) 
    {
        for (IXmppListener l : mListeners)
            l.onMyPresenceChanged(account, presence, presenceStatus);
    }

    
    @Override
    public void onContactAdded(XmppAccount account,
            XmppContact contact) 
    {
        for (IXmppListener l : mListeners)
            l.onContactAdded(account, contact);
    }

    @Override
    public void onContactDeleted(XmppAccount account,
            String addr) 
    {
        for (IXmppListener l : mListeners)
            l.onContactDeleted(account, addr);
    }

    @Override
    public void onContactUpdated(XmppAccount account,
            XmppContact contact) 
    {
        for (IXmppListener l : mListeners)
            l.onContactUpdated(account, contact);
    }


    @Override
    public void onSubscriptionRequest(XmppAccount account, String addr) 
    {
        for (IXmppListener l : mListeners)
            l.onSubscriptionRequest(account, addr);
    }


    /**
     * The same vCard object is handed to each listener in turn, so a change one listener makes to
     * it is visible to the next.
     */
    @Override
    public void onVCard(XmppAccount account, String addr, XmppVCard vCard) 
    {
        for (IXmppListener l : mListeners)
            l.onVCard(account, addr, vCard);
    }


    @Override
    public void onAvatarInfo(XmppAccount account, XmppAvatarInfo avatarInfo) 
    {
        for (IXmppListener l : mListeners)
            l.onAvatarInfo(account, avatarInfo);
    }


    @Override
    public void onAvatar(XmppAccount account, XmppAvatarInfo avatarInfo, byte[] data) 
    {
        for (IXmppListener l : mListeners)
            l.onAvatar(account, avatarInfo, data);
    }

    /**
     * Like every other callback, this walks a snapshot, so a listener added during this loop first
     * hears the next event.
     */
    @Override
    public void onConnecting(XmppAccount account) 
    {
        for (IXmppListener l : mListeners)
            l.onConnecting(account);
    }
}
