/*
 * Drives one XMPP account's connection. register validates the account, creates the connection
 * once, builds a fresh command executor and hands the connection to the state handler, which
 * reports back through ConnectionStateListener. On each connect, listeners are notified, then a
 * presence update and a roster retrieve are scheduled. The retrieved roster arrives in
 * XmppListener, which attaches XmppRosterListener to it. Public requests wrap their arguments in a
 * command scheduled on the executor under mLock, once register has created a connection.
 * Connection, roster and state events are forwarded to whichever notifier the provider holds at
 * that moment.
 */
package cl.renvetor.service.xmpp.core;

import cl.renvetor.service.xmpp.IXmppRosterListener;
import cl.renvetor.service.xmpp.Util;
import cl.renvetor.service.xmpp.XmppAccount;
import cl.renvetor.service.xmpp.XmppAvatarInfo;
import cl.renvetor.service.xmpp.XmppContact;
import cl.renvetor.service.xmpp.XmppError;
import cl.renvetor.service.xmpp.XmppException;
import cl.renvetor.service.xmpp.XmppListenerStub;
import cl.renvetor.service.xmpp.XmppMessage;
import cl.renvetor.service.xmpp.XmppPresence;
import cl.renvetor.service.xmpp.XmppRoster;
import cl.renvetor.service.xmpp.XmppRosterEntry;
import cl.renvetor.service.xmpp.XmppUri;
import cl.renvetor.service.xmpp.command.XmppAddContactCommand;
import cl.renvetor.service.xmpp.command.XmppDeleteContactCommand;
import cl.renvetor.service.xmpp.command.XmppEditContactCommand;
import cl.renvetor.service.xmpp.command.XmppPresenceCommand;
import cl.renvetor.service.xmpp.command.XmppRosterRetrieveCommand;
import cl.renvetor.service.xmpp.command.XmppSendMessageCommand;
import cl.renvetor.service.xmpp.command.XmppSubscriptionRequestCommand;
import cl.renvetor.service.xmpp.command.XmppVCardRetrieveCommand;
import cl.renvetor.service.xmpp.connection.IXmppConnectionListener;
import cl.renvetor.service.xmpp.connection.IXmppConnectionStateHandler;
import cl.renvetor.service.xmpp.connection.XmppCommandExecutor;
import cl.renvetor.service.xmpp.connection.XmppConnection;
import cl.renvetor.service.xmpp.connection.asmack.AsmackInitHandler;
import cl.renvetor.service.xmpp.connection.asmack.AsmackXmppConnection;
import cl.renvetor.service.xmpp.facebook.FacebookXmppConnection;

import com.jalvatra.util.Log;

import java.util.Collection;

public class XmppAccountHandler
{
    /**
     * Guards mConnection, mCommandExecutor, mAccount and mRoster. register, close, the request
     * methods and the roster swap all synchronize on it.
     */
    protected final Object mLock = new Object();
    
    /**
     * Replaced on each register and nulled by close. Commands scheduled through it carry the
     * mAccount current when they were scheduled.
     */
    protected XmppCommandExecutor mCommandExecutor;
    
    private IXmppConnectionStateHandler mConnectionStateHandler;
    
    private final XmppListenersNotifierProvider mListenersNotifierProvider;
    
    /**
     * Added to the connection only when createConnectionIfNeeded builds it, so repeated register
     * calls do not add it twice.
     */
    private final XmppConnectionListener mConnectionListener = new XmppConnectionListener();
    
    /**
     * Passed into every roster retrieve command. Its onRosterRetrieved callback is how a fetched
     * roster reaches updateRoster.
     */
    private final XmppListener mXmppListener = new XmppListener();
    
    private final XmppRosterListener mRosterListener = new XmppRosterListener();
    
    private final ConnectionFactory mConnectionFactory = new ConnectionFactory();
    
    private XmppConnection mConnection;
    
    private XmppAccount mAccount;
    
    private XmppRoster  mRoster;
    
    public XmppAccountHandler(XmppAccount account, IXmppConnectionStateHandler reconnectionHandler, XmppListenersNotifierProvider listenersNotifierProvider)
    {
        mAccount = account;
        mConnectionStateHandler = reconnectionHandler;
        mListenersNotifierProvider = listenersNotifierProvider;
    }

    /**
     * Order matters: the connection must exist before setupCommandExecutor binds an executor to
     * it. The executor must exist before the state handler starts connecting, because
     * ConnectionStateListener.onConnected schedules commands on it.
     */
    public void register() throws XmppException
    {
        synchronized (mLock) { 
            Log.d(String.format("XMPP account handler - registering to account: %s", mAccount));
            
            if(!validateXmppAccountSettings())
                throw new XmppException(new XmppError(XmppError.ERROR_INVALID_PARAM));
            
            // A second register is rejected only while a connection exists and is connecting or
            // connected. After a drop it proceeds, reuses the same connection object and replaces
            // the executor.
            if(mConnection != null && (mConnectionStateHandler.isConnecting() || mConnection.isConnected()))
                throw new XmppException(new XmppError(XmppError.ERROR_ALREADY_CONNECTED));
           
            createConnectionIfNeeded();
            setupCommandExecutor();
            mConnectionStateHandler.connectAndRetainConnectedState(mAccount, mConnection, new ConnectionStateListener());
        }
    }
    
    public boolean isRegistered()
    {
        synchronized (mLock) {
            return mConnection != null && mConnection.isConnected();
        }
    }
    
    /**
     * Runs the library init on every call, even when a connection already exists. It builds and
     * wires a connection only the first time, and returns whether it did.
     */
    private boolean createConnectionIfNeeded()
    {
        initAsmack();
        
        boolean created;
        if(mConnection == null)
        {
            mConnection = mConnectionFactory.create(mAccount);
            mConnection.addListener(mConnectionListener);
            created = true;
        }
        else
            created = false;
        
        return created;
    }
    
    
    private void initAsmack()
    {
        AsmackInitHandler.init();
    }
    
    /**
     * Closes the previous executor, if any, before binding a new one to the current connection.
     */
    private void setupCommandExecutor()
    {
        if(mCommandExecutor != null)
            mCommandExecutor.close();

        mCommandExecutor = new XmppCommandExecutor(mConnection, mListenersNotifierProvider);
    }
    
    /**
     * All four conditions must hold. For example, a port of 0, an empty login or a presence of
     * PRESENCE_UNAVAILABLE makes register throw ERROR_INVALID_PARAM before any connection is made.
     */
    private boolean validateXmppAccountSettings()
    {
        XmppAccount account = mAccount;
        return !Util.isNullOrEmpty(account.getHost()) && 
               account.getPort() > 0 &&
               !Util.isNullOrEmpty(account.getLogin()) &&
               account.getPresence() != XmppPresence.PRESENCE_UNAVAILABLE; 
    }
    
    
    /**
     * Detaches from the roster, then closes and drops the executor and closes the state handler.
     * Finally it clears the provider's notifier, so later events reach the provider's empty
     * notifier instead of any listener.
     */
    public void close()
    {
        synchronized (mLock) { 
            if(mRoster != null)
                mRoster.removeRosterListener(mRosterListener);
            
            if(mCommandExecutor != null)
            {
                mCommandExecutor.close();
                mCommandExecutor = null;
            }
            
            mConnectionStateHandler.close();
            mListenersNotifierProvider.setNotifier(null);  
        }
    }
    
    /**
     * Sends the given presence without storing it in mAccount, so a later reconnect sends the
     * account's stored presence instead.
     */
    public void sendMyPresence(int presence, String presenceStatus) throws XmppException 
    {
        setPresence(presence, presenceStatus);
    }
    
    public void sendMyCurrentPresence() throws XmppException 
    {
        setPresence(mAccount.getPresence(), mAccount.getPresenceStatus());  
    }
    
    /**
     * Reads presence and status from mAccount under the lock; it is used on connect and on account
     * change. Taking mLock again in the two-argument overload works because Java monitors are
     * reentrant.
     */
    private void setPresence() throws XmppException
    {
        synchronized (mLock) { 
            throwIfNotRegistered();
            
            int presence = mAccount.getPresence();
            String presenceStatus = mAccount.getPresenceStatus();
            setPresence(presence, presenceStatus);
        }
    }
    
    /**
     * Failures building or scheduling the command are logged, not thrown. Only the not-registered
     * check reaches the caller as an XmppException.
     */
    private void setPresence(int presence, String presenceStatus) throws XmppException
    {
        synchronized (mLock) { 
            throwIfNotRegistered();
    
            try
            {
                XmppPresenceCommand command = new XmppPresenceCommand(mAccount, presence, presenceStatus);
                mCommandExecutor.schedule(command);
            }
            catch (Exception e)
            {
                Log.w(e);
            }
        }
    }
    
    
    
    /**
     * Checks only that a connection object exists, not that it is connected. Every caller shown
     * holds mLock.
     */
    protected void throwIfNotRegistered() throws XmppException
    {
        if(mConnection == null)
            throw new XmppException(new XmppError(XmppError.ERROR_NOT_CONNECTED));
    }
    
    public XmppAccount getAccount()
    {
        synchronized (mLock) { 
            return mAccount;
        }
    }
    
    /**
     * Swaps the account first, so scheduleMyPresenceUpdateIfNeeded compares the old account
     * against the new one.
     */
    public void updateAccount(XmppAccount account) throws XmppException  
    {
        synchronized (mLock) { 
            throwIfNotRegistered();
            
            XmppAccount previousAccount = mAccount;
            mAccount = account;
            
            Log.d("XMPP account handler - scheduling required commands on account change");
            syncWithServer(previousAccount);
        }
    }
    
    private void syncWithServer()
    {
        synchronized (mLock) { 
        
            schedulePresenceUpdate();
        }
    }
    
    private void syncWithServer(XmppAccount previousAccount)
    {
        synchronized (mLock) { 
        
            scheduleMyPresenceUpdateIfNeeded(previousAccount);
        }
    }
    
    /**
     * Example: with equal presence values but status "away" versus "busy", a presence command is
     * scheduled; identical presence and status schedule nothing. A null previous account always
     * schedules.
     */
    private void scheduleMyPresenceUpdateIfNeeded(XmppAccount previousAccount)
    {
        if(previousAccount == null || 
           previousAccount.getPresence() != mAccount.getPresence() || 
           !Util.compareStringsIncludingNulls(previousAccount.getPresenceStatus(), mAccount.getPresenceStatus()))
        {
            schedulePresenceUpdate();
        }
    }
    
    
    /**
     * Exceptions, including ERROR_NOT_CONNECTED, are logged and swallowed, so connect callbacks
     * and account updates do not fail.
     */
    private void schedulePresenceUpdate()
    {
        Log.d("XMPP account handler - scheduling presence update command");
        try
        {
            this.setPresence();
        }
        catch (Exception e)
        {
            Log.w(e);
        }
    }
    
    /**
     * Applies the same log-and-swallow handling to the roster fetch triggered on connect.
     */
    private void scheduleRosterRetrieve()
    {
        Log.d("XMPP account handler - scheduling roster retrieve");
        try
        {
            this.getRoster();
        }
        catch (Exception e)
        {
            Log.w(e);
        }  
    }
    
    /**
     * Only schedules the fetch. The roster itself arrives later through
     * mXmppListener.onRosterRetrieved, which calls updateRoster.
     */
    public void getRoster() throws XmppException
    {
        synchronized (mLock) { 
            throwIfNotRegistered();
            try
            {
                XmppRosterRetrieveCommand command = new XmppRosterRetrieveCommand(mAccount, mXmppListener);
                mCommandExecutor.schedule(command);
            }
            catch (Exception e)
            {
                Log.w(e);
            }
        }
    }
    
    public void getVCard(String jid) throws XmppException
    {
        synchronized (mLock) { 
            throwIfNotRegistered();
            try
            {
                XmppVCardRetrieveCommand command = new XmppVCardRetrieveCommand(mAccount, jid);
                mCommandExecutor.schedule(command);
            }
            catch (Exception e)
            {
                Log.w(e);
            }
        }
    }
    
    /**
     * As in the other request methods, an error creating or scheduling the command is logged and
     * not rethrown. A normal return means only that scheduling was attempted.
     */
    public void sendMessage(XmppMessage message) throws XmppException
    {
        synchronized (mLock) { 
            throwIfNotRegistered();
            
            try
            {
                XmppSendMessageCommand command = new XmppSendMessageCommand(mAccount, message);
                mCommandExecutor.schedule(command);
            }
            catch(Exception e)
            {
                Log.w(e);
            }
        }
    }
    
    public void sendSubscriptionRequest(String jid) throws XmppException
    {
        synchronized (mLock) { 
            throwIfNotRegistered();
            
            try
            {
                XmppSubscriptionRequestCommand command = new XmppSubscriptionRequestCommand(mAccount, jid);
                mCommandExecutor.schedule(command);
            }
            catch(Exception e)
            {
                Log.w(e);
            }
        }
    }
    
    public void addContact(XmppContact contact) throws XmppException
    {
        synchronized (mLock) { 
            throwIfNotRegistered();
            
            try
            {
                XmppAddContactCommand command = new XmppAddContactCommand(mAccount, contact);
                mCommandExecutor.schedule(command);
            }
            catch(Exception e)
            {
                Log.w(e);
            }
        }   
    }
    
    public void deleteContact(XmppContact contact) throws XmppException
    {
        synchronized (mLock) { 
            throwIfNotRegistered();
            
            try
            {
                XmppDeleteContactCommand command = new XmppDeleteContactCommand(mAccount, contact);
                mCommandExecutor.schedule(command);
            }
            catch(Exception e)
            {
                Log.w(e);
            }
        }   
    }
    
    public void editContact(XmppContact contact) throws XmppException
    {
        synchronized (mLock) { 
            throwIfNotRegistered();
            try
            {
                XmppEditContactCommand command = new XmppEditContactCommand(mAccount, contact);
                mCommandExecutor.schedule(command);
            }
            catch(Exception e)
            {
                Log.w(e);
            }
        }   
    }
    
    
    /**
     * Runs under mLock from XmppListener. It moves mRosterListener from the old roster to the new
     * one, so only the latest roster reports to it. A null roster would throw at
     * addRosterListener.
     */
    private void updateRoster(XmppRoster roster)
    {
        if(mRoster != null)
            mRoster.removeRosterListener(mRosterListener);
        
        mRoster = roster;
        mRoster.addRosterListener(mRosterListener);
    }
    
    /**
     * Takes no lock and checks no registration; it hands straight to the state handler.
     */
    public void reLogin() 
    {
        mConnectionStateHandler.reconnectionAsync();
    }
    
    
    /**
     * Facebook accounts get a connection built with the account; every other type gets an
     * AsmackXmppConnection with no arguments.
     */
    private static class ConnectionFactory 
    {
        public XmppConnection create(XmppAccount account)
        {
            return account.getType() == XmppAccount.XmppAccountType.FACEBOOK ? new FacebookXmppConnection(account) : new AsmackXmppConnection();
        }
    }
    
    /**
     * Overrides only the roster callback; the other callbacks come from XmppListenerStub.
     */
    private class XmppListener extends XmppListenerStub
    {
        @Override
        public void onRosterRetrieved(XmppAccount account, XmppRoster roster) 
        { 
            Log.d("XMPP account handler - roster retrieved");
            
            synchronized (mLock) {
                updateRoster(roster);
            }   
        }
    }
    
    /**
     * Turns roster changes into contact notifications, one notifier call per entry, fetching the
     * notifier and the account again for each entry.
     */
    private class XmppRosterListener implements IXmppRosterListener
    {
        @Override
        public void onEntriesAdded(XmppRoster roster, Collection<XmppRosterEntry> addresses) 
        { 
            for (XmppRosterEntry entry : addresses)
                mListenersNotifierProvider.getNotifier().onContactAdded(getAccount(), createContactFromRosterEntry(entry, roster));
        }

        @Override
        public void onEntriesDeleted(XmppRoster roster, Collection<String> addresses) 
        { 
            for (String entry : addresses)
                mListenersNotifierProvider.getNotifier().onContactDeleted(getAccount(), entry);
        }

        @Override
        public void onEntriesUpdated(XmppRoster roster, Collection<XmppRosterEntry> addresses) 
        { 
            for (XmppRosterEntry entry : addresses)
                mListenersNotifierProvider.getNotifier().onContactUpdated(getAccount(), createContactFromRosterEntry(entry, roster));
        }

        @Override
        public void onPresenceChanged(XmppRoster roster, XmppPresence presence) 
        { 
            mListenersNotifierProvider.getNotifier().onPresenceChanged(getAccount(), presence);
        }
        
        /**
         * Each contact gets id -1L, the parsed jid, the roster name and the status of the roster's
         * current presence for that jid.
         */
        private XmppContact createContactFromRosterEntry(XmppRosterEntry entry, XmppRoster roster)
        {
            String jid = entry.getJid();
            XmppUri xmppUri = XmppUri.parse(jid);
            return new XmppContact(-1L, xmppUri, entry.getName(), roster.getPresence(jid).getPresenceStatus());
        }
    }
    
    /**
     * The closed and closed-on-error callbacks do nothing here; disconnect notifications come from
     * ConnectionStateListener. Messages, subscription requests and avatar data pass straight to
     * the notifier.
     */
    private class XmppConnectionListener implements IXmppConnectionListener
    {
       
        @Override
        public void onConnectionClosed(XmppConnection connection)
        { 
        }

        @Override
        public void onConnectionClosedOnError(XmppConnection connection,
                XmppError error) 
        { 
        }

        @Override
        public void onMessage(XmppConnection connection, XmppMessage message)
        { 
            mListenersNotifierProvider.getNotifier().onMessageReceived(mAccount, message);
        }

        @Override
        public void onSubscriptionRequest(XmppConnection connection,
                String addr) 
        { 
            mListenersNotifierProvider.getNotifier().onSubscriptionRequest(mAccount, addr);
        }

        @Override
        public void onAvatar(XmppConnection connection,
                XmppAvatarInfo avatarInfo, byte[] data) 
        { 
            mListenersNotifierProvider.getNotifier().onAvatar(mAccount, avatarInfo, data);
        }

        @Override
        public void onAvatarInfo(XmppConnection connection,
                XmppAvatarInfo avatarInfo) 
        { 
            mListenersNotifierProvider.getNotifier().onAvatarInfo(mAccount, avatarInfo);
        }
    }
    
    /**
     * Translates state handler callbacks into listener notifications; both onClosed and
     * onDisconnected report onDisconnected.
     */
    private class ConnectionStateListener implements IXmppConnectionStateHandler.IConnectionStateListener
    {
        @Override
        public void onConnecting()
        {
            mListenersNotifierProvider.getNotifier().onConnecting(mAccount);
        }

        @Override
        public void onClosed(XmppConnection connection)
        {
            mListenersNotifierProvider.getNotifier().onDisconnected(mAccount);
        }

        /**
         * Listeners hear onConnected before any command is scheduled. The presence update is
         * scheduled before the roster retrieve.
         */
        @Override
        public void onConnected(XmppConnection connection)
        {
            mListenersNotifierProvider.getNotifier().onConnected(mAccount);
            XmppAccountHandler.this.syncWithServer();
            XmppAccountHandler.this.scheduleRosterRetrieve();
            
        }

        @Override
        public void onDisconnected(XmppConnection connection)
        {
            mListenersNotifierProvider.getNotifier().onDisconnected(mAccount);
        }

        @Override
        public void onConnectionError(XmppConnection connection, XmppError error)
        { 
            mListenersNotifierProvider.getNotifier().onConnectionError(mAccount, error);
        }
    }
    
    
}
