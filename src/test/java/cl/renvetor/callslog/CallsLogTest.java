/*
 * Fills the call log through VippieApplication.getCallLog before launch: four calls, one of whose
 * numbers also belongs to a device contact. It then starts registered on Main, selects tab 0 and
 * keeps that tab's activity as mLog. The helpers drive that screen: option clicks an options-menu
 * item, view picks a filter in the dialog option 0 opens, totalDuration reads the message of the
 * dialog option 1 opens, and menu chooses a context-menu entry by its shown title. Each helper
 * settles afterwards, so lists and dialogs reflect the action before the asserts.
 */
package cl.renvetor.callslog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Intent;
import android.provider.ContactsContract;
import android.widget.ListView;

import java.util.Arrays;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import cl.renvetor.AndroidHost;
import cl.renvetor.DeviceContacts;
import cl.renvetor.Main;
import cl.renvetor.R;
import cl.renvetor.VippieApplication;
import cl.renvetor.VippieDatabase;
import cl.renvetor.dialer.CallingActivity;
import cl.renvetor.messages.MessagesActivity;
import cl.renvetor.settings.SettingsEditor;

import com.jalvatra.sip.SipUri;

/**
 * The Recent tab from the start with remembered credentials, over calls the SIP layer logged.
 */
@RunWith(RobolectricTestRunner.class)
public class CallsLogTest {

	private AndroidHost mHost;
	private TabActivity mTabs;
	private Activity mLog;

	@Before
	public void startRegisteredWithCallsLogged() {
		// Bob Brown's number is the one in the two outgoing calls, so their row shows the contact
		// name instead of the number.
		DeviceContacts.install().add("Bob Brown", "+56911111111");
		// as the calls layer logs them: outgoing by number, incoming and missed by caller id
		VippieApplication.getCallLog().add(SipUri.parse("sip:+56911111111@sip.example"), 1, 65, new Date(1000));
		VippieApplication.getCallLog().add(SipUri.parse("sip:+56911111111@sip.example"), 1, 10, new Date(2000));
		VippieApplication.getCallLog().add(SipUri.parse("\"+56944444444\" <sip:+56944444444@sip.example>"), 0, 30,
				new Date(3000));
		VippieApplication.getCallLog().add(SipUri.parse("\"+56955555555\" <sip:+56955555555@sip.example>"), 2, 0,
				new Date(4000));
		SettingsEditor editor = AndroidHost.rememberAccount();
		editor.commit();
		mHost = new AndroidHost();
		mTabs = (TabActivity) mHost.launch(Main.class, new Intent(Intent.ACTION_MAIN));
		// Tab 0 holds the call log; settle lets its activity start before getCurrentActivity reads
		// it into mLog.
		mTabs.getTabHost().setCurrentTab(0);
		mHost.settle();
		mLog = mTabs.getCurrentActivity();
	}

	@After
	public void tearDown() {
		AndroidHost.reset();
	}

	private ListView list() {
		return ((CallsLogActivity) mLog).getListView();
	}

	private void option(int id) {
		shadowOf(mLog).clickMenuItem(id);
		mHost.settle();
	}

	/** Options menu View: 0 all, 1 incoming, 2 outgoing, 3 missed. */
	private void view(int item) {
		option(0);
		// The latest alert dialog is taken to be the view chooser that option 0 just opened; its
		// items are in the order listed above.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		mHost.settle();
	}

	private String totalDuration() {
		option(1);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private void menu(int position, int title) {
		menu(mLog, position, title);
	}

	private void menu(Activity log, int position, int title) {
		// The entry is matched by its label, read from the string resource through mLog, so a
		// details activity passed as log still gets the same texts.
		AndroidHost.contextMenu(((CallsLogActivity) log).getListView(), position, mLog.getString(title));
		mHost.settle();
	}

	@Test
	public void viewsTotalsAndDeleteAllOfAView() {
		// one row a number and kind, newest first
		assertEquals(3, list().getCount());
		assertTrue(AndroidHost.texts(mLog).contains("Bob Brown"));
		view(1);
		assertEquals(1, list().getCount());
		// Incoming holds only the 30 s call, giving "00:00:30"; outgoing sums 65 + 10 = 75 s,
		// giving "00:01:15".
		assertEquals("00:00:30", totalDuration());
		view(2);
		assertEquals(2, list().getCount());
		assertEquals("00:01:15", totalDuration());
		view(3);
		assertEquals(1, list().getCount());

		// Option 2 deletes every entry of the current view, here missed after view(3); fetch(2)
		// returning null shows the missed type is empty, and the all view drops from 3 rows to 2.
		option(2);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		mHost.settle();
		assertNull(VippieApplication.getCallLog().fetch(2));
		view(0);
		assertEquals(2, list().getCount());
	}

	@Test
	public void entryMenuDetailsCallMessageAddAndDelete() {
		// Newest first puts missed (4000) at 0, incoming (3000) at 1 and Bob's outgoing row
		// (latest 2000) at 2; its details list both of Bob's calls, 00:10 and 01:05.
		menu(2, R.string.menu_details);
		Activity details = mHost.getTop();
		assertEquals(CallsLogActivity.class, details.getClass());
		assertEquals(2, ((CallsLogActivity) details).getListView().getCount());
		assertTrue(AndroidHost.texts(details).containsAll(Arrays.asList("Bob Brown", "00:10", "01:05")));
		// Deleting inside the details screen removes one of Bob's two calls, leaving one row
		// there.
		menu(details, 0, R.string.menu_delete);
		assertEquals(1, ((CallsLogActivity) details).getListView().getCount());

		menu(1, R.string.menu_add_to_phonebook);
		Intent insert = mHost.getExternalIntents().get(0);
		assertEquals(Intent.ACTION_INSERT, insert.getAction());
		assertEquals("+56944444444", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));
		// Bob's row already has a contact, so the test expects the lookup of add-to-phonebook on
		// row 2 to fail with an AssertionError.
		assertThrows(AssertionError.class, () -> menu(2, R.string.menu_add_to_phonebook));

		// Position 1 is still the incoming +56944444444 row throughout these menu actions.
		menu(1, R.string.menu_call);
		assertEquals(CallingActivity.class, mHost.getTop().getClass());

		menu(1, R.string.menu_send_msg);
		assertEquals(MessagesActivity.class, mHost.getTop().getClass());
		assertEquals("+56944444444", mHost.getTop().getIntent().getStringExtra(MessagesActivity.EXTRA_ADDRESS));

		menu(1, R.string.menu_delete);
		// After the incoming row is deleted, the missed row and Bob's row remain.
		assertEquals(2, list().getCount());
	}

	@Test
	public void callsAreKeptWhenTheDatabaseIsUpdatedFromVersion10() {
		// the app starts again over the file that version 10 left
		VippieDatabase.getDatabase().setVersion(10);
		VippieDatabase.release();
		VippieDatabase.open(mLog.getApplicationContext());
		ReflectionHelpers.setStaticField(CallsLogImpl.class, "sInstance", null);
		assertEquals(14, VippieDatabase.getDatabase().getVersion());
		assertEquals(2, VippieApplication.getCallLog().fetch(1).length);
	}

	@Test
	public void tapPutsTheNumberOnTheKeypad() {
		// Row 1 is the incoming +56944444444 call; tapping it switches to tab 2, the keypad, with
		// that number entered.
		list().performItemClick(list().getChildAt(1), 1, 1);
		mHost.settle();
		assertEquals(2, mTabs.getTabHost().getCurrentTab());
		assertTrue(AndroidHost.texts(mTabs).contains("+56944444444"));
	}
}
