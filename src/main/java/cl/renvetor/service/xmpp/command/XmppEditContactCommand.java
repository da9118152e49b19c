/*
 * Pushes a contact's changed details to the server through the connection, at the default normal
 * priority. It logs the contact first and notifies no listeners itself.
 */
package cl.renvetor.service.xmpp.command;

import cl.renvetor.service.xmpp.XmppAccount;
import cl.renvetor.service.xmpp.XmppContact;
import cl.renvetor.service.xmpp.XmppException;
import cl.renvetor.service.xmpp.connection.XmppConnection;
import cl.renvetor.service.xmpp.core.XmppListenersNotifier;

import com.jalvatra.util.Log;

/**
 * Edits contact {@code mContact} in server.
 *
 */
public class XmppEditContactCommand extends XmppCommand {

	private XmppContact mContact;

	/**
	 * Creates {@code XmppEditContactCommand}
	 * 
	 * @param account
	 * @param contact
	 */
	public XmppEditContactCommand(XmppAccount account, XmppContact contact) {
		super(account);
		mContact = contact;
	}

	/*
	 * @see cl.renvetor.service.xmpp.command.XmppCommand.execute()
	 */
	@Override
	public void execute(XmppConnection connection,
			XmppListenersNotifier listeners) throws XmppException {
		Log.d(String.format("XMPP connection - editing contact %s", mContact));
		// An XmppException thrown by editContact is not caught here and leaves execute()
		// unhandled.
		connection.editContact(mContact);
	}
}
