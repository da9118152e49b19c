package cl.renvetor.service.xmpp.command;

import cl.renvetor.service.xmpp.XmppAccount;
import cl.renvetor.service.xmpp.XmppException;
import cl.renvetor.service.xmpp.XmppMessage;
import cl.renvetor.service.xmpp.connection.XmppConnection;
import cl.renvetor.service.xmpp.core.XmppListenersNotifier;

import com.jalvatra.util.Log;

/**
 * Sends message and notifies listeners about the sent message.
 *
 */
public class XmppSendMessageCommand extends XmppCommand {

	private XmppMessage mMessage;

	/**
	 * Creates {@code XmppSendMessageCommand}.
	 * 
	 * @param account
	 * @param message to be sent.
	 */
	public XmppSendMessageCommand(XmppAccount account, XmppMessage message) {
		// Outgoing messages always run at high priority.
		super(account, XmppCommand.PRIORITY_HIGH);
		mMessage = message;
	}

	/*
	 * @see cl.renvetor.service.xmpp.command.XmppCommand.execute()
	 */
	@Override
	public void execute(XmppConnection connection,
			XmppListenersNotifier listeners) throws XmppException {
		Log.d(String.format("XMPP connection - sending message: %s", mMessage));
		connection.sendMessage(mMessage);
		// Reached only if sendMessage returned normally; a thrown XmppException skips it.
		listeners.onMessageSent(getAccount(), mMessage);
	}
}
