/*
 * Shows one contact's message conversation in a list and lets the user send new messages to that
 * contact. The contact arrives as the EXTRA_CONTACT intent extra, read in onNewIntent, which
 * onCreate also calls with the launch intent. Each onResume asks the SocialHubMessagesProvider to
 * open that conversation. Its listener delivers a cursor that is posted to the UI thread and
 * swapped into the adapter. onPause detaches the cursor and onDestroy releases the provider. The
 * send button first checks through the provider that the contact's account is registered, and the
 * context menu copies a message's body or deletes the message.
 */
package cl.renvetor.settings.social;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.ContextMenu;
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
import cl.renvetor.contacts.CustomActivityTitle;
import cl.renvetor.messages.ViewEnableController;
import cl.renvetor.service.social.HubContact;
import cl.renvetor.service.social.SocialHubMessage;
import cl.renvetor.service.social.SocialHubMessagesProvider;
import cl.renvetor.service.xmpp.XmppPresence;
import cl.renvetor.util.NotificationHelper;
import cl.renvetor.widget.Button;

import com.jalvatra.messages.Message;
import com.jalvatra.util.Log;

public class SocialHubMessagesActivity extends ListActivity {

    /**
     * EXTRA_CONTACT Holds the contact for which messages will be loaded.
     * 
     */
    public static final String EXTRA_CONTACT = "EXTRA_CONTACT";

    /**
     * Context menu item ids; they must differ so onMenuItemSelected can tell the actions apart.
     */
    private static final int MENU_ITEM_DELETE = 1;

    private static final int MENU_ITEM_COPY = 2;

    private SocialHubMessagesProvider mProvider;

    private SocialHubMessagesAdapter mAdapter;

    /**
     * Null until the first onNewIntent; every query, send and title update uses this contact.
     */
    private HubContact mContact;

    private TextView mMessage;

    private EditText mMessageEditText;

    private Button mMessageSendButton;

    private ViewEnableController mViewEnableController;

    private CustomActivityTitle mActivityTitle;

    /**
     * SocialHubMessagesProvider listener to handle asynchronous query results.
     */
    private SocialHubMessagesProvider.IMessageProviderListener mListener = new SocialHubMessagesProvider.IMessageProviderListener() {

        @Override
        public void onConversationFetch(HubContact contact, final Cursor cursor) {
            // Results for any other contact are dropped, so a late result that arrives after
            // onNewIntent has switched contacts cannot replace the current list.
            if (mContact.equals(contact)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A null or empty cursor shows messages_empty_list; otherwise passing 0
                        // hides the message view so only the list shows.
                        updateMessage(cursor);
                        // CursorAdapter.changeCursor closes the previously held cursor, so each
                        // fetch replaces the old one without leaking it.
                        mAdapter.changeCursor(cursor);
                    }

                    private void updateMessage(Cursor cursor) {
                        if (cursor == null || cursor.getCount() == 0) {
                            setMessage(R.string.messages_empty_list);
                        } else {
                            setMessage(0);
                        }
                    }
                });
            }
        }

        @Override
        public void onPresenceChanged(HubContact contact, XmppPresence presence) {
            // The icon is resolved on the calling thread; only setting it on the title is posted,
            // because views may only be touched on the UI thread.
            final int iconResId = XmppPresence.getIconForPresence(presence.getPresence());
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mActivityTitle.setIcon(iconResId);
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setup custom title
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        // requestWindowFeature must come before setContentView, and setFeatureInt after it, or the
        // custom title layout is not installed.
        setContentView(R.layout.sh_messages);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_activity_title);

        // keep the keyboard hidden when the activity is shown
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        
        // Must run before onNewIntent below, because setupViews writes the title through
        // mActivityTitle, which initViews creates.
        initViews();

        // The listener is set before any conversation is opened, so the first fetch result always
        // has a receiver.
        mProvider = new SocialHubMessagesProvider();
        // setup listener handler
        mProvider.setListener(mListener);

        // register context menu
        registerForContextMenu(getListView());

        // The launch intent takes the same path as later intents; mContact is still null here, so
        // the equals check fails and setupViews runs for the first contact.
        onNewIntent(getIntent());
    }

    /**
     * Initialize activities view.
     */
    private void initViews() {
        mMessage = (TextView) findViewById(R.id.messages_message);

        mMessageSendButton = (Button) findViewById(R.id.btn_message_send);
        mMessageSendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String messageText = mMessageEditText.getText().toString();
                // getText().toString() does not return null, so in practice this check only skips
                // an empty field.
                if (messageText != null && messageText.length() != 0) {
                    // send a message
                    if (!mProvider.isRegistered(mContact.getAccountId()) ) {
                        // The typed text stays in the field when the account is not registered, so
                        // the user can send it again once the account connects.
                        showXmppAccountNotConnectedError();
                    } else {
                        VippieApplication.getXmppMessageSender().send(mContact.getJid(), messageText, mContact.getAccountId());   
                        // The field is cleared and the keyboard hidden only after the text has
                        // been handed to the sender.
                        updateViewsAfterMessageSend();    
                    }                    
                }
            }
        });
        mMessageEditText = (EditText) findViewById(R.id.edt_message_content);

        mViewEnableController = new ViewEnableController(mMessageSendButton);
        mViewEnableController.addMonitoredView(mMessageEditText);

        // Starts without a cursor; rows appear only after onConversationFetch supplies one.
        mAdapter = new SocialHubMessagesAdapter(this);
        setListAdapter(mAdapter);

        mActivityTitle = new CustomActivityTitle(findViewById(R.id.activity_title_panel)); 
    }

    @Override
    protected void onResume() {
        super.onResume();
        // start loading data
        setMessage(R.string.msg_loading);
        // The loading text stays visible until the listener replaces it, and the conversation is
        // reopened on every resume because onPause dropped the previous cursor.
        openConversation();
        // update message notifications
        NotificationHelper.clearXmppMessageNotification(getApplicationContext());
    }

    private void openConversation() {
        mProvider.openConversation(mContact);
    }

    @Override
    protected void onPause() {
        if (mAdapter != null) {
            // Detaching the cursor while the activity is hidden lets it be closed; onResume loads
            // a fresh one.
            mAdapter.changeCursor(null);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mProvider != null) {
            mProvider.release();
            // Cleared after release so a repeated onDestroy cannot release the provider twice.
            mProvider = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // The extra is required: without it contact is null and the equals call below throws
        // NullPointerException.
        HubContact contact = (HubContact) intent.getSerializableExtra(EXTRA_CONTACT);

        // switch to the new contact
        if (!contact.equals(mContact)) {
            // Only a contact that is not equal to the current one resets the title; the
            // conversation itself is opened by the onResume that follows.
            Log.d("MessagesActivity: Loading messages for addres: " + contact.getJid());
            mContact = contact;
            setupViews();
        }
        Log.v(String.format("MessagesActivity address: %s ", contact.getJid()));
    }

    private void setupViews() {        
        if (mContact.getName() != null) {
            mActivityTitle.setTitle(mContact.getName());
        } else {
            mActivityTitle.setTitle(mContact.getJid());    
        }
        // The icon starts from the presence stored with the contact and is later updated by
        // onPresenceChanged.
        int presence = mContact.getPresence();
        int iconResId = XmppPresence.getIconForPresence(presence);
        mActivityTitle.setIcon(iconResId);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        try {
            // Only menus created for list items carry AdapterContextMenuInfo; any other kind is
            // logged and left without entries.
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException e) {
            Log.e(e);
            return;
        }
        menu.setHeaderTitle(mContact.getName());
        menu.add(0, MENU_ITEM_COPY, 0, R.string.menu_copy_to_clipboard);
        menu.add(0, MENU_ITEM_DELETE, 0, R.string.menu_delete);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // not a list item context menu
        if (info == null) {
            // Menu items with no menu info are not list-item context menu items, so the framework
            // handles them.
            return super.onMenuItemSelected(featureId, item);
        }
        boolean result = false;

        // The adapter returns its cursor moved to the pressed row, which SocialHubMessage decodes.
        SocialHubMessage entry = SocialHubMessage.fromCursor((Cursor) mAdapter.getItem(info.position));
        switch (item.getItemId()) {
        case MENU_ITEM_DELETE:
            mProvider.deleteMessage(entry.getMessage());
            result = true;
            break;
        case MENU_ITEM_COPY:
            copyMessageToClipboard(entry.getMessage());
            result = true;
            break;

        default:
            result = super.onMenuItemSelected(featureId, item);
            break;
        }

        return result;
    }

    private void copyMessageToClipboard(Message message) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // Only the message body is copied, without sender or time.
        clipboard.setText(message.getBody());
    }

    /**
     * Sets text showed when message list is empty. If 0 is passed message text view will be hidden.
     * 
     * @param messageResId The key of string resource to show.
     */
    protected void setMessage(int messageResId) {
        // 0 hides the view with GONE so it takes no space above the list.
        if (messageResId == 0) {
            mMessage.setVisibility(View.GONE);
        } else {
            mMessage.setVisibility(View.VISIBLE);
            mMessage.setText(messageResId);
        }
    }

    private void updateViewsAfterMessageSend() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden through the edit field's window token before the text is cleared.
        imm.hideSoftInputFromWindow(mMessageEditText.getWindowToken(), 0);
        mMessageEditText.setText("");
    }

    private void showXmppAccountNotConnectedError() {
        int errorMsgResId = R.string.xmpp_not_registered_error;
        Toast toast = Toast.makeText(this, errorMsgResId, Toast.LENGTH_LONG);
        toast.show();
    }
}
