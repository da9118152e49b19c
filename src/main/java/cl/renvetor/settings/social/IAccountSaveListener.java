/*
 * Callbacks reporting that an account changed, was saved, or failed to save with the exception
 * that caused it.
 */
package cl.renvetor.settings.social;

import cl.renvetor.service.xmpp.XmppAccount;

public interface IAccountSaveListener {

    public void onAccountChanged(XmppAccount account);


    public void onAccountSaved(XmppAccount account);


    public void onSaveFailed(XmppAccount account, Exception e);

}
