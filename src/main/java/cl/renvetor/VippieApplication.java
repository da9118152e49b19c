/*
 * Process-wide hub kept in static fields. attachBaseContext stores the context, and onCreate sets
 * up file logging, the crash handler, the database and the SIP listener; after that the static
 * getters and actions work from any screen. Registration is a small state machine shared by
 * register, doRegister and the SIP listener, all guarded by the class lock. register marks a
 * request pending and opens the SIP manager when needed, and onReady carries out the pending
 * registration once the service is up. Calls and messages go through handleNumber, which picks the
 * messages screen, the call-type chooser or a direct SIP call.
 */
package cl.renvetor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import cl.renvetor.callslog.CallsLogImpl;
import cl.renvetor.contacts.ContactNumbers;
import cl.renvetor.contacts.ContactsRepositoryImpl;
import cl.renvetor.dialer.CallTypeChooseActivity;
import cl.renvetor.features.FeaturesManager;
import cl.renvetor.features.IFeaturesManager;
import cl.renvetor.messages.MessagesActivity;
import cl.renvetor.messages.MessagesRepository;
import cl.renvetor.messages.XmppMessageSender;
import cl.renvetor.service.xmpp.IXmppManager;
import cl.renvetor.service.xmpp.XmppManagerStub;
import cl.renvetor.service.xmpp.core.XmppManager;
import cl.renvetor.settings.AndroidSettings;
import cl.renvetor.settings.SettingsActivity;
import cl.renvetor.settings.SettingsManagerImpl;
import cl.renvetor.sip.SipManager;
import cl.renvetor.util.NotificationHelper;
import cl.renvetor.util.StringUtils;
import cl.renvetor.util.VersionManager;

import com.jalvatra.callslog.CallsLog;
import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.ContactsRepository;
import com.jalvatra.logstorage.FileLogStorage;
import com.jalvatra.logstorage.ILogStorage;
import com.jalvatra.messages.IMessagesRepository;
import com.jalvatra.settings.Settings;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.sip.SipProfile;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.AndroidLogger;
import com.jalvatra.util.Log;
import com.jalvatra.util.Uri;

/**
 * The application: holds the context, gives access to the managers and runs the actions that
 * several screens share (registration, calling, messaging).
 */
public class VippieApplication extends Application {

	private static final String LOG_FILE = "app_log.txt";
	/**
	 * 512 * 1024 = 524288 bytes, the size limit handed to FileLogStorage along with the log file
	 * in the app's private files directory.
	 */
	private static final long LOG_FILE_MAX_SIZE = 512 * 1024;

	/** Country code and area prefix of the account, from provisioning. */
	public static String PREFIX_1;
	public static String PREFIX_2;

	/**
	 * Set in attachBaseContext, so it is null only before the application is attached; every
	 * static helper that uses it depends on that having happened.
	 */
	private static Context sContext;
	private static AndroidLogger sLogger;
	private static XmppMessageSender sXmppMessageSender;
	private static boolean sApplicationRunning;
	/**
	 * One-shot flag: setCallVoip(true) makes the next handleNumber call place a SIP call directly,
	 * skipping the call-type chooser, and handleNumber then clears it.
	 */
	private static boolean sCallVoip;
	private static String sCallThruNumber;
	/**
	 * True from the moment an open is tried until close, a failed open or onClose; it keeps
	 * register from opening the SIP manager twice.
	 */
	private static boolean sSipManagerOpened;
	/**
	 * Set by register and cleared by doRegister and unregister; onReady checks it to finish a
	 * registration that had to wait for the SIP service.
	 */
	private static boolean sRegisterPending;

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// VersionManager reads the context while it loads, which may come before onCreate.
		sContext = this;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Logging is set up first so that the crash handler, database and SIP manager set up below
		// can already write to the log file.
		sLogger = new AndroidLogger(new FileLogStorage(new File(getFilesDir(), LOG_FILE), LOG_FILE_MAX_SIZE));
		Log.setLogger(sLogger);
		// The handler in place before is handed to the new one.
		Thread.setDefaultUncaughtExceptionHandler(new VippieUncaughtExceptionHandler(Thread
				.getDefaultUncaughtExceptionHandler()));
		VippieDatabase.open(this);
		// The listener must be in place before any register call, since register only opens the
		// manager and relies on onReady to do the actual registration.
		getSipManager().registerListener(new SipManagerListener());
		// The account's prefixes as the last provisioning (LoginScreen) stored them.
		PREFIX_1 = getSharedPreferences("SETTINGS", MODE_PRIVATE).getString("PREFIX_1", null);
		PREFIX_2 = getSharedPreferences("SETTINGS", MODE_PRIVATE).getString("PREFIX_2", null);
	}

	public static Context getContext() {
		return sContext;
	}

	public static ContentResolver getContentResolverStatic() {
		return sContext.getContentResolver();
	}

	public static AndroidSettings getSettings() {
		return SettingsManagerImpl.getInstance();
	}

	public static void releaseSettings() {
		SettingsManagerImpl.release();
	}

	public static ISipManager getSipManager() {
		return SipManager.getInstance();
	}

	public static ContactsRepository getContactsRepository() {
		return ContactsRepositoryImpl.getInstance();
	}

	public static IMessagesRepository getMessagesRepository() {
		return MessagesRepository.getInstance();
	}

	public static IFeaturesManager getFeaturesManager() {
		return FeaturesManager.getInstance();
	}

	public static IXmppManager getXmppManager() {
		// VersionManager.XMPP picks the real XMPP manager or the stub; callers see the same
		// interface either way.
		return VersionManager.XMPP ? XmppManager.getInstance() : XmppManagerStub.getInstance();
	}

	/**
	 * Synchronized so that concurrent first calls still create only one sender.
	 */
	public static synchronized XmppMessageSender getXmppMessageSender() {
		if (sXmppMessageSender == null) {
			sXmppMessageSender = new XmppMessageSender();
		}
		return sXmppMessageSender;
	}

	public static CallsLog getCallLog() {
		return CallsLogImpl.getInstance();
	}

	public static ILogStorage getLogStorage() {
		// Null until onCreate has created the logger.
		return sLogger != null ? sLogger.getLogStorage() : null;
	}

	public static void destroyLogger() {
		if (sLogger != null) {
			sLogger.getLogStorage().close();
		}
	}

	public static String getAppVersion() {
		return VersionManager.getAppVersion();
	}

	/**
	 * Registers the account from the settings. The SIP manager is opened first when needed; the
	 * registration then follows once its service is ready.
	 */
	public static synchronized void register() {
		// Set first so that, whichever branch follows, a registration stays requested until
		// doRegister or unregister clears it.
		sRegisterPending = true;
		// There are two waiting cases: the manager is not opened yet, or it is opened but its
		// service is not available yet. In both the method returns, and the listener's onReady
		// does the registration.
		if (!sSipManagerOpened || SipManager.getService() == null) {
			if (!sSipManagerOpened) {
				sSipManagerOpened = true;
				try {
					getSipManager().open();
				} catch (ISipManager.SipManagerException e) {
					// Cleared on failure so the next register call tries to open the manager
					// again; the request stays pending.
					sSipManagerOpened = false;
					Log.e("Opening SIP manager failed", e);
				}
			}
			return;
		}
		doRegister();
	}

	/**
	 * Builds a fresh SipProfile from the current settings each time, so changes made in settings
	 * take effect on the next registration. Failures are only logged.
	 */
	private static synchronized void doRegister() {
		// The pending request is consumed here; a later onReady registers again only while the app
		// is marked running.
		sRegisterPending = false;
		AndroidSettings settings = getSettings();
		SipProfile profile = new SipProfile();
		profile.userName = settings.getUserName();
		profile.password = settings.getPassword();
		profile.proxy = settings.getSipServer();
		profile.port = settings.getSipPort();
		profile.displayName = settings.getDisplayName();
		profile.authName = settings.getAuthUserName();
		profile.allowContactRewrite = settings.getAllowContactRewrite();
		profile.allowViaRewrite = settings.getAllowViaRewrite();
		try {
			getSipManager().register(profile);
		} catch (ISipManager.SipManagerException e) {
			Log.e("Registration failed", e);
		}
	}

	public static synchronized void unregister() {
		// Clearing the flag also cancels a registration that is still waiting for onReady.
		sRegisterPending = false;
		try {
			getSipManager().unregister();
		} catch (ISipManager.SipManagerException e) {
			Log.e("Unregistration failed", e);
		}
	}

	/**
	 * Order: unregister, close the SIP manager, stop XMPP, hide notifications, and finally mark
	 * the app not running. With both flags false, a later onReady does not register again.
	 */
	public static synchronized void exitApp() {
		unregister();
		if (sSipManagerOpened) {
			getSipManager().close();
			sSipManagerOpened = false;
		}
		getXmppManager().stopXmppService(sContext);
		NotificationHelper.hideAllNotifications(sContext);
		setApplicationRunning(false);
	}

	public static boolean isRegisterPossible() {
		AndroidSettings settings = getSettings();
		// User name, password and SIP server must all be non-blank after trimming; for example, a
		// password made only of spaces makes registration impossible.
		return !StringUtils.isNullOrEmptyWhenTrimmed(settings.getUserName())
				&& !StringUtils.isNullOrEmptyWhenTrimmed(settings.getPassword())
				&& !StringUtils.isNullOrEmptyWhenTrimmed(settings.getSipServer());
	}

	public static boolean isAutoRegisterPossible() {
		// True when the credentials are remembered or the account was registered before.
		return getSettings().isCreditionalsRememberd() || getSettings().getWasRegistered();
	}

	public static void setApplicationRunning(boolean running) {
		sApplicationRunning = running;
	}

	public static boolean isApplicationRunning() {
		return sApplicationRunning;
	}

	public static boolean internetConnectionAvailable() {
		ConnectivityManager cm = (ConnectivityManager) sContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when there is no active network, which counts as no
		// connection.
		return info != null && info.isConnected();
	}

	public static String getDeviceId_2() {
		// Any failure, such as a missing permission, gives null instead of an exception.
		try {
			return ((TelephonyManager) sContext.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		} catch (Exception e) {
			return null;
		}
	}

	public static void scheduleRepeatingTask(PendingIntent pendingIntent, long intervalMs) {
		AlarmManager am = (AlarmManager) sContext.getSystemService(Context.ALARM_SERVICE);
		// The first alarm fires one interval from now and then every interval after, on the
		// elapsed-realtime clock, and it wakes the device. For example, 60000 ms fires at now+60
		// s, now+120 s and so on.
		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + intervalMs, intervalMs,
				pendingIntent);
	}

	/**
	 * Shows a toast; may be called from any thread.
	 */
	public static void showToast(final String message) {
		// Posting to the main looper lets background threads call this method, since a toast must
		// be shown from a thread with a looper.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(sContext, message, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * @param action 1 call, 2 message, 0 default (a call)
	 */
	public static void handleNumber(Context ctx, Uri uri, int action) {
		// Messages go to the messages screen with the URI's user part as the address; every other
		// action value is treated as a call.
		if (action == 2) {
			Intent intent = new Intent(ctx, MessagesActivity.class);
			intent.putExtra(MessagesActivity.EXTRA_ADDRESS, uri.getUser());
			ctx.startActivity(intent);
			return;
		}
		// With call-thru enabled, the user picks the call type first, unless setCallVoip(true) has
		// already chosen VoIP for this call.
		if (SettingsManagerImpl.getInstance().isCallThruEnabled() && !sCallVoip) {
			Intent intent = new Intent(ctx, CallTypeChooseActivity.class);
			// Only the "sip:" text is removed, so "sip:123@host" is passed on as "123@host".
			intent.putExtra(CallTypeChooseActivity.EXTRA_NUMBER, uri.toString().replace("sip:", ""));
			ctx.startActivity(intent);
			return;
		}
		// The VoIP choice covers one call only.
		sCallVoip = false;
		// A plain URI is parsed as a SIP URI, and a URI without a host gets the proxy or the SIP
		// server as its host.
		SipUri sipUri = addHostIfMissing(uri instanceof SipUri ? (SipUri) uri : SipUri.parse(uri.toString()));
		AndroidSettings settings = getSettings();
		// Video is requested only when video is enabled and the call mode is VIDEO; otherwise an
		// audio call is placed.
		boolean video = settings.isVideoEnabled() && settings.getCallMode() == Settings.VideoCallMode.VIDEO;
		try {
			getSipManager().getCallManager().makeCall(sipUri, video);
		} catch (Exception e) {
			// Any failure of the call manager is logged and the call is dropped, with nothing
			// shown to the user.
			Log.e("Making call failed", e);
		}
	}

	public static void handleContact(Context ctx, Contact contact, final int action) {
		// With more than one phone, the user picks a number from a dialog; the index of the chosen
		// label selects the matching URI from the same ContactNumbers instance. A contact with one
		// phone uses its current phone at once.
		if (contact.getPhonesCount() > 1) {
			final Context context = ctx;
			final ContactNumbers numbers = new ContactNumbers();
			numbers.init(ctx, contact, ContactNumbers.ALL);
			showContactNumbersDialog(ctx, contact.getDisplayName(), numbers.getLabels(),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							handleNumber(context, numbers.getUri()[which], action);
						}
					});
		} else {
			handleNumber(ctx, contact.getCurrentPhone().getUri(), action);
		}
	}

	public static void setCallVoip(boolean callVoip) {
		sCallVoip = callVoip;
	}

	public static void setCallThruNumber(String number) {
		sCallThruNumber = number;
	}

	public static void nativeCall(String number) {
		Intent intent = new Intent(Intent.ACTION_CALL, android.net.Uri.parse("tel:" + android.net.Uri.encode(number)));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		sContext.startActivity(intent);
	}

	/**
	 * Strips spaces, dashes and brackets from a dialled number.
	 */
	public static String normalizeNumber(String number) {
		// Example: "+56 (2) 123-4567" becomes "+5621234567"; a null number throws.
		return number.replaceAll("[\\s\\-()]", "");
	}

	public static SipUri addHostIfMissing(SipUri uri) {
		// A URI that already has a host is returned unchanged.
		if (!uri.hasEmptyHost()) {
			return uri;
		}
		SipProfile profile = getSipManager().getSipProfile();
		// The registered profile's proxy is used as the host; without a profile, or with an empty
		// proxy, the SIP server from the settings is used.
		String host = (profile != null && !StringUtils.isNullOrEmpty(profile.proxy)) ? profile.proxy : getSettings()
				.getSipServer();
		return SipUri.create(uri, host);
	}

	/**
	 * @return the name of the contact with that number, else the number itself.
	 */
	public static String getDisplayName(String number) {
		Contact contact = getContactsRepository().fetch(number, false);
		String name = getDisplayName(contact, number);
		return name != null ? name : number;
	}

	public static String getDisplayName(Contact contact, String defaultName) {
		// A blank or missing display name falls back to the given default.
		if (contact != null && !StringUtils.isNullOrEmptyWhenTrimmed(contact.getDisplayName())) {
			return contact.getDisplayName();
		}
		return defaultName;
	}

	public static List<String> getNumbers(Contact contact) {
		List<String> result = new ArrayList<String>();
		for (Contact.Phone phone : contact.getPhones()) {
			result.add(phone.getUri().getUser());
		}
		return result;
	}

	public static List<String> getNumbersWithTypes(Contact contact) {
		List<String> result = new ArrayList<String>();
		for (Contact.Phone phone : contact.getPhones()) {
			// Each entry is the user part followed by the localised phone type in brackets.
			result.add(phone.getUri().getUser() + " ("
					+ sContext.getString(ContactNumbers.getPhoneTypeResorce(phone.getType())) + ")");
		}
		return result;
	}

	public static String getNumber(Contact contact) {
		return contact.getCurrentPhone().getUri().getUser();
	}

	public static void showContactNumbersDialog(Context ctx, String title, String[] labels,
			DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(ctx).setTitle(title).setItems(labels, listener).show();
	}

	public static void showRegistrationErrorMessage(final Activity activity, int regCode) {
		int message;
		// Example: 503 lands in the connection branch because that test comes before the test for
		// 500 and up, while 500 or 502 get the server message. Codes below 500 other than 401, 403
		// and 408 get the unknown message.
		if (regCode == 401 || regCode == 403) {
			message = R.string.regstate_authentification_error;
		} else if (regCode == 408 || regCode == 503) {
			message = R.string.regstate_connection_error;
		} else if (regCode >= 500) {
			message = R.string.regstate_server_error;
		} else {
			message = R.string.regstate_unknown_error;
		}
		new AlertDialog.Builder(activity).setTitle(R.string.regstate_error_title).setMessage(message)
				.setPositiveButton(R.string.regstate_ok_button, null)
				.setNegativeButton(R.string.regstate_settings_button, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.startActivity(new Intent(activity, SettingsActivity.class));
					}
				}).show();
	}

	/*
	 * Carries out a registration that waited for the SIP service, or registers again after the
	 * settings restarted the service while the app runs.
	 */
	private static class SipManagerListener implements ISipManager.SipManagerListener {

		@Override
		public void onReady(ISipManager sipManager) {
			// Runs under the class lock like register and doRegister, so the pending flag is read
			// and consumed as one step.
			synchronized (VippieApplication.class) {
				if (sRegisterPending || sApplicationRunning) {
					doRegister();
				}
			}
		}

		@Override
		public void onOpen(ISipManager sipManager) {
		}

		@Override
		public void onClose(ISipManager sipManager) {
			// Lets the next register call open the manager again.
			sSipManagerOpened = false;
		}

		@Override
		public void onRegistrationStarted(ISipManager sipManager) {
		}

		@Override
		public void onRegistrationResult(ISipManager sipManager, int status, int code, String[] params) {
		}
	}
}
