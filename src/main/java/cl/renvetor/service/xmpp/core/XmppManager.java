/*
 * Keeps one connection handler per enabled XMPP account, records each account's login state and
 * last error, and relays handler events to social-hub listeners while saving rosters, contacts,
 * presence and vCards to the database. init must run first: it stores the database, builds the
 * handler factory, subscribes the inner XmppListener to the shared notifier that every created
 * handler reports through, and loads accounts from storage. Handler callbacks reach XmppListener,
 * which writes through the DAOs, updates the state maps under mLock and fans out to mListeners.
 * Account edits hit the database first and then replace the handler, and a successful SIP
 * registration can resync the predefined account's credentials.
 */
package cl.renvetor.service.xmpp.core;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import cl.renvetor.VippieApplication;
import cl.renvetor.VippieDatabase;
import cl.renvetor.messages.AndroidMessage;
import cl.renvetor.service.social.HubContact;
import cl.renvetor.service.social.SocialHubListenerStub;
import cl.renvetor.service.social.database.AccountDAO;
import cl.renvetor.service.social.database.HubContactDAO;
import cl.renvetor.service.xmpp.IXmppListener;
import cl.renvetor.service.xmpp.IXmppManager;
import cl.renvetor.service.xmpp.XmppAccount;
import cl.renvetor.service.xmpp.XmppAvatarInfo;
import cl.renvetor.service.xmpp.XmppContact;
import cl.renvetor.service.xmpp.XmppError;
import cl.renvetor.service.xmpp.XmppException;
import cl.renvetor.service.xmpp.XmppListenerStub;
import cl.renvetor.service.xmpp.XmppMessage;
import cl.renvetor.service.xmpp.XmppPresence;
import cl.renvetor.service.xmpp.XmppRoster;
import cl.renvetor.service.xmpp.XmppUri;
import cl.renvetor.service.xmpp.XmppVCard;
import cl.renvetor.service.xmpp.connection.IXmppConnectionStateHandler;
import cl.renvetor.service.xmpp.connection.XmppConnectionStateHandler;
import cl.renvetor.service.xmpp.core.listener.XmppOnPhoneStateListeners;
import cl.renvetor.service.xmpp.facebook.FacebookAccountHandler;
import cl.renvetor.settings.SettingsManagerImpl;
import cl.renvetor.util.NotificationHelper;

import com.jalvatra.messages.IMessagesRepository;
import com.jalvatra.messages.Message;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.util.Log;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Process-wide singleton reached through getInstance; the constructor does no work, so init has to
 * run before any method that uses mDb or the handler factory.
 */
public class XmppManager implements IXmppManager {	
	
	/**
	 * States kept per account in mLoginStates; CONNECTION_ERROR is the only state recorded
	 * together with an entry in mErrors.
	 */
	public enum XmppLoginState {
		DISCONNECTED, CONNECTION_ERROR, CONNECTING, AUTHENTICATING, CONNECTED
	}	
	
	/**
	 * Builds a handler for an account; used when accounts load, when one is added, after
	 * credentials change and when a disabled account gets a presence again.
	 */
	private interface IAccountHandlerFactory {
		XmppAccountHandler create(XmppAccount account);
	}
	
	private final static XmppManager sInstance = new XmppManager();
	/**
	 * Most reads and writes of mHandlers, mLoginStates and mErrors synchronize on this object.
	 */
	private final Object mLock = new Object();
	
	/**
	 * Null until init and again after close; every DAO call in this class passes it.
	 */
	private SQLiteDatabase mDb;	
	private IAccountHandlerFactory mAccountHandlerFactory;
	/**
	 * One notifier shared by all handlers the factory creates, so their events reach mXmppListener
	 * and every listener added through addListener.
	 */
	private final XmppListenersNotifier mListenersNotifier = new XmppListenersNotifier();
	private final XmppListener mXmppListener = new XmppListener();
	private IMessagesRepository mMessageRepository;
	
	/**
	 * Keyed by XmppAccount, so lookups depend on its equals and hashCode; accounts whose stored
	 * presence is unavailable have no entry here.
	 */
	private Map<XmppAccount, XmppAccountHandler> mHandlers = new HashMap<XmppAccount, XmppAccountHandler>();
	/**
	 * Read by requestConnectionState; an account that was never loaded or added through
	 * prepareHandlerAndRegister has no entry, so the lookup returns null.
	 */
	private Map<XmppAccount, XmppLoginState> mLoginStates  = new HashMap<XmppAccount, XmppLoginState>();
	/**
	 * Entry exists only after onConnectionError and is removed again on connecting, connected or
	 * disconnected events.
	 */
	private Map<XmppAccount, XmppError> mErrors  = new HashMap<XmppAccount, XmppError>();	
	/**
	 * Copy-on-write, so a listener may add or remove itself while a notification loop is iterating
	 * without breaking the loop.
	 */
	private CopyOnWriteArraySet<SocialHubListenerStub> mListeners = new CopyOnWriteArraySet<SocialHubListenerStub>();
	private XmppOnPhoneStateListeners mOnPhoneCallsListeners = null;
	private SipListener mSipManagerListener = null;
	/**
	 * Forwards both kinds of repository change as onMessageChanged; a whole-repository change
	 * passes null, which listeners must treat as a general refresh.
	 */
	private IMessagesRepository.IMessagesRepositoryChangeListener mMessageRepositoryListener = new IMessagesRepository.IMessagesRepositoryChangeListener() {
		
		@Override
		public void onMessageRepositoryChanged(int type) {
			notifyMessageChanged(null);
		}
		
		@Override
		public void onMessageChanged(Message message) {
			notifyMessageChanged(message);			
		}
		
		private void notifyMessageChanged(Message m) {
			for (SocialHubListenerStub l : mListeners) {
				l.onMessageChanged(m);
			}					
		}
	};	

	@Override
	public void init(SQLiteDatabase db){
		synchronized (mLock) {
			mDb = db;
			mAccountHandlerFactory = new AccountHandlerFactory(mListenersNotifier);
			mListenersNotifier.add(mXmppListener);	
			mMessageRepository = VippieApplication.getMessagesRepository();
			mMessageRepository.registerListener(mMessageRepositoryListener);
			mOnPhoneCallsListeners = new XmppOnPhoneStateListeners(this);
			
			loadAccounts();
			
			initSipStuff();			
		}
	}
	
	private void initSipStuff() {
		mSipManagerListener = new SipListener();
		VippieApplication.getSipManager().registerListener(mSipManagerListener);
	}
	
	/**
	 * Every stored account gets a DISCONNECTED state, but only accounts that are not disabled get
	 * a handler; nothing is registered here, that happens later in registerAccounts.
	 */
	private void loadAccounts(){		
		List<XmppAccount> accounts = AccountDAO.getAccounts(mDb);
		for (XmppAccount account : accounts) {			
			// presence 7 means the account is disabled (unavailable)
			if (account.getPresence() != XmppPresence.PRESENCE_UNAVAILABLE){
				XmppAccountHandler handler = mAccountHandlerFactory.create(account);
				mHandlers.put(account, handler);				
			} 
			
			mLoginStates.put(account, XmppLoginState.DISCONNECTED);
		}
		
		mErrors.clear();
	}
	
	@Override
	public XmppLoginState requestConnectionState(XmppAccount account) {				
		return requestConnectionStateImpl(account);
	}
	
	@Override
	public XmppError requestConnectionError(XmppAccount account){
		synchronized (mLock) {
			return mErrors.get(account);
		}
	}
	
	/**
	 * Returns null when the account has no state entry.
	 */
	private XmppLoginState requestConnectionStateImpl(XmppAccount account){
		synchronized (mLock) {
			return mLoginStates.get(account);
		}		
	}
	
	@Override
	public XmppLoginState requestConnectionStateById(long accountId){		
		XmppAccount account = findAccount(accountId);
		return requestConnectionStateImpl(account);
	}

	private void autoregisterIfEnabled(XmppAccount account, XmppAccountHandler handler) {
		if(account.isRegisterOnStartupEnabled()){
			try {
				handler.register();
			} catch (XmppException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void registerAccounts(){		
		try {		
			Map<XmppAccount, XmppAccountHandler> handlers;
			synchronized (mLock) {
				handlers = Collections.unmodifiableMap(mHandlers);				
			}
		
			for (Map.Entry<XmppAccount, XmppAccountHandler> e : handlers.entrySet()) { 
				XmppAccountHandler handler = e.getValue();			
				if(!handler.isRegistered()){
					handler.register();
				}
			}		
		} catch (Exception e) {
			Log.e("Registering accounts failed. Reason: " + e.getMessage());
		}	
	}
	
	@Override
	public void close() {
		Log.d("XMPP manager - closing");
		
		synchronized (mLock) {
			closeConnections();
			
			if(mLoginStates != null){
				mLoginStates.clear();
			}
			
			if(mErrors != null){
				mErrors.clear();
			}
					
			if(mDb != null){
				mDb = null;	
			}
			
			mListenersNotifier.remove(mXmppListener);
			mMessageRepository.unregisterListener(mMessageRepositoryListener);
			
			if (mOnPhoneCallsListeners != null) {
				mOnPhoneCallsListeners.close();
			}
			
			if (mSipManagerListener != null) {
				VippieApplication.getSipManager().unregisterListener(mSipManagerListener);
			}
			
		}	
	}
	
	/**
	 * Closes each handler and then empties the map; close calls it while holding mLock.
	 */
	private void closeConnections(){
		if(mHandlers == null){ return; }
		for (Map.Entry<XmppAccount, XmppAccountHandler> e : mHandlers.entrySet()) {
			XmppAccountHandler connection = e.getValue();
			connection.close();
		}
		mHandlers.clear();		
	}
	
	@Override
	public void addSocialHubListener(SocialHubListenerStub listener) {
		if(listener != null){
			mListeners.add(listener);
		}
	}
	
	@Override
	public void removeSocialHubListener(SocialHubListenerStub listener) {
		if(listener != null){
			mListeners.remove(listener);
		}
	}

	@Override
	public List<XmppAccount> getAccounts() {
		return AccountDAO.getAccounts(mDb);		
	}

	@Override
	public boolean addAccount(XmppAccount account) {
		boolean result = false;
		if(AccountDAO.exists(mDb, account)){
			Log.e("Account " + account + " already exists!");
		} else {
			long id = AccountDAO.insertAccount(mDb, account);
			if(id > 0){ 
				account.setId(id);
				XmppAccountHandler handler = mAccountHandlerFactory.create(account);
				synchronized (mLock) {
					mHandlers.put(account, handler);
				}
				tryRegister(handler);
				result = true;
			}			 
		}
		return result;
	}
	
	@Override
	public boolean removeAccount(XmppAccount account) {
		Log.d("Removing account: " + account);
		boolean result;
		long id = AccountDAO.removeAccount(mDb, account);

	    if(id > 0){
	    	HubContactDAO.removeContacts(mDb, account.getId());
	    	removeHandler(account);
			result = true;
		} else {
			result = false;		
		}
		
		return result;		
	}
	
	
	@Override
	public boolean modifyAccount(XmppAccount account) {
		boolean result = false;
		XmppAccount prev = AccountDAO.getAccountById(mDb, account.getId());
		boolean isEmailOrPasswordChanged = 	(!account.getLogin().equals(prev.getLogin())) || (!account.getPassword().equals(prev.getPassword())); 
		if(!isEmailOrPasswordChanged){				
			setPresence(account, new XmppPresence(account.getJid(), account.getPresence(), account.getPresenceStatus()));
		} else {
			if(AccountDAO.updateAccount(mDb, account)){
				result = handleAccountUpdate(account, prev);
			}
		}
		return result;
	}

	private boolean handleAccountUpdate(XmppAccount account, XmppAccount prev) {
		// Contacts are cleared because they belong to the old login; the old handler is found
		// through prev before the new one is stored under account.
		HubContactDAO.removeContacts(mDb, account.getId());
		removeHandler(prev);
		prepareHandlerAndRegister(account);
		//TODO: fix me. account and prev can be same instance at this point
		return true;
	}

	/**
	 * Resets the state to DISCONNECTED so a stale CONNECTED or error state is not shown before the
	 * new handler reports.
	 */
	private void prepareHandlerAndRegister(XmppAccount account) {
		XmppAccountHandler handler = mAccountHandlerFactory.create(account);
		synchronized (mLock) {
			mHandlers.put(account, handler);
			mLoginStates.put(account, XmppLoginState.DISCONNECTED);
		}		
		tryRegister(handler);				
	}
	
	@Override
	public void setPresence(XmppAccount account, XmppPresence presence) {
		if(presence.getPresence() == XmppPresence.PRESENCE_UNAVAILABLE){
			handlePresenceUnavailable(account, presence);
			notifyConnectionChanged(account, XmppLoginState.DISCONNECTED, null);
		} else {
			handlePresenceSet(account, presence);
		}        
	}
	
	private void handlePresenceSet(XmppAccount account, XmppPresence presence) {
		// Three cases: no handler means the account was disabled, so one is created and
		// registered; an unregistered handler is registered without sending the given presence; a
		// registered handler is sent the presence.
		XmppAccountHandler handler = getHandler(account);
		
		if(handler == null) {
			//handler should be created as account is not disabled 
			account.setPresence(presence.getPresence());
			prepareHandlerAndRegister(account); 
	    } else {
	    	if(!handler.isRegistered()){
	    		tryRegister(handler);
	    	}else{
	    		trySendPresence(handler, presence);			    		
	    	}
	    }		
	}
	
	private void handlePresenceUnavailable(XmppAccount account, XmppPresence presence) {
		// The handler is closed before the presence is written, so no handler remains to receive
		// later sends for this account.
		removeHandler(account);
		AccountDAO.updatePresence(mDb, account, presence.getPresence(), presence.getPresenceStatus());
		synchronized (mLock) {			
			mLoginStates.put(account, XmppLoginState.DISCONNECTED);
		}
	}
	
	private void removeHandler(XmppAccount account) {
		// A missing handler only logs a warning; the map is changed only when a handler was found
		// and closed.
		Log.d("Removing handler for account " + account);
		XmppAccountHandler handler = getHandler(account);
		if(handler != null){
		    handler.close();
		    synchronized (mLock) {
		    	mHandlers.remove(account);				    		
		    	Log.d("XmppAccountHandler removed succesfully!");
		    }
		} else {
		    Log.w("Removing XmppAccountHandler failed! Handler does not exist!"); 
		}			
	}
	
	private void trySendPresence(XmppAccountHandler handler, XmppPresence presence) {
		try {
			handler.sendMyPresence(presence.getPresence(), presence.getPresenceStatus());
		} catch (XmppException e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Linear scan using equals on each key rather than a map lookup; returns the first match or
	 * null.
	 */
	private XmppAccountHandler getHandler(XmppAccount account) {
		for (Map.Entry<XmppAccount, XmppAccountHandler> e : mHandlers.entrySet()) {
			if(account.equals(e.getKey())){
				return e.getValue();
			}
		}
		
		return null;
	}

	@Override
	public void sendMessage(XmppMessage message, long accountId) throws XmppException {
		Log.e("accountId: " + accountId + ", sending message: " + message);
		
		XmppAccountHandler handler = findHandlerByAccountId(accountId);
		if (handler != null) {
			handler.sendMessage(message);
		}
	}
	
	private void tryRegister(XmppAccountHandler handler) {
		try {
			handler.register();
		} catch (XmppException e) {
			e.printStackTrace();
		}		
	}
	
	@Override
	public boolean isRegistered(long accountId) {
		XmppAccountHandler handler = findHandlerByAccountId(accountId);
		return (handler != null ? handler.isRegistered() : false);
	}
	
	/**
	 * Matches by stored account id rather than by equals, so it works with any account copy
	 * carrying the same id.
	 */
	private XmppAccountHandler findHandlerByAccountId(long accountId){
		synchronized (mLock) {
			for (Map.Entry<XmppAccount, XmppAccountHandler> entry : mHandlers.entrySet()) {
				if(entry.getKey().getId() == accountId){
					return entry.getValue();
				}
			}
			
			return null;
		}
	}
	
	private XmppAccount findAccount(long accountId) {
		return AccountDAO.getAccountById(mDb, accountId);
	}

	@Override
	public void setLastRegistrationError(XmppError error) {
		throw new IllegalStateException("method not supported!");
	}

	@Override
	public XmppError getLastRegistrationError(){
		throw new IllegalStateException("method not supported!");
	}
	
	public static IXmppManager getInstance() {
		return sInstance;
	}

	@Override
	public String getXmppAccountDomain(long accountId) {
		XmppAccount account = AccountDAO.getAccountById(mDb, accountId);
		return account.getHost();
	}
	
	/**
	 * Runs on the caller's thread and outside mLock.
	 */
	private void notifyConnectionChanged(XmppAccount account, XmppLoginState state, XmppError error){
		for (SocialHubListenerStub l : mListeners) {
			l.onConnectionChanged(account, state, error);
		}
	}

	@Override
	public void addListener(IXmppListener xmppListener) {
		mListenersNotifier.add(xmppListener);
	}

	@Override
	public void removeListener(IXmppListener listener) {
		mListenersNotifier.remove(listener);
	}
	
	@Override
	public void startXmppService(Context context) {
		Log.d("XMPP manager - service starting");
		Intent intent = new Intent(context, XmppService.class);
		context.startService(intent);
	}
	
	@Override
	public void stopXmppService(Context context) {
		Log.d("XMPP manager - service stopping");
		Intent intent = new Intent(context, XmppService.class);
		context.stopService(intent);
	}
	
	@Override
	public void addContact(XmppAccount account, XmppContact contact) throws XmppException {
		XmppAccountHandler handler = findHandlerByAccountId(account.getId());
		try {
			if(handler != null){
				String jid = contact.getUri().getUriString();
				String name = contact.getName() == null? jid : contact.getName();
				handler.addContact(new XmppContact(XmppUri.parse(jid), name));
		    }
		} catch (XmppException e) {
			e.printStackTrace();
		}		
	}

	@Override
	public void deleteContact(XmppContact contact) throws XmppException {
		throw new IllegalStateException("method not supported!");		
	}

	@Override
	public void removeContact(HubContact contact) {
		XmppAccountHandler handler = findHandlerByAccountId(contact.getAccountId());
		if(handler == null){
			Log.e("Account with id: " + contact.getAccountId() + " does not exist! Failure!!!");	
		} else {
			try {
				handler.deleteContact(new XmppContact(XmppUri.parse(contact.getJid())));
			} catch (XmppException e) {
				e.printStackTrace();
			}
		}		
	}

	@Override
	public void editContact(XmppAccount account, XmppContact contact) throws XmppException {
		throw new IllegalStateException("method not supported!");		
	}	

	/**
	 * Single receiver of events from all handlers through the shared notifier; it runs on
	 * whichever thread the handler reports from.
	 */
	private class XmppListener extends XmppListenerStub {		
		
		@Override
		public void onRosterRetrieved(XmppAccount account, XmppRoster roster) {		
			Log.d(String.format("XMPP manager - roster retrieved, size: %d", roster.size()));
			HubContactDAO.insertRoster(mDb, account, roster);
			for (SocialHubListenerStub l : mListeners) {
				l.onRosterRetrieved(account, roster);
			}
			synchronizeAvatars(account, roster);
		} 
		
		private void synchronizeAvatars(XmppAccount account, XmppRoster roster) {
			// Skips entries whose avatar the DAO marks in sync and requests a vCard for the rest;
			// results are handled in onVCard.
			Log.v("Synchronizing avatars for account id:  "+ account.getId());
			for(int n = 0; n < roster.size(); n++){
				String jid = roster.getEntry(n).getJid();
				if(HubContactDAO.isAvatarSync(mDb, account, jid)){ 
					Log.v(jid + " avatar is up-to-date");
					continue;
				}
				Log.v("Synchronizing avatar for: " + jid);
				scheduleVCardRetrieve(findHandlerByAccountId(account.getId()), jid);
			}
		}
		
		private void scheduleVCardRetrieve(XmppAccountHandler handler, String jid) {
			// A failed request is only logged as a warning.
			try {
				handler.getVCard(jid);
			} catch (XmppException e) {
				Log.w(String.format("Error while scheduling vCard retrieve: %s", jid)); 
			}
		}

		@Override
		public void onContactAdded(XmppAccount account, XmppContact contact) {
			Log.d(String.format("XMPP manager - contact added: %s", contact));
			HubContactDAO.addContact(mDb, account, contact);
			XmppAccountHandler handler = findHandlerByAccountId(account.getId());
			if(handler != null){
				scheduleVCardRetrieve(handler, contact.getUri().getUriString());
		    }
			
			for (SocialHubListenerStub l : mListeners) {
				l.onContactAdded(account);
			}			
		}

		@Override
		public void onContactUpdated(XmppAccount account, XmppContact contact) {
			Log.d(String.format("XMPP manager - contact updated: %s", contact));			
		}	

		@Override
		public void onContactDeleted(XmppAccount account, String jid) {
			Log.d(String.format("XMPP manager - contact deleted: %s", jid));
			// Listeners hear of the removal only when the DAO reports at least one deleted row.
			if(HubContactDAO.deleteContact(mDb, account, jid) > 0){
				for (SocialHubListenerStub l : mListeners) {
					l.onContactRemoved(account, jid);
				}
			} else {
				Log.e("Failed to delete " + jid + " from account: " + account);	
			}		
		}

		@Override
		public void onPresenceChanged(XmppAccount account, XmppPresence presence) {
			Log.d(String.format("XMPP manager - presence changed: %s", presence));
			HubContactDAO.updateContactPresence(mDb, account, presence);
			for (SocialHubListenerStub l : mListeners) {
				l.onPresenceChanged(account, presence);
			}			
		}

		@Override
		public void onMyPresenceChanged(XmppAccount account, int presence, String presenceStatus) {
			AccountDAO.updatePresence(mDb, account, presence, presenceStatus);
			account.setPresence(presence);
			account.setPresenceStatus(presenceStatus);
			for (SocialHubListenerStub l : mListeners) {
				l.onMyPresenceChanged(account, presence, presenceStatus);
			}
		}
		
		@Override
		public void onMessageReceived(XmppAccount account, XmppMessage message) {			
			Log.d(String.format("XMPP manager - message received: %s", message));
			// Holding mLock serializes storing incoming messages and showing their notifications.
			synchronized (mLock) {
				handleMessageReceived(account, message);
			}	
		}
		
		private void handleMessageReceived(XmppAccount account, XmppMessage message) {
			// The timestamp is the local time of receipt, not a time taken from the message, and
			// the contact lookup uses VippieDatabase.getDatabase() rather than mDb.
			IMessagesRepository repo = VippieApplication.getMessagesRepository();
			Date date = Calendar.getInstance().getTime();
			repo.add(AndroidMessage.createNewIncoming(Message.Type.XMPP, message.getJid(), message.getBody(), date));
			NotificationHelper.showXmppMessageNotification(VippieApplication.getContext(), 
					HubContactDAO.getContactByJid(VippieDatabase.getDatabase(), message.getJid()), 
					message, 
					date);
		}

		@Override
		public void onConnecting(XmppAccount account) {
			synchronized (mLock) {
				mLoginStates.put(account, XmppLoginState.CONNECTING);
				mErrors.remove(account);
			}
			notifyConnectionChanged(account, XmppLoginState.CONNECTING, null);
		}
		
		@Override
		public void onConnected(XmppAccount account) {
			synchronized (mLock) {
				mLoginStates.put(account, XmppLoginState.CONNECTED);
				mErrors.remove(account);
			}
			notifyConnectionChanged(account, XmppLoginState.CONNECTED, null);				
		}
		
		@Override
		public void onDisconnected(XmppAccount account) {
			synchronized (mLock) {
				mLoginStates.put(account, XmppLoginState.DISCONNECTED);	
				mErrors.remove(account);
			}		
			setPresencesToUnknown(account);
			notifyConnectionChanged(account, XmppLoginState.DISCONNECTED, null);
		}

		@Override
		public void onConnectionError(XmppAccount account, XmppError error) {
			Log.e(String.format("XMPP manager - on connection error: %s", error));
			synchronized (mLock) {
				mLoginStates.put(account, XmppLoginState.CONNECTION_ERROR );
				mErrors.put(account, error);
			}	
			setPresencesToUnknown(account);
			notifyConnectionChanged(account, XmppLoginState.CONNECTION_ERROR, error);
		}
		
		private void setPresencesToUnknown(XmppAccount account) {
			HubContactDAO.clearPresence(mDb, account);			
		}

		@Override
		public void onSubscriptionRequest(XmppAccount account, String jid) {
			Log.d(String.format("XMPP manager - on subscription request: %s", jid));
			XmppAccountHandler handler = findHandlerByAccountId(account.getId());
			try {
				handler.sendSubscriptionRequest(jid);
			} catch (XmppException e) {
				Log.e(e);
			}
			
			try {
				handler.sendMyPresence(account.getPresence(), account.getPresenceStatus());
			} catch (XmppException e) {
				Log.e(e);
			}			
		}
		
		@Override
		public void onVCard(XmppAccount account, String jid, XmppVCard vCard) {
			Log.d(String.format("XMPP manager - vCard retrieved for jid: %s - %s", jid, vCard));
			HubContactDAO.updateVCard(mDb, account, jid, vCard);
			AccountDAO.updateVCard(mDb, account, jid, vCard);
			for (SocialHubListenerStub l : mListeners) {
				l.onVCard(account, vCard);
			}
		}
		
		@Override
		public void onAvatarInfo(XmppAccount account, XmppAvatarInfo avatarInfo) {
			Log.d(String.format("XMPP manager - onAvatarInfo: %s", avatarInfo));
			String jid = avatarInfo.getJid();
			if(HubContactDAO.updateAvatarHash(mDb, account, jid, avatarInfo.getHash())){
				Log.d("Scheduling vCard/avatar retrieve for: " + jid);
				scheduleVCardRetrieve(findHandlerByAccountId(account.getId()), jid);
			}
		}		
	}

	@Override
	public void reLogin() {
		synchronized (mLock) {
			synchronized (mLock) {
				for (Map.Entry<XmppAccount, XmppAccountHandler> entry : mHandlers.entrySet()) {
					entry.getValue().reLogin();
				}
			}	
		}		
	}	
	
	/**
	 * Returns a read-only view of the live map, so it reflects later additions and removals rather
	 * than a snapshot.
	 */
	public Map<XmppAccount, XmppAccountHandler> getActiveAccountHandlers() {
		synchronized (mLock) {
			return Collections.unmodifiableMap(mHandlers);
		}
	}
	
	/**
	 * Each handler gets its own notifier provider wrapping the shared notifier and its own
	 * connection state handler; the account type chooses the handler subclass.
	 */
	private static class AccountHandlerFactory implements IAccountHandlerFactory {		
		private XmppListenersNotifier mNotifier;
		
		public AccountHandlerFactory(XmppListenersNotifier notifier) {
			mNotifier = notifier;
		}

		@Override
		public XmppAccountHandler create(XmppAccount account) {
			XmppListenersNotifierProvider listenersNotifierProvider = new XmppListenersNotifierProvider(); 
			listenersNotifierProvider.setNotifier(mNotifier);
			IXmppConnectionStateHandler connectionHandler = new XmppConnectionStateHandler();
			XmppAccountHandler handler = null;
			switch(account.getType()){
				case FACEBOOK:
					handler = new FacebookAccountHandler(account, connectionHandler, listenersNotifierProvider);
					break;
				default:
					handler = new XmppAccountHandler(account, connectionHandler, listenersNotifierProvider);
					break;
			}
			return handler;
		}
		
	}
	
	/**
	 * Only the registration result is acted on; the other callbacks are empty.
	 */
	private class SipListener implements ISipManager.SipManagerListener {

		@Override
		public void onOpen(ISipManager sipManager) {
		}
		
		@Override
		public void onReady(ISipManager sipManger) {			
		}

		@Override
		public void onClose(ISipManager sipManager) {			
		}

		@Override
		public void onRegistrationStarted(ISipManager sipManager) {	
		}

		@Override
		public void onRegistrationResult(ISipManager sipManager, int status,
				int lastStatus, String[] regStateInfo) {
			switch (status) {
			case 200:
				SettingsManagerImpl settings = SettingsManagerImpl.getInstance();
				String login = settings.getUserName();
				String passwd = settings.getPassword();
				XmppAccount account = AccountDAO.getAccountByType(mDb, XmppAccount.XmppAccountType.PREDEFINED);
				if(account == null){
					return;
				}
				
				if( !(account.getLogin().equals(login) && account.getPassword().equals(passwd))){
					account.setLogin(login);
					account.setPassword(passwd);
					if (AccountDAO.updateAccount(mDb, account)) {
						handleAccountUpdate(account, account);
					}
				}
				
				break;
			default:
				break;
			}
		}
		
	}

}
