/*
 * Tests the settings tab of Main for a remembered account that has a tip number stored, on a
 * device with Bluetooth SCO available off call. It checks what leaving the tab stores and applies
 * on the SIP side, and the entries that call, copy, hand off to other apps, explain and log out.
 * openTheMoreTab opens tab 4 and keeps its SettingsActivity. leave() switches to tab 1 and waits,
 * so the effects of leaving have run before assertions. countCloses attaches a SipManager listener
 * whose counters are read after leave(). click taps a preference row by its key and fails if no
 * row has that key.
 */
package cl.renvetor.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.OutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cl.renvetor.AndroidHost;
import cl.renvetor.HowToScreen;
import cl.renvetor.Main;
import cl.renvetor.R;
import cl.renvetor.RegisterScreen;
import cl.renvetor.VippieApplication;
import cl.renvetor.dialer.CallingActivity;
import cl.renvetor.dialer.DialerActivity;

import com.jalvatra.sip.ISipManager;

/**
 * The "More" tab of a registered user: stored preferences and what leaving the screen applies,
 * and the entries that call, copy, hand off, explain and log out.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	private AndroidHost mHost;
	private TabActivity mTabs;
	private SettingsActivity mSettings;

	@Before
	public void openTheMoreTab() {
		SettingsEditor editor = AndroidHost.rememberAccount();
		// The number the clipboard test expects to find copied.
		editor.setSetting("settings_screen_tipnumber", "+56221234567");
		editor.commit();
		// A device whose Bluetooth carries call audio, so the settings offer the headset.
		shadowOf((AudioManager) VippieApplication.getContext().getSystemService(Context.AUDIO_SERVICE))
				.setIsBluetoothScoAvailableOffCall(true);
		mHost = new AndroidHost();
		mTabs = (TabActivity) mHost.launch(Main.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		// Tab 4 is the settings tab; settle() lets its activity start before getCurrentActivity
		// reads it.
		mTabs.getTabHost().setCurrentTab(4);
		mHost.settle();
		mSettings = (SettingsActivity) mTabs.getCurrentActivity();
	}

	@After
	public void tearDown() {
		AndroidHost.reset();
	}

	@Test
	public void leavingStoresTheChangesAndReRegistersANewAccount() {
		// Attached before any change, so the counters hold only what this test's leave() triggers.
		int[] closes = countCloses();
		// Taps the Bluetooth row, so the preference's own click handling stores the change.
		click(mSettings.getListView(), "settings_key_bluetooth");
		// Writes the user name straight into the preferences this screen edits, as typing in the
		// field would.
		mSettings.getPreferenceScreen().getSharedPreferences().edit().putString("settings_key_user_name", "bob")
				.commit();

		leave();

		// Drops the loaded settings so getSettings loads them again, showing the values were
		// stored and not just held in memory.
		VippieApplication.releaseSettings();
		assertTrue(VippieApplication.getSettings().isBluetoothEnable());
		assertEquals("bob", VippieApplication.getSettings().getUserName());
		assertEquals("bob", VippieApplication.getSipManager().getSipProfile().userName);
		assertTrue(VippieApplication.getSipManager().isRegistered());
		// A changed user name reaches the SIP profile and the registration without any close of
		// the SIP service.
		assertEquals(0, closes[0]);

		// a later visit with nothing changed registers nothing again
		int registrations = closes[1];
		mTabs.getTabHost().setCurrentTab(4);
		leave();
		assertEquals(registrations, closes[1]);
	}

	@Test
	public void valuesBeyondLatin1SurviveAReloadAndEarlierFilesStillLoad() throws Exception {
		mSettings.getPreferenceScreen().getSharedPreferences().edit()
				.putString("settings_key_user_name", "\u0141ukasz").commit();
		leave();
		VippieApplication.releaseSettings();
		assertEquals("\u0141ukasz", VippieApplication.getSettings().getUserName());

		// as versions before this one wrote it: one byte per char
		OutputStream out = mSettings.openFileOutput("vippie_settings", Context.MODE_PRIVATE);
		out.write("settings_key_user_name=Mu\u00f1oz\n".getBytes("ISO-8859-1"));
		out.close();
		VippieApplication.releaseSettings();
		assertEquals("Mu\u00f1oz", VippieApplication.getSettings().getUserName());
	}

	@Test
	public void changedTransportRestartsTheSipServiceAndRegistersAgain() {
		int[] closes = countCloses();
		// A transport change, unlike the user-name change above, is expected to close the SIP
		// service once and register again.
		mSettings.getPreferenceScreen().getSharedPreferences().edit().putString("settings_key_transport", "2").commit();

		leave();

		assertEquals(1, closes[0]);
		assertEquals("2", VippieApplication.getSettings().getEditor().get("settings_key_transport").getValue());
		assertTrue(VippieApplication.getSipManager().isRegistered());

		// a later visit with nothing changed restarts nothing
		mTabs.getTabHost().setCurrentTab(4);
		leave();
		assertEquals(1, closes[0]);
	}

	@Test
	public void testQualityCallsTheProvisionedTestNumber() {
		// The test number is read from the "SETTINGS" preferences file, apart from the screen's
		// own preferences.
		mSettings.getSharedPreferences("SETTINGS", 0).edit().putString("TEST_NUMBER", "+56229999999").commit();

		click(mSettings.getListView(), "settings_screen_test_quality");
		Activity call = mHost.settle();

		assertEquals(CallingActivity.class, call.getClass());
		// The call screen is expected to show the number with its leading + written as 00.
		assertTrue(AndroidHost.texts(call).toString(), AndroidHost.texts(call).toString().contains("0056229999999"));
	}

	@Test
	public void tipNumberIsCopiedToTheClipboard() {
		click(mSettings.getListView(), "settings_screen_tipnumber");
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// Copying happens only after the confirm dialog's positive button.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		mHost.settle();

		ClipboardManager clipboard = (ClipboardManager) mSettings.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("+56221234567", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals(mSettings.getString(R.string.number_copied_toast), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void supportAndWifiZonesHandOffToTheAppsThatServeThem() {
		mSettings.getSharedPreferences("SETTINGS", 0).edit().putString("WIFI_ZONES", "https://zones.example/map")
				.commit();
		click(mSettings.getListView(), "settings_screen_free_wifi");
		mHost.settle();
		click(mSettings.getListView(), "settings_screen_support");
		PreferenceScreen support = (PreferenceScreen) mSettings.findPreference("settings_screen_support");
		// The support entry is a nested PreferenceScreen whose rows sit in its own dialog's list,
		// not in the main list.
		click((ListView) support.getDialog().findViewById(android.R.id.list), "settings_screen_support_email");
		mHost.settle();

		// Recorded intents keep their order: the Wi-Fi view first, then the mail chooser.
		Intent wifi = mHost.getExternalIntents().get(0);
		assertEquals(Intent.ACTION_VIEW, wifi.getAction());
		assertEquals("https://zones.example/map", wifi.getDataString());
		Intent mail = mHost.getExternalIntents().get(1);
		assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
		// The chooser carries the actual send intent in EXTRA_INTENT.
		Intent send = mail.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("support@mail.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		click((ListView) support.getDialog().findViewById(android.R.id.list), "settings_screen_support_phone");
		mHost.settle();
		// The phone entry switches Main to tab 2, the keypad, with the support number filled in.
		assertEquals(2, mTabs.getTabHost().getCurrentTab());
		DialerActivity keypad = (DialerActivity) mTabs.getCurrentActivity();
		assertTrue(AndroidHost.texts(keypad).toString(), AndroidHost.texts(keypad).contains("+56200000000"));
	}

	@Test
	public void howToOpensItsScreen() {
		click(mSettings.getListView(), "settings_screen_howto");

		assertEquals(HowToScreen.class, mHost.settle().getClass());
	}

	@Test
	public void confirmedLogoutForgetsTheAccountAndReturnsToTheFirstRunScreen() {
		click(mSettings.getListView(), "settings_screen_logout");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// Logging out is expected to end on RegisterScreen with the account unregistered.
		assertEquals(RegisterScreen.class, mHost.settle().getClass());
		assertFalse(VippieApplication.getSipManager().isRegistered());
		VippieApplication.releaseSettings();
		// Reloaded from storage, the account is no longer remembered.
		assertFalse(VippieApplication.getSettings().isCreditionalsRememberd());
	}

	/** Leaves the settings for the contacts tab and lets the SIP service finish what that starts. */
	private void leave() {
		// Tab 1 is the contacts tab; leaving the settings tab is what makes SettingsActivity apply
		// its changes.
		mTabs.getTabHost().setCurrentTab(1);
		mHost.settle();
		// Under Robolectric this moves the clock on by a second, so delayed work on the main
		// looper runs at the next settle().
		SystemClock.sleep(1000);
		mHost.settle();
	}

	/** Counts the SIP service's closes [0] and registrations started [1]. */
	private int[] countCloses() {
		// Index 0 counts onClose and index 1 counts onRegistrationStarted. The array lets the
		// anonymous listener update counts that the test reads.
		final int[] closes = new int[2];
		// The listener stays registered for the rest of the test, so later calls to leave() keep
		// adding to the same counters.
		VippieApplication.getSipManager().registerListener(new ISipManager.SipManagerListener() {
			@Override
			public void onClose(ISipManager sipManager) {
				closes[0]++;
			}

			@Override
			public void onReady(ISipManager sipManager) {
			}

			@Override
			public void onOpen(ISipManager sipManager) {
			}

			@Override
			public void onRegistrationStarted(ISipManager sipManager) {
				closes[1]++;
			}

			@Override
			public void onRegistrationResult(ISipManager sipManager, int status, int code, String[] params) {
			}
		});
		return closes;
	}

	/** Taps the row of the preference with that key in a preference list. */
	private static void click(ListView list, String key) {
		ListAdapter rows = list.getAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			// Rows are Preference objects compared by key; the first row with that key is tapped.
			if (key.equals(((Preference) rows.getItem(i)).getKey())) {
				// A null view is allowed here; the list's item click listener gets row i and its
				// id, as a tap would give.
				list.performItemClick(null, i, rows.getItemId(i));
				return;
			}
		}
		// Fails the test by name when the list has no preference with that key.
		throw new AssertionError("no preference " + key);
	}
}
