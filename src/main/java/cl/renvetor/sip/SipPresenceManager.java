/*
 * Keeps this client's SIP presence in step with the server: it publishes the user's own presence,
 * subscribes to the presence of contacts, caches the presence received, and answers requests from
 * others to watch this user. Work that calls the SIP service runs as tasks on one lazily created
 * single-thread executor, so publishes, subscriptions and responses reach the service in the order
 * they were submitted. Incoming presence and subscription requests arrive as broadcasts; the
 * receiver is registered by open() and removed by close(). A successful registration clears the
 * caches, republishes presence and resubscribes to all contacts, and listeners are told of every
 * presence or permission change.
 */
package cl.renvetor.sip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import cl.renvetor.VippieApplication;

import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.ContactsRepository;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.sip.ISipPresenceManager;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SipPresenceManager implements ISipPresenceManager {

	/**
	 * A copy-on-write set: add ignores duplicates, and notify loops iterate over a snapshot, so a
	 * listener can add or remove listeners during a callback without a
	 * ConcurrentModificationException.
	 */
	private final CopyOnWriteArraySet<ISipPresenceListener> mListeners = new CopyOnWriteArraySet<ISipPresenceListener>();
	/**
	 * Guarded by synchronized (mPresences); keys are copies with the default host filled in, so
	 * lookups must use host-completed URIs to match.
	 */
	private final HashMap<SipUri, PresenceInfo> mPresences = new HashMap<SipUri, PresenceInfo>();
	private final SipPresenceSubscriptions mPresenceSubscriptions;
	private Context mContext;

	/**
	 * Overriding the protected setters in a nested class lets the enclosing manager call them,
	 * since members of a nested class are visible to its outer class.
	 */
	private static class PresenceInfo extends ISipPresenceManager.PresenceInfo {
		@Override
		protected void setPresenceStatus(int presenceStatus) {
			super.setPresenceStatus(presenceStatus);
		}

		@Override
		protected void setPresenceText(String presenceText) {
			super.setPresenceText(presenceText);
		}
	}

	private ExecutorService mExecutor;

	/**
	 * Registering with the contacts repository is what routes contact edits to onContacsChanged,
	 * which resubscribes to every contact.
	 */
	public SipPresenceManager(Context c) {
		mContext = c;
		mPresenceSubscriptions = new SipPresenceSubscriptions(c);
		VippieApplication.getContactsRepository().registerListener(this);
	}

	private static String getDefaultHost() {
		return VippieApplication.getSettings().getSipServer();
	}

	@Override
	public void addPresenceListener(final ISipPresenceListener l) {
		mListeners.add(l);
	}

	@Override
	public void removePresenceListener(final ISipPresenceListener l) {
		mListeners.remove(l);
	}

	/**
	 * Carries its own copy of status and text because it runs later on the executor thread;
	 * failures are only logged.
	 */
	private static class PublishMyPresenceTask implements Runnable {
		private int mPresenceStatus;
		private String mPresenceText;

		public PublishMyPresenceTask(final int presenceStatus,
				final String presenceText) {
			mPresenceStatus = presenceStatus;
			mPresenceText = presenceText;
		}

		@Override
		public void run() {
			try {
				final int status = SipManager.getService().publishMyPresence(
						mPresenceStatus, mPresenceText);
				Log.v(String.format(
						"SipPresenceManager - presence published (%d) status: %d text: %s",
						status, mPresenceStatus, mPresenceText));
			} catch (final Exception ex) {
				Log.e(ex);
			}
		}
	}

	/**
	 * Silently does nothing unless the SIP manager is registered and not in the middle of
	 * registering. Statuses other than 2 to 5 throw IllegalArgumentException before anything is
	 * queued, and a null text is sent as an empty string.
	 */
	@Override
	public void publishMyPresence(final int presenceStatus,
			final String presenceText) {
		ISipManager manager = VippieApplication.getSipManager();
		if (!manager.isRegistering() && manager.isRegistered()) {
			validatePresenceStatus(presenceStatus);
			String text = presenceText != null ? presenceText : "";
			// Locking on this keeps executor creation and submission atomic against close(), which
			// shuts the executor down and nulls it.
			synchronized (this) {
				createExecutorIfNeeded();
				mExecutor.submit(new PublishMyPresenceTask(presenceStatus, text));
			}
		}
	}

	/**
	 * Must be called while holding the lock on this; after close() the next submission builds a
	 * fresh executor.
	 */
	private void createExecutorIfNeeded() {
		if (mExecutor == null) {
			mExecutor = Executors.newSingleThreadExecutor();
		}
	}

	private static class SendPresenceSubscribeRequestResponse implements
			Runnable {

		private String mUri;
		private boolean mAllowed;

		public SendPresenceSubscribeRequestResponse(String uri, boolean allowed) {

			mUri = uri;
			mAllowed = allowed;
		}

		@Override
		public void run() {
			try {
				Log.v(String
						.format("SipPresenceManager sending presence subscription response: %s allow: %b",
								mUri, mAllowed));
				final int status = SipManager.getService()
						.sendPresenceSubscribeRequestResponse(
								String.format("<%s>", mUri), mAllowed);
				Log.v(String
						.format("SipPresenceManager response send status: %d",
								status));
			} catch (Exception e) {
				Log.e(e);
			}
		}

	}

	/**
	 * A null URI means subscribe to every contact; a non-null URI subscribes or, when mSubscribe
	 * is false, unsubscribes that one user.
	 */
	private class SubscribeForUserPresenceTask implements Runnable {

		private SipUri mUri;
		private boolean mSubscribe;

		public SubscribeForUserPresenceTask(SipUri uri, boolean subscribe) {
			mUri = uri;
			mSubscribe = subscribe;
		}

		@Override
		public void run() {
			if (mUri != null) {
				subscribe(mUri);
			} else {
				subscribeForAllContactPresences();
			}
		}

		/**
		 * Contacts without a SIP URI are skipped, and only those with subscription enabled are
		 * subscribed. A host-completed URI created here is recycled at once, and the original
		 * contact URI is left alone.
		 */
		private void subscribeForAllContactPresences() {
			ContactsRepository repo = VippieApplication
					.getContactsRepository();
			Contact[] contacts = repo.fetch();
			for (Contact c : contacts) {
				SipUri uri = c.getSipUri();
				if (uri != null) {
					boolean subscriptionEnabled = mPresenceSubscriptions
							.isPresenceSubscriptionEnabled(uri);
					SipUri sipUri = ensureHostIsProvided(uri);
					if (subscriptionEnabled) {
						subscribe(sipUri);
					}
					if (sipUri != uri) {
						sipUri.recycle();
					}
				}
			}
		}

		private void subscribe(final SipUri uri) {
			Log.v(String
					.format("SipPresenceManager - subscribing for presence, uri: %s",
							uri));
			SipUri sipUri = ensureHostIsProvided(uri);
			try {
				final String uriStr = sipUri.getUriStringWithScheme();
				SipManager.getService().subscribeForPresence(uriStr, mSubscribe);
				// On unsubscribe the cached entry is dropped under the map lock and listeners get
				// status 3 with empty text, so no stale presence stays visible.
				if (!mSubscribe) {
					synchronized (mPresences) {
						mPresences.remove(sipUri);
						notifyPresenceChange(uri, 3, "");
					}
				}
			} catch (final Exception ex) {
				Log.w(ex);
				Log.w("Error while subscribing for presence: "+ ex);
			} finally {
				// ensureHostIsProvided returns the same object when a host is already present;
				// only a newly created URI is owned here and may be recycled.
				if (sipUri != uri) {
					sipUri.recycle();
				}

			}
		}
	}

	/**
	 * Never returns null: a missing entry is created empty and cached, so the returned object is
	 * the live cache entry that later updates change.
	 */
	@Override
	public PresenceInfo getPresenceInfo(final SipUri contactUri) {
		SipUri sipUri = ensureHostIsProvided(contactUri);
		PresenceInfo result = null;
		synchronized (mPresences) {
			result = requestPresenceInfo(sipUri);
			Log.d(String.format("PRESENCE: %s info: %s", sipUri, result));
		}
		if (sipUri != contactUri) {
			sipUri.recycle();
		}
		return result;
	}

	/**
	 * Accepts only 2, 3, 4 and 5; any other value throws IllegalArgumentException with no message.
	 */
	private static void validatePresenceStatus(final int status) {
		switch (status) {
		case 2:
		case 3:
		case 4:
		case 5:
			break;
		default:
			throw new IllegalArgumentException();
		}
	}

	@Override
	public void onClose(final ISipManager manager) {
	}

	@Override
	public void onOpen(final ISipManager manager) {
		Log.d("SipPresenceManager SipManager onOpen");
	}

	private BroadcastReceiver mPresenceReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			// The receiver is registered once for each action, so it dispatches on the action
			// string here.
			if ("cl.renvetor.SIP_PRESENCE".equals(action)) {
				handlePresenceReceived(intent);
			} else if ("cl.renvetor.SIP_PRESENCE_SUBSCRIPTION_REQUEST"
					.equals(action)) {
				handlePresenceSubscriptionRequestReceived(intent);
			}
		}
	};

	private boolean isPresenceReceiverRegistered = false;
	
	/**
	 * Each action is registered separately, and a failure to register one is logged without
	 * stopping the other.
	 */
	@Override
	public void open(ISipManager manager) {
		try {
			mContext.registerReceiver(mPresenceReceiver, new IntentFilter("cl.renvetor.SIP_PRESENCE"));
			isPresenceReceiverRegistered = true;
		} catch (final Exception ex) {
			Log.w("Error registering presenceReceiver for presences- already registered?"+ ex);
			isPresenceReceiverRegistered = false;
		}
		try {
			mContext.registerReceiver(mPresenceReceiver, new IntentFilter(
					"cl.renvetor.SIP_PRESENCE_SUBSCRIPTION_REQUEST"));
			isPresenceReceiverRegistered = true;
		} catch (final Exception ex) {
			Log.w("Error registering presenceReceiver for subscriptions - already registered?"+ ex);
			isPresenceReceiverRegistered = false;
		}
	}

	/**
	 * shutdownNow interrupts a running task and discards queued ones, so pending publishes or
	 * responses are dropped. Caches are cleared last, so a later open starts empty.
	 */
	@Override
	public void close() {
		synchronized (this) {
			if (mExecutor != null) {
				mExecutor.shutdownNow();
				mExecutor = null;
			}
		}
		try {
			if (isPresenceReceiverRegistered) {
				mContext.unregisterReceiver(mPresenceReceiver);
			}
		} catch (Exception e) {
			Log.e(e);
		}
		clearCachedData();
	}

	@Override
	public boolean isPresenceSubscriptionEnabled(SipUri uri) {
		SipUri sipUri = ensureHostIsProvided(uri);
		boolean result = mPresenceSubscriptions
				.isPresenceSubscriptionEnabled(sipUri);
		if (sipUri != uri) {
			sipUri.recycle();
		}
		return result;
	}

	/**
	 * The flag is stored under the URI as given. The task receives a fresh copy because the
	 * host-completed URI made here may be recycled before the executor runs.
	 */
	@Override
	public void setPresenceSubscriptionEnabled(SipUri uri, boolean enabled) {
		mPresenceSubscriptions.setPresenceSubscriptionEnabled(uri, enabled);
		SipUri sipUri = ensureHostIsProvided(uri);
		if (enabled) {
			subscribeForUserPresence(new SipUri(sipUri));
		} else {
			unsubscribeFromUserPresence(new SipUri(sipUri));
		}
		if (sipUri != uri) {
			sipUri.recycle();
		}
	}

	/**
	 * The stored key is either the caller's URI or a new host-completed one; caller and map must
	 * not recycle the same object.
	 */
	private void putToPresences(SipUri uri, PresenceInfo info) {
		SipUri sUri = copyEnsuringHostIsProvided(uri);
		mPresences.put(sUri, info);
	}

	private SipUri copyEnsuringHostIsProvided(SipUri uri) {
		return uri.hasEmptyHost() ? SipUri.create(uri.getUser(),
				getDefaultHost(), uri.getDisplayName(), uri.getParams()) : uri;
	}

	@Override
	public SipUri[] getPresenceSubscriptionsPermissionList(int permission) {
		return mPresenceSubscriptions
				.getPresenceSubcribePermissionsList(permission);
	}

	/**
	 * Does nothing when the permission is unchanged. A response goes to the peer only when leaving
	 * the pending state (old value 1) for a permission that canBeSentAsResponse allows; listeners
	 * hear of every real change.
	 */
	@Override
	public void setPresenceSubscribePermission(SipUri uri, int permission) {

		final int oldPermission = mPresenceSubscriptions
				.getPresenceSubscribeRequestPermission(uri);
		if (oldPermission != permission) {
			// 1: the request is still pending, so the peer awaits an answer
			final boolean responseRequired = oldPermission == 1;
			mPresenceSubscriptions.setPresenceSubscribeRequestPermission(uri,
					permission);
			if (responseRequired
					&& SipPresenceSubscriptions
							.canBeSentAsResponse(permission)) {
				sendPresenceSubscribeRequestResponse(uri.getUriStringWithScheme(), SipPresenceSubscriptions.getPermissionResponseValue(permission));
			}
			notifyPresenceSubscriptionRequestPermissionChange(uri, permission);
		}
	}

	@Override
	public void onReady(ISipManager sipManger) {
	}

	@Override
	public void onContacsChanged() {
		subscribeForAllUsersPresence();
	}

	/**
	 * Only a change into status 200 triggers work: clearing first drops presence and subscription
	 * data from before registration, then the default host is refreshed before resubscribing so
	 * empty-host URIs resolve against the current server.
	 */
	@Override
	public void onRegistrationResult(ISipManager manager, int status,
			int oldStatus, String[] regStateInfo) {

		if (oldStatus != status) {
			switch (status) {
			// 200: registered
			case 200:
				clearCachedData();
				mPresenceSubscriptions.setDefaultHost(getDefaultHost());
				updatePresence();
				break;
			}
		}
	}

	private void clearCachedData() {
		synchronized (mPresences) {
			mPresences.clear();
		}
		mPresenceSubscriptions.clear();
	}

	@Override
	public void onRegistrationStarted(ISipManager manager) {
		// nothing to do
	}

	/**
	 * Exceptions are logged, so a stored presence value outside 2 to 5 stops both publishing and
	 * resubscribing without failing the registration callback.
	 */
	private void updatePresence() {
		try {
			publishMyPresence();
			subscribeForAllUsersPresence();
		} catch (final Exception ex) {
			Log.w(ex);
		}
	}

	private void publishMyPresence() {
		final int presence = VippieApplication.getSettings().getSipPresence();
		final String presenceStatus = VippieApplication.getSettings()
				.getSipPresenceStatus();
		publishMyPresence(presence, presenceStatus);
	}

	private void subscribeForAllUsersPresence() {
		synchronized (this) {
			createExecutorIfNeeded();
			mExecutor.submit(new SubscribeForUserPresenceTask(null, true));
		}
	}

	private void subscribeForUserPresence(SipUri uri) {
		synchronized (this) {
			createExecutorIfNeeded();
			mExecutor.submit(new SubscribeForUserPresenceTask(uri, true));
		}
	}

	private void unsubscribeFromUserPresence(SipUri uri) {
		synchronized (this) {
			createExecutorIfNeeded();
			mExecutor.submit(new SubscribeForUserPresenceTask(uri, false));
		}
	}

	private void sendPresenceSubscribeRequestResponse(String uri, boolean allow) {
		synchronized (this) {
			createExecutorIfNeeded();
			mExecutor.submit(new SendPresenceSubscribeRequestResponse(uri,
					allow));
		}
	}

	/**
	 * Returns a new URI when the host is empty, so the caller must recycle the result only when it
	 * differs from the argument.
	 */
	private static SipUri ensureHostIsProvided(final SipUri uri) {
		return uri.hasEmptyHost() ? SipUri.create(uri.getUser(),
				getDefaultHost(), uri.getDisplayName(), uri.getParams()) : uri;
	}

	/**
	 * A missing status extra defaults to 3. Presence from URIs whose subscription is disabled is
	 * logged and ignored, and listeners are called only when the stored status or text actually
	 * changed.
	 */
	private void handlePresenceReceived(final Intent intent) {
		final String uriStr = intent
				.getStringExtra("EXTRA_URI");
		final int status = intent.getIntExtra(
				"EXTRA_STATUS", 3);
		final String statusInfo = intent
				.getStringExtra("EXTRA_STATUS_INFO");
		final SipUri uri = SipUri.parse(uriStr);
		Log.i(String
				.format("SipPresenceManager - presence received uri: %s presence: %d status: %s",
						uri.getUriString(), status, statusInfo));
		if (isPresenceSubscriptionEnabled(uri)) {
			final boolean presenceChanged = updatePresence(uri, status,
					statusInfo);
			if (presenceChanged) {
				notifyPresenceChange(uri, status, statusInfo);
			}
		} else {
			Log.w(String
					.format("SipPresenceManager - presence subscription for uri: %s is disabled",
							uri));
		}
		uri.recycle();
	}

	/**
	 * A stored permission that maps to an answer is sent back at once, and allowing the watcher
	 * also republishes own presence so they get a current state. A first request (permission 0)
	 * becomes pending (1); no response is sent then, since the old value was not 1.
	 */
	private void handlePresenceSubscriptionRequestReceived(final Intent intent) {
		final SipUri uri = SipUri.parse(
				intent.getStringExtra("EXTRA_URI"), false);
		final int permission = mPresenceSubscriptions
				.getPresenceSubscribeRequestPermission(uri);
		if (SipPresenceSubscriptions.canBeSentAsResponse(permission)) {
			final boolean allow = SipPresenceSubscriptions.getPermissionResponseValue(permission);
			sendPresenceSubscribeRequestResponse(uri.getUriStringWithScheme(),
					allow);
			if (allow) {
				publishMyPresence();
			}
		} else if (permission == 0) {
			// no decision yet: mark the request as pending
			setPresenceSubscribePermission(uri, 1);
		}
	}

	@Override
	public int getPendingPresenceSubscriptionRequestCount() {
		return mPresenceSubscriptions
				.getPermissionsCount(1);
	}

	/**
	 * Compares before writing, under the map lock. With a cached entry of status 2 and text "a",
	 * an update of status 2 with text "b" stores "b" and returns true; repeating it returns false.
	 */
	private boolean updatePresence(SipUri uri, int status, String statusInfo) {
		synchronized (mPresences) {
			final PresenceInfo info = requestPresenceInfo(uri);
			final boolean isChanged = info.getPresenceStatus() != status
					|| !info.getPresenceText().equals(statusInfo);
			info.setPresenceStatus(status);
			info.setPresenceText(statusInfo);
			return isChanged;
		}
	}

	private void notifyPresenceChange(SipUri uri, int status,
			String statusInfo) {
		for (final ISipPresenceListener l : mListeners) {
			l.onPresenceChanged(uri, status, statusInfo);
		}
	}

	private void notifyPresenceSubscriptionRequestPermissionChange(
			SipUri uri, int permission) {
		for (final ISipPresenceListener l : mListeners) {
			l.onPresenceSubscriptionRequestPermissionChanged(uri, permission);
		}
	}

	/**
	 * The caller must hold the mPresences lock. The key is copied before it is stored, so the
	 * caller may recycle its URI afterwards.
	 */
	private PresenceInfo requestPresenceInfo(final SipUri uri) {
		PresenceInfo result = mPresences.get(uri);
		if (result == null) {
			SipUri sUri = new SipUri(uri);
			result = new PresenceInfo();
			putToPresences(sUri, result);
		}
		return result;
	}

}
