/*
 * Keeps one open conversation and reloads its messages whenever the XMPP manager or the message
 * repository reports a change. The constructor registers with both sources and release removes
 * those registrations and clears the contact, so each instance needs a matching release.
 * openConversation stores the contact, marks its thread read and queues a ConversationRequestor.
 * Every requestor reads mContact when it runs, so a request that runs after the contact is cleared
 * fetches nothing. Fetched cursors and presence changes reach the single IMessageProviderListener
 * set through setListener.
 */
package cl.renvetor.service.social;

import android.database.Cursor;

import cl.renvetor.VippieApplication;
import cl.renvetor.VippieDatabase;
import cl.renvetor.service.social.database.MessageDAO;
import cl.renvetor.service.xmpp.IXmppManager;
import cl.renvetor.service.xmpp.XmppAccount;
import cl.renvetor.service.xmpp.XmppPresence;

import com.jalvatra.messages.IMessagesRepository;
import com.jalvatra.messages.Message;
import com.jalvatra.util.Log;

/**
 * Handles single dialog for a contact.
 */
public class SocialHubMessagesProvider extends BaseProvider {

    static final String TAG = SocialHubMessagesProvider.class
        .getSimpleName();

    private IXmppManager mManager;
    private IMessageProviderListener mListener;
    private HubContact mContact;
    private IMessagesRepository mMessageRepository;

    /**
     * Any repository change, whatever the counter or message, triggers a full reload of the open
     * conversation.
     */
    private IMessagesRepository.IMessagesRepositoryChangeListener mMessageRepositoryListener = new IMessagesRepository.IMessagesRepositoryChangeListener() {

        @Override
        public void onMessageRepositoryChanged(int counter) {
            execute(new ConversationRequestor());
        }

        @Override
        public void onMessageChanged(Message message) {
            execute(new ConversationRequestor());
        }
    };

    /**
     * Callback from Xmpp layer to handle a single contact and its messages.
     */
    private SocialHubListenerStub mSocialHubListener = new SocialHubListenerStub() {

        @Override
        public void onMessageChanged(Message message) {
            execute(new ConversationRequestor());
        }

        @Override
        public void onPresenceChanged(XmppAccount accountData,
            XmppPresence presence) {
            // Presence is forwarded only when its jid equals the open contact's jid; events for
            // other contacts are dropped.
            if ((mContact != null)
                && (mContact.getJid().equals(presence.getJid()))) {
                mListener.onPresenceChanged(mContact, presence);
            }
        }
    };

    public SocialHubMessagesProvider() {
        mManager = VippieApplication.getXmppManager();
        mManager.addSocialHubListener(mSocialHubListener);
        mMessageRepository = VippieApplication.getMessagesRepository();
        mMessageRepository.registerListener(mMessageRepositoryListener);
    }

    public void setListener(IMessageProviderListener listener) {
        mListener = listener;
    }

    /**
     * The contact is stored before the request is queued, because ConversationRequestor reads
     * mContact and would otherwise find the old one or null.
     */
    public void openConversation(HubContact contact) {
        setContact(contact);
        markConversationsAsRead(contact);
        requestConversation();
    }

    private void requestConversation() {
        execute(new ConversationRequestor());
    }

    private void setContact(HubContact contact) {
        mContact = contact;
    }

    private void closeConversation() {
        setContact(null);
    }

    /**
     * The contact is captured as a parameter, so the mark applies to that contact even if another
     * conversation is opened before the runnable runs.
     */
    private void markConversationsAsRead(final HubContact contact) {
        execute(new Runnable() {
            @Override
            public void run() {
                MessageDAO.markConversationAsRead(VippieDatabase.getDatabase(),
                    contact);
            }
        });
    }

    /**
     * Reloads the open conversation, reading mContact at run time rather than when created; a null
     * contact means no open conversation and nothing is fetched.
     */
    private class ConversationRequestor implements Runnable {

        @Override
        public void run() {
            if (mContact != null) {
                Log.d(String.format("Requesting conversation for %s", mContact));
                final Cursor cursor = MessageDAO.getConversation(
                    VippieDatabase.getDatabase(), mContact);
                // The cursor goes to the listener and is never closed here, so closing it is left
                // to the listener.
                notifyListener(mContact, cursor);
                // Marking again after each fetch means messages that arrive while the conversation
                // is open are recorded as read.
                markConversationsAsRead(mContact);
            }
        }

        private void notifyListener(HubContact contact, Cursor cursor) {
            if (mListener != null) {
                mListener.onConversationFetch(contact, cursor);
            }
        }

    }

    /**
     * True if there is a connection with a specific account. Else false.
     */
    public boolean isRegistered(long accountId) {
        return mManager.isRegistered(accountId);
    }

    @Override
    public void release() {
        // The contact is cleared first so queued requestors turn into no-ops; nulling mManager
        // makes a second release skip the manager removal.
        super.release();
        closeConversation();
        mMessageRepository.unregisterListener(mMessageRepositoryListener);
        IXmppManager manager = mManager;
        if (manager != null) {
            manager.removeSocialHubListener(mSocialHubListener);
            mManager = null;
        }
    }

    /**
     * Receives the fetched conversation and presence changes of the open
     * contact.
     */
    public interface IMessageProviderListener {

        /**
         * Delivers a freshly queried cursor with the contact it belongs to.
         */
        public void onConversationFetch(HubContact contact, Cursor cursor);

        public void onPresenceChanged(HubContact contact,
            XmppPresence presence);

    }

    /**
     * Deletes a message.
     */
    public void deleteMessage(final Message message) {
        // The reload is queued only when the delete removed at least one row, so deleting an
        // already missing message does not refresh the view.
        execute(new Runnable() {

            @Override
            public void run() {
                Log.d("Deleting message: " + message);
                int deleted = MessageDAO.deleteMessage(VippieDatabase
                    .getDatabase(), message);
                // If a message has been deleted, request the conversation
                // again.
                if (deleted > 0) {
                    execute(new ConversationRequestor());
                }
            }
        });
    }

}
