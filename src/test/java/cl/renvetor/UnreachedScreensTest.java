/*
 * Opens screens directly, each from the intent its starter would send, after startRegistered has
 * committed a remembered account and launched Main so the app is running and registered. open puts
 * the target class on the intent and launches it through the shared AndroidHost. shown fetches a
 * view by id and fails unless it is displayed. Some tests then act on the screen (list clicks, a
 * pager message through PJSIPWrapper's listener, keypad touches) and call settle before reading
 * the screen now on top. tearDown resets AndroidHost after every test.
 */
package cl.renvetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import cl.renvetor.contacts.PresenceSubscriptions;
import cl.renvetor.contacts.PresenceSubscriptionsList;
import cl.renvetor.contacts.XmppContactActivity;
import cl.renvetor.dialer.CallTypeChooseActivity;
import cl.renvetor.dialer.CallbackActivity;
import cl.renvetor.dialer.CallingActivity;
import cl.renvetor.dialer.CheckrateActivity;
import cl.renvetor.dialer.NewCallingActivity;
import cl.renvetor.dialer.SplashActivity;
import cl.renvetor.messages.MsgThreadsActivity;
import cl.renvetor.service.social.HubContact;
import cl.renvetor.settings.SettingsEditor;
import cl.renvetor.settings.social.AccountsActivity;
import cl.renvetor.settings.social.SocialHubActivity;
import cl.renvetor.settings.social.SocialHubMessagesActivity;

import com.jalvatra.pjsipwrapper.AudioConfigurationSettings;
import com.jalvatra.pjsipwrapper.PJSIPWrapper;

/**
 * Screens that this build's switches leave unreached (or that only an added class starts): each
 * opens, with the app running and registered, from the intent its starter sends and shows what
 * its code fills in.
 */
@RunWith(RobolectricTestRunner.class)
public class UnreachedScreensTest {

	/**
	 * Created anew in startRegistered before each test, so the launch of Main and every screen
	 * opened later go through the same host within one test.
	 */
	private AndroidHost mHost;

	@Before
	public void startRegistered() {
		SettingsEditor editor = AndroidHost.rememberAccount();
		editor.commit();
		mHost = new AndroidHost();
		mHost.launch(Main.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	@After
	public void tearDown() {
		AndroidHost.reset();
	}

	/**
	 * setClass overwrites any component already on the intent, so callers pass intents carrying
	 * only an action or extras; the same intent object is changed and then launched.
	 */
	private Activity open(Class<? extends Activity> screen, Intent intent) {
		return mHost.launch(screen, intent.setClass(RuntimeEnvironment.getApplication(), screen));
	}

	/**
	 * findViewById gives null for an id not in the layout, so isShown then throws
	 * NullPointerException; a view that exists but is hidden fails the assertion instead.
	 */
	private static View shown(Activity activity, int id) {
		View view = activity.findViewById(id);
		assertTrue(view.isShown());
		return view;
	}

	@Test
	public void dialerSideScreens() {
		// With a prefix extra, the rate value shows and the check-rate button is GONE; the second
		// open, with no extra, shows the prefix field for typing one.
		Activity rate = open(CheckrateActivity.class, new Intent().putExtra(CheckrateActivity.EXTRA_PREFIX, "5699"));
		assertEquals("Check rate", ((TextView) shown(rate, R.id.checkrate_title)).getText().toString());
		shown(rate, R.id.checkrate_info_rate_value);
		assertEquals(View.GONE, rate.findViewById(R.id.checkrate_btn_checkrate).getVisibility());
		shown(open(CheckrateActivity.class, new Intent()), R.id.checkrate_prefix);

		Activity choose = open(CallTypeChooseActivity.class,
				new Intent().putExtra(CallTypeChooseActivity.EXTRA_NUMBER, "5551234"));
		assertEquals("5551234", ((TextView) shown(choose, R.id.dialog_title)).getText().toString());
		ListView modes = ((CallTypeChooseActivity) choose).getListView();
		// performItemClick with a null view passes only the position: item 1 gives the
		// call-through toast, and item 0 goes on to a VoIP call.
		modes.performItemClick(null, 1, 0);
		assertEquals("Call-through is not configured", ShadowToast.getTextOfLatestToast());
		modes.performItemClick(null, 0, 0);
		// The test reads settle's result as the screen item 0 started, which must be
		// CallingActivity.
		assertEquals(CallingActivity.class, mHost.settle().getClass());

		// No callback handler in this build: the screen closes at once.
		assertTrue(Robolectric.setupActivity(CallbackActivity.class).isFinishing());
	}

	@Test
	public void presenceSubscriptionsShowTheirThreeLists() {
		TabActivity tabs = (TabActivity) open(PresenceSubscriptions.class, new Intent());
		assertEquals(3, tabs.getTabWidget().getTabCount());
		// The expected strings include "No subscriptions", the text shown for an empty list,
		// alongside the three tab labels.
		assertTrue(AndroidHost.texts(tabs).containsAll(Arrays.asList("Pending", "Allowed", "Denied", "No subscriptions")));
		assertTrue(tabs.getCurrentActivity() instanceof PresenceSubscriptionsList);
	}

	@Test
	public void xmppScreensOpenWithNoAccounts() {
		// The inbox sends a user with no accounts on to the accounts screen.
		assertEquals(AccountsActivity.class, open(SocialHubActivity.class, new Intent()).getClass());
		// getTop is used rather than the activity open returned, because SocialHubActivity hands
		// over to AccountsActivity when no account exists.
		shown(mHost.getTop(), R.id.sh_add_account_btn);

		Intent add = new Intent().putExtra("choose.account", true);
		// setupStartIntent adds to the same intent that already carries "choose.account", so both
		// reach XmppContactActivity together.
		XmppContactActivity.setupStartIntent(add, XmppContactActivity.REQUEST_CODE_ADD);
		Activity contact = open(XmppContactActivity.class, add);
		shown(contact, R.id.jid_edt);
		shown(contact, R.id.xmpp_account);
		assertTrue(AndroidHost.texts(contact).containsAll(Arrays.asList("OK", "Cancel")));

		HubContact bob = new HubContact();
		bob.setJid("bob@chat.example");
		bob.setName("Bob");
		// putExtra accepts the HubContact object only because the type is Serializable or
		// Parcelable; the chat screen shows its name, Bob, taken from this extra.
		Activity chat = open(SocialHubMessagesActivity.class, new Intent().putExtra("EXTRA_CONTACT", bob));
		assertTrue(AndroidHost.texts(chat).containsAll(Arrays.asList("Bob", "No messages", "Send")));
	}

	@Test
	public void messageThreadsListAnIncomingMessage() {
		// The message arrives through the PJSIP listener, the route the SIP stack delivers pagers
		// by; settle lets the app store it before MsgThreadsActivity opens and lists threads.
		PJSIPWrapper.getListener().onPager("sip:5557@sip.example", "text/plain", "hello", "c1");
		mHost.settle();

		Activity threads = open(MsgThreadsActivity.class, new Intent());
		assertTrue(AndroidHost.texts(threads).containsAll(Arrays.asList("New message", "hello")));
	}

	@Test
	public void audioConfigurationListsItsSettings() {
		Activity audio = open(AudioConfigurationSettings.class, new Intent());
		assertTrue(AndroidHost.texts(audio).containsAll(Arrays.asList("Audio mode", "OpenSL", "Audio source", "Audio focus")));
	}

	@Test
	public void splashClosesOnContinueAndHowToHighlightsPlusSigns() {
		Activity splash = open(SplashActivity.class, new Intent());
		shown(splash, R.id.splash_go).performClick();
		assertTrue(splash.isFinishing());

		Activity howTo = open(HowToScreen.class, new Intent());
		Spanned text = (Spanned) ((TextView) shown(howTo, R.id.howto_header_two_part_1)).getText();
		// Only the presence of at least one ForegroundColorSpan is checked, not which characters
		// it covers.
		assertTrue(text.getSpans(0, text.length(), ForegroundColorSpan.class).length > 0);
	}

	@Test
	public void newCallingScreenShowsTheActiveCallAndItsMoreOptions() {
		// Main's top activity is the tab screen; the keypad is its current child activity, which
		// owns the dialpad buttons.
		Activity keypad = ((TabActivity) mHost.getTop()).getCurrentActivity();
		for (int id : new int[] { R.id.dialpad_btn_1, R.id.dialpad_btn_2, R.id.dialpad_btn_3, R.id.btn_dialer_tip }) {
			View button = keypad.findViewById(id);
			// Each key gets a touch down and up with all times zero, rather than performClick;
			// keys 1, 2 and 3 enter 123, and btn_dialer_tip then places the call.
			button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
			button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		}
		assertEquals(CallingActivity.class, mHost.settle().getClass());

		// The keypad hands the number back this way; without a number nothing is transferred.
		Activity call = open(NewCallingActivity.class, new Intent("ACTION_GET_NUMBER"));
		assertTrue(AndroidHost.texts(call).contains("123"));
		for (int id : new int[] { R.id.active_call_toggle_mic, R.id.active_call_toggle_speaker,
				R.id.active_call_toggle_hold, R.id.active_call_end }) {
			shown(call, id);
		}
		shown(call, R.id.active_call_more).performClick();
		// The more-options popup is reached through the private fields mActiveCallView, mMorePopup
		// and mWindow by reflection, so renaming any of them breaks this test at run time, not at
		// compile time.
		Object more = ReflectionHelpers.getField(ReflectionHelpers.getField(call, "mActiveCallView"), "mMorePopup");
		PopupWindow popup = ReflectionHelpers.getField(more, "mWindow");
		assertTrue(popup.isShowing());
		assertTrue(popup.getContentView().findViewById(R.id.active_call_transfer_call).isShown());
	}
}
