/*
 * Base for roster contacts whose identity is the bare JID alone. Equality and hash code both come
 * from getJid(), so two entries with the same JID are equal whatever their names.
 */
package cl.renvetor.service.xmpp;

/**
 * Roster contacts entry.
 *
 */
public abstract class XmppRosterEntry {

	public static final int STATUS_SUBSCRIPTION_PENDING = 1;
	public static final int STATUS_UNSUBSCRIPTION_PENDING = 2;
	
	public abstract String getJid(); // barejid
	public abstract String getName();

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Subclasses must return a non-null JID, or hashing and equals throw NullPointerException.
		return getJid().hashCode();
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object o) {
		if (o == this)
			return true;
		else if (o == null || !(o instanceof XmppRosterEntry))
			return false;

		XmppRosterEntry entry = (XmppRosterEntry) o;		
		return entry.getJid().equals(getJid());
	}
}
