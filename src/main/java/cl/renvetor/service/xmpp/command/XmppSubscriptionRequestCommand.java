/*
 * Asks the server to send a presence subscription request to one JID, at normal priority. It only
 * logs and calls the connection, and notifies no listeners.
 */
package cl.renvetor.service.xmpp.command;

import cl.renvetor.service.xmpp.XmppAccount;
import cl.renvetor.service.xmpp.XmppException;
import cl.renvetor.service.xmpp.connection.XmppConnection;
import cl.renvetor.service.xmpp.core.XmppListenersNotifier;

import com.jalvatra.util.Log;

/**
 * Sends subscription request to {@code mJid}.
 *
 */
public class XmppSubscriptionRequestCommand extends XmppCommand {

	private String mJid;

	/**
	 * The jid is stored as given, with no bare-JID trimming applied here.
	 */
	public XmppSubscriptionRequestCommand(XmppAccount account, String jid) {
		super(account);
		mJid = jid;
	}

	/*
	 * @see cl.renvetor.service.xmpp.command.XmppCommand.execute()
	 */
	@Override
	public void execute(XmppConnection connection,
			XmppListenersNotifier listeners) throws XmppException {
		Log.d(String.format("XMPP connection - sending subsription request to: %s", mJid));
		connection.sendSubscriptionRequest(mJid);
	}

	/*
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return String.format("Subscription request: %s", mJid);
	}
}
