/*
 * Content handler for siplink bodies that works like the siplink branch of ContentTypeHandler: it
 * stores the message id on the siplink manager, splits the body on CRLF, and parses and delivers
 * each non-empty line in order.
 */
package com.jalvatra.sip;

public class MessageSipLink implements ContentType {

	@Override
	public void handleContent(ISipManager sipManager, ISipMessagesManager.Message message) {
		AbstractSiplinkManager siplinkManager = (AbstractSiplinkManager) sipManager.getSiplinkManager();
		siplinkManager.setMessagId(message.getId());
		String mesages[] = message.getBody().split("\r\n");
		
		for (String mesage : mesages) {
			if(mesage != null && !mesage.equals("")) {
				ISiplinkManager.SiplinkMessage siplinkMessage = AbstractSiplinkManager.parse(mesage);
				siplinkManager.onSiplinkMessage(siplinkMessage);
			}
		}
	}

	@Override
	public String getContentType() {
		// Declares no content type string; callers get null.
		return null;
	}

}
