package cl.renvetor.service.social;

import android.database.sqlite.SQLiteDatabase;

import cl.renvetor.service.xmpp.IXmppListener;
import cl.renvetor.service.xmpp.XmppAccount;
import cl.renvetor.service.xmpp.XmppException;
import cl.renvetor.service.xmpp.XmppMessage;
import cl.renvetor.service.xmpp.XmppPresence;

import java.util.List;

/**
 * This is a public interface for connection manager which is a layer which maps
 * needs of application to corresponding connection protocol calls.
 */
public interface ISocialHubManager {

    /**
     * This method is used to set listeners
     */
    void addSocialHubListener(ISocialHubListener listener);

    /**
     * This method is used to unset listeners
     */
    void removeSocialHubListener(ISocialHubListener listener);

    /**
     * Takes an IXmppListener, which is separate from the social hub listeners registered above.
     */
    void addListener(IXmppListener listener);

    /**
     * add a social hub contact.
     */
    void addContact(XmppAccount local, String jid);

    /**
     * remove a contact.
     */
    void removeContact(HubContact contact);

    /**
     * Returns whether anything changed. AccountProvider notifies its listener only when this
     * returns true.
     */
    boolean addAccount(XmppAccount account);

    boolean removeAccount(XmppAccount account);

    boolean modifyAccount(XmppAccount account);

    void registerAccounts();

    List<XmppAccount> getAccounts();

	void setPresence(XmppAccount account, XmppPresence presence);
	
	void sendMessage(XmppMessage message, long accountId) throws XmppException;

    /**
     * query if registered to xmpp server
     * @param accountId
     * @return registered boolean
     */
    boolean isRegistered(long accountId);

    /**
     * call close() when it is no longer needed so it can do the clean up.
     */
    void close();

    void init(SQLiteDatabase database);
}
