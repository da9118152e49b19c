/*
 * Contract for a contact store with an open and close lifecycle and an optional cache, lookups by
 * id or by number with a reload flag, photo loading that takes an image repository callback keyed
 * by Long, and Intents for viewing, editing, adding and picking contacts. Changes are announced
 * through ContactsChangeListener, and the string constants name an IM protocol and insert-Intent
 * fields.
 */
package com.jalvatra.contacts;

import android.content.Intent;
import android.graphics.Bitmap;

import cl.renvetor.util.IImageRepository;

public interface ContactsRepository {

	public final static String IM_PROTOCOL_JABBER = "im_protocol_jabber";

	public final static String INTENT_INSERT_NAME = "intent_insert_name";
	public final static String INTENT_INSERT_IM_HANDLE = "intent_insert_im_handle";
	public final static String INTENT_INSERT_IM_PROTOCOL = "intent_insert_im_protocol";

	public interface ContactsChangeListener {
		public void onContacsChanged();
	}

	public void open();

	public void close();

	public void clearCache();

	public void cache();

	public boolean isCached();

	public boolean delete(Contact c);

	public Contact fetch(long id, boolean reload);

	public Contact fetch(String number, boolean reload);

	public Contact[] fetch();

	public Bitmap getContactPhoto(Contact c,
			IImageRepository.IImageRepositoryCallback<Long> callback);

	public void saveContact(Contact contact);

	public Contact getLastAddedContact();

	public Intent requestView(Contact contact);

	public Intent requestEdit(Contact contact);

	public Intent requestAddNew();

	public Intent requestPick();

	public void registerListener(ContactsChangeListener l);

	public void unregisterListener(ContactsChangeListener l);

	public int getCommonDataKindsValues(String id);

	public String getIntentInsertIdentifier(String name);

}
