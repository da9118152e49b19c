/*
 * Drives the messages feature through the real activities under Robolectric, starting from Main
 * with a remembered account and one device contact. startRegistered wraps SipManager's service in
 * a proxy that records each sendMessage argument array in mSent and then forwards the call. Tests
 * can therefore check what reached the SIP layer while the app runs as usual. Helpers open Bob's
 * contact menu, type and send, choose list context-menu items and search the visible texts.
 * Incoming messages enter through PJSIPWrapper's listener, and each step ends with mHost.settle so
 * started activities and posted work finish before the asserts.
 */
package cl.renvetor.messages;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TabActivity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import cl.renvetor.AndroidHost;
import cl.renvetor.DeviceContacts;
import cl.renvetor.Main;
import cl.renvetor.R;
import cl.renvetor.VippieApplication;
import cl.renvetor.contacts.ContactsActivity;
import cl.renvetor.dialer.CallingActivity;
import cl.renvetor.service.ISipService;
import cl.renvetor.settings.SettingsEditor;
import cl.renvetor.sip.SipManager;

import com.jalvatra.pjsipwrapper.PJSIPWrapper;

/**
 * SIP messages from the start with remembered credentials: open, pick, send, receive, resend,
 * copy and delete.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

	private AndroidHost mHost;
	private TabActivity mTabs;
	/** body, to, content type of each SIP MESSAGE the app hands to the SIP service */
	private final List<Object[]> mSent = new ArrayList<>();

	@Before
	public void startRegistered() {
		// The only contact, so it is row 0 of the contacts list, which fromContact and the picker
		// test rely on.
		DeviceContacts.install().add("Bob Brown", "+56911111111");
		SettingsEditor editor = AndroidHost.rememberAccount();
		// Committed before Main launches, so the app starts with the stored credentials.
		editor.commit();
		mHost = new AndroidHost();
		mTabs = (TabActivity) mHost.launch(Main.class, new Intent(Intent.ACTION_MAIN));
		// The real service is captured before the field is replaced, so the proxy forwards to it
		// and not to itself.
		final ISipService service = SipManager.getService();
		// Replaces the static field by its name "mService", so this depends on SipManager keeping
		// that field.
		ReflectionHelpers.setStaticField(SipManager.class, "mService", Proxy.newProxyInstance(
				ISipService.class.getClassLoader(), new Class<?>[] { ISipService.class }, (proxy, method, args) -> {
					if (method.getName().equals("sendMessage")) {
						// The argument array is kept as passed; tests read index 0 as the body, 1
						// as the recipient URI and 2 as the content type.
						mSent.add(args);
					}
					// Every call, sendMessage included, still reaches the real service, so the
					// app's state and callbacks stay as they would be without the proxy.
					return method.invoke(service, args);
				}));
	}

	@After
	public void tearDown() {
		AndroidHost.reset();
	}

	/** Picks that item of Bob's menu in the Contacts tab. */
	private Activity fromContact(int title) {
		// Tab 1 of Main is the Contacts tab.
		mTabs.getTabHost().setCurrentTab(1);
		mHost.settle();
		Activity contacts = mTabs.getCurrentActivity();
		AndroidHost.contextMenu((ListView) contacts.findViewById(R.id.contacts_list_contacts), 0,
				contacts.getString(title));
		// The activity that settle returns is the one the chosen menu item opened.
		return mHost.settle();
	}

	private void send(Activity messages, String text) {
		((EditText) messages.findViewById(R.id.edt_message_content)).setText(text);
		// settle runs after the click, so the send and the list update are complete before the
		// caller asserts.
		messages.findViewById(R.id.btn_message_send).performClick();
		mHost.settle();
	}

	private static ListView list(Activity messages) {
		return ((MessagesActivity) messages).getListView();
	}

	private void menu(Activity messages, int position, int title) {
		AndroidHost.contextMenu(list(messages), position, messages.getString(title));
		mHost.settle();
	}

	private static boolean shows(Activity activity, String prefix) {
		// Matches by prefix, so a status line that carries more text after the given string still
		// counts.
		for (String text : AndroidHost.texts(activity)) {
			if (text.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void sendFromAContactAsTextThenAsCpim() {
		Activity messages = fromContact(R.string.menu_send_msg);
		assertTrue(AndroidHost.texts(messages).contains("Bob Brown"));

		send(messages, "Hello Bob");
		// Only the first three arguments are compared; any further ones the service takes are
		// ignored.
		assertArrayEquals(new Object[] { "Hello Bob", "sip:+56911111111@sip.example", "text/plain" },
				Arrays.copyOf(mSent.get(0), 3));
		assertTrue(AndroidHost.texts(messages).contains("Hello Bob"));
		assertTrue(shows(messages, messages.getString(R.string.messages_sent)));

		// Message type "1" makes the next send use message/cpim, and the commit makes it visible
		// to the activity.
		VippieApplication.getSettings().getEditor().setSetting("settings_key_message_type", "1");
		VippieApplication.getSettings().getEditor().commit();
		send(messages, "Hi again");
		assertEquals("message/cpim", mSent.get(1)[2]);
		// The CPIM body puts the text after the blank line that ends its headers.
		assertTrue(((String) mSent.get(1)[0]).endsWith("\r\n\r\nHi again"));
		// Both sends are stored under the contact's number, whatever content type was used.
		assertEquals(2, VippieApplication.getMessagesRepository().fetch(0, "+56911111111").size());
	}

	@Test
	public void refusedWhileNotRegisteredThenResentCopiedAndDeleted() {
		Activity messages = fromContact(R.string.menu_send_msg);
		// With the account unregistered, the send is refused before it reaches the service, so
		// mSent stays empty.
		VippieApplication.unregister();
		mHost.settle();
		send(messages, "Hello Bob");
		assertEquals(messages.getString(R.string.regstate_default_error), ShadowToast.getTextOfLatestToast());
		assertTrue(mSent.isEmpty());
		assertTrue(shows(messages, messages.getString(R.string.send_error)));

		VippieApplication.register();
		mHost.settle();
		// Row 0 is the failed message; resending it after registering again reaches the service
		// once.
		menu(messages, 0, R.string.menu_resend);
		assertEquals(1, mSent.size());
		assertTrue(shows(messages, messages.getString(R.string.messages_sent)));

		menu(messages, 0, R.string.menu_copy_to_clipboard);
		ClipboardManager clipboard = (ClipboardManager) messages.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("Hello Bob", clipboard.getText().toString());

		menu(messages, 0, R.string.menu_delete);
		// Deleting the only row leaves the list empty.
		assertEquals(0, list(messages).getCount());
	}

	@Test
	public void incomingMessageIsStoredNotifiedAndReadWhenOpened() {
		// The arguments are the From header, the content type, the body and a last value; the
		// stored message is keyed by the number taken from the URI.
		PJSIPWrapper.getListener().onPager("\"Bob\" <sip:+56911111111@sip.example>", "text/plain", "Hi Alice", "c1");
		mHost.settle();
		com.jalvatra.messages.Message stored = VippieApplication.getMessagesRepository().fetch(0, "+56911111111").get(0);
		assertEquals("Hi Alice", stored.getBody());
		// An incoming message stays unread until its conversation is opened.
		assertFalse(stored.isRead());
		Intent tap = notifiedMessage();
		assertEquals("+56911111111", tap.getStringExtra(MessagesActivity.EXTRA_ADDRESS));

		Activity messages = mHost.launch(MessagesActivity.class, tap);
		assertTrue(AndroidHost.texts(messages).containsAll(Arrays.asList("Bob Brown", "Hi Alice")));
		// The row shows the device contact's name and not the display name from the SIP header.
		assertEquals("Bob Brown",
				((TextView) list(messages).getChildAt(0).findViewById(R.id.messages_list_row_address)).getText());
		assertTrue(VippieApplication.getMessagesRepository().fetch(0, "+56911111111").get(0).isRead());
		// Opening the conversation also removes the new-message notification.
		assertNull(notifiedMessage());
	}

	@Test
	public void smsListFromTheServerAndMultiLineMessagesArriveWhole() {
		// A server command body carrying a list of SMS in XML; the escaped ampersand is stored as
		// a plain '&'.
		PJSIPWrapper.getListener().onPager("<sip:jalvatra@sip.example>", "text/plain",
				"SIPLINK_COMMAND : sms messages : <sms_messages>\n <sms_message>\n  <from_number>+56911111111</from_number>\n"
						+ "  <sms_text>Tom &amp; Jerry</sms_text>\n  <delivery_time>12/15/2026 09:30:00 AM</delivery_time>\n"
						+ " </sms_message>\n</sms_messages>", "c1");
		// This body has a leading bracketed prefix; it is stored without that prefix and with its
		// newline kept, as one message.
		PJSIPWrapper.getListener().onPager("\"Bob\" <sip:+56911111111@sip.example>", "text/plain",
				"~[1:7]Hi Alice\nSee you", "c2");
		mHost.settle();
		List<String> bodies = new ArrayList<>();
		for (com.jalvatra.messages.Message message : VippieApplication.getMessagesRepository().fetch(0, "+56911111111")) {
			bodies.add(message.getBody());
		}
		// The bodies go into the failure message, so a mismatch shows what was actually stored.
		assertTrue(bodies.toString(), bodies.containsAll(Arrays.asList("Tom & Jerry", "Hi Alice\nSee you")));
	}

	/** The intent of the new-message notification shown, if any. */
	private Intent notifiedMessage() {
		NotificationManager notifications = (NotificationManager) mTabs.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification notification : shadowOf(notifications).getAllNotifications()) {
			// A notification may have no content intent; getSavedIntent gives the intent the
			// PendingIntent was built from.
			Intent intent = notification.contentIntent == null ? null : shadowOf(notification.contentIntent).getSavedIntent();
			// Only a notification that opens MessagesActivity counts, so other notifications from
			// the app are skipped.
			if (intent != null && intent.getComponent().getClassName().equals(MessagesActivity.class.getName())) {
				return intent;
			}
		}
		return null;
	}

	@Test
	public void pickTheRecipientFromContacts() {
		// An empty intent opens the screen with no recipient, so it must be chosen through the
		// picker.
		Activity messages = mHost.launch(MessagesActivity.class, new Intent());
		messages.findViewById(R.id.btn_pick_contact).performClick();
		Activity picker = mHost.settle();
		ListView contacts = (ListView) picker.findViewById(R.id.contacts_list_contacts);
		// Row 0 is the only contact; picking it finishes the picker with a result.
		contacts.performItemClick(contacts.getChildAt(0), 0, 0);
		assertTrue(picker.isFinishing());
		// The picker's result is handed back by hand, so the messages screen fills in the
		// recipient field from it.
		shadowOf(messages).receiveResult(new Intent(messages, ContactsActivity.class), shadowOf(picker).getResultCode(),
				shadowOf(picker).getResultIntent());
		assertEquals("+56911111111",
				((EditText) messages.findViewById(R.id.edt_recipient_number)).getText().toString());

		send(messages, "Hello Bob");
		assertEquals("sip:+56911111111@sip.example", mSent.get(0)[1]);
	}

	@Test
	public void openedFromACall() {
		Activity calling = fromContact(R.string.menu_call);
		assertEquals(CallingActivity.class, calling.getClass());
		// The menu key opens the call screen's options menu, whose views are searched below by
		// their text.
		calling.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		mHost.settle();
		click(calling.getWindow().getDecorView(), calling.getString(R.string.menu_message));

		Activity messages = mHost.settle();
		assertEquals(MessagesActivity.class, messages.getClass());
		send(messages, "Call me later");
		assertEquals("sip:+56911111111@sip.example", mSent.get(0)[1]);
	}

	/**
	 * Searches depth first and clicks only the first view whose text matches exactly; returns
	 * false if nothing matched.
	 */
	private static boolean click(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view.performClick();
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (click(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}
}
