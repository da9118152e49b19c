/*
 * Sends SIP messages through the remote service and handles the service's message broadcasts. In
 * MessagesReceiver, incoming messages become Message objects passed to ContentTypeHandler, and
 * send-status broadcasts update the stored state of the sent message. onNewMessage sorts parsed
 * messages by confirmation type: ordinary ones are stored, added to the call log and notified,
 * while receipts only update the message they refer to.
 */
package cl.renvetor.sip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cl.renvetor.VippieApplication;
import cl.renvetor.util.NotificationHelper;

import com.jalvatra.messages.IMessagesRepository;
import com.jalvatra.sip.AbstractSipMessagesManager;
import com.jalvatra.sip.ContentTypeHandler;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.sip.SipProfile;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import java.util.Date;

public class SipMessagesManager extends AbstractSipMessagesManager {

	protected SipMessagesManager() {
	}

	public static class MessagesReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("cl.renvetor.MESSAGE_RECEIVED".equals(action)) {
				String from = intent
						.getStringExtra("EXTRA_MESSAGE_FROM");
				String contentType = intent
						.getStringExtra("EXTRA_CONTENT_TYPE");
				String body = intent
						.getStringExtra("EXTRA_MESSAGE_BODY");
				String id = intent
						.getStringExtra("EXTRA_MESSAGE_ID");

				Log.i("Message Received: form=" + from + " content-type: "
						+ contentType + " body: " + body + " messageId=" + id);

				// With no manager available the incoming message is dropped.
				ISipManager sipManager = VippieApplication.getSipManager();
				if (sipManager == null)
					return;

				Message message = new Message(contentType, SipUri.parse(from),
						id, body);
				ContentTypeHandler.handleContent(sipManager, message);

			}
			if ("cl.renvetor.MESSAGE_SEND_STATUS".equals(action)) {

				String to = intent.getStringExtra("EXTRA_MESSAGE_TO");
				// Missing extras fall back to -1 for both the id and the status.
				long msgId = intent.getLongExtra(
						"EXTRA_MESSAGE_ID", -1);
				int status = intent.getIntExtra("EXTRA_STATUS", -1);
				IMessagesRepository repo = VippieApplication
						.getMessagesRepository();

				// Any 2xx status marks the message with state 4. Anything else, the -1 default
				// included, gives 32: status 202 leads to 4, and 404 to 32.
				if (status >= 200 && status < 300){
					repo.updateMesssageState(msgId, 4);
				}
				else {	
					repo.updateMesssageState(msgId, 32);
				}
			}
		}
	}

	@Override
	public boolean sendMessage(Message message, long msgId) {
		try {
			SipUri to = message.getUri();
			// A URI with no host takes the profile's proxy. The port is appended only when it is
			// not 5060, so proxy p with port 5080 gives p:5080, while port 5060 gives just p.
			if (to.hasEmptyHost()) {
				SipProfile profile = getSipManager().getSipProfile();
				String host = profile.proxy;
				if (profile.port != 5060)
					host += ":" + profile.port;
				to = SipUri.create(to, host);
			}
			boolean result = false;
			// With no service connected, result stays false and the && skips the superclass
			// bookkeeping.
			if(SipManager.getService() != null) {
				result = SipManager.getService().sendMessage(message.getBody(),
						to.getUriStringWithScheme(), message.getContentType(),
						message.getId(), Long.toString(msgId));
			}
			Log.d("SipMessagesManager message sent: " + result);
			return result && super.sendMessage(message, msgId);
		} catch (Exception e) {
			Log.e(e);
		}
		return false;
	}

	@Override
	protected void onNewMessage(Message message) {

		IMessagesRepository repo = VippieApplication.getMessagesRepository();
		// Parsing yields the confirmation type and id that the switch below acts on.
		final com.jalvatra.messages.Message msg = com.jalvatra.messages.Message
				.parseMessage(0, message);
		switch (msg.getConfType()) {
		case 1:
			// Type 1 asks for a delivery receipt, which is sent back to the sender's URI.
			sendMessageConfirmation(2, message.getUri(), msg);
			// falls through: the message itself is stored and notified as well
		default:
			repo.add(msg);
			VippieApplication.getCallLog().add(message.getUri(),
					0,
					0, new Date());

			NotificationHelper.showMessageNotification(0, VippieApplication.getContext(),
					message.getUri().getUser(), msg.getBody());

			super.onNewMessage(message);
			break;
		// Types 2 and 3 are receipts for a message sent from this side. The referenced id moves to
		// state 8 or 16, and nothing is stored or notified.
		case 2:
			Log.d("Sip messages manager: update delivered sms for: "
					+ msg.getAddress());
			repo.updateMesssageState(msg.getConfId(),
					8);
			break;
		case 3:
			Log.d("Sip messages manager: update displayed for: "
					+ msg.getAddress());
			repo.updateMesssageState(msg.getConfId(),
					16);
			break;
		}

	}

	private void sendMessageConfirmation(int confirmationType, SipUri to,
			com.jalvatra.messages.Message message) {
		// The body wraps the received message's confirmation id with type 2.
		final String msgBody = com.jalvatra.messages.Message.wrappConfirmationId(2, message.getConfId());
		final String important_address = message.getAddress();
		// With an empty sender address no receipt is sent and only an error is logged.
		if (!"".equals(important_address)) {
			Message ms = new Message("text/plain", to, null,msgBody);
			Log.d("Sip messages manager: confirming incoming sms for: "
					+ to.getUriString());
			// Goes through the same sendMessage path as user messages, including host completion
			// from the profile.
			sendMessage(ms, -1);
		} else
			Log.e("Sip messages manager: problem confirming incoming sms for: "
					+ to);
	}

	@Override
	protected void onSendMessage(Message message, long messageId) {
		super.onSendMessage(message, messageId);
	}

	@Override
	protected void open(ISipManager sipManager) {
		super.open(sipManager);
	}

	@Override
	protected void close() {
		super.close();
	}
}
