package cl.renvetor.service.social;

import cl.renvetor.service.xmpp.XmppAccount;
import cl.renvetor.service.xmpp.XmppContact;
import cl.renvetor.service.xmpp.XmppError;
import cl.renvetor.service.xmpp.XmppPresence;
import cl.renvetor.service.xmpp.XmppVCard;
import cl.renvetor.service.xmpp.core.XmppManager;

import java.util.List;

/**
 * Account and presence operations for the UI. In AccountProvider, the request, add, remove,
 * modify, presence and contact methods return at once and report results through
 * IAccountProviderListener.
 */
public interface IAccountProvider {

    public interface IAccountProviderListener {
        // callback when you call requestAllAccounts()
        void onAccountsRequested(List<XmppAccount> accounts);
       
        /**
         * @param account
         * @param presence integer value XMPP status
         * @param presenceText string description value for presence
         */
		void onMyPresenceChanged(XmppAccount account, int presence,
				String presenceText);
        
		void onPresenceChanged(XmppAccount account, XmppPresence presence);		
		
		void onVCard(XmppAccount account, XmppVCard vCard);
		
        void onConnectionChanged(XmppAccount account, XmppManager.XmppLoginState state, XmppError error);
        
        // callback when addAccount() added the account
        void onAccountAdded(XmppAccount account);

        // callback when removeAccount() removed the account
        void onAccountRemoved(XmppAccount account);
        
        // callback when modifyAccount() modified the account
        void onAccountModified(XmppAccount account);
        
        /**
         * Only the account is passed; the added contact itself is not included.
         */
        void onContactAdded(XmppAccount account);
    }

    void setListener(IAccountProviderListener providerListener);

    int getAccountsCount();

    void requestAllAccounts();

    /**
     * Blocking alternative to requestAllAccounts; its result is returned directly rather than
     * through the listener.
     */
    List<XmppAccount> getAllAccounts();

    void requestConnectionState(XmppAccount account);

    /**
     * Sets this accounts XMPP status
     * @param account XmppAccount
     * @param presence XmppPresence presence value object
     */
    void setPresence(XmppAccount account, XmppPresence presence);
    
    /**
     * add a social hub contact.
     */
    void addContact(XmppAccount local, String remote);

    /**
     * add a contact.
     */
    public void addContact(XmppAccount account, XmppContact xmppContact);

    void addAccount(XmppAccount account);

    void removeAccount(XmppAccount account);
    
    void modifyAccount(XmppAccount account);

    /**
     * Call this last: it stops background work and detaches from the manager.
     */
    void release();

}
