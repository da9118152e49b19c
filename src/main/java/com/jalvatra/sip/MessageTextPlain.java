/*
 * Passes a text/plain message to the manager's onNewMessage. The cast fails if
 * getMassagesManager() returns something other than an AbstractSipMessagesManager.
 */
package com.jalvatra.sip;

/**
 * Delivers a text/plain message to the messages manager as a new message.
 */
public class MessageTextPlain implements ContentType {

	@Override
	public void handleContent(ISipManager sipManager, ISipMessagesManager.Message message) {
		((AbstractSipMessagesManager) sipManager.getMassagesManager()).onNewMessage(message);
	}

	@Override
	public String getContentType() {
		return "text/plain";
	}
}
