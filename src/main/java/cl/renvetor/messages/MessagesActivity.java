/*
 * Shows the message thread for one address and lets the user write, resend, copy and delete
 * messages; with no address in the intent it first asks for a recipient through a contact input
 * panel. Loading runs on a worker thread that fetches the messages and the contact, then posts to
 * mHandler, which fills the list adapter on the main thread. Repository and presence listeners are
 * added in onResume and removed in onPause. Repository changes trigger reloads through a gate made
 * of mEntriesRefreshBlocked and mEntriesRefreshScheduled, so requests made while a reload runs
 * collapse into one follow-up reload. Loading, sending and resending each prefix the address by
 * message type and pass it to an AddressHandleDispatcher along with a handler object whose
 * callbacks do the work.
 */
package cl.renvetor.messages;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cl.renvetor.R;
import cl.renvetor.VippieApplication;
import cl.renvetor.contacts.ContactInputPanel;
import cl.renvetor.contacts.CustomActivityTitle;
import cl.renvetor.messages.widget.MessagesListAdapter;
import cl.renvetor.util.NotificationHelper;
import cl.renvetor.widget.Button;

import com.jalvatra.contacts.Contact;
import com.jalvatra.messages.IMessagesRepository;
import com.jalvatra.settings.Settings;
import com.jalvatra.sip.ISipMessagesManager;
import com.jalvatra.sip.ISipPresenceManager;
import com.jalvatra.sip.MessageCPIM;
import com.jalvatra.sip.SipProfile;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;
import com.jalvatra.util.Uri;

import java.util.Calendar;
import java.util.Vector;

public class MessagesActivity extends ListActivity implements View.OnClickListener,
		IMessagesRepository.IMessagesRepositoryChangeListener {

	/**
	 * Intent extra holding the conversation address; when it is absent the activity opens in
	 * new-message mode with the contact input panel shown.
	 */
	public static final String EXTRA_ADDRESS = "EXTRA_ADDRESS";
	/**
	 * Intent extra with the message type; it defaults to Message.Type.SMS, the only type the
	 * switch statements act on.
	 */
	public static final String EXTRA_MESSAGES_TYPE = "MESSAGES_TYPE";

	/**
	 * What codes for mHandler; the worker thread and listener callbacks post these so that views
	 * are changed only on the handler's thread.
	 */
	private static final int MSG_SET_ENTRIES = 0;
	private static final int MSG_UPDATE_ENTRY = 1;
	private static final int MSG_NOTIFY_DATA_SET_CHANGED = 2;
	private static final int MSG_UPDATE_PRESENCE_ICON = 3;
	private static final int MSG_SHOW_TOAST = 4;

	/**
	 * Context menu item ids, matched again in onMenuItemSelected.
	 */
	private static final int MENU_ITEM_CALL = 0;
	private static final int MENU_ITEM_RESEND = 1;
	private static final int MENU_ITEM_DELETE = 2;
	private static final int MENU_ITEM_COPY = 4;

	private EditText mMessageEditText;
	private Button mMessageSendButton;
	private TextView mMessage;

	private CustomActivityTitle mActivityTitle;

	private int mMessagesType;
	private String mAddress;
	private Uri mCurrentUri;
	private String mName;
	private Contact mContact;
	/**
	 * Written by the loading thread in setEntries and read by the handler and
	 * markAllMessagesAsRead; each load replaces the whole vector.
	 */
	private Vector<com.jalvatra.messages.Message> mMessages;

	private MessagesListAdapter mListAdapter;

	private IMessagesRepository mMessageRepository;

	private ViewEnableController mViewEnableController;

	/**
	 * Refresh gate guarded by the activity's monitor: Blocked stays true from
	 * scheduleEntriesRefresh until the handler applies the loaded entries, and Scheduled records
	 * that another refresh was asked for in the meantime.
	 */
	protected boolean mEntriesRefreshBlocked;
	private boolean mEntriesRefreshScheduled;

	/**
	 * Built while the activity is constructed on the main thread, so the no-argument constructor
	 * binds it to that thread's looper.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case MSG_SET_ENTRIES:
				handleEntriesSet(msg);
				break;

			case MSG_UPDATE_ENTRY:
				handleEntryUpdate(msg);
				break;
			case MSG_NOTIFY_DATA_SET_CHANGED:
				mListAdapter.notifyDataSetChanged();
				break;
			case MSG_UPDATE_PRESENCE_ICON:
				// arg1 carries the drawable resource id from updateSipPresenceStatus.
				mActivityTitle.setIcon(msg.arg1);
				break;
			case MSG_SHOW_TOAST:
				// obj holds the already resolved toast text.
				Toast.makeText(MessagesActivity.this, (String) msg.obj, Toast.LENGTH_LONG).show();
				break;
			}
		}

		// Applies the lists loaded by setEntries. finishEntriesRefresh must run before
		// startEntriesRefreshIfScheduled: with the gate still closed, scheduleEntriesRefresh would
		// only set the flag again and no reload would start. Example: two repository changes
		// during one load leave Scheduled true; here the gate opens and exactly one new load
		// starts.
		private void handleEntriesSet(Message msg) {
			mListAdapter.setContact(mContact);
			mListAdapter.setEntries(mMessages);

			finishEntriesRefresh();
			startEntriesRefreshIfScheduled();

			// A null or empty list shows the empty-list text instead of hiding the status line.
			if (mMessages != null && mMessages.size() > 0)
				setMessage(null);
			else
				setMessage(R.string.messages_empty_list);

			mListAdapter.notifyDataSetChanged();

		}

		private void handleEntryUpdate(Message msg) {

			// A null obj is ignored.
			com.jalvatra.messages.Message entry = (com.jalvatra.messages.Message) msg.obj;

			if (entry != null) {
				mListAdapter.updateEntry(entry);
				mListAdapter.notifyDataSetChanged();
			}
		}
	};

	private ISipPresenceManager.ISipPresenceListener mSipPresenceListener;
	private ContactInputPanel mContactInputPanel;

	private final MessageSendHandler mMessageSendHandler = new MessageSendHandler();
	private final MessageResendHandler mMessageResendHandler = new MessageResendHandler();
	private final EntriesSetHandler mEntriesSetHandler = new EntriesSetHandler();

	public MessagesActivity() {
		// Created once so that the same instance is added in onResume and removed in onPause.
		mSipPresenceListener = new SipPresenceListener();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView, because window features have to be requested before
		// content is set.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(R.layout.messages);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_activity_title);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		mMessageRepository = VippieApplication.getMessagesRepository();

		mMessage = (TextView) findViewById(R.id.messages_message);
		mMessageSendButton = (Button) findViewById(R.id.btn_message_send);
		mMessageSendButton.setOnClickListener(this);
		mMessageEditText = (EditText) findViewById(R.id.edt_message_content);

		// The send button is handed to the controller together with the views it monitors;
		// setupViews adds or removes the contact field from that set.
		mViewEnableController = new ViewEnableController(mMessageSendButton);
		mViewEnableController.addMonitoredView(mMessageEditText);

		mListAdapter = new MessagesListAdapter(this);
		setListAdapter(mListAdapter);

		// Long presses on list rows open the menu built in onCreateContextMenu.
		registerForContextMenu(getListView());
		mContactInputPanel = new ContactInputPanel(this);

		mActivityTitle = new CustomActivityTitle(findViewById(R.id.activity_title_panel));
		// The launch intent takes the same path as later intents, so address handling and the
		// first load happen in one place.
		onNewIntent(getIntent());
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Opening the thread clears the message notification.
		NotificationHelper.clearMessageNotification(getApplicationContext());
		mMessageRepository.registerListener(this);
		VippieApplication.getSipManager().getPresenceManager().addPresenceListener(mSipPresenceListener);

		updatePresenceStatus();

		// Each resume reloads, which picks up changes made while paused, when the repository
		// listener was not registered.
		if (mAddress != null) {
			scheduleEntriesRefresh();
		}
	}

	@Override
	protected void onPause() {
		// Mirrors onResume, so no repository or presence callbacks arrive while paused.
		mMessageRepository.unregisterListener(this);
		VippieApplication.getSipManager().getPresenceManager().removePresenceListener(mSipPresenceListener);

		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		mMessagesType = intent.getIntExtra(EXTRA_MESSAGES_TYPE, com.jalvatra.messages.Message.Type.SMS);

		switch (mMessagesType) {
		case com.jalvatra.messages.Message.Type.SMS: {
			mContactInputPanel.setAddressInputHint(R.string.contacts_enter_sip_uri_hint);
			mContactInputPanel.setContactNumberTypesFilter(1);
		}
			break;
		}

		String address = intent.getStringExtra(EXTRA_ADDRESS);

		// A null address clears the state and shows the contact input panel. A repeated address
		// skips view setup and reloading. A new address resets the name and views and starts a
		// load.
		if (address == null) {
			mAddress = null;
			mName = null;
			setupViews();
		} else if (!address.equals(mAddress)) {
			Log.d("MessagesActivity: Loading messages for addres: " + address);
			mAddress = address;
			mName = VippieApplication.getDisplayName(address);
			setupViews();
			setEntriesIfPossible();
		}

		Log.v(String.format("MessagesActivity address: %s type: %d", mAddress, mMessagesType));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The input panel handles results only while a recipient is being chosen; once an address
		// is set, every result goes to the superclass.
		if (!isContactAddressAvailable()) {
			boolean handledByInputPanel = mContactInputPanel.onActivityResult(requestCode, resultCode, data);

			if (handledByInputPanel) {
				return;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean keyHandled = false;

		switch (keyCode) {
		case KeyEvent.KEYCODE_CALL:
			// swallow the call key
			keyHandled = true;
			break;
		default:
			keyHandled = super.onKeyDown(keyCode, event);
			break;
		}

		return keyHandled;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

		// Menu info that is not adapter info is logged and no menu is built.
		AdapterView.AdapterContextMenuInfo info = null;
		try {
			info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		} catch (ClassCastException e) {
			Log.e(e);
			return;
		}

		com.jalvatra.messages.Message entry = (com.jalvatra.messages.Message) getListAdapter()
				.getItem(info.position);

		menu.setHeaderTitle(mName);
		// Call is offered only for SMS entries; resend, copy and delete are offered for every
		// entry.
		if (entry.getType() == com.jalvatra.messages.Message.Type.SMS) {
			menu.add(0, MENU_ITEM_CALL, 0, R.string.menu_call);
		}

		menu.add(0, MENU_ITEM_RESEND, 0, R.string.menu_resend);
		menu.add(0, MENU_ITEM_COPY, 0, R.string.menu_copy_to_clipboard);
		menu.add(0, MENU_ITEM_DELETE, 0, R.string.menu_delete);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean handled = false;

		// A null menu info means the item did not come from a list row, so the superclass handles
		// it.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		if (info == null) {
			handled = super.onMenuItemSelected(featureId, item);
		} else {
			com.jalvatra.messages.Message entry = (com.jalvatra.messages.Message) getListAdapter()
					.getItem(info.position);

			switch (item.getItemId()) {
			case MENU_ITEM_CALL:
				Log.d("MessagesActivity: ContextMenu: Call");
				makeCall();
				handled = true;
				break;
			case MENU_ITEM_RESEND:
				Log.d("MessagesActivity: ContextMenu: Resend");
				resendMessage(entry);
				handled = true;
				break;
			case MENU_ITEM_DELETE:
				Log.d("MessagesActivity: ContextMenu: Delete");
				deleteMessage(entry);
				handled = true;
				break;
			case MENU_ITEM_COPY:
				Log.d("MessagesActivity: ContextMenu: Delete");
				copyMessageToClipboard(entry);
				handled = true;
				break;
			default:
				handled = super.onMenuItemSelected(featureId, item);
				break;
			}
		}
		return handled;
	}

	/**
	 * Nothing happens without an address; the parsed URI is recycled after
	 * VippieApplication.handleNumber returns.
	 */
	private void makeCall() {
		if (mAddress != null) {
			SipUri number = SipUri.parse(mAddress);
			VippieApplication.handleNumber(this, number, 1);
			number.recycle();
		}
	}

	private void resendMessage(com.jalvatra.messages.Message entry) {
		mMessageResendHandler.resendMessage(entry);
	}

	private void copyMessageToClipboard(com.jalvatra.messages.Message entry) {
		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

		clipboard.setText(entry.getBody());
	}

	/**
	 * Failures in the repository removal are logged and not shown to the user.
	 */
	private void deleteMessage(com.jalvatra.messages.Message entry) {
		long id = entry.getId();
		try {
			VippieApplication.getMessagesRepository().remove(entry.getType(), id);
		} catch (Exception e) {
			Log.e(e);
		}
	}

	private boolean isContactAddressAvailable() {
		return (mAddress != null);
	}

	private void setEntriesIfPossible() {
		if (mAddress != null) {
			mEntriesSetHandler.setEntries(mAddress, true);
		}
	}

	/**
	 * Loads the thread through the dispatcher. mShowMessage carries the loading-text flag from
	 * setEntries to the callback, and the synchronized method keeps a second caller from
	 * overwriting the flag between assignment and dispatch.
	 */
	private class EntriesSetHandler implements IAddressHandler {
		private final AddressHandleDispatcher dispatcher = new AddressHandleDispatcher();
		private boolean mShowMessage;

		public synchronized void setEntries(String address, boolean showMessage) {

			mShowMessage = showMessage;
			String phoneNumberAddress = appendAddressHandleDispatcherPrefix(mAddress);
			
			dispatcher.dispatch(phoneNumberAddress, this);
		}

		@Override
		public void handleAsSipAddress(String address) {
			MessagesActivity.this.setEntries(com.jalvatra.messages.Message.Type.SMS, address, mShowMessage);
		}

		@Override
		public void handleUnresolvedAddress(String address) {
			Log.e("MessagesActivity - unresolved address: " + address);
		}
	}

	/**
	 * With an address, the title shows the contact name and the contact field leaves the
	 * controller's monitored set. Without one, the title reads new message, the presence icon is
	 * hidden, and the contact field is monitored and shown.
	 */
	private void setupViews() {
		if (isContactAddressAvailable()) {
			mActivityTitle.setTitle(mName);
			mViewEnableController.removeMonitoredView(mContactInputPanel.getContactEditText());
			mContactInputPanel.setVisible(false);

		} else {
			mActivityTitle.setTitle(R.string.menu_new_msg);
			mActivityTitle.setIconVisible(false);

			mViewEnableController.addMonitoredView(mContactInputPanel.getContactEditText());
			mContactInputPanel.setVisible(true);
		}
	}

	/**
	 * Shows the loading text if asked, then fetches on a new thread; each call starts its own
	 * thread. MSG_SET_ENTRIES is sent before markAllMessagesAsRead, so the list appears without
	 * waiting for the read flags to be saved.
	 */
	private void setEntries(final int type, final String address, boolean showMessage) {
		if (showMessage) {
			mMessage.setText(R.string.msg_loading);
			mMessage.setVisibility(View.VISIBLE);
		}

		Thread t = new Thread() {
			@Override
			public void run() {
				mMessages = mMessageRepository.fetch(type, address);
				mContact = VippieApplication.getContactsRepository().fetch(mAddress, true);
				mHandler.sendEmptyMessage(MSG_SET_ENTRIES);
				markAllMessagesAsRead();
			}

		};
		t.start();
	}

	/**
	 * updates all messages entries, ensures that calls scheduleEntriesRefresh() are processed synchronously one at a
	 * time
	 */
	private void scheduleEntriesRefresh() {
		// Example: a call with the gate open closes it and loads without the loading text; a call
		// made during that load only sets Scheduled and returns.
		synchronized (this) {
			if (mEntriesRefreshBlocked) {
				mEntriesRefreshScheduled = true;
			} else {
				mEntriesRefreshBlocked = true;
				mEntriesRefreshScheduled = false;
				
				mEntriesSetHandler.setEntries(mAddress, false);
			}
		}
	}

	private void startEntriesRefreshIfScheduled() {
		synchronized (this) {
			// Called from the handler right after finishEntriesRefresh opens the gate.
			if (mEntriesRefreshScheduled) {
				scheduleEntriesRefresh();
			}
		}
	}

	private void finishEntriesRefresh() {
		synchronized (this) {
			mEntriesRefreshBlocked = false;
		}
	}

	/**
	 * Runs on the loading thread over the freshly fetched list. Only incoming, unread messages are
	 * marked read, saved back with modify and passed to sendDisplayConfirmation.
	 */
	private void markAllMessagesAsRead() {

		for (com.jalvatra.messages.Message msg : mMessages) {
			if (msg.getDirection() == com.jalvatra.messages.Message.DIRECTION_INCOMING && !msg.isRead()) {
				msg.setAsRead(true);
				mMessageRepository.modify(msg);
				sendDisplayConfirmation(msg);
			}
		}
	}
	
	private void sendDisplayConfirmation(com.jalvatra.messages.Message msg) {
	}

	/**
	 * Sets TextView used for displaying messages such as error messages or loading.
	 * 
	 * If provided string is null, message is hidden.
	 * 
	 * @param msg
	 *            message to display.
	 */
	protected void setMessage(String msg) {
		if (msg == null) {
			mMessage.setVisibility(View.GONE);
		} else {
			mMessage.setVisibility(View.VISIBLE);
		}
		mMessage.setText(msg);
	}

	/**
	 * Sets TextView used for displaying messages such as error messages or loading.
	 * 
	 * If provided resource id is 0, message is hidden.
	 * 
	 * @param msgId
	 *            string resource id of the message to display.
	 */
	protected void setMessage(int msgId) {
		if (msgId == 0) {
			mMessage.setVisibility(View.GONE);
		} else {
			mMessage.setVisibility(View.VISIBLE);
		}
		mMessage.setText(msgId);
	}

	@Override
	public void onClick(View v) {
		// In new-message mode the recipient is first taken from the panel, so the address, title
		// and presence icon are set before sending. If the panel is blank, mAddress stays null.
		if (v == mMessageSendButton) {
			if (!isContactAddressAvailable()) {
				extractContactAddressFromContactInputPanel();
				updatePresenceStatus();
			}

			String msg = mMessageEditText.getText().toString();

			mMessageSendHandler.sendMessage(msg);
			// The text field is cleared and the keyboard hidden whatever the send outcome.
			updateViewsAfterMessageSend();
		}
	}

	/**
	 * Sends typed text: the body is stored first through addMessageToRepository, then sent over
	 * SIP with the stored id, or marked ERROR when SIP is not registered.
	 */
	private class MessageSendHandler implements IAddressHandler {
		private String mMessage;
		private final AddressHandleDispatcher mAddressHandleDispatcher = new AddressHandleDispatcher();

		public synchronized void sendMessage(String msg) {

			mMessage = msg;
			String phoneNumberAddress = appendAddressHandleDispatcherPrefix(mAddress);

			mAddressHandleDispatcher.dispatch(phoneNumberAddress, this);
		}

		@Override
		public void handleAsSipAddress(String address) {
			com.jalvatra.messages.Message appMessage = addMessageToRepository(mMessage, com.jalvatra.messages.Message.Type.SMS);

			// Null means the repository save failed, and nothing is sent.
			if (appMessage != null) {
				boolean isConnected = VippieApplication.getSipManager().isRegistered();

				if (isConnected) {
					Log.v(String.format("Sending message to: %s", address));
					try {
						String msgbody = addConfirmationPrefix(appMessage) + mMessage;
						boolean messageSent = MessagesActivity.this.sendMessage(msgbody, appMessage.getId());

						Log.v(String.format("SIP message sent: %b", messageSent));
					} catch (Exception e) {
						Log.w("Error while sending message: " + e);
					}
				} else {
					Log.w(String.format("Sending message to %s failed: not registered", address));

					String errorString = getResources().getString(R.string.regstate_default_error);
					
					// The toast is shown through mHandler instead of directly.
					Message msg = mHandler.obtainMessage(MSG_SHOW_TOAST, errorString);
					mHandler.sendMessage(msg);
					handleMessageSentError(appMessage);
				}
			}
		}
		
		private String addConfirmationPrefix(com.jalvatra.messages.Message appMessage) {
			return "";
		}
		
		private void handleMessageSentError(com.jalvatra.messages.Message appMessage) {
			VippieApplication.getMessagesRepository().updateMesssageState(appMessage.getId(), com.jalvatra.messages.Message.Status.ERROR);
		}

		@Override
		public void handleUnresolvedAddress(String address) {
			Log.e("MessagesActivity - unresolved address: " + address);
		}
	}

	/**
	 * Returns false without sending for a null or whitespace-only body. The destination is
	 * mAddress with a host added if it has none. Settings choose between a Message/CPIM envelope
	 * and a text/plain message; the CPIM sender comes from the SIP profile, or stays null when
	 * there is no profile. msgId goes to the messages manager together with the message.
	 */
	private boolean sendMessage(String msg, long msgId) {
		boolean messageSent = false;

		if (msg != null && !msg.trim().equals("")) {

			SipUri uri = VippieApplication.addHostIfMissing(SipUri.parse(mAddress));
			ISipMessagesManager.Message message;
			
			int messageType = VippieApplication.getSettings().getMessageType();
			
			if(messageType == Settings.MessageType.MESSAGE_CPIM) {
				Log.d("Send message format: Message/CPIM");
				
				SipUri fromUri = null;
				SipProfile profile = VippieApplication.getSipManager().getSipProfile();
				
				if (profile != null) {
					fromUri = new SipUri(profile.userName, profile.proxy, profile.displayName, "");
				}
				
				MessageCPIM cpim = new MessageCPIM();
				message = cpim.generate(uri, fromUri, Calendar.getInstance().getTime(), msg);
			}
			else
			{
				Log.d("Send message format: Text/Plain");
				message = new ISipMessagesManager.Message("text/plain", uri, null, msg);
			}

			messageSent = VippieApplication.getSipManager().getMassagesManager()
					.sendMessage(message, msgId);
		}

		return messageSent;
	}
	
	/**
	 * Only the SMS type goes through appendPrefixIfNeeded with the sip prefix; other types return
	 * the address unchanged.
	 */
	private String appendAddressHandleDispatcherPrefix(String address) {

		switch (mMessagesType) {
		case com.jalvatra.messages.Message.Type.SMS: {
			address = AddressHandleDispatcher.appendPrefixIfNeeded("sip", address);
		}
			break;
		}

		return address;
	}

	/**
	 * Saves message in repository.
	 * 
	 * @param msg
	 *            message body
	 * @return saved message, or null if saving failed
	 */
	private com.jalvatra.messages.Message addMessageToRepository(String msg, int messageType) {
		com.jalvatra.messages.Message message = null;

		try {
			IMessagesRepository repo = VippieApplication.getMessagesRepository();
			// The new outgoing message is stamped with the current time.
			message = AndroidMessage.createNewOugoing(messageType, mAddress, msg, Calendar.getInstance().getTime());
			repo.add(message);
		} catch (Exception e) {
			Log.w(e);
			message = null;
		}

		return message;
	}

	/**
	 * Blank panel input leaves mAddress unset. Otherwise the thread is loaded, and setupViews then
	 * switches the screen to thread mode.
	 */
	private void extractContactAddressFromContactInputPanel() {
		EditText contactEdit = mContactInputPanel.getContactEditText();

		String address = contactEdit.getText().toString();

		if (!address.trim().equals("")) {
			mAddress = address;
			mName = VippieApplication.getDisplayName(address);
			setEntriesIfPossible();
			setupViews();
		}
	}

	private void updateViewsAfterMessageSend() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mMessageEditText.getWindowToken(), 0);

		mMessageEditText.setText("");
	}

	/**
	 * Resends a stored message: the body is sent again if SIP is registered, and a toast is shown
	 * if not. A failed or skipped send sets ERROR. In every case the date becomes now, the message
	 * is saved and a refresh is scheduled.
	 */
	private class MessageResendHandler implements IAddressHandler {
		private com.jalvatra.messages.Message mMessage;
		private final AddressHandleDispatcher mAddressHandleDispatcher = new AddressHandleDispatcher();

		public synchronized void resendMessage(com.jalvatra.messages.Message msg) {
			mMessage = msg;
			String phoneNumberAddress = appendAddressHandleDispatcherPrefix(mAddress);

			mAddressHandleDispatcher.dispatch(phoneNumberAddress, this);
		}

		@Override
		public void handleAsSipAddress(String address) {
			boolean messageSent = false;
			String msg = mMessage.getBody();

			boolean isConnected = VippieApplication.getSipManager().isRegistered();

			if (isConnected) {
				messageSent = sendMessage(msg, mMessage.getId());
				Log.v(String.format("SIP message resent: %b", messageSent));
			} else {
				String errorMessage = getResources().getString(R.string.regstate_default_error);
				// Shown directly rather than through mHandler.
				Toast toast = Toast.makeText(MessagesActivity.this, errorMessage, Toast.LENGTH_LONG);
				toast.show();
			}

			if (!messageSent) {
				mMessage.setState(com.jalvatra.messages.Message.Status.ERROR);
			}

			mMessage.setDate(Calendar.getInstance().getTime());

			mMessageRepository.modify(mMessage);
			// Goes through the refresh gate, so a resend during a load only queues one follow-up.
			scheduleEntriesRefresh();

		}

		@Override
		public void handleUnresolvedAddress(String address) {
			Log.e("MessagesActivity - unresolved address: " + address);
		}
	}

	@Override
	public void onMessageRepositoryChanged(int type) {
		// Only SMS changes matter, and without an address there is nothing to reload.
		if (type == com.jalvatra.messages.Message.Type.SMS) {
			// On any change in repository update all entries
			if (mAddress != null) {
				scheduleEntriesRefresh();
			}
		}
	}

	@Override
	public void onMessageChanged(com.jalvatra.messages.Message message) {

		// A single changed message updates only its entry instead of reloading the list. While a
		// reload is under way it may have read the message before the change, so one more follows.
		if (message.getType() == com.jalvatra.messages.Message.Type.SMS) {
			synchronized (this) {
				// Example: with Blocked true, Scheduled becomes true. With Blocked false,
				// Scheduled keeps its value, so an earlier request is never cleared here.
				mEntriesRefreshScheduled |= mEntriesRefreshBlocked;
			}
			// On a single message change update only that entry
			Message msg = mHandler.obtainMessage(MSG_UPDATE_ENTRY, message);
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Parsed and completed with a host once, then cached in mCurrentUri for later presence
	 * lookups.
	 */
	private Uri getCurrentUri() {

		if (mCurrentUri == null) {
			mCurrentUri = setCurrentHostIfNeeded(SipUri.parse(mAddress));
		}

		return mCurrentUri;
	}

	/**
	 * A URI with an empty host gets the SIP server from settings; the original is recycled and the
	 * new one returned. Null passes through unchanged.
	 */
	private SipUri setCurrentHostIfNeeded(SipUri sipUri) {

		if (sipUri != null && sipUri.hasEmptyHost()) {
			String host = VippieApplication.getSettings().getSipServer();

			SipUri uriWithHost = SipUri.create(sipUri, host);
			sipUri.recycle();
			sipUri = uriWithHost;
		}

		return sipUri;
	}

	private class SipPresenceListener implements ISipPresenceManager.ISipPresenceListener {
		@Override
		public void onPresenceChanged(SipUri uri, int presenceStatus, String entityStatus) {
			// Any presence change refreshes this thread's icon, whatever uri it reports.
			updatePresenceStatus();

		}

		@Override
		public void onPresenceSubscriptionRequestPermissionChanged(SipUri sipUri, int newPermission) {
			// nothing to do here
		}
	}

	private void updatePresenceStatus() {

		Uri currentUri = getCurrentUri();

		// Presence is looked up only for sip-scheme URIs.
		if (currentUri != null) {
			if ("sip".equals(currentUri.getScheme())) {
				updateSipPresenceStatus((SipUri) currentUri);
			}
		}
	}

	private void updateSipPresenceStatus(SipUri sipUri) {
		ISipPresenceManager.PresenceInfo presenceInfo = VippieApplication.getSipManager().getPresenceManager()
				.getPresenceInfo(sipUri);

		Log.v(String.format("SipPresence %s - %s", sipUri, presenceInfo));

		int resourceId = presenceInfo.getSipPresenceIconResource();
		// Posted to mHandler so the title icon is changed on the handler's thread, also when this
		// runs from a presence callback.
		Message msg = mHandler.obtainMessage(MSG_UPDATE_PRESENCE_ICON, resourceId, 0);
		mHandler.sendMessage(msg);
	}
}
