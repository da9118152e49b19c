/*
 * Groups one address's messages. The address and the newest message both come from the last
 * element, and an optional tag can be attached by the caller.
 */
package com.jalvatra.messages;

import java.util.Vector;

/**
 * The messages exchanged with one address, oldest first.
 */
public class MessagesThread {

	private final Vector<Message> mMessages;
	private final int mType;
	private Object mTag;

	/**
	 * @param messages the messages of one address sorted by date, oldest first; not empty
	 * @param type {@link Message.Type}
	 */
	public MessagesThread(Vector<Message> messages, int type) {
		// The vector is kept as given, not copied, so the caller's later changes show here.
		mMessages = messages;
		mType = type;
	}

	public String getAddress() {
		return getLastMessage().getAddress();
	}

	public int getType() {
		return mType;
	}

	public void setTag(Object tag) {
		mTag = tag;
	}

	public Object getTag() {
		return mTag;
	}

	/**
	 * Only incoming messages are marked read, so only they count.
	 */
	public boolean containsUnreadMessages() {
		for (Message message : mMessages) {
			if (message.getDirection() == Message.DIRECTION_INCOMING && !message.isRead()) {
				return true;
			}
		}
		return false;
	}

	public int getMessagesCount() {
		return mMessages.size();
	}

	/**
	 * Returns the newest message.
	 */
	public Message getLastMessage() {
		// lastElement throws NoSuchElementException on an empty vector, which is why the
		// constructor requires messages; getAddress depends on this too.
		return mMessages.lastElement();
	}
}
