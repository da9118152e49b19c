/*
 * Routes an incoming message to a handler. Bodies starting with the siplink prefix are split into
 * lines and fed to the siplink manager whatever their content type; otherwise the content type
 * picks a plain-text or CPIM handler, and plain text is used when no type is given.
 */
package com.jalvatra.sip;

import com.jalvatra.util.Log;

public class ContentTypeHandler {

	static public void handleContent(ISipManager sipManager, ISipMessagesManager.Message message)
	{
		// The body is dereferenced before anything else, so it must not be null.
		String body = message.getBody(); 
		String contentType = message.getContentType(); 
		ContentType contentHandler = null;
		
		// siplink commands are handled directly, one command per line
		if(body.startsWith(ISiplinkManager.SIPLINK_COMMAND_PREFIX))
		{
			AbstractSiplinkManager siplinkManager = (AbstractSiplinkManager) sipManager.getSiplinkManager();
			siplinkManager.setMessagId(message.getId());
		    // Splits on CRLF only; a body using bare "\n" arrives as a single line.
		    String mesages[] = body.split("\r\n"); 
		    for (String mesage : mesages) {
            	if(mesage!=null && !mesage.equals(""))
            	{
            		ISiplinkManager.SiplinkMessage siplinkMessage = AbstractSiplinkManager.parse(mesage);
            		siplinkManager.onSiplinkMessage(siplinkMessage);
            	}
			}
		}
		else if(contentType != null)
		{
			// Normalized before matching, e.g. " Text/Plain " becomes "text/plain" and goes to
			// MessageTextPlain; types matching neither prefix are logged and dropped.
			contentType = contentType.trim().toLowerCase();
			if(contentType.startsWith("text/"))
				contentHandler = new MessageTextPlain();
			else if(contentType.startsWith("message/cpim"))
				contentHandler = new MessageCPIM();
			else
				Log.w("ContentTypeHandler: unsuported content type: "+contentType);
		}
		else {
			contentHandler = new MessageTextPlain();
		}
		
		if(contentHandler != null)
			contentHandler.handleContent(sipManager, message);
	}
}
