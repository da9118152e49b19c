/*
 * Installs two device contacts, Bob with one number and Carol with two, then commits a remembered
 * account and launches Main's tab screen. tab switches tabs and settles, returning that tab's
 * activity; list finds the contacts ListView by id, which the favourites tab shares. tap and menu
 * click a row, or pick a context-menu entry by its label, and settle afterwards. Results are read
 * from list counts, screen texts, dialogs and the activity on top of the host.
 */
package cl.renvetor.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import cl.renvetor.AndroidHost;
import cl.renvetor.DeviceContacts;
import cl.renvetor.Main;
import cl.renvetor.R;
import cl.renvetor.VippieApplication;
import cl.renvetor.dialer.CallingActivity;
import cl.renvetor.messages.MessagesActivity;
import cl.renvetor.settings.SettingsEditor;

/**
 * The contacts tabs from the start with remembered credentials: search, tap to the keypad,
 * favourites, details, call, message and delete.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

	/**
	 * Kept after setup so a test can add a contact once the app is running, as
	 * addedContactKeepsTheSipAddressTypedForIt does.
	 */
	private DeviceContacts mContacts;
	private AndroidHost mHost;
	private TabActivity mTabs;

	@Before
	public void startRegistered() {
		mContacts = DeviceContacts.install();
		mContacts.add("Bob Brown", "+56911111111");
		mContacts.add("Carol Cruz", "+56922222222", "+56933333333");
		SettingsEditor editor = AndroidHost.rememberAccount();
		editor.commit();
		mHost = new AndroidHost();
		mTabs = (TabActivity) mHost.launch(Main.class, new Intent(Intent.ACTION_MAIN));
	}

	@After
	public void tearDown() {
		AndroidHost.reset();
	}

	private Activity tab(int index) {
		mTabs.getTabHost().setCurrentTab(index);
		mHost.settle();
		// In these tests index 1 is the contacts tab, 2 the keypad and 3 favourites.
		return mTabs.getCurrentActivity();
	}

	private static ListView list(Activity contacts) {
		return (ListView) contacts.findViewById(R.id.contacts_list_contacts);
	}

	private void tap(ListView list, int position) {
		// The position is passed as both the item position and the item id.
		list.performItemClick(list.getChildAt(position), position, position);
		mHost.settle();
	}

	private void menu(Activity contacts, int position, int title) {
		AndroidHost.contextMenu(list(contacts), position, contacts.getString(title));
		mHost.settle();
	}

	@Test
	public void searchThenTapPutsTheChosenNumberOnTheKeypad() {
		Activity contacts = tab(1);
		((EditText) contacts.findViewById(R.id.contacts_search)).setText("Car");
		mHost.settle();
		// "Car" matches only Carol Cruz, leaving one row out of two.
		assertEquals(1, list(contacts).getCount());

		// Carol has two numbers: the app asks which (home +56933333333, mobile +56922222222).
		tap(list(contacts), 0);
		// The number chooser's content is a ListView; clicking position 1 picks +56922222222,
		// which the keypad on tab 2 must then show.
		ListView numbers = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		numbers.performItemClick(null, 1, 1);
		mHost.settle();
		assertEquals(2, mTabs.getTabHost().getCurrentTab());
		assertTrue(AndroidHost.texts(mTabs).contains("+56922222222"));
	}

	@Test
	public void favouriteIsListedInTheFavouritesTabUntilRemoved() {
		// Row 0 is Bob Brown, so favourites then holds only him, and removing him leaves the list
		// empty.
		menu(tab(1), 0, R.string.menu_add_favorite);
		Activity favourites = tab(3);
		assertEquals(1, list(favourites).getCount());
		assertTrue(AndroidHost.texts(favourites).contains("Bob Brown"));

		menu(favourites, 0, R.string.menu_remove_favorite);
		assertEquals(0, list(favourites).getCount());
	}

	@Test
	public void detailsShowTheContactsNumbers() {
		Activity contacts = tab(1);
		// Row 1 is Carol; her row's action icon opens ContactInfoActivity, whereas tapping the row
		// goes to the keypad.
		list(contacts).getChildAt(1).findViewById(R.id.contacts_row_icon_action).performClick();
		Activity info = mHost.settle();
		assertEquals(ContactInfoActivity.class, info.getClass());
		List<String> texts = AndroidHost.texts(info);
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Carol Cruz", "+56922222222", "+56933333333")));
	}

	@Test
	public void addedContactKeepsTheSipAddressTypedForIt() {
		tab(1).findViewById(R.id.btn_contacts_add).performClick();
		Activity info = mHost.settle();
		// The contact appears only after the add screen is open, and receiveResult then returns
		// RESULT_OK for the request code from requestAddNew, so the info screen takes the new
		// contact; the SIP address typed afterwards is saved by btn_right and read back by id.
		long id = mContacts.add("Dave Diaz", "+56944444444");
		shadowOf(info).receiveResult(VippieApplication.getContactsRepository().requestAddNew(), Activity.RESULT_OK, new Intent());
		mHost.settle();
		((EditText) info.findViewById(R.id.contact_info_edit_sip_uri)).setText("dave@sip.example");
		info.findViewById(R.id.btn_right).performClick();
		assertTrue(info.isFinishing());
		assertEquals("dave@sip.example", VippieApplication.getContactsRepository().fetch(id, false).getSipUri().getUriString());
	}

	@Test
	public void callAndMessageFromTheList() {
		Activity contacts = tab(1);
		menu(contacts, 0, R.string.menu_call);
		assertEquals(CallingActivity.class, mHost.getTop().getClass());
		assertTrue(AndroidHost.texts(mHost.getTop()).contains("Bob Brown"));

		menu(contacts, 1, R.string.menu_send_msg);
		ShadowAlertDialog numbers = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// The items combine type and number, and indexOf finds "Home +56933333333" by its label,
		// so the test does not depend on item order.
		numbers.clickOnItem(Arrays.asList(numbers.getItems()).indexOf("Home +56933333333"));
		Activity messages = mHost.settle();
		assertEquals(MessagesActivity.class, messages.getClass());
		assertEquals("+56933333333", messages.getIntent().getStringExtra(MessagesActivity.EXTRA_ADDRESS));
	}

	@Test
	public void deleteAsksFirst() {
		Activity contacts = tab(1);
		menu(contacts, 0, R.string.menu_delete);
		// Nothing is deleted until the confirmation's positive button is pressed, so the count is
		// still 2 here.
		assertEquals(2, list(contacts).getCount());

		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		mHost.settle();
		assertEquals(1, list(contacts).getCount());
		assertFalse(AndroidHost.texts(contacts).contains("Bob Brown"));
	}
}
