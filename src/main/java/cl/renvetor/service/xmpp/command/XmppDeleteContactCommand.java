/*
 * Removes one contact from the account's server roster by passing it to the connection, at the
 * default normal priority. It logs the contact first and notifies no listeners itself.
 */
package cl.renvetor.service.xmpp.command;

import cl.renvetor.service.xmpp.XmppAccount;
import cl.renvetor.service.xmpp.XmppContact;
import cl.renvetor.service.xmpp.XmppException;
import cl.renvetor.service.xmpp.connection.XmppConnection;
import cl.renvetor.service.xmpp.core.XmppListenersNotifier;

import com.jalvatra.util.Log;

/**
 * Deletes contact {@code mContact}.
 *
 */
public class XmppDeleteContactCommand extends XmppCommand {

	private XmppContact mContact;

	/**
	 * Creates {@code XmppDeleteContactCommand}
	 * 
	 * @param account
	 * @param contact
	 */
	public XmppDeleteContactCommand(XmppAccount account, XmppContact contact) {
		super(account);
		mContact = contact;
	}

	/*
	 * @see cl.renvetor.service.xmpp.command.XmppCommand.execute()
	 */
	@Override
	public void execute(XmppConnection connection,
			XmppListenersNotifier listeners) throws XmppException {
		Log.d(String.format("XMPP connection - deleting contact %s", mContact));
		// An XmppException thrown by the connection is not caught here and leaves execute() to its
		// caller.
		connection.deleteContact(mContact);
	}
}
