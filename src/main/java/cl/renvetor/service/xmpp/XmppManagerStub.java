/*
 * Do-nothing IXmppManager shared as one instance through getInstance. Every void method returns
 * without effect and none throws, methods returning objects give null and boolean ones give false,
 * so code using it sees no accounts, no registration and no connection state.
 */
package cl.renvetor.service.xmpp;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import cl.renvetor.service.social.HubContact;
import cl.renvetor.service.social.SocialHubListenerStub;
import cl.renvetor.service.xmpp.core.XmppManager;

import java.util.List;

public class XmppManagerStub implements IXmppManager {

  /**
   * Created eagerly at class load; getInstance always returns this same object.
   */
  private static final IXmppManager sInstance = new XmppManagerStub();

  private static final XmppAccount mAccount = new XmppAccount();

  public static IXmppManager getInstance() {
    return sInstance;
  }

  @Override
  public void addListener(IXmppListener xmppListener) {
  }

  @Override
  public void close() {
  }

  @Override
  public XmppError getLastRegistrationError() {    
    return null;
  }

  @Override
  public void removeListener(IXmppListener listener) {
  }

  @Override
  public void setLastRegistrationError(XmppError error) {
  }

  @Override
  public void startXmppService(Context ctx) {

  }

  @Override
  public void stopXmppService(Context ctx) {

  }

  @Override
  public void deleteContact(XmppContact contact) throws XmppException {

  }

  @Override
  public void reLogin() {

  }

  @Override
  public void init(SQLiteDatabase db) {

  }

  /**
   * Returns null rather than an empty list, so callers iterating the result must check for null
   * first.
   */
  @Override
  public List<XmppAccount> getAccounts() {
    return null;
  }

  /**
   * Adding, modifying and removing accounts all report false without storing anything.
   */
  @Override
  public boolean addAccount(XmppAccount account) {
    return false;
  }

  @Override
  public boolean removeAccount(XmppAccount account) {
    return false;
  }

  @Override
  public boolean modifyAccount(XmppAccount account) 
  {
    return false;
  }

  @Override
  public void registerAccounts() {

  }

  /**
   * Drops the message without notifying any listener, since addListener keeps none.
   */
  @Override
  public void sendMessage(XmppMessage _message, long accountId)
      throws XmppException {

  }

  @Override
  public boolean isRegistered(long accountId) {
    return false;
  }

  @Override
  public void addSocialHubListener(SocialHubListenerStub listener) {

  }

  @Override
  public void removeSocialHubListener(SocialHubListenerStub listener) {

  }

  @Override
  public void addContact(XmppAccount account, XmppContact contact)
      throws XmppException {

  }

  @Override
  public void removeContact(HubContact contact) {

  }

  @Override
  public void editContact(XmppAccount account, XmppContact xmppContact)
      throws XmppException {

  }

  @Override
  public void setPresence(XmppAccount account, XmppPresence presence) {

  }

  /**
   * Null here and in requestConnectionStateById means callers get no XmppLoginState to compare
   * against.
   */
  @Override
  public XmppManager.XmppLoginState requestConnectionState(XmppAccount account) {
    return null;
  }

  @Override
  public XmppManager.XmppLoginState requestConnectionStateById(long accountId) {
    return null;
  }

  @Override
  public String getXmppAccountDomain(long accountId) {
    return null;
  }

  @Override
  public XmppError requestConnectionError(XmppAccount account) {
    return null;
  }

}
