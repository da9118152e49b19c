/*
 * Drives the app through Robolectric from the Main tab host, launched with a remembered account.
 * Tests cover dialling, the in-call controls, incoming calls, a GSM call breaking in, and keypad
 * notices. The Stack shadow records DTMF, hold, transfer and conference requests in one static
 * list before passing each to the real PJSIPWrapper method, so tests can assert the exact order of
 * SIP requests. Helpers type digits by touch, dial through the VoIP button, read the call list and
 * click menu items by label. dial, click and phoneState end with settle(), so assertions after
 * them see the screen once its work has run.
 */
package cl.renvetor.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvatra.callslog.CallsLogEntry;
import com.jalvatra.pjsipwrapper.PJSIPWrapper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import cl.renvetor.AndroidHost;
import cl.renvetor.DeviceContacts;
import cl.renvetor.Main;
import cl.renvetor.R;
import cl.renvetor.VippieApplication;
import cl.renvetor.settings.SettingsEditor;

/**
 * Calls from the start command's landing screen (remembered credentials): dialling, the in-call
 * controls, incoming calls and the keypad's registration and voicemail notices, through the real
 * activities, SipManager, SipService and the PJSIP stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CallsTest.Stack.class)
public class CallsTest {

	/** Notes what reaches the SIP stack, then lets the stand-in answer as before. */
	@Implements(PJSIPWrapper.class)
	public static class Stack {
		/**
		 * Static, so it is shared by every test. start() clears it, so its order is the order of
		 * requests made within one test.
		 */
		static final List<String> sCalls = new ArrayList<String>();

		@Implementation
		protected static int dialDTMF(int callId, String digits, int mode) {
			sCalls.add("dtmf " + digits);
			// Shadow.directlyOn runs the real PJSIPWrapper.dialDTMF rather than this shadow, so
			// the caller still gets the SIP layer's own return code. Calling PJSIPWrapper.dialDTMF
			// here would re-enter this method.
			return Shadow.directlyOn(PJSIPWrapper.class, "dialDTMF", from(int.class, callId),
					from(String.class, digits), from(int.class, mode));
		}

		@Implementation
		protected static int setCallHold(int callId, boolean hold) {
			// The boolean goes into the text, giving the "hold true" and "hold false" entries the
			// GSM test expects in that order.
			sCalls.add("hold " + hold);
			return Shadow.directlyOn(PJSIPWrapper.class, "setCallHold", from(int.class, callId),
					from(boolean.class, hold));
		}

		@Implementation
		protected static int transferCall(int callId, String uri) {
			// The URI is recorded as the app built it, so the transfer test checks the full sip
			// URI and not only the typed digits.
			sCalls.add("transfer " + uri);
			return Shadow.directlyOn(PJSIPWrapper.class, "transferCall", from(int.class, callId),
					from(String.class, uri));
		}

		@Implementation
		protected static void addToConference(int callId) {
			// Only the request is recorded, not the call id; the merge test checks only that it
			// appears.
			sCalls.add("conference");
			Shadow.directlyOn(PJSIPWrapper.class, "addToConference", from(int.class, callId));
		}
	}

	private AndroidHost mHost;
	/**
	 * Main launches as a TabActivity; tests switch tabs and read the current tab's activity
	 * through it.
	 */
	private TabActivity mTabs;
	/**
	 * Reassigned after Add call and Transfer, because the keypad that settle() returns then is the
	 * one dial() must type on.
	 */
	private Activity mKeypad;

	@Before
	public void start() {
		// Emptied before the app can send any SIP request, so entries left by an earlier test
		// never show up here.
		Stack.sCalls.clear();
		SettingsEditor editor = AndroidHost.rememberAccount();
		// Committed before launch, so Main reads the remembered account when it starts.
		editor.commit();
		// As the account's provisioning left them in this process.
		VippieApplication.PREFIX_1 = "56";
		VippieApplication.PREFIX_2 = "2";
		mHost = new AndroidHost();
		mTabs = (TabActivity) mHost.launch(Main.class, new Intent(Intent.ACTION_MAIN));
		// Right after launch the current tab is the keypad, which dial() and type() act on.
		mKeypad = mTabs.getCurrentActivity();
	}

	@After
	public void tearDown() {
		// JUnit runs this after each test, failed ones included, so the next start() begins from a
		// fresh host.
		AndroidHost.reset();
	}

	@Test
	public void dialsATypedNumberAndLogsTheCallWithItsDuration() throws Exception {
		// The contact's number equals what is typed, so the keypad is expected to show its name
		// once the digits are in.
		DeviceContacts.install().add("Bob", "123");
		type(mKeypad, "123");
		assertTrue(AndroidHost.texts(mKeypad).contains("Bob"));

		// An empty string: the digits are already typed, so dial() only presses the VoIP button
		// and settles.
		Activity call = dial("");
		assertEquals(CallingActivity.class, call.getClass());
		List<String> screen = AndroidHost.texts(call);
		assertTrue(screen.toString(), screen.contains("Bob") && screen.contains("Active"));

		// A real one-second wait, so the call lasts long enough for the logged duration to reach
		// the asserted minimum of 1.
		Thread.sleep(1000);
		// With no frame drawn, the menu's scroller waits for an invalidate while the menu is rebuilt.
		ShadowChoreographer.setPaused(true);
		call.findViewById(R.id.calling_menu_menu_scroll_view).postInvalidateOnAnimation();
		call.findViewById(R.id.btn_calling_endcall).performClick();
		mHost.settle();
		CallsLogEntry[] log = VippieApplication.getCallLog().fetch(CallsLogEntry.Type.OUTGOING);
		assertEquals(1, log.length);
		// With PREFIX_1 "56" and PREFIX_2 "2" set in start(), the typed 123 is expected in the log
		// as "+" + "56" + "2" + "123" = +562123.
		assertEquals("+562123", log[0].getNumber());
		assertTrue(log[0].getDuration() >= 1);

		// The field is empty after the call, and the test expects the VoIP button to bring 123
		// back onto the keypad.
		mKeypad.findViewById(R.id.btn_dialer_tip).performClick();
		assertTrue(AndroidHost.texts(mKeypad).contains("123"));
	}

	@Test
	public void nativeCallButtonHandsTheNumberToThePhoneApp() {
		// With this setting on, the call button asks first, and the dialog's positive button picks
		// the phone app.
		VippieApplication.getSettings().getEditor().setSetting("settings_screen_native_popup", true);
		type(mKeypad, "555");
		mKeypad.findViewById(R.id.btn_dialer_call).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		mHost.settle();
		// The first intent the host recorded for the outside app is expected to be the call,
		// carrying the typed number as a tel URI.
		Intent phone = mHost.getExternalIntents().get(0);
		assertEquals(Intent.ACTION_CALL, phone.getAction());
		assertEquals("tel:555", phone.getDataString());
	}

	@Test
	public void muteHoldSpeakerAndKeypadReachTheCall() {
		Activity call = dial("123");
		// Mute and speaker are read back from the system AudioManager, which Robolectric shadows,
		// and not from the app's own state.
		AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		click(call, "Mute");
		click(call, "Hold");
		click(call, "Speaker on");
		mHost.settle();
		assertTrue(audio.isMicrophoneMute());
		assertTrue(audio.isSpeakerphoneOn());
		assertTrue(AndroidHost.texts(call).contains("On hold"));

		click(call, "Keypad");
		type(call, "5");
		mHost.settle();
		// Mute and speaker are not shadowed in Stack, so only the hold and the keypad digit are
		// recorded, in the order they were pressed.
		assertEquals("[hold true, dtmf 5]", Stack.sCalls.toString());

		// Back with a call sends the task to the background.
		call.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		call.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(shadowOf(call).isTaskMovedToBack());
	}

	@Test
	public void secondCallIsSwappedMergedAndSplit() {
		Activity call = dial("123");
		click(call, "Add call");
		// After Add call, settle() returns the keypad shown for the second number, and dial() must
		// type on that one.
		mKeypad = mHost.settle();
		call = dial("456");
		// calls() gives number then state for each row: the first call went on hold when the
		// second became active.
		assertEquals("[123, On hold, 456, Active]", calls(call).toString());

		// Clicking the first row makes it the active call, and the other goes on hold.
		shadowOf((ListView) call.findViewById(R.id.calls_list_list)).performItemClick(0);
		mHost.settle();
		assertEquals("[123, Active, 456, On hold]", calls(call).toString());

		click(call, "Merge");
		mHost.settle();
		// Once merged, the list has one row whose number text joins both numbers with a newline,
		// and the row is active.
		assertEquals("[123\n456, Active]", calls(call).toString());
		assertTrue(Stack.sCalls.contains("conference"));

		click(call, "Split");
		mHost.settle();
		// Split brings back two rows, and the menu offers Merge again.
		assertEquals(2, ((ListView) call.findViewById(R.id.calls_list_list)).getCount());
		assertTrue(AndroidHost.texts(call).contains("Merge"));
	}

	@Test
	public void transfersTheCallToATypedNumber() {
		Activity call = dial("123");
		click(call, "Transfer");
		mKeypad = mHost.settle();
		// The screen the number is handed to closes once the call has ended.
		assertTrue(dial("789").isFinishing());
		// The typed 789 reaches the stack as a sip URI on the sip.example domain, and it is the
		// only request recorded.
		assertEquals("[transfer sip:789@sip.example]", Stack.sCalls.toString());
		// The first call screen is read again after the transfer; the transferred call is listed
		// as disconnected.
		assertTrue(calls(call).contains("Disconnected"));
	}

	@Test
	public void incomingCallRingsAndIsAccepted() {
		// Invokes the registered listener directly, as the stack would for incoming call id 7 from
		// this URI.
		PJSIPWrapper.getListener().onIncomingCall(7, "sip:bob@sip.example", false);
		Activity call = mHost.settle();
		// The user part of the caller's SIP URI is the number shown, with the state Incoming call.
		assertEquals("[bob, Incoming call]", calls(call).toString());

		call.findViewById(R.id.btn_calling_accept).performClick();
		mHost.settle();
		assertEquals("[bob, Active]", calls(call).toString());

		// The same caller again is rejected: the call goes on and nothing rings (a ring buzzes; the
		// first ring's last buzz ends first).
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// A new call id, 8, from the same URI while call 7 is active.
		PJSIPWrapper.getListener().onIncomingCall(8, "sip:bob@sip.example", false);
		mHost.settle();
		assertEquals("[bob, Active]", calls(call).toString());
		// The shadow Vibrator tells whether anything is still buzzing; the repeated caller must
		// start no ring.
		assertFalse(shadowOf((Vibrator) call.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
	}

	@Test
	public void rejectedCallIsLoggedMissedWithABadgeOnRecent() {
		// The Recent tab's indicator is child 0 of the tab widget; the badge is expected to add
		// one child view to it.
		ViewGroup recentTab = (ViewGroup) mTabs.getTabHost().getTabWidget().getChildAt(0);
		// Counted before the call, so the assertion does not depend on how many views the
		// indicator started with.
		int views = recentTab.getChildCount();
		PJSIPWrapper.getListener().onIncomingCall(7, "sip:bob@sip.example", false);
		Activity call = mHost.settle();
		// Ending the call before it is accepted rejects it, and the log is expected to file it as
		// missed.
		call.findViewById(R.id.btn_calling_endcall).performClick();
		mHost.settle();

		CallsLogEntry[] missed = VippieApplication.getCallLog().fetch(CallsLogEntry.Type.MISSED);
		assertEquals(1, missed.length);
		assertEquals("bob", missed[0].getNumber());
		assertEquals(views + 1, recentTab.getChildCount());
	}

	@Test
	public void gsmCallHoldsTheSipCallUntilItEnds() {
		Activity call = dial("123");
		// phoneState() sets the shadow TelephonyManager's state and broadcasts the change, as the
		// system does when a GSM call goes off hook.
		phoneState(TelephonyManager.CALL_STATE_OFFHOOK);
		assertTrue(calls(call).contains("On hold"));
		phoneState(TelephonyManager.CALL_STATE_IDLE);
		assertTrue(calls(call).contains("Active"));
		// Both hold changes go through the stack: hold when the GSM call starts and release when
		// the phone goes idle.
		assertEquals("[hold true, hold false]", Stack.sCalls.toString());
	}

	@Test
	public void keypadShowsRegistrationAndRefusal() {
		ImageView status = (ImageView) mKeypad.findViewById(R.id.status_connection);
		// Before any registration result, the status icon must not already be R.drawable.sin, so
		// the later check shows a change.
		assertFalse(R.drawable.sin == shadowOf(status.getDrawable()).getCreatedFromResId());

		// Registration result code 403 with reason "Forbidden", delivered to the listener as the
		// stack would deliver it.
		PJSIPWrapper.getListener().onRregState(0, 403, new String[] { "Forbidden" });
		mHost.settle();
		assertEquals(R.drawable.sin, shadowOf(status.getDrawable()).getCreatedFromResId());
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(mKeypad.getString(R.string.regstate_authentification_error),
				shadowOf(error).getMessage().toString());
	}

	@Test
	public void keypadOpenedOnItsOwnShowsTheNumberOfANewIntent() {
		// A second DialerActivity, built on its own outside the tab host, with the
		// ACTION_NO_SPLASH action.
		ActivityController<DialerActivity> keypad = Robolectric.buildActivity(DialerActivity.class,
				new Intent(mTabs, DialerActivity.class).setAction("ACTION_NO_SPLASH")).setup();
		// Pause, newIntent, then resume is the order in which Android delivers a new intent to a
		// running activity; the number arrives in EXTRA_NUMBER.
		keypad.pause().newIntent(new Intent(mTabs, DialerActivity.class).setAction("ACTION_NO_SPLASH")
				.putExtra(DialerActivity.EXTRA_NUMBER, "5551234")).resume();
		assertTrue(AndroidHost.texts(keypad.get()).contains("5551234"));
		keypad.pause().stop().destroy();
	}

	@Test
	public void voicemailNoticeOffersToListen() {
		// A message-waiting notice body; the dialog is expected to mention the 2 from its
		// Voice-Message line.
		PJSIPWrapper.getListener().onMWI(0, "Messages-Waiting: yes\r\nVoice-Message: 2/5 (0/0)\r\n");
		mHost.settle();
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(notice).getMessage().toString().contains("2"));
		notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		mHost.settle();
		// No voicemail number is provisioned in this build.
		assertEquals(mKeypad.getString(R.string.empty_voice_number_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void quitClosesTheSipSide() {
		// The quit item asks for confirmation first, so the dialog's positive button is what
		// closes the SIP side.
		shadowOf(mKeypad).clickMenuItem(R.id.dialer_menu_quit);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		mHost.settle();
		assertFalse(VippieApplication.getSipManager().isRegistered());
		assertTrue(mKeypad.isFinishing());
	}

	/** Types on the keypad of the dialer or of the call screen. */
	private static void type(Activity activity, String digits) {
		// Indexed by digit value, so keys[d] is the button for digit d.
		int[] keys = { R.id.dialpad_btn_0, R.id.dialpad_btn_1, R.id.dialpad_btn_2, R.id.dialpad_btn_3,
				R.id.dialpad_btn_4, R.id.dialpad_btn_5, R.id.dialpad_btn_6, R.id.dialpad_btn_7, R.id.dialpad_btn_8,
				R.id.dialpad_btn_9 };
		for (char digit : digits.toCharArray()) {
			// digit - '0' maps '0' to '9' onto 0 to 9; any other character indexes outside the
			// array and throws.
			View key = activity.findViewById(keys[digit - '0']);
			long now = SystemClock.uptimeMillis();
			// A down then an up touch at the same time make one tap, so the key's touch handling
			// runs as on a real press.
			key.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
			key.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
		}
	}

	/** Types the number on the keypad, presses the VoIP call button; returns the screen then shown. */
	private Activity dial(String number) {
		type(mKeypad, number);
		mKeypad.findViewById(R.id.btn_dialer_tip).performClick();
		// settle() returns the activity that is on top once the click's work has run, for example
		// CallingActivity after a VoIP call starts.
		return mHost.settle();
	}

	private void phoneState(int state) {
		// The shadow holds the call state the app reads when it handles the broadcast sent next.
		shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
				.setCallState(state);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		mHost.settle();
	}

	/** The name and state of each call in the call screen's list. */
	private static List<String> calls(Activity call) {
		ListView list = (ListView) call.findViewById(R.id.calls_list_list);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			// Each row is built through the adapter instead of being read from the list's
			// children, so rows that were never laid out are read too.
			View row = list.getAdapter().getView(i, null, list);
			rows.add(((TextView) row.findViewById(R.id.calls_list_row_number)).getText().toString());
			rows.add(((TextView) row.findViewById(R.id.calls_list_row_state)).getText().toString());
		}
		return rows;
	}

	/** Clicks the in-call menu item of that label; the Menu key brings back a hidden menu. */
	private void click(Activity call, String label) {
		// After an earlier click the menu may be hidden; a Menu key-up shows it again before the
		// label is searched.
		if (call.findViewById(R.id.calling_menu_widget).getVisibility() != View.VISIBLE) {
			call.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		}
		// Only visible views are searched. If none has exactly this label, find returns null and
		// performClick throws, which fails the test.
		find(call.getWindow().getDecorView(), label).performClick();
		mHost.settle();
	}

	private static View find(View view, String text) {
		// A hidden view is skipped together with all its children, so items of a hidden menu are
		// never matched.
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		// The whole text must match exactly. Buttons are TextViews, so a button's label matches
		// too.
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
			return view;
		}
		if (view instanceof ViewGroup) {
			// Depth-first in child order, and the first match wins.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
