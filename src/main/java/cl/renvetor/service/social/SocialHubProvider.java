/*
 * Supplies the hub's contact list and forwards account actions to the XMPP manager. The
 * constructor registers a listener with the manager, and each roster, presence, vCard, contact or
 * message event reloads the list through RequestHubContactsRunnable. That runnable reads mFilter
 * when it runs: empty loads all contacts, anything else the filtered ones, so event reloads keep
 * whatever filter the last request set. requestHubContacts clears the filter and
 * requestFilteredContacts sets it. release removes the listener and clears mManager, on which
 * connect, removeContact and getConnectionState rely.
 */
package cl.renvetor.service.social;

import android.database.Cursor;

import cl.renvetor.VippieApplication;
import cl.renvetor.VippieDatabase;
import cl.renvetor.service.social.database.AccountDAO;
import cl.renvetor.service.social.database.HubContactDAO;
import cl.renvetor.service.social.database.MessageDAO;
import cl.renvetor.service.xmpp.IXmppManager;
import cl.renvetor.service.xmpp.XmppAccount;
import cl.renvetor.service.xmpp.XmppError;
import cl.renvetor.service.xmpp.XmppPresence;
import cl.renvetor.service.xmpp.XmppRoster;
import cl.renvetor.service.xmpp.XmppVCard;
import cl.renvetor.service.xmpp.core.XmppManager;

import com.jalvatra.messages.Message;
import com.jalvatra.util.Log;

/**
 * Handles Hub view.
 */
public class SocialHubProvider extends BaseProvider {

    private IXmppManager mManager;
    private ISocialProviderListener mListener;
    /**
     * Empty means no filter; requestFilteredContacts replaces it and requestHubContacts resets it.
     */
    private String mFilter = "";

    /**
     * Callback from Xmpp layer.
     */
    private SocialHubListenerStub mHubListener = new SocialHubListenerStub() {

        @Override
        public void onMyPresenceChanged(XmppAccount account, int state, String text) {
            // The current listener is captured when the runnable is created, so a later
            // setListener does not change where an already queued reload reports.
            execute(new RequestHubContactsRunnable(mListener));
        }

        @Override
        public void onPresenceChanged(XmppAccount accountData,
            XmppPresence presence) {
            Log.d("SocialHubProvider: onPresenceChanged()");
            execute(new RequestHubContactsRunnable(mListener));
        }

        @Override
        public void onRosterRetrieved(XmppAccount accountData, XmppRoster roster) {
            execute(new RequestHubContactsRunnable(mListener));
        }

        @Override
        public void onContactRemoved(XmppAccount accountData, String jid) {
            execute(new RequestHubContactsRunnable(mListener));
        }

        @Override
        public void onVCard(XmppAccount accountData, XmppVCard vCard) {
            execute(new RequestHubContactsRunnable(mListener));
        }

        @Override
        public void onContactAdded(XmppAccount accountData) {
            execute(new RequestHubContactsRunnable(mListener));
        }

        @Override
        public void onMessageChanged(Message message) {
            execute(new RequestHubContactsRunnable(mListener));
        }

    };

    public SocialHubProvider() {
        mManager = VippieApplication.getXmppManager();
        mManager.addSocialHubListener(mHubListener);
    }

    public void setListener(ISocialProviderListener listener) {
        this.mListener = listener;
    }

    @Override
    public void release() {
        super.release();
        IXmppManager manager = mManager;
        if (manager != null) {
            manager.removeSocialHubListener(mHubListener);
            mManager = null;
        }
    }

    /**
     * Queries the database directly on the calling thread, not through execute.
     */
    public int getAccountsCount() {
        return AccountDAO.getAccountsCount(VippieDatabase.getDatabase());
    }

    public void connect() {
        execute(new Runnable() {
            @Override
            public void run() {
                mManager.registerAccounts();
            }
        });
    }

    /**
     * Receives the requested hub contacts and connection errors.
     */
    public interface ISocialProviderListener {
        /**
         * Event-driven reloads arrive here even while a filter is set; only
         * requestFilteredContacts reports through the filtered callback.
         */
        void onHubContactsRequested(Cursor cursor);

        void onFilteredContactsRequested(Cursor cursor);

        void onConnectionError(XmppAccount account, XmppError error);
    }

    /**
     * Retrieves all Xmpp contacts.
     */
    public void requestHubContacts() {
        mFilter = "";
        execute(new RequestHubContactsRunnable(mListener));
    }

    /**
     * Requests Xmpp contacts filtered by a string.
     *
     * @param filter
     *            String that should be searched for
     */
    public void requestFilteredContacts(final String filter) {
        // Stored before the query is queued so later event reloads use the same filter; an empty
        // filter here still goes to getFilteredContacts, unlike in RequestHubContactsRunnable.
        mFilter = filter;
        execute(new Runnable() {
            @Override
            public void run() {
                Cursor cursor = HubContactDAO.getFilteredContacts(VippieDatabase.getDatabase(), filter);
                notifyListener(cursor);
            }

            private void notifyListener(Cursor cursor) {
                if (mListener != null) {
                    mListener.onFilteredContactsRequested(cursor);
                }
            }
        });
    }

    /**
     * Loads all contacts, or the filtered ones when a filter is set.
     */
    private class RequestHubContactsRunnable implements Runnable {

        /**
         * Shadows the outer mListener, holding the listener given at creation.
         */
        private ISocialProviderListener mListener;

        public RequestHubContactsRunnable(ISocialProviderListener listener) {
            mListener = listener;
        }

        @Override
        public void run() {
            Cursor cursor;
            // mFilter is read at run time, so a filter set after this runnable was queued still
            // applies, e.g. events queued before requestFilteredContacts("ann") runs load the
            // filtered list.
            if (mFilter.equals(""))
                cursor = HubContactDAO.getAllContacts(VippieDatabase.getDatabase());
            else
                cursor = HubContactDAO.getFilteredContacts(
                    VippieDatabase.getDatabase(), mFilter);
            nofityListener(cursor);
        }

        private void nofityListener(Cursor cursor) {
            if (mListener != null) {
                mListener.onHubContactsRequested(cursor);
            }
        }

    }

    public void removeContact(final HubContact contact) {
        Log.d("Removing contact: " + contact);
        execute(new Runnable() {
            public void run() {
                mManager.removeContact(contact);
            }
        });
    }

    /**
     * Deletes all messages of the thread with the given contact.
     *
     * @param contact
     */
    public void deleteMessageThread(final HubContact contact) {
        execute(new Runnable() {
            public void run() {
                // The count of removed rows is used only for the log line.
                int count = MessageDAO.deleteThread(VippieDatabase.getDatabase(), contact);
                Log.d(String.format("Deleting message thread for %s: %d items removed", contact.getJid(), count));
            }
        });
    }

    /**
     * Asks the manager directly, not through execute, so the state is returned at once.
     */
    public XmppManager.XmppLoginState getConnectionState(long accountId) {
        return mManager.requestConnectionStateById(accountId);
    }

}
