package cl.renvetor.service.xmpp.command;

import cl.renvetor.service.xmpp.XmppAccount;
import cl.renvetor.service.xmpp.XmppContact;
import cl.renvetor.service.xmpp.XmppException;
import cl.renvetor.service.xmpp.connection.XmppConnection;
import cl.renvetor.service.xmpp.core.XmppListenersNotifier;

import com.jalvatra.util.Log;

/**
 * Adds contact {@code mContact}.
 *
 */
public class XmppAddContactCommand extends XmppCommand {

	/**
	 * Stored as given; no null check is made here.
	 */
	private XmppContact mContact;

	/**
	 * Creates {@code XmppAddContactCommand}
	 * 
	 * @param account destination account
	 * @param contact contact to add to XmppServer
	 */
	public XmppAddContactCommand(XmppAccount account, XmppContact contact) {
		super(account);
		mContact = contact;
	}

	/*
	 * @see cl.renvetor.service.xmpp.command.XmppCommand.execute()
	 */
	@Override
	public void execute(XmppConnection connection,
			XmppListenersNotifier listeners) throws XmppException {
		// The contact is formatted through its own toString.
		Log.d(String.format("XMPP connection - adding contact %s", mContact));
		// Any XmppException propagates to the caller, and no listener is notified by this command.
		connection.addContact(mContact);
	}
}
