/*
 * Emulates the system side of the app's lifecycle for Robolectric tests. launch and settle run a
 * loop: after each idle of the main looper it destroys a top activity that finished, takes the
 * next started service and activity intents, resolves them against the manifest and starts them,
 * until ten quiet rounds pass. Started services are cached per component and also kept in a static
 * list. That lets reset destroy them and restore the app's static fields by reflection between
 * tests. Helpers for remembered credentials, context menus and on-screen texts serve the tests.
 */
package cl.renvetor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.app.ActivityThread;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.List;

import org.robolectric.Robolectric;

import cl.renvetor.settings.SettingsEditor;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does for the app what Android would and Robolectric leaves to the test: starts the services and
 * activities that the app asks for (resolving implicit intents through the manifest), binds to
 * services, and runs the main looper until nothing is pending.
 */
public class AndroidHost {

	private final Application mApp = RuntimeEnvironment.getApplication();
	/**
	 * One controller per resolved component for each host. A repeated start of the same service
	 * only delivers another startCommand.
	 */
	private final Map<ComponentName, ServiceController<? extends Service>> mServices = new HashMap<>();
	/** Services of this test, ended in reset() as the end of the process would end them. */
	private static final List<ServiceController<? extends Service>> sStartedServices = new ArrayList<>();
	/**
	 * Increasing start id for onStartCommand; the first start gets 1.
	 */
	private int mStartId;
	private final List<Intent> mExternalIntents = new ArrayList<>();
	/**
	 * The controller is cleared once a finished top activity is destroyed, but mTop still points
	 * at that activity until another start replaces it.
	 */
	private Activity mTop;
	private ActivityController<? extends Activity> mTopController;

	public AndroidHost() {
		allowEmbeddedActivities();
		// Android tells a connection of its service's loss only, not of the app's own unbind.
		shadowOf(mApp).setUnbindServiceCallsOnServiceDisconnected(false);
	}

	/*
	 * TabActivity starts its tabs' activities through ActivityThread.startActivityNow, which asks
	 * the system context whether the intent is for the SDK sandbox; Robolectric has no system
	 * context and its package manager lacks that call, so the host supplies both.
	 */
	private void allowEmbeddedActivities() {
		Context base = mApp.getBaseContext();
		PackageManager pm = base.getPackageManager();
		// The proxy forwards every call on this interface to the original, except
		// getSdkSandboxPackageName.
		final Object packageService = ReflectionHelpers.getField(pm, "mPM");
		try {
			Class<?> type = Class.forName("android.content.pm.IPackageManager");
			Object proxy = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
					(p, method, args) -> method.getName().equals("getSdkSandboxPackageName") ? "com.android.sdksandbox"
							: method.invoke(packageService, args));
			ReflectionHelpers.setField(pm, "mPM", proxy);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		Object activityThread = ReflectionHelpers.callStaticMethod(ActivityThread.class, "currentActivityThread");
		// The application's base context serves as the system context that startActivityNow asks.
		ReflectionHelpers.setField(activityThread, "mSystemContext", base);
	}

	/** Launches an activity and follows every start that comes after it. */
	public Activity launch(Class<? extends Activity> activity, Intent intent) {
		start(activity, intent);
		return settle();
	}

	/**
	 * Runs pending work and the starts it causes until the app has been quiet for a while (the SIP
	 * stack answers from other threads); returns the top activity.
	 */
	public Activity settle() {
		int quiet = 0;
		// Stops after 1000 rounds at most, or after 10 quiet rounds in a row, which is at least
		// ten 20 ms sleeps.
		for (int round = 0; round < 1000 && quiet < 10; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			// A top activity that finished goes through onPause to onDestroy, as on Android.
			if (mTopController != null && mTop.isFinishing()) {
				mTopController.pause().stop().destroy();
				mTopController = null;
			}
			Intent service = shadowOf(mApp).getNextStartedService();
			// Only one service and one activity are taken per round; the rest stay queued for
			// later rounds.
			Intent next = shadowOf(mApp).getNextStartedActivity();
			if (next == null && mTop != null) {
				// A start made through the top activity can be recorded on that activity's shadow
				// rather than the application's, so it is checked too.
				next = shadowOf(mTop).getNextStartedActivity();
			}
			if (service != null) {
				startService(service);
			}
			if (next != null) {
				Class<? extends Activity> cls = resolveActivity(next);
				if (cls == null) {
					// An intent the app's own activities cannot handle is kept for
					// getExternalIntents instead of being started.
					mExternalIntents.add(next);
				} else {
					start(cls, next);
				}
			}
			if (service != null || next != null) {
				quiet = 0;
			} else {
				// A busy background looper resets the count, so replies posted from other threads
				// are waited for.
				quiet = backgroundBusy() ? 0 : quiet + 1;
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					// An interrupt ends settling at once and returns the current top.
					break;
				}
			}
		}
		// Null if no launched activity stayed unfinished.
		return mTop;
	}

	/** Whether a live looper thread other than the main one still has work due (the SIP service's). */
	private static boolean backgroundBusy() {
		for (Looper looper : org.robolectric.shadows.ShadowLooper.getAllLoopers()) {
			if (looper != Looper.getMainLooper() && looper.getThread().isAlive() && !shadowOf(looper).isIdle()) {
				return true;
			}
		}
		return false;
	}

	/** Intents that no activity of the app handles: they go to other apps. */
	public List<Intent> getExternalIntents() {
		return mExternalIntents;
	}

	public Activity getTop() {
		return mTop;
	}

	private void start(Class<? extends Activity> cls, Intent intent) {
		// setup takes the activity through create, start, postCreate, resume and visible. One that
		// has already finished never becomes the top, so mTop keeps the previous screen.
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
		if (!controller.get().isFinishing()) {
			mTop = controller.get();
			mTopController = controller;
			// Delivers the focus that Android gives a shown window.
			controller.get().onWindowFocusChanged(true);
		}
	}

	@SuppressWarnings("unchecked")
	private Class<? extends Activity> resolveActivity(Intent intent) {
		ComponentName component = intent.getComponent();
		if (component == null) {
			ResolveInfo info = mApp.getPackageManager().resolveActivity(intent, 0);
			// An intent that resolves to no activity, or to another package, yields null and
			// counts as external.
			if (info == null || !mApp.getPackageName().equals(info.activityInfo.packageName)) {
				return null;
			}
			component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
		}
		try {
			return (Class<? extends Activity>) Class.forName(component.getClassName());
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	@SuppressWarnings("unchecked")
	private void startService(Intent intent) {
		ComponentName component = intent.getComponent();
		if (component == null) {
			ResolveInfo info = mApp.getPackageManager().resolveService(intent, 0);
			// An implicit service intent that nothing resolves is dropped without a start.
			if (info == null) {
				return;
			}
			component = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
		}
		ServiceController<? extends Service> controller = mServices.get(component);
		if (controller == null) {
			try {
				// create runs onCreate once; later starts of the component reuse this controller.
				controller = Robolectric.buildService((Class<? extends Service>) Class.forName(component.getClassName()),
						intent).create();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			mServices.put(component, controller);
			sStartedServices.add(controller);
			// Binding by the same implicit or explicit intent reaches this service.
			IBinder binder = controller.get().onBind(intent);
			// new Intent(intent) copies the intent, so removing the component does not alter the
			// started intent.
			shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(new Intent(intent).setComponent(null),
					component, binder);
			shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(component),
					component, binder);
		}
		// Every start, first or repeat, delivers onStartCommand with flags 0 and the next id.
		controller.withIntent(intent).startCommand(0, ++mStartId);
	}

	/**
	 * Writes the account of a user who logged in before and asked to be remembered; the caller
	 * commits the editor.
	 */
	public static SettingsEditor rememberAccount() {
		// Nothing is stored until the caller commits, which lets callers add settings first, as
		// AppServicesTest does with auto-start.
		SettingsEditor editor = VippieApplication.getSettings().getEditor();
		editor.setSetting("settings_key_user_name", "alice");
		editor.setSetting("settings_key_password", "secret");
		editor.setSetting("settings_key_sip_server", "sip.example");
		editor.setSetting("settings_key_remember_creditionals", true);
		return editor;
	}

	/**
	 * Puts back the state that the app keeps in static fields, as a new process would have it.
	 * Robolectric gives each test a new application but keeps the classes loaded.
	 */
	public static void reset() {
		// Services are destroyed before the statics are cleared, so their onDestroy still finds
		// the managers they used.
		for (ServiceController<? extends Service> service : sStartedServices) {
			service.destroy();
		}
		sStartedServices.clear();
		cl.renvetor.settings.SettingsManagerImpl.release();
		VippieDatabase.release();
		set(VippieApplication.class, "sSipManagerOpened", false);
		set(VippieApplication.class, "sRegisterPending", false);
		set(VippieApplication.class, "sApplicationRunning", false);
		set(VippieApplication.class, "sCallVoip", false);
		set(cl.renvetor.sip.SipManager.class, "sInstance", null);
		set(cl.renvetor.sip.SipManager.class, "mService", null);
		set(cl.renvetor.callslog.CallsLogImpl.class, "sInstance", null);
		set(cl.renvetor.features.FeaturesManager.class, "sInstance", null);
		set(cl.renvetor.contacts.ContactsRepositoryImpl.class, "sInstance", null);
		set(cl.renvetor.messages.MessagesRepository.class, "sInstance", null);
		set(cl.renvetor.service.pjsip.PJSIPManager.class, "isInited", false);
		set(cl.renvetor.service.pjsip.PJSIPManager.class, "sAccountId", -1);
		set(cl.renvetor.service.pjsip.PJSIPManager.class, "sRegistrationStatus", 0);
		set(DialerTabsActivity.class, "mMissedCallCounter", 0);
		set(cl.renvetor.dialer.BaseCallingActivity.class, "sCallToTransfer", null);
		set(com.jalvatra.pjsipwrapper.PJSIPWrapper.class, "sListener", null);
		// A field the code writes directly, not through set.
		cl.renvetor.sip.SipManager.SipServiceReceiver.handler = null;
	}

	private static void set(Class<?> cls, String field, Object value) {
		try {
			java.lang.reflect.Field f = cls.getDeclaredField(field);
			f.setAccessible(true);
			// A null target sets a static field. Boxed values such as false and -1 are unboxed
			// into primitive fields. A type mismatch throws IllegalArgumentException, which is not
			// caught, while a static final field fails and becomes IllegalStateException.
			f.set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Long-presses the row at that position of a list and picks the item of that title from the
	 * context menu that Android shows.
	 */
	public static void contextMenu(ListView list, int position, String title) {
		// getChildAt counts visible children, so the position is offset by the first visible one,
		// e.g. position 7 with 5 first visible is child 2.
		list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition()));
		// The context menu shown is read back as the latest dialog, whose list items are
		// MenuItems.
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListAdapter items = menu.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (((MenuItem) items.getItem(i)).getTitle().toString().equals(title)) {
				shadowOf(menu).clickOnItem(i);
				return;
			}
		}
		// No item with that exact title exists.
		throw new AssertionError("no menu item " + title);
	}

	/** The texts shown on the screen of an activity, in layout order. */
	public static List<String> texts(Activity activity) {
		List<String> texts = new ArrayList<>();
		collect(activity.getWindow().getDecorView(), texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		// A hidden or gone view is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Buttons and edit fields are TextViews too, so their text is included; empty texts are
		// left out.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				// Depth first, so texts come in layout order.
				collect(group.getChildAt(i), texts);
			}
		}
	}
}
