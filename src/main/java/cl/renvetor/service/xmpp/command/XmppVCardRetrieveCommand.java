/*
 * Fetches the vCard for one JID at low priority, then passes the result together with that JID to
 * the listener notifier.
 */
package cl.renvetor.service.xmpp.command;

import cl.renvetor.service.xmpp.XmppAccount;
import cl.renvetor.service.xmpp.XmppException;
import cl.renvetor.service.xmpp.XmppVCard;
import cl.renvetor.service.xmpp.connection.XmppConnection;
import cl.renvetor.service.xmpp.core.XmppListenersNotifier;

import com.jalvatra.util.Log;

/**
 *Retrieves vCard for {@code mJid} and notifies listeners about it.
 */
public class XmppVCardRetrieveCommand extends XmppCommand {

	private String mJid;

	/**
	 * Creates {@code XmppVCardRetrieveCommand}.
	 * 
	 * @param account
	 * @param jid
	 */
	public XmppVCardRetrieveCommand(XmppAccount account, String jid) {
		super(account, XmppCommand.PRIORITY_LOW);
		mJid = jid;
	}

	/*
	 * @see cl.renvetor.service.xmpp.command.XmppCommand.execute()
	 */
	@Override
	public void execute(XmppConnection connection,
			XmppListenersNotifier listeners) throws XmppException {
		Log.d(String.format("XMPP connection - vcard retrieve: %s", mJid));

		XmppVCard vCard = connection.getVCard(mJid);

		// The notifier gets the requested jid as well as the vCard, so a listener can match the
		// result to its request even if getVCard returns null.
		listeners.onVCard(getAccount(), mJid, vCard);
	}
}
