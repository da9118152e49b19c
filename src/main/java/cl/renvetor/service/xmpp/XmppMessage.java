/*
 * Holds one chat message: the sender JID as given, that JID with its resource part removed, the
 * body, and an opaque tag that the class stores but never reads.
 */
package cl.renvetor.service.xmpp;

/**
 * Single message
 */
public class XmppMessage {
	
	private String mFullJid;
	private String mJid;
	private String mBody;
	
	private Object mTag;
	
	/**
	 * Creates message with sender jid and message body.
	 * 
	 * @param jid
	 * @param body
	 */
	public XmppMessage(String jid, String body){
		mFullJid = jid;
		mJid = resourceTrimmedJid(jid);
		mBody = body;
	}

	private String resourceTrimmedJid(String jid) {
		int index = jid.lastIndexOf('/');
		if(index >= 0){
			return jid.substring(0, index);
		}
		
		return jid;
	}
	
	public String getJid(){
		return mJid;
	}
	
	public String getFullJid(){
		return mFullJid;
	}
	
	public String getBody(){
		return mBody;
	}
	
	public void setTag(Object tag){
		mTag = tag;
	}
	
	public Object getTag(){
		return mTag;
	}
	
	@Override
	public String toString() {
		return String.format("jid: %s body: %s", mFullJid, mBody);
	}
}
