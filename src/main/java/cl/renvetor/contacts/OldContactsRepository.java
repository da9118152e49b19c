/*
 * Reads, searches and deletes device contacts through the legacy People, Phones and ContactMethods
 * providers, turning rows into AndroidContact objects. Contact keys are the decimal form of the
 * provider row id. androidCache fills a Cache in two passes: first named people, then their phone
 * numbers, then the IM entries. Contact photos come from an ImageRepository keyed by row id, and
 * that repository is cleared whenever contacts change.
 */
package cl.renvetor.contacts;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.Contacts;
import android.provider.Contacts.ContactMethods;
import android.provider.Contacts.People;
import android.provider.Contacts.Phones;

import cl.renvetor.R;
import cl.renvetor.VippieApplication;
import cl.renvetor.util.IImageRepository;
import cl.renvetor.util.ImageRepository;

import com.jalvatra.contacts.Contact;
import com.jalvatra.util.Log;

import java.util.HashMap;

/**
 * Repository implementation using the old Contacts API.
 *
 */
public class OldContactsRepository extends ContactsRepositoryImpl
{
	@Override
	public Uri getAndroidContactsUri()
	{
		return Contacts.People.CONTENT_URI;
	}

	@Override
	protected long getAndroidIdForKey(String key)
	{
		// The key must be a decimal row id, or Long.valueOf throws NumberFormatException.
		return Long.valueOf(key);
	}

	@Override
	protected String getAndroidKeyForId(long id)
	{
		return String.valueOf(id);
	}

	@Override
	protected Contact androidFetch(long id, Contact contact)
	{
		Uri lookupUri = ContentUris.withAppendedId(Contacts.People.CONTENT_URI, id);
		
		// get main name
		Cursor c = resolver.query(
				lookupUri, 
				new String[] { People.NAME }, 
				null, 
				null, 
				null);		
		
		// If the person has no row or no name, the passed contact is returned unchanged, and it
		// may be null.
		if( c.moveToFirst() )
		{
			String name = c.getString(0);
			if (name != null)
			{
				if (contact == null)
				{
					contact = new AndroidContact();
					
					((AndroidContact) contact).setId(id);
				}
				
				((AndroidContact) contact).setDisplayName(name);
				
				// Phones are appended to whatever the contact already holds, so a reused contact
				// keeps its earlier numbers.
				fetchPhoneNumbers(id, contact);
			}
		}
		
		c.close();
		
		return contact;
	}

	private final ImageRepository<Long> mImageRepository;
	private final ImageLoader mImageLoader = new ImageLoader();

	@Override
	public Bitmap getContactPhoto(Contact contact,
			IImageRepository.IImageRepositoryCallback<Long> callback)
	{
		Bitmap result = null;
		
		if (contact != null)
		{
			long id = contact.getId();
		
			// An id of -1 means there is no provider row, so no photo is requested and null is
			// returned.
			if (id != -1L)
			{			
				result = mImageRepository.requestImage(id, callback);
			}
		}
		
		return result;
	}

	private static class ImageLoader implements
			ImageRepository.IImageLoader<Long>
	{

		@Override
		public Bitmap load(Long key)
		{
			Uri uri = ContentUris.withAppendedId(People.CONTENT_URI, key);
			// The placeholder drawable is passed as the default image for people who have no
			// stored photo.
			Bitmap result = Contacts.People.loadContactPhoto(
					VippieApplication.getContext(), 
					uri, 
					R.drawable.ic_list_contact, 
					null);
			return result;
		}
	}

	OldContactsRepository()
	{
		super();
		
		// Field initializers run after super(), so mImageLoader is already set when it is handed
		// over here.
		mImageRepository = new ImageRepository<Long>(mImageLoader);
		
		Log.d("OldContactsRepository instance");
	}

	@Override
	protected long[] fetchByNumber(String scanNumber)
	{
		long[] result;

		String selection = Phones.NUMBER + " LIKE ? OR " + Phones.NUMBER
				+ " LIKE ?";
		// The search matches numbers that start with the digits, with or without a leading plus
		// sign: "5551" matches both "5551234" and "+5551234".
		String[] selectionArgs = new String[] 
		   {
				scanNumber + '%',
				'+' + scanNumber + '%' 
		   };

		String sortOrder = Phones.PERSON_ID;

		Cursor cursor = resolver.query(
				Phones.CONTENT_URI,
				new String[]
				{ Phones.PERSON_ID }, 
				selection, 
				selectionArgs, 
				sortOrder);

		// There is one id per matching phone row, so a person with two matching numbers appears
		// twice, next to each other because of the PERSON_ID sort.
		result = new long[cursor.getCount()];

		for (int i = 0; cursor.moveToNext(); i++)
		{
			result[i] = cursor.getLong(0);
		}

		cursor.close();

		return result;
	}

	@Override
	protected long[] fetchByName(String searchTerm)
	{
		long[] result;

		String selection;
		String[] selectionArgs;

		// An empty or null term selects every person.
		if (isEmptyOrNull(searchTerm))
		{
			selection = null;
			selectionArgs = null;
		} 
		else
		{
			selection = People.NAME + " LIKE ? OR " + People.NAME
					+ " LIKE ?";
			// The search matches a name that starts with the term or a later word that starts with
			// it: "ann" matches "Ann Lee" and "Mary Ann".
			selectionArgs = new String[]
			   {
				searchTerm + '%', 
				"% " + searchTerm + '%' 
			   };
		}

		String sortOrder = People.NAME;

		Cursor cursor = resolver.query(
				People.CONTENT_URI, 
				new String[] { People._ID, People.NAME }, 
				selection, 
				selectionArgs, 
				sortOrder);

		// The array is sized by the row count, so rows skipped for a null name leave zeros at the
		// end.
		result = new long[cursor.getCount()];

		for (int i = 0; cursor.moveToNext();)
		{
			if (cursor.getString(1) != null)
			{
				result[i++] = cursor.getLong(0);
			}
		}

		cursor.close();

		return result;
	}

	@Override
	protected String getAndroidKeyForNumber(String number)
	{
		String result = null;

		// The filter URI lets the provider match the number, and only the person of the first
		// match is used; null means nothing matched.
		Uri contactUri = Uri.withAppendedPath(Phones.CONTENT_FILTER_URL,
				Uri.encode(number));

		Cursor cursor = resolver.query(contactUri,
				new String[]
				{ Phones.PERSON_ID }, null, null, null);

		if (cursor.moveToFirst())
		{
			result = String.valueOf(cursor.getLong(0));
		}

		cursor.close();

		return result;
	}

	@Override
	protected void androidCache(Cache cache)
	{
		Cursor c = resolver.query(People.CONTENT_URI, new String[]
		{ People._ID, People.NAME }, null, null, People.NAME + " asc");

		// Only people with a name are cached, in ascending name order.
		cache.map = new HashMap<Long, Contact>(c.getCount());
		Contact[] contacts = new Contact[c.getCount()];
		
		int i = 0;
		
		while (c.moveToNext())
		{
			long id = c.getLong(0);

			String name = c.getString(1);
			
			if( name != null )
			{
				Contact contact = new AndroidContact();
				
				((AndroidContact) contact).setId(id);
				((AndroidContact) contact).setDisplayName(name);
	
				contacts[i++] = contact;
				cache.map.put(contact.getId(), contact);
			}
		}

		// Without this trim, the array would end with null slots, one for each skipped unnamed
		// person.
		if( i == c.getCount() )
		{
			// there was no null names
			cache.contacts = contacts;
		}
		else
		{
			// contacts without name were found
			// so the contacts array is bigger than necessary
			cache.contacts = new Contact[i];
			System.arraycopy(contacts, 0, cache.contacts, 0, i);
		}

		c.close();

		c = resolver
				.query(
						Phones.CONTENT_URI, 
						new String[] 
						   {	
								Phones.PERSON_ID,
								Phones.NUMBER,
								Phones.TYPE
						   },
						null, 
						null,
						Phones.PERSON_ID);

		// Rows are sorted by PERSON_ID, so the map lookup runs only when the id changes. Numbers
		// of unnamed people find no entry and are dropped.
		Contact contact = null;

		while (c.moveToNext())
		{
			long id = c.getLong(0);

			if ((contact == null) || (contact.getId() != id))
			{
				contact = cache.map.get(id);
			}
			
			if (contact != null)
			{
				AndroidContact.addPhone(
						(AndroidContact) contact, 
						c.getString(1), 
						translatePhoneType(c.getInt(2)));
			}
		}

		c.close();
		
		// The IM entries can only be added after the map above exists, because they are looked up
		// in it.
		fetchImNumbers(cache);
	}

	private void fetchImNumbers(Cache cache)
	{
		String selection = ContactMethods.AUX_DATA + " LIKE ?";
				
		String[] selectionArgs = new String[] 
		   {
				"%pre:7%"				
		   };
	
		Cursor c = null;
		
		// A failure here is only logged and the cursor is still closed, so the names and phones
		// already cached are kept.
		try
		{
			c = resolver
			.query(
					ContactMethods.CONTENT_URI, 
					new String[] 
					   {	
							ContactMethods.PERSON_ID,
							ContactMethods.DATA
					   },
					selection, 
					selectionArgs,
					null);
			
			Contact contact = null;
	
			while (c.moveToNext())
			{
				long id = c.getLong(c.getColumnIndex(ContactMethods.PERSON_ID));
	
				if ((contact == null) || (contact.getId() != id))
				{
					// No sort order is requested, so rows for one person need not be next to each
					// other. The lookup then simply repeats, and the result stays correct.
					contact = cache.map.get(id);
				}
	
				if (contact != null)
				{
					// only the jabber protocol is handled here
					
					AndroidContact.addPhone(
							(AndroidContact) contact, 
							c.getString(c.getColumnIndex(ContactMethods.DATA)), 
							translateProtocolType(ContactMethods.PROTOCOL_JABBER));
				}
			}
		}
		catch(Exception e)
		{
			Log.e(e);
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
		}
	}
	
	private int translateProtocolType(int protocolType)
	{
		// Every protocol maps to -1, whatever is passed in.
		return -1;
	}

	private int translatePhoneType(int type)
	{
		// Home maps to 2, mobile to 3 and work to 4. Any other type stays -1.
		int result = -1;

		switch (type)
		{
		case Phones.TYPE_HOME:
			result = 2;
			break;
		case Phones.TYPE_MOBILE:
			result = 3;
			break;
		case Phones.TYPE_WORK:
			result = 4;
			break;
		}

		return result;
	}

	@Override
	public long getLastId()
	{
		long result = -1L;
		
		Cursor c = resolver.query(getAndroidContactsUri(), 
				new String[] { People._ID }, null, null, People._ID);
		
		// Rows are sorted by ascending _ID, so the last row holds the highest id. An empty table
		// gives -1.
		if (c.moveToLast())
		{
			result = c.getLong(0);
		}
		
		c.close();
		
		return result;
	}

	@Override
	public boolean delete(Contact contact)
	{
		int deleted = resolver.delete(
					People.CONTENT_URI,
					People._ID + "=?",
					new String[] { String.valueOf(contact.getId()) }
				);
		
		Log.v(String.format("Contact %s removed: %b", contact.getDisplayName(), deleted > 0));
		
		// The result is true when at least one row matched the contact's id.
		return deleted > 0;
	}
	
	private void fetchPhoneNumbers(long id, Contact contact)
	{
		ContentResolver r = VippieApplication.getContentResolverStatic();
		
		// get phone numbers
		Cursor c = r.query(Phones.CONTENT_URI, 
						   new String[] { 
								Phones.NUMBER, 
								Phones.TYPE 
								},
						   Phones.PERSON_ID + " = " + id, 
						   null, Phones.TYPE);		

		while(c.moveToNext())
		{
			AndroidContact.addPhone((AndroidContact) contact, 
							  c.getString(0), 
							  translatePhoneType(c.getInt(1)) );
		}

		c.close();
	}

	@Override
	public String getIntentInsertIdentifier(String identifier)
	{
		String result;
		
		// Only the three known identifiers map to People columns. Anything else, null included,
		// throws.
		if( "intent_insert_name".equals(identifier) )
			result = Contacts.People.NAME;
		else if( "intent_insert_im_protocol".equals(identifier) )
			result = Contacts.People.IM_PROTOCOL;
		else if( "intent_insert_im_handle".equals(identifier) )
			result = Contacts.People.IM_HANDLE;
		else
			throw new IllegalArgumentException();
		
		return result;
	}

	@Override
	public int getCommonDataKindsValues(String identifier)
	{
		int result;
		
		if( "im_protocol_jabber".equals(identifier) )
			result = Contacts.ContactMethods.PROTOCOL_JABBER;
		else
			throw new IllegalArgumentException();
		
		return result;
	}

	@Override
	protected void onContactsChanged()
	{
		// Cached photos are dropped before listeners run, so a reload cannot return a stale bitmap
		// for a changed contact.
		mImageRepository.clear();
		
		super.onContactsChanged();
	}
}
