/*
 * Changes the account's own presence. It runs at high priority, sends the presence value and
 * status text through the connection, and then reports the same pair through the listener
 * notifier.
 */
package cl.renvetor.service.xmpp.command;

import cl.renvetor.service.xmpp.XmppAccount;
import cl.renvetor.service.xmpp.XmppException;
import cl.renvetor.service.xmpp.connection.XmppConnection;
import cl.renvetor.service.xmpp.core.XmppListenersNotifier;

import com.jalvatra.util.Log;

/**
 * Sets presence and status.
 *
 */
public class XmppPresenceCommand extends XmppCommand {

	protected int mPresence;
	protected String mPresenceStatus;

	/**
	 * Creates {@code XmppPresenceCommand}.
	 * 
	 * @param account
	 * @param presence
	 * @param presenceMessage
	 */
	public XmppPresenceCommand(XmppAccount account, int presence, String presenceMessage) {
		super(account, XmppCommand.PRIORITY_HIGH);
		mPresence = presence;
		mPresenceStatus = presenceMessage;
	}

	/*
	 * @see cl.renvetor.service.xmpp.command.XmppCommand.execute()
	 */
	@Override
	public void execute(XmppConnection connection,
			XmppListenersNotifier listeners) throws XmppException {
		Log.d(String.format("XMPP connection - sending presence: %d status: %s", mPresence, mPresenceStatus));
		// Listeners are told only after setPresence returns. If it throws XmppException, no change
		// notification is sent.
		connection.setPresence(mPresence, mPresenceStatus);

		// send notifications about presence change
		listeners.onMyPresenceChanged(getAccount(), mPresence, mPresenceStatus);
	}

	/*
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Used for logging. A null status prints as "null".
		return String.format("Presence: %d Status: %s", mPresence, mPresenceStatus);
	}
}
