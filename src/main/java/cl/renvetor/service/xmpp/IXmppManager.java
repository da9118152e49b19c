/*
 * Contract for the XMPP service: starting and stopping it with an Android Context, registering
 * IXmppListener and social-hub listeners, account management with init taking an SQLiteDatabase,
 * sending messages, editing contacts, setting presence, and querying per-account connection state
 * and errors. Operations declared with XmppException report failure through the XmppError it
 * carries. XmppManagerStub implements every method as a no-op.
 */
package cl.renvetor.service.xmpp;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import cl.renvetor.service.social.HubContact;
import cl.renvetor.service.social.SocialHubListenerStub;
import cl.renvetor.service.xmpp.core.XmppManager;

import java.util.List;

public interface IXmppManager {

    void startXmppService(Context context);

    void stopXmppService(Context context);

    // Listeners
    void addListener(IXmppListener xmppListener);

    void removeListener(IXmppListener listener);

    // Accounts
    void init(SQLiteDatabase database);

    void editContact(XmppAccount account, XmppContact xmppContact) throws XmppException;

    List<XmppAccount> getAccounts();

    boolean addAccount(XmppAccount account);

    boolean modifyAccount(XmppAccount account);

    boolean removeAccount(XmppAccount account);

    void registerAccounts();

    /**
     * Messages are routed by account id rather than by an XmppAccount object.
     */
    void sendMessage(XmppMessage _message, long accountId) throws XmppException;

    boolean isRegistered(long accountId);

    // SocialHub
    void addSocialHubListener(SocialHubListenerStub listener);

    void removeSocialHubListener(SocialHubListenerStub listener);

    void addContact(final XmppAccount account, final XmppContact contact)
	    throws XmppException;

    void removeContact(final HubContact contact);

    /**
     * Connection state can be asked for by account object here, or by id through
     * requestConnectionStateById.
     */
    public XmppManager.XmppLoginState requestConnectionState(XmppAccount account);

    void setPresence(final XmppAccount account, final XmppPresence presence);

    void close();

    void reLogin();

    void setLastRegistrationError(XmppError xmppError);

    XmppError getLastRegistrationError();

    void deleteContact(XmppContact xmppContact) throws XmppException;

    String getXmppAccountDomain(long accountId);

    XmppError requestConnectionError(XmppAccount account);

    XmppManager.XmppLoginState requestConnectionStateById(long accountId);
}
