/*
 * Base of a protocol implementation of one XMPP session: connect, presence, roster, vCards,
 * messages, avatars and contacts, all declared to throw XmppException. Incoming events go the
 * other way: a subclass calls the matching method on mListeners, which is itself an
 * IXmppConnectionListener and passes the call on to every listener added here.
 */
package cl.renvetor.service.xmpp.connection;

import cl.renvetor.service.xmpp.XmppAvatarInfo;
import cl.renvetor.service.xmpp.XmppContact;
import cl.renvetor.service.xmpp.XmppException;
import cl.renvetor.service.xmpp.XmppMessage;
import cl.renvetor.service.xmpp.XmppRoster;
import cl.renvetor.service.xmpp.XmppVCard;

/**
 * One XMPP session. Subclasses do the protocol work and report incoming events through
 * mListeners to every listener added with addListener.
 */
public abstract class XmppConnection {

    /**
     * One notifier per connection; a subclass reports an event with a single call such as
     * mListeners.onMessage(this, message).
     */
    protected XmppConnectionListenersNotifier mListeners = new XmppConnectionListenersNotifier();

    public void addListener(IXmppConnectionListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(IXmppConnectionListener listener) {
        mListeners.remove(listener);
    }

    public abstract void connect(String host, int port, String serviceName, String login,
            String password, String resource, boolean isSslEnabled) throws XmppException;

    /**
     * XmppConnectionStateHandler calls this when isConnected is true, and connect otherwise.
     */
    public abstract void reConnect() throws XmppException;

    public abstract void close();

    public abstract boolean isConnected();

    public abstract void setPresence(int presence, String presenceStatus) throws XmppException;

    public abstract void sendSubscriptionRequest(String jid) throws XmppException;

    public abstract void acceptSubscriptionRequest(String jid) throws XmppException;

    public abstract XmppRoster getRoster() throws XmppException;

    public abstract XmppVCard getVCard(String jid) throws XmppException;

    public abstract void sendMessage(XmppMessage message) throws XmppException;

    public abstract void downloadAvatar(XmppAvatarInfo avatarInfo) throws XmppException;

    public abstract void addContact(XmppContact contact) throws XmppException;

    public abstract void deleteContact(XmppContact contact) throws XmppException;

    public abstract void editContact(XmppContact contact) throws XmppException;
}
