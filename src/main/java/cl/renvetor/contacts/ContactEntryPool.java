/*
 * Recycles contact list entries keyed by their concrete class. releaseEntries queues each entry
 * under entry.getClass(). Each request overload polls the queue for RegularContactEntry or
 * XmppContactEntry. It rebinds a pooled entry to the new contact, or builds a new one when the
 * queue is empty. The public methods are synchronized on the pool, so release and request can come
 * from different threads.
 */
package cl.renvetor.contacts;

import cl.renvetor.service.xmpp.XmppContact;

import com.jalvatra.contacts.Contact;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

public class ContactEntryPool {

	private final HashMap<Class<? extends ContactEntry>, Queue<ContactEntry>> mFree = new HashMap<Class<? extends ContactEntry>, Queue<ContactEntry>>();
	
	public ContactEntryPool() {
	}
	
	public synchronized ContactEntry request(Contact regular, IRegularContactEntryHandler handler) {
		
		// A reused entry keeps the handler it was first built with; the handler argument is used
		// only when a new entry is constructed.
		RegularContactEntry ce = (RegularContactEntry)getFromMap(mFree, RegularContactEntry.class);
		
		if(ce != null) {
			ce.setContact(regular);
		} else {
			ce = new RegularContactEntry(regular, handler);
		}
		
		return ce;
	}

	public synchronized ContactEntry request(XmppContact customContact, IXmppContactEntryHandler handler) {
		
		XmppContactEntry xmppEntry = (XmppContactEntry)getFromMap(mFree, XmppContactEntry.class);
		if(xmppEntry != null) {
			xmppEntry.setContact(customContact);
		} else {
			xmppEntry = new XmppContactEntry(customContact, handler);
		}
		
		return xmppEntry;
	}
	
	public synchronized void releaseEntries(ContactEntry[] entries) {
		if(entries != null) {
			for (ContactEntry entry : entries) {
				// Entries are keyed by runtime class, so an entry comes back only from the request
				// overload matching its exact class.
				addToMap(mFree, entry);
			}
		}
	}

	private void addToMap(Map<Class<? extends ContactEntry>, Queue<ContactEntry>> map, ContactEntry entry) {
		Queue<ContactEntry> list = requestQueue(map, entry.getClass());
		list.offer(entry);
	}

	private ContactEntry getFromMap(Map<Class<? extends ContactEntry>, Queue<ContactEntry>> map, Class<? extends ContactEntry> clazz) {
		Queue<ContactEntry> list = requestQueue(map, clazz);
		return list.poll();
	}
	
	/**
	 * Queues are created on first use, so polling a class never seen before returns null and leads
	 * to a new entry.
	 */
	private Queue<ContactEntry> requestQueue(Map<Class<? extends ContactEntry>, Queue<ContactEntry>> map, Class<? extends ContactEntry> clazz) {
		Queue<ContactEntry> list = map.get(clazz);
		if(list == null) {
			list = new LinkedList<ContactEntry>();
			map.put(clazz, list);
		}
		return list;
	}
}
