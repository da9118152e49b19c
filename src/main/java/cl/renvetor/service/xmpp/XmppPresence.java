package cl.renvetor.service.xmpp;

import cl.renvetor.R;

/**
 * Presence for one entity.  
 *
 */
public class XmppPresence {
	
	/**
	 * Returns a drawable which can be used to represent that particular presence.
	 * @param presence one of PRESENCE_* constants
	 * @return drawable
	 */
	public static int getIconForPresence(int presence) {
		// Unavailable shares the away icon. Unknown and any value not listed here fall through to
		// the empty-status icon.
		switch (presence) {
		case XmppPresence.PRESENCE_AVAILABLE:
		case XmppPresence.PRESENCE_FREE_TO_CHAT:
			return R.drawable.ic_list_contact_online;
		case XmppPresence.PRESENCE_AWAY:
		case XmppPresence.PRESENCE_UNAVAILABLE:
		case XmppPresence.PRESENCE_AWAY_FOR_LONG_TIME:
			return R.drawable.ic_list_contact_away;
		case XmppPresence.PRESENCE_DO_NOT_DISTURB:
			return R.drawable.ic_list_contact_dnd;
		case XmppPresence.PRESENCE_UNKNOWN:
		default:
			return R.drawable.ic_list_contact_status_empty;
		}
	}


	/**
	 * These are fixed codes, not a ranking: AWAY is 3 but UNAVAILABLE is 7. Compare them only by
	 * equality.
	 */
	public static final int PRESENCE_UNKNOWN = -1;
	public static final int PRESENCE_AVAILABLE = 2;
	public static final int PRESENCE_FREE_TO_CHAT = 4;
	public static final int PRESENCE_AWAY = 3;
	public static final int PRESENCE_AWAY_FOR_LONG_TIME = 6;
	public static final int PRESENCE_DO_NOT_DISTURB = 5;
	public static final int PRESENCE_UNAVAILABLE = 7;
	
	private String mJid;
	private String mFullJid;
	private String mPresenceStatus;
	private int mPresence;

	/**
	 * Creates presence object for an entity identified by {@code jid}
	 * @param jid full jid of an entity
	 * @param presence XMPP defined value
	 * @param presenceStatus message attached to the presence
	 */
	public XmppPresence(String jid, int presence, String presenceStatus) {
		mFullJid = jid;
		// Bare jid, cut at the last '/' as in resourceTrimmedJid.
		mJid = resourceTrimmedJid(jid);
		mPresence = presence;
		mPresenceStatus = presenceStatus;
	}
	
	private String resourceTrimmedJid(String jid) {
		int index = jid.lastIndexOf('/');
		if(index >= 0){
			return jid.substring(0, index);
		}
		
		return jid;
	}
	
	/**
	 * @return barejid of the entity
	 */
	public String getJid(){
		return mJid;
	}
	
	public String getFullJid(){
		return mFullJid;
	}

	public int getPresence(){
		return mPresence;
	}

	public String getPresenceStatus(){
		return mPresenceStatus;
	}
	
	@Override
	public String toString() {
		return String.format("jid: %s presence: %d status: %s", mFullJid, mPresence, mPresenceStatus);
	}
	
	/**
	 * Only subclasses and classes in this package can change presence after construction.
	 */
	protected void setPresence(int presence){
		this.mPresence = presence;
	}
	
	protected void setPresenceStatus(String message){
		this.mPresenceStatus = message;
	}
}
