/*
 * Sends XMPP chat messages on a background thread and keeps the stored copy's state in step with
 * the send. Each send or resend starts a SendThread. The thread either reloads a stored message by
 * id or stores a new outgoing one. It then hands the XMPP manager an XmppMessage whose tag is that
 * stored message. When the manager reports a message sent, the listener registered in the
 * constructor reads the tag back, marks it sent and saves it. A send that throws marks it as an
 * error instead.
 */
package cl.renvetor.messages;

import cl.renvetor.VippieApplication;
import cl.renvetor.service.xmpp.XmppAccount;
import cl.renvetor.service.xmpp.XmppListenerStub;
import cl.renvetor.service.xmpp.XmppMessage;

import com.jalvatra.messages.IMessagesRepository;
import com.jalvatra.messages.Message;
import com.jalvatra.util.Log;

import java.util.Calendar;

public class XmppMessageSender {

	/**
	 * One listener serves every send; it casts each XmppMessage tag to Message, as set in
	 * sendAsXmppMessage.
	 */
	private final XmppListener mXmppListener = new XmppListener();

	public XmppMessageSender() {
		init();
	}

	public void init() {
		VippieApplication.getXmppManager().addListener(mXmppListener);
	}

	public void send(String address, String message, long accountId) {
		new SendThread(address, message, accountId).start();
	}

	public void resend(Message message, long accountId) {
		new SendThread(message, accountId).start();
	}

	private class XmppListener extends XmppListenerStub {
		@Override
		public void onMessageSent(XmppAccount account, XmppMessage message) {
			// For messages sent through this class, the tag is the very record that was added or
			// fetched, so the update hits the right repository entry.
			Message msg = (Message) message.getTag();

			Log.v(String.format("XMPP sender - message sent: %s", msg));

			msg.setState(Message.Status.SENT);
			VippieApplication.getMessagesRepository().modify(msg);
		}
	}

	private class SendThread extends Thread {
		private String mAddress;
		private String mMessage;
		private long mAccountId = -1;
		private Long mMessageRepositoryId;

		/**
		 * A negative id leaves mMessageRepositoryId null, so run stores the message anew instead
		 * of fetching it; e.g. id -1 leads to addToRepository.
		 */
		public SendThread(Message message, long accountId) {
			super(SendThread.class.getSimpleName());

			mAddress = message.getAddress();
			mMessage = message.getBody();
			mAccountId = accountId;

			long id = message.getId();
			if (id >= 0) {
				mMessageRepositoryId = id;
			}
		}

		public SendThread(String address, String message, long accountId) {
			super(SendThread.class.getSimpleName());

			mAddress = address;
			mMessage = message;
			mAccountId = accountId;
		}

		@Override
		public void run() {
			try {
				Message msg;
				// A null id means the message is not in the repository yet.
				if (mMessageRepositoryId != null) {
					Log.v(String.format(
							"XMPP sender - getting message with id: %d",
							mMessageRepositoryId));
					msg = getFromRepository(mMessageRepositoryId);
				} else {
					Log.v(String.format(
							"XMPP sender - adding message to repo: %s",
							mMessage));
					msg = addToRepository();
				}

				// msg is null when the add returned a negative id or the fetch found nothing;
				// nothing is sent then.
				if (msg != null) {
					Log.v(String.format("XMPP sender - sending message: %s",
							msg));
					sendAsXmppMessage(msg);
				} else {
					Log.w(String.format("XMPP sender - repo problem: %s",
							mMessage));
				}
			} catch (Exception e) {
				// A repository failure is only logged, so the message is neither sent nor marked
				// as an error.
				Log.w(e);
			}
		}

		private Message getFromRepository(long id) {
			return VippieApplication.getMessagesRepository().fetch(
					Message.Type.XMPP, id);
		}

		private Message addToRepository() {
			IMessagesRepository repo = VippieApplication
					.getMessagesRepository();

			Message msg = AndroidMessage.createNewOugoing(Message.Type.XMPP,
					mAddress, mMessage, Calendar.getInstance().getTime());

			msg = repo.add(msg);
			// A negative id after add is taken as a failed insert.
			if (!isMessageAddedToRepository(msg)) {
				msg = null;
			}

			return msg;
		}

		private boolean isMessageAddedToRepository(Message msg) {
			return msg.getId() >= 0;
		}

		private void sendAsXmppMessage(Message message) {
			// Built from the address and body captured in the constructor rather than from the
			// stored message.
			XmppMessage xmppMessage = new XmppMessage(mAddress, mMessage);
			xmppMessage.setTag(message);

			try {
				VippieApplication.getXmppManager().sendMessage(xmppMessage,
						mAccountId);
			} catch (Exception e) {
				// A failure marks the stored message as not sent, as onMessageSent marks it sent.
				Log.w(e);
				message.setState(Message.Status.ERROR);
				VippieApplication.getMessagesRepository().modify(message);
			}
		}
	}
}
