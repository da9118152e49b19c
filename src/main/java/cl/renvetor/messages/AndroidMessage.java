/*
 * Builds SMS or MMS message objects on top of the shared message type, with factory methods that
 * fill in a default status for new incoming or outgoing messages.
 */
package cl.renvetor.messages;

import com.jalvatra.messages.Message;

import java.util.Date;

/**
 * An object representing the SMS or MMS message.
 */
public class AndroidMessage extends com.jalvatra.messages.Message {
	public AndroidMessage(long id, int type, String address, String body, Date date, int status, String folder, long confId) {
		super(id, type, address, body, date, status, confId);
	}

	/**
	 * New messages use -1 for both id and conference id, which marks them as not yet stored.
	 */
	public static Message createNewIncoming(int type, String address, String body, Date date) {
		return new AndroidMessage(-1, type, address, body, date, getDefaultIncomingMessageStatus(), null, -1);
	}

	public static Message createNewOugoing(int type, String address, String body, Date date) {
		return new AndroidMessage(-1, type, address, body, date, getDefaultOutgoingMessageStatus(), null, -1);
	}

	public static int getDefaultIncomingMessageStatus() {
		return Message.Status.INCOMING;
	}

	public static int getDefaultOutgoingMessageStatus() {
		return Message.Status.OUTGOING;
	}
}
