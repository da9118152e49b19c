/*
 * Handles incoming SIP messages whose MIME type equals getContentType().
 */
package com.jalvatra.sip;

/**
 * Handler of one content type of incoming SIP messages.
 */
public interface ContentType {

	public void handleContent(ISipManager sipManager, ISipMessagesManager.Message message);

	public String getContentType();
}
