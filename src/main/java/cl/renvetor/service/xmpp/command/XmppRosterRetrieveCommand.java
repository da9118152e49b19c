/*
 * Fetches the account's roster from the connection and hands it first to the listener given at
 * construction, then to the shared listener notifier.
 */
package cl.renvetor.service.xmpp.command;

import cl.renvetor.service.xmpp.IXmppListener;
import cl.renvetor.service.xmpp.XmppAccount;
import cl.renvetor.service.xmpp.XmppException;
import cl.renvetor.service.xmpp.XmppRoster;
import cl.renvetor.service.xmpp.connection.XmppConnection;
import cl.renvetor.service.xmpp.core.XmppListenersNotifier;

import com.jalvatra.util.Log;

/**
 * Retrieves roster from server. Notifies interested about retrieved roster.
 *
 */
public class XmppRosterRetrieveCommand extends XmppCommand {

	private IXmppListener mListener;

	/**
	 * Creates {@code XmppRosterRetrieveCommand}
	 * 
	 * @param account
	 * @param listener
	 */
	public XmppRosterRetrieveCommand(XmppAccount account, IXmppListener listener) {
		super(account);
		mListener = listener;
	}

	/*
	 * @see cl.renvetor.service.xmpp.command.XmppCommand.execute()
	 */
	@Override
	public void execute(XmppConnection connection,
			XmppListenersNotifier listeners) throws XmppException {
		Log.d("XMPP connection - roster retrieve");
		XmppRoster roster = connection.getRoster();
		// The direct listener is called before the notifier. A null listener here throws
		// NullPointerException, and the notifier is never reached.
		mListener.onRosterRetrieved(getAccount(), roster);
		listeners.onRosterRetrieved(getAccount(), roster);
	}
}
