package cl.renvetor.service.xmpp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * View of the XMPP contacts list, called roster.
 * 
 */
public class XmppRoster {

	/**
	 * mEntries is guarded by mLock. The listener set is copy-on-write, so listeners are iterated
	 * without the lock and may add or remove themselves during a notification.
	 */
	protected final ArrayList<XmppRosterEntry>mEntries;
	protected final CopyOnWriteArraySet<IXmppRosterListener> mListeners;
	protected final Object mLock;
	
	/**
	 * Creates roster object.
	 */
	public XmppRoster(){
		mEntries = new ArrayList<XmppRosterEntry>(50);
		mListeners = new CopyOnWriteArraySet<IXmppRosterListener>();
		mLock = new Object();
	}
	
	/**
	 * Adds entry to the roster.
	 * 
	 * @param entry
	 * @throws XmppException
	 */
	protected void addEntry(XmppRosterEntry entry) throws XmppException {
		synchronized (mLock) {
			mEntries.add(entry);
		}
	}

	/**
	 * Returns one of the entries on the roster. Due to way the roster is stored index may change
	 * between calls of this function.
	 * 
	 * @param index index of entry, from 0 to number of entries - 1
	 * @return entry on the roster
	 */
	public XmppRosterEntry getEntry(int index) {	
		// Each call takes the lock separately, so an index read from size() can be stale by now
		// and throw IndexOutOfBoundsException.
		synchronized (mLock) {
			return mEntries.get(index);	
		}
	}
	
	/**
	 * Returns number of entries in roster.
	 * 
	 * @return number of entries
	 */
	public int size(){		
		synchronized (mLock) {
			return mEntries.size();	
		}
	}
	
	/**
	 * Adds roster listener.
	 * 
	 * @param listener
	 */
	public void addRosterListener(IXmppRosterListener listener){
		mListeners.add(listener);
	}
	
	/**
	 * Removes roster listener.
	 * 
	 * @param listener
	 */
	public void removeRosterListener(IXmppRosterListener listener){
		mListeners.remove(listener);
	}
	
	/**
	 * Gets presence for specified jid; unknown by default.
	 * 
	 * @param jid
	 * @return
	 */
	public XmppPresence getPresence(String jid){
		// Always builds a new unknown presence with an empty status; stored entries are never
		// consulted.
		return new XmppPresence(jid, XmppPresence.PRESENCE_UNKNOWN, "");
	}
	
	/* ROSTER ENTRY */	
			
	/**
	 * Notifies interested that new roster entries have been received.
	 * 
	 * @param entries
	 */
	protected void onEntriesAdded(Collection<XmppRosterEntry> entries) {		
		// Listeners run only after the lock is released, so other threads are not blocked while
		// listener code runs.
		synchronized (mLock) {
			// No duplicate check, so the same jid can end up listed twice.
			mEntries.addAll(entries);	
		}
		
		for(IXmppRosterListener listener:mListeners){
			listener.onEntriesAdded(this, entries);
		}
	}

	/**
	 * Notifies interested that roster entries have been deleted.
	 * 
	 * @param entries
	 */
	protected void onEntriesDeleted(Collection<String> entries) {
		synchronized (mLock) {
			for(String jid:entries){
				// Removes every entry with an exactly equal jid, duplicates included. A jid that
				// still has a resource part matches nothing.
				Iterator<XmppRosterEntry> iter = mEntries.iterator();
				while(iter.hasNext()){
					XmppRosterEntry entry = iter.next();
					if(entry.getJid().equals(jid)){
						iter.remove();
					}
				}
			}			
		}
		
		for(IXmppRosterListener listener:mListeners){
			listener.onEntriesDeleted(this, entries);
		}
	}

	/**
	 * Notifies interested that roster entries have been updated.
	 * 
	 * @param entries
	 */
	protected void onEntriesUpdated(Collection<XmppRosterEntry> entries) {
		
		synchronized (mLock) {			
			for(XmppRosterEntry entry: entries){
				// Matches by equals, which compares jid only. Updates with no matching entry are
				// dropped, not added.
				for(int i=0; i<mEntries.size(); i++){
					XmppRosterEntry en = mEntries.get(i);
					if(entry.equals(en)){
						mEntries.set(i, entry);
					}
				}
			}
		}
		
		for(IXmppRosterListener listener:mListeners){
			listener.onEntriesUpdated(this, entries);
		}
	}
	
	/**
	 * Notifies about new presence of an contact.
	 * 
	 * @param presence
	 */
	protected void onPresenceChanged(XmppPresence presence){
		// The presence is only forwarded to listeners, never stored in the roster.
		for(IXmppRosterListener listener:mListeners){
			listener.onPresenceChanged(this, presence);
		}
	}
}
