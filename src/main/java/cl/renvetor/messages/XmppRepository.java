package cl.renvetor.messages;

public class XmppRepository extends DbMessageRepository {

	@Override
	protected String getTableName() {
		return "xmpp_messages";
	}

	@Override
	protected int getMessagesType() {
		// XmppMessageSender fetches and creates messages with this same type 1.
		return 1;
	}

	@Override
	protected String getAddressPrefix() {
		return "xmpp";
	}
}
