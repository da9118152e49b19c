/*
 * Message exchange contract: Message is an immutable value with content type, URI, id, body and
 * timestamp; listeners hear of new and sent messages, and both sendMessage and onSendMessage carry
 * a group id.
 */
package com.jalvatra.sip;

import java.util.Calendar;
import java.util.Date;

public interface ISipMessagesManager {

	public static class MessagesException extends Exception{
		private static final long serialVersionUID = 5578532739912314229L;

		public MessagesException() {
			super();
		}

		public MessagesException(Throwable throwable) {
			super(throwable);
		}

		public MessagesException(String detailMessage) {
			super(detailMessage);
		}
	}
	
	public static class Message {
		private final String mContentType;
		private final SipUri mUri;
		private final String mId;
		private final String mBody;
		private final Date mDate;

		/**
		 * Without a date the timestamp is read from the clock at construction.
		 */
		public Message(String contentType, SipUri uri, String mid, String body) {
			mContentType = contentType;
			mUri = uri;
			mId = mid;
			mBody = body;
			mDate = Calendar.getInstance().getTime();
		}
		
		public Message(String contentType, SipUri uri, String mid, String body, Date date) {
			mContentType = contentType;
			mUri = uri;
			mId = mid;
			mBody = body;
			// A null date falls back to the current time, so getDate never returns null.
			if(date==null)
				mDate = Calendar.getInstance().getTime();
			else
				mDate = date;
		}
		
		public String getContentType() {
			return mContentType;
		}

		public SipUri getUri() {
			return mUri;
		}

		public String getId() {
			return mId;
		}

		public String getBody() {
			return mBody;
		}
		
        public Date getDate() {
            return mDate;
        }
	}

	public static interface MessagesManagerListener {
		public void onNewMessage(ISipMessagesManager messageManager, Message message);
		public void onSendMessage(ISipMessagesManager messageManager, Message message, long groupId);
	}
	
	public void registerListener(MessagesManagerListener listener);

	public void unregisterListener(MessagesManagerListener listener);

	/**
	 * Returns a boolean instead of declaring MessagesException like the rest of this package's
	 * operations.
	 */
	public boolean sendMessage(Message message, long groupId);

}
