/*
 * Shows the most recent message of each conversation and opens a conversation or a new SMS compose
 * screen on tap. Worker threads read conversation threads from the shared messages repository,
 * attach a contact to each thread, and post the result to a UI handler, which fills the list and
 * shows an empty or loading text. Each start of a load detaches the handler from the previous
 * worker, so only the newest result reaches the list. The activity listens to the repository
 * between onResume and onPause and reloads the changed type on each change. A context menu offers
 * call or delete per conversation, and an XMPP contact added on another screen is passed to the
 * XMPP manager.
 */
package cl.renvetor.messages;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import cl.renvetor.R;
import cl.renvetor.VippieApplication;
import cl.renvetor.contacts.XmppContactActivity;
import cl.renvetor.messages.widget.MessageThreadsList;
import cl.renvetor.service.xmpp.XmppContact;
import cl.renvetor.service.xmpp.XmppError;
import cl.renvetor.service.xmpp.XmppException;
import cl.renvetor.util.IImageRepository;
import cl.renvetor.widget.Button;

import com.jalvatra.contacts.Contact;
import com.jalvatra.messages.IMessagesRepository;
import com.jalvatra.messages.MessagesThread;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import java.util.Vector;

/**
 * This Activity shows list of last messages of each messages thread.
 * 
 */
public class MsgThreadsActivity extends Activity implements View.OnClickListener,
        IMessagesRepository.IMessagesRepositoryChangeListener {

    // Last messages of each message thread
    private MessageThreadsList mThreadsList;
    
    // "New message" button
    private Button mNewMessageButton;

    // Used for showing different messages
    private TextView mMessage;
    
    // Supported message types
    private static int[] mSupportedMessageTypes;
    
    /**
     * Taken from the application in onCreate; this activity registers itself as a change listener
     * on it in onResume.
     */
    private IMessagesRepository mMessageRepository;
    
    // Handler messages
    private static final int MSG_SET_ENTRIES = 0;
    /**
     * Carries a SparseArray mapping message type to threads, from a full reload.
     */
    private static final int MSG_SET_ENTRIES_MULTI = 1;
    /**
     * Sent by the image callback so rows can redraw once a picture has loaded.
     */
    private static final int MSG_NOTIFY_DATA_SET_CHANGED = 2;

    // Context menu item identifiers
    private static final int MENU_ITEM_CALL = 0;
    /**
     * Offered for both SMS and XMPP conversations.
     */
    private static final int MENU_ITEM_DELETE = 1;
    /**
     * Handled in onMenuItemSelected.
     */
    private static final int MENU_ITEM_ADD_XMPP_CONTACT = 2;
    

    // Handles message thread setting and refresh
    private SetEntriesOfTypeThread mSetEntriesOfTypeThread;
    /**
     * Last started full-reload worker; kept so its handler can be detached when a newer one starts
     * or the activity is destroyed.
     */
    private SetEntriesThread mSetEntriesThread;
    /**
     * Created with the activity, so it is bound to that thread's looper and handleMessage runs
     * there. Messages that arrive after onDestroy nulled the list are dropped.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (mThreadsList == null) {
                return;
            }
            switch (msg.what) {
            case MSG_SET_ENTRIES:
                handleSingleTypeEntries(msg);
                break;
            case MSG_SET_ENTRIES_MULTI:
                handleMultiTypesEntries(msg);
                break;
            case MSG_NOTIFY_DATA_SET_CHANGED:
                mThreadsList.notifyDataSetChanged();
                break;
            }
        }
        
        // arg1 carries the message type and obj the threads, which may be null. The empty text is
        // chosen from the list's total size across all types, not only this type.
        @SuppressWarnings("unchecked")
        private void handleSingleTypeEntries(Message msg) {
            int type = msg.arg1;
            Vector<MessagesThread> threads = (Vector<MessagesThread>) msg.obj;
            mThreadsList.setEntries(type, threads);
            if (mThreadsList.size() == 0) {
                setMessage(R.string.messages_empty_list);
            } else {
                setMessage(null);
            }
        }
        
        // Each key of the array is a message type; after all types are set, the empty text is
        // chosen from the combined size.
        @SuppressWarnings("unchecked")
        private void handleMultiTypesEntries(Message msg) {
            SparseArray<Vector<MessagesThread>> threadsMap =
                    (SparseArray<Vector<MessagesThread>>) msg.obj;
            for (int i = 0; i < threadsMap.size(); ++i) {
                int key = threadsMap.keyAt(i);
                mThreadsList.setEntries(key, threadsMap.get(key));
            }
            if (mThreadsList.size() == 0) {
                setMessage(R.string.messages_empty_list);
            } else {
                setMessage(null);
            }
        }
    };
    
    /**
     * Final and created once, so onDestroy can mark it destroyed even while image loads are still
     * pending.
     */
    private final ImageReadyCallback mImageReadyCallback = new ImageReadyCallback();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.messages_title);
        setContentView(R.layout.messages_threads);

        mMessage = (TextView) findViewById(R.id.messages_message);

        mNewMessageButton = (Button) findViewById(R.id.btn_messages_new);
        mNewMessageButton.setOnClickListener(this);

        mThreadsList = (MessageThreadsList) findViewById(R.id.messages_threads_list);
        mThreadsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                MessagesThread thread = (MessagesThread) mThreadsList.getItem(position);
                showMessagesThread(thread);
            }
        });
        mThreadsList.setImageReadyCallback(mImageReadyCallback);

        mMessageRepository = VippieApplication.getMessagesRepository();

        registerForContextMenu(mThreadsList);
    }

    /**
     * Listening starts before the full reload, so a change during the load also triggers a
     * per-type reload.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mMessageRepository.registerListener(this);
        setEntries(true);
    }

    /**
     * Stops reloads from repository changes while the screen is not in front; onResume reloads
     * everything anyway.
     */
    @Override
    protected void onPause() {
        mMessageRepository.unregisterListener(this);
        super.onPause();
    }

    /**
     * Detaching the handlers keeps running workers from posting, and nulling the list makes the
     * handler drop messages already queued.
     */
    @Override
    protected void onDestroy() {
        unregisterForContextMenu(mThreadsList);
        
        // Clear
        mThreadsList = null;

        if (mSetEntriesOfTypeThread != null) {
            mSetEntriesOfTypeThread.setHandler(null);
        }
        mSetEntriesOfTypeThread = null;
        if (mSetEntriesThread != null) {
            mSetEntriesThread.setHandler(null);
        }
        mSetEntriesThread = null;

        mImageReadyCallback.destroy();

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;

        switch (keyCode) {
        case KeyEvent.KEYCODE_CALL:
            // Call key is consumed here so it has no effect on this screen.
            result = true; // Ignore event
            break;
        default:
            result = super.onKeyDown(keyCode, event);
            break;
        }
        return result;
        
    }

    /**
     * A menuInfo that is not adapter-based is logged and no menu is built.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info;
        try {
            info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException e) {
            Log.e(e);
            return;
        }
        
        MessagesThread entry = (MessagesThread) mThreadsList.getAdapter().getItem(info.position);
        menu.setHeaderTitle(VippieApplication.getDisplayName(entry.getAddress()));

        // Add items specific to the type of the message thread.
        switch (entry.getType()) {
        // Fully qualified because android.os.Message is imported under the same short name.
        case com.jalvatra.messages.Message.Type.SMS:
            addSmsThreadSpecificMenuItems(menu, entry);
            break;
        case com.jalvatra.messages.Message.Type.XMPP:
            addXmppThreadSpecificMenuItems(menu, entry);
            break;
        }
    }
    
    /**
     * SMS conversations get both call and delete; XMPP ones get delete only.
     */
    private void addSmsThreadSpecificMenuItems(ContextMenu menu, MessagesThread entry) {
        menu.add(0, MENU_ITEM_CALL, 0, R.string.menu_call);
        menu.add(0, MENU_ITEM_DELETE, 0, R.string.menu_delete);
    }
    
    private void addXmppThreadSpecificMenuItems(ContextMenu menu, MessagesThread entry) {
        menu.add(0, MENU_ITEM_DELETE, 0, R.string.menu_delete);
    }
    
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        boolean result = true;

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        if (info == null) {
            // Context menu of ListView should contain proper MenuInfo. If
            // it doesn't then item belongs to activity main menu/options menu.
            result = super.onMenuItemSelected(featureId, item);
        } else {
            // The thread is read from the adapter at the long-pressed position, so the list must
            // not have changed in between.
            MessagesThread entry = (MessagesThread) mThreadsList.getAdapter().getItem(info.position);
            switch (item.getItemId()) {
            case MENU_ITEM_CALL:
                Log.d("MessagesActivity: ContextMenu: Call");
                makeCall(entry);
                break;
            case MENU_ITEM_DELETE:
                Log.d("MessagesActivity: ContextMenu: Delete");
                deleteMessages(entry);
                break;
            case MENU_ITEM_ADD_XMPP_CONTACT:
                addXmppContact(entry);
                break;
            default:
                result = super.onMenuItemSelected(featureId, item);
                break;
            }
        }
        return result;
    }
    
    private void addXmppContact(MessagesThread entry) {
        String jid = entry.getAddress();
        showAddXmppContactActivity(jid);
    }
    
    private void showAddXmppContactActivity(String jid) {
        Intent intent = new Intent(this, XmppContactActivity.class);
        XmppContactActivity.setupStartIntent(intent, XmppContactActivity.REQUEST_CODE_ADD);
        if (jid != null)
            intent.putExtra("jid", jid);
        startActivityForResult(intent, XmppContactActivity.REQUEST_CODE_ADD);
    }

    /**
     * A null address does nothing; otherwise the parsed URI is handed to the application and
     * recycled right after, so it must not be kept past this call.
     */
    private void makeCall(MessagesThread thread) {
        String address = thread.getAddress();
        if (address != null) {
            SipUri sipUri = SipUri.parse(address);
            VippieApplication.handleNumber(this, sipUri, 1);
            sipUri.recycle();
        }
    }
    
    /**
     * Removes every message of this type and address; any failure is only logged and the list
     * stays as it is.
     */
    private void deleteMessages(MessagesThread thread) {
        String address = thread.getAddress();
        if (address != null) {
            try {
                VippieApplication.getMessagesRepository().remove(thread.getType(), address);
                // NOTE: List view will be refreshed on IMessagesRepositoryChangeListener.onMessageRepositoryChanged callback.
            } catch (Exception e) {
                Log.e(e);
            }
        }
    }

    /**
     * Loads message entries of given type from messages repository. Entries are
     * fetched from repository in a thread and result will be posted to handler
     * for filtering. When entries are ready view is refreshed with the new
     * values.
     * 
     * @param type message type
     * @param showMessage if true then "please wait" message is shown during to
     *            user while entries are loaded
     */
    private void setEntries(int type, boolean showMessage) {
        // Clears only this type's rows before showing the loading text; other types stay visible.
        if (showMessage) {
            mThreadsList.setEntries(type, null);
            mMessage.setText(R.string.msg_loading);
            mMessage.setVisibility(View.VISIBLE);
        }
        // With showMessage false no view is touched here, so this may be called from the thread
        // that sends a repository change.
        startSetEntriesOfTypeThread(type);
    }

    /**
     * Synchronized because repository callbacks may start loads from other threads; the old worker
     * keeps running, but with its handler detached its result is dropped.
     */
    private synchronized void startSetEntriesOfTypeThread(int type) {
        if (mSetEntriesOfTypeThread != null) {
            mSetEntriesOfTypeThread.setHandler(null);
        }
        mSetEntriesOfTypeThread = new SetEntriesOfTypeThread(type);
        mSetEntriesOfTypeThread.setHandler(mHandler);
        mSetEntriesOfTypeThread.start();
    }

    /**
     * Built once and holds SMS only, so a full reload lists SMS threads. XMPP threads appear only
     * after an XMPP change triggers a per-type reload.
     */
    private static int[] getSupportedMessageTypes() {
        if (mSupportedMessageTypes == null) {
            mSupportedMessageTypes = new int[] {
                    com.jalvatra.messages.Message.Type.SMS,
            };
        }
        return mSupportedMessageTypes;
    }

    /**
     * Loads message entries from messages repository. Entries are fetched from
     * repository in a thread and result will be posted to handler for
     * filtering. When entries are ready view is refreshed with the new values.
     * 
     * @param showMessage if true then "please wait" message is shown during to
     *            user while entries are loaded
     */
    private void setEntries(boolean showMessage) {
        // Unlike the per-type variant, this clears rows of every type.
        if (showMessage) {
            mThreadsList.removeAllEntries();
            mMessage.setText(R.string.msg_loading);
            mMessage.setVisibility(View.VISIBLE);
        }
        startSetEntriesThread();
    }

    /**
     * Same replace-and-detach pattern as the per-type start.
     */
    private synchronized void startSetEntriesThread() {
        if (mSetEntriesThread != null) {
            mSetEntriesThread.setHandler(null);
        }
        mSetEntriesThread = new SetEntriesThread();
        mSetEntriesThread.setHandler(mHandler);
        mSetEntriesThread.start();
    }

    /**
     * Thread that fetches messages threads of all supported message types and
     * puts them to a handler for further processing.
     */
    private static class SetEntriesThread extends Thread {
        /**
         * Set by the UI thread and read by the worker; null means the result is discarded.
         */
        private Handler mHandler;

        public void setHandler(Handler handler) {
            mHandler = handler;
        }

        @Override
        public void run() {
            // Initial capacity only; one entry is stored per supported type.
            SparseArray<Vector<MessagesThread>> threadsMap =
                    new SparseArray<Vector<MessagesThread>>(4);
            for (int type : getSupportedMessageTypes()) {
                Vector<MessagesThread> threads = fetchThreads(type);
                threadsMap.put(type, threads);
            }
            // Read once into a local, so the null check and the send use the same handler.
            Handler handler = mHandler;
            if (handler != null) {
                Message message = handler.obtainMessage(MSG_SET_ENTRIES_MULTI, threadsMap);
                handler.sendMessage(message);
            }
        }

        /**
         * Fetches messages threads from a messages repository. When thread is
         * fetched contact is fetched for each thread and Contact object is
         * stored as thread's tag.
         * 
         * @param type supported message type
         * @return threads, may be null
         */
        private Vector<MessagesThread> fetchThreads(int type) {
            // Runs on the worker thread: one contact lookup per conversation address, stored as
            // the thread's tag for the list to use. A null result from the repository is passed on
            // as is.
            IMessagesRepository repo = VippieApplication.getMessagesRepository();
            Vector<MessagesThread> threads = repo.fetchThreads(type);
            if (threads != null) {
                for (MessagesThread thread : threads) {
                    Contact contact = VippieApplication.getContactsRepository().fetch(thread.getAddress(), true);
                    thread.setTag(contact);
                }
            }
            return threads;
        }
    }
    
    /**
     * Thread that fetches messages threads of a given type and puts them to
     * handler for further processing.
     */
    private static class SetEntriesOfTypeThread extends Thread {
        /**
         * Fixed at construction; it is sent back as arg1 so the handler knows which type's rows to
         * replace.
         */
        private int mType;
        private Handler mHandler;
        
        public SetEntriesOfTypeThread(int type) {
            mType = type;
        }
        
        public void setHandler(Handler handler) {
            mHandler = handler;
        }

        @Override
        public void run() {
            int type = mType;
            IMessagesRepository repo = VippieApplication.getMessagesRepository();
            // Same fetch-and-tag steps as the full reload, for a single type.
            Vector<MessagesThread> threads = repo.fetchThreads(type);
            if (threads != null) {
                for (MessagesThread thread : threads) {
                    Contact contact = VippieApplication.getContactsRepository().fetch(thread.getAddress(), true);
                    thread.setTag(contact);
                }
            }
            Handler handler = mHandler;
            if (handler != null) {
                // arg1 is the type and arg2 is unused.
                Message message = handler.obtainMessage(MSG_SET_ENTRIES, type, 0, threads);
                handler.sendMessage(message);
            }
        }
    }

    /**
     * The conversation screen gets the address under EXTRA_ADDRESS and the type under
     * MESSAGES_TYPE; a null thread does nothing.
     */
    protected void showMessagesThread(MessagesThread thread) {
        if (thread != null) {
            Intent intent = new Intent(this, MessagesActivity.class);
            intent.putExtra("EXTRA_ADDRESS", thread.getAddress());
            intent.putExtra("MESSAGES_TYPE", thread.getType());
            startActivity(intent);
        }
    }

    /**
     * null hides the text view; any other string shows it.
     */
    protected void setMessage(String message) {
        if (message == null) {
            mMessage.setVisibility(View.GONE);
        } else {
            mMessage.setVisibility(View.VISIBLE);
        }
        mMessage.setText(message);
    }

    /**
     * Resource id 0 hides the text view; any other id shows it.
     */
    protected void setMessage(int messageId) {
        if (messageId == 0) {
            mMessage.setVisibility(View.GONE);
        } else {
            mMessage.setVisibility(View.VISIBLE);
        }
        mMessage.setText(messageId);
    }

    @Override
    public void onClick(View v) {
        if (v == mNewMessageButton) {
            // The new-message button always starts an SMS compose, whatever types are listed.
            startNewMessageComposeActivity(com.jalvatra.messages.Message.Type.SMS);
        }
    }

    private void startNewMessageComposeActivity(int type) {
        Intent intent = new Intent(this, MessagesActivity.class);
        intent.putExtra("MESSAGES_TYPE", type);
        startActivity(intent);
    }

    /**
     * Reloads only the changed type and keeps the current rows while it loads.
     */
    @Override
    public void onMessageRepositoryChanged(int type) {
        setEntries(type, false);
    }

    @Override
    public void onMessageChanged(com.jalvatra.messages.Message message) {
        // Message in conversation changed. We do not really
        // care for that.
    }

    /**
     * Only a successful REQUEST_CODE_ADD result is handled; its contact comes from the contact
     * extra.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch(requestCode) {
            case XmppContactActivity.REQUEST_CODE_ADD: {
                XmppContact xmppContact = data.getParcelableExtra("contact");
                Log.d(String.format("XMPP adding contact: %s", xmppContact));
                addXmppContact(xmppContact);
                break;
            }
            }
        }
    }
    
    /**
     * A not-connected error gets its own toast and other XMPP errors get a generic one; any other
     * exception is only logged.
     */
    private void addXmppContact(XmppContact contact) {
        try {
            VippieApplication.getXmppManager().addContact(null, contact);
        } catch (XmppException e) {
            Log.w(e);
            if (e.getError().getErrorCode() == XmppError.ERROR_NOT_CONNECTED) {
                showToast(R.string.xmpp_not_registered_error);
            } else {
                showToast(R.string.contact_add_error);
            }
        } catch (Exception e) {
            Log.e(e);
        }
    }

    private void showToast(int textResId) {
        Toast toast = Toast.makeText(this, textResId, Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Each ready image posts a refresh through the handler, so the list redraws on the handler's
     * thread, until onDestroy sets the flag.
     */
    private class ImageReadyCallback implements IImageRepository.IImageRepositoryCallback<Long> {
        private boolean mDestroyed;

        @Override
        public void onImageReady(Long id, Bitmap bitmap) {
            if (!mDestroyed) {
                mHandler.sendEmptyMessage(MSG_NOTIFY_DATA_SET_CHANGED);
            }
        }
        
        public void destroy() {
            mDestroyed = true;
        }
    }

}
