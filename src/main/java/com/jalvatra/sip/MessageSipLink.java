package com.jalvatra.sip;

public class MessageSipLink implements ContentType {

	@Override
	public void handleContent(ISipManager sipManager, ISipMessagesManager.Message message) {
		AbstractSiplinkManager siplinkManager = (AbstractSiplinkManager) sipManager.getSiplinkManager();
		siplinkManager.setMessagId(message.getId());
		String mesages[] = message.getBody().split("\r\n");
		
		for (String mesage : mesages) {
			if(mesage != null && !mesage.equals("")) {
				ISiplinkManager.SiplinkMessage simplinkMessage = AbstractSiplinkManager.parse(mesage);
				siplinkManager.onSiplinkMessage(simplinkMessage);
			}
		}
	}

	@Override
	public String getContentType() {
		// Returns null.
		return null;
	}

}
