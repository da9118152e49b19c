/*
 * Points the database message repository at the XMPP table, message type and "xmpp" address
 * prefix.
 */
package cl.renvetor.messages;

import com.jalvatra.messages.Message;

public class XmppRepository extends DbMessageRepository {

	@Override
	protected String getTableName() {
		return "xmpp_messages";
	}

	@Override
	protected int getMessagesType() {
		return Message.Type.XMPP;
	}

	@Override
	protected String getAddressPrefix() {
		return "xmpp";
	}
}
