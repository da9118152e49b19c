/*
 * Reads contacts from the Android ContactsContract provider and supplies the hooks the base
 * repository uses for lookups, single fetches and the full cache. The cache is built in three
 * ordered passes. First, contacts sorted by display name go into the id and lookup-key maps. Then
 * phone numbers and finally Jabber IM handles are attached through the id map. Contact photos load
 * on demand through an ImageRepository keyed by contact id, which is cleared whenever contacts
 * change.
 */
package cl.renvetor.contacts;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Intents.Insert;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract.RawContacts;

import cl.renvetor.VippieApplication;
import cl.renvetor.util.IImageRepository;
import cl.renvetor.util.ImageRepository;

import com.jalvatra.contacts.Contact;
import com.jalvatra.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class NewContactsRepository extends ContactsRepositoryImpl {

    /**
     * Declared before mImageRepository because field initializers run in textual order and the
     * repository takes this loader.
     */
    private final ImageLoader mImageLoader = new ImageLoader();
    private final ImageRepository<Long> mImageRepository = new ImageRepository<Long>(mImageLoader);

    NewContactsRepository() {
        super();

        Log.d("NewContactsRepository instance");
    }

    public Uri getAndroidContactsUri() {
        return ContactsContract.Contacts.CONTENT_URI;
    }

    /**
     * Resolves a lookup key through CONTENT_LOOKUP_URI; returns -1 when no contact matches, which
     * the base class treats as deleted.
     */
    protected long getAndroidIdForKey(String key) {
        long result = -1L;
        Uri lookupUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, key);
        Cursor c = resolver.query(lookupUri, new String[] {
            ContactsContract.Contacts._ID}, null, null, null);

        if (c.moveToFirst()) {
            result = c.getLong(0);
        }

        c.close();
        return result;
    }

    /**
     * Returns null when no contact has this id.
     */
    protected String getAndroidKeyForId(long id) {
        String result = null;
        Uri lookupUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
        Cursor c = resolver.query(lookupUri, new String[] {
            ContactsContract.Contacts.LOOKUP_KEY}, null, null, null);

        if (c.moveToFirst()) {
            result = c.getString(0);
        }

        c.close();
        return result;
    }

    /**
     * Fills the given contact, or creates one only if the row exists. When the id is unknown, the
     * passed contact, possibly null, is returned unchanged. Phone numbers are queried only when
     * HAS_PHONE_NUMBER is nonzero.
     */
    protected Contact androidFetch(long id, Contact contact) {
        Uri lookupUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
        Cursor c = resolver.query(lookupUri, new String[] {
            Contacts.DISPLAY_NAME, Contacts.HAS_PHONE_NUMBER}, null, null, null);

        if (c.moveToFirst()) {
            if (contact == null) {
                contact = new AndroidContact();
                ((AndroidContact) contact).setId(id);
            }

            ((AndroidContact) contact).setDisplayName(c.getString(0));

            if (c.getInt(1) != 0) {
                fetchPhoneNumbers(id, contact);
            }
        }

        c.close();

        return contact;
    }

    /**
     * A null contact or an id of -1 gives null without asking the image repository; otherwise the
     * repository's result and callback handling apply.
     */
    public Bitmap getContactPhoto(Contact contact, IImageRepository.IImageRepositoryCallback<Long> callback) {
        if (contact == null) {
            return null;
        }

        Bitmap bitmap = null;
        long id = contact.getId();

        if (id != -1L) {
            bitmap = mImageRepository.requestImage(id, callback);
        }

        return bitmap;
    }

    /**
     * Prefix match on stored numbers, with or without a leading plus: "555" matches "5551234" and
     * "+5551234". Ids come sorted, one per matching phone row, so a contact with two matching
     * numbers appears twice.
     */
    public long[] fetchByNumber(String number) {
        String selection = CommonDataKinds.Phone.NUMBER + " LIKE ? OR " + CommonDataKinds.Phone.NUMBER + " LIKE ?";
        String[] selectionArgs = new String[] {
            number + "%",
            "+" + number + "%"};
        Cursor c = resolver.query(CommonDataKinds.Phone.CONTENT_URI, new String[] {
            CommonDataKinds.Phone.CONTACT_ID}, selection, selectionArgs,
            CommonDataKinds.Phone.CONTACT_ID);

        // Sized by the row count so the loop fills it exactly.
        long[] result = new long[c.getCount()];
        int index = 0;
        while (c.moveToNext()) {
            result[index++] = c.getLong(0);
        }

        c.close();
        return result;
    }

    /**
     * A null or empty name selects every contact. Otherwise the name must start the display name
     * or follow a space: "an" matches "Ann Lee" and "Lee Anna". Ids are ordered by display name.
     */
    public long[] fetchByName(String name) {
        String selection = null;
        String[] selectionArgs = null;

        if (!isEmptyOrNull(name)) {
            selection = Contacts.DISPLAY_NAME + " LIKE ? OR " + Contacts.DISPLAY_NAME + " LIKE ?";
            selectionArgs = new String[] {
                name + "%",
                "% " + name + "%"};
        }

        Cursor c = resolver.query(Contacts.CONTENT_URI, new String[] {
            Contacts._ID}, selection, selectionArgs, Contacts.DISPLAY_NAME);

        long[] result = new long[c.getCount()];
        int index = 0;
        while (c.moveToNext()) {
            result[index++] = c.getLong(0);
        }

        c.close();
        return result;
    }

    /**
     * Queries the provider's PhoneLookup filter with the number URI-encoded. It returns the lookup
     * key of the first match, or null when nothing matches or the query gives no cursor.
     */
    public String getAndroidKeyForNumber(String number) {
        String result = null;
        Uri contactUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor c = resolver.query(contactUri, new String[] {
            ContactsContract.Contacts.LOOKUP_KEY}, null, null, null);

        // sometimes query returns null
        if ((c != null) && c.moveToFirst()) {
            result = c.getString(0);
        }

        if (c != null) {
            c.close();
        }
        return result;
    }

    /**
     * The selection embeds only the numeric id; numbers are added in TYPE order, with types mapped
     * by translatePhoneType.
     */
    protected void fetchPhoneNumbers(long id, Contact contact) {
        String select = Phone.CONTACT_ID + " = " + id;

        Cursor phones = VippieApplication.getContentResolverStatic().query(Phone.CONTENT_URI,
                new String[] {
            Phone.NUMBER, Phone.TYPE}, select, null, Phone.TYPE);

        while (phones.moveToNext()) {
            AndroidContact.addPhone((AndroidContact) contact, phones.getString(0),
                    translatePhoneType(phones.getInt(1)));
        }

        phones.close();
    }

    /**
     * Maps provider phone types to the app's codes: home 2, mobile 3, work 4, anything else -1.
     */
    private int translatePhoneType(int type) {
        switch (type) {
        case Phone.TYPE_HOME:
            type = 2;
            break;
        case Phone.TYPE_MOBILE:
            type = 3;
            break;
        case Phone.TYPE_WORK:
            type = 4;
            break;
        default:
            type = -1;
            break;
        }

        return type;
    }

    /**
     * Must create cache.map before the phone and IM passes, which attach numbers by contact id.
     */
    protected void androidCache(Cache cache) {
        Cursor cursor = null;
        // contacts
        cursor = resolver.query(Contacts.CONTENT_URI, new String[] {
            Contacts._ID, Contacts.DISPLAY_NAME, ContactsContract.Contacts.LOOKUP_KEY}, null, null,
            Contacts.DISPLAY_NAME + " ASC");

        int index = 0;
        // A capacity of twice the row count keeps the maps from resizing while they fill.
        cache.map = new HashMap<Long, Contact>(cursor.getCount() * 2);
        cache.lookupMap = new HashMap<String, Contact>(cursor.getCount() * 2);
        // Filled in display-name order, which is the order fetch() returns.
        cache.contacts = new Contact[cursor.getCount()];

        while (cursor.moveToNext()) {
            Contact contact = new AndroidContact();
            // 0 = id
            ((AndroidContact) contact).setId(cursor.getLong(0));
            // 1 = display name
            ((AndroidContact) contact).setDisplayName(cursor.getString(1));
            // 2 = lookup key
            String lookupKey = cursor.getString(2);

            // Each contact goes into the array and both maps, so later passes and localCache reach
            // the same object.
            cache.contacts[index++] = contact;
            cache.lookupMap.put(lookupKey, contact);
            cache.map.put(contact.getId(), contact);
        }
        cursor.close();

        // phones
        cursor = resolver.query(CommonDataKinds.Phone.CONTENT_URI, new String[] {
            CommonDataKinds.Phone.CONTACT_ID, CommonDataKinds.Phone.NUMBER, CommonDataKinds.Phone.TYPE}, null,
            null, CommonDataKinds.Phone.CONTACT_ID + ", " + CommonDataKinds.Phone.TYPE);

        // Rows arrive sorted by contact id, then type, so a contact's rows are consecutive and
        // previousType can reset whenever the id changes.
        Contact contact = null;
        long contactId;
        int previousType = -1;

        while (cursor.moveToNext()) {
            contactId = cursor.getLong(0);
            if ((contact == null) || (contact.getId() != contactId)) {
                contact = cache.map.get(contactId);
                previousType = -1;
            }

            // Phones of contacts absent from the map are skipped.
            if (contact != null) {
                int type = cursor.getInt(2);
                // Only the first number of each type is kept: a contact with two mobile numbers
                // gets only the first one the query returns.
                if (previousType != type) {
                    String number = cursor.getString(1);

                    int contactType = translatePhoneType(type);
                    
                    AndroidContact.addPhone((AndroidContact) contact, number, contactType);
                    previousType = type;
                }
            }
        }
        cursor.close();

        // instant msgs
        fetchImNumbers(cache);
    }

    /**
     * Adds each contact's Jabber IM handles as phones. Any failure is logged and the cache keeps
     * what was added so far; the cursor is closed either way.
     */
    private void fetchImNumbers(Cache cache) {
        Cursor cursor = null;
        String selection = ContactsContract.Data.MIMETYPE + " = ? AND " + CommonDataKinds.Im.PROTOCOL + " = ?";
        String[] selectionArgs = new String[] {
            CommonDataKinds.Im.CONTENT_ITEM_TYPE,
            String.valueOf(CommonDataKinds.Im.PROTOCOL_JABBER)};
        try {
            cursor = resolver.query(ContactsContract.Data.CONTENT_URI,
                    new String[] {
                        CommonDataKinds.Im.CONTACT_ID, CommonDataKinds.Im.DATA, CommonDataKinds.Im.PROTOCOL}, selection,
                    selectionArgs, CommonDataKinds.Im.CONTACT_ID + ", " + CommonDataKinds.Im.PROTOCOL);

            Contact contact = null;
            long contactId;

            while (cursor.moveToNext()) {
                contactId = cursor.getLong(0);
                // Rows are sorted by contact id, so the map is consulted only when the id changes.
                if ((contact == null) || (contact.getId() != contactId)) {
                    contact = cache.map.get(contactId);
                }

                if (contact != null) {
                    String number = cursor.getString(1);
                    int type = cursor.getInt(2);

                    int contactType = translateProtocolType(type);

                    AndroidContact.addPhone((AndroidContact) contact, number, contactType);
                }
            }
        } catch (Exception e) {
            Log.e(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Every protocol, Jabber included, maps to -1.
     */
    private int translateProtocolType(int type) {
        switch (type) {
        case CommonDataKinds.Im.PROTOCOL_JABBER:
            type = -1;
            break;

        default:
            type = -1;
            break;
        }

        return type;
    }

    /**
     * Returns the id of the last row in the provider's default order, or -1 when there are no
     * contacts.
     */
    public long getLastId() {
        long result = -1L;
        Cursor cursor = resolver.query(getAndroidContactsUri(), new String[] {Contacts._ID}, null, null, null);
        if (cursor.moveToLast()) {
            result = cursor.getLong(0);
        }

        cursor.close();
        return result;
    }

    /**
     * Deletes every raw contact whose display name equals this contact's, so all raw contacts
     * sharing that name go; returns false if the batch fails.
     */
    public boolean delete(Contact contact) {
        final String deleteWhere = Contacts.DISPLAY_NAME + " = ? ";
        final String[] deleteWhereParams = new String[] {
            contact.getDisplayName()};

        final ArrayList<ContentProviderOperation> deleteOps = new ArrayList<ContentProviderOperation>();
        deleteOps.add(ContentProviderOperation.newDelete(RawContacts.CONTENT_URI)
                .withSelection(deleteWhere, deleteWhereParams).build());
        try {
            resolver.applyBatch(ContactsContract.AUTHORITY, deleteOps);
        } catch (OperationApplicationException e) {
            Log.e("Cannot remove contact" + contact.getDisplayName(), e);
            return false;
        } catch (RemoteException e) {
            Log.e("Cannot remove contact" + contact.getDisplayName(), e);
            return false;
        }

        Log.v(String.format("Contact %s(%d) removed", contact.getDisplayName(), contact.getId()));
        return true;
    }

    /**
     * Maps the app's identifier names to ContactsContract insert-intent extras; any other name
     * throws IllegalArgumentException.
     */
    public String getIntentInsertIdentifier(String identifier) {
        if ("intent_insert_name".equals(identifier)) {
            identifier = Insert.NAME;
        } else if ("intent_insert_im_protocol".equals(identifier)) {
            identifier = Insert.IM_PROTOCOL;
        } else if ("intent_insert_im_handle".equals(identifier)) {
            identifier = Insert.IM_HANDLE;
        } else {
            throw new IllegalArgumentException();
        }

        return identifier;
    }

    /**
     * Only "im_protocol_jabber" is accepted; anything else throws.
     */
    public int getCommonDataKindsValues(String identifier) {
        if (!"im_protocol_jabber".equals(identifier)) {
            throw new IllegalArgumentException();
        }

        return CommonDataKinds.Im.PROTOCOL_JABBER;
    }
    
    /**
     * Drops cached photos before listeners are told, so redraws load current photos.
     */
    protected void onContactsChanged(){
        mImageRepository.clear();
        super.onContactsChanged();
    }
    
    /**
     * Reads a contact's photo stream from the provider and decodes it; no stream gives null, and a
     * failure closing the stream is only logged.
     */
    private static class ImageLoader implements ImageRepository.IImageLoader<Long> {

        public Bitmap load(Long key) {
            long id = key.longValue();
            Bitmap bitmap;

            Uri contactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, id);
            InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(
                    VippieApplication.getContentResolverStatic(), contactUri);

            if (input != null) {
                bitmap = BitmapFactory.decodeStream(input);
                try {
                    input.close();
                } catch (IOException e) {
                    Log.w(e);
                }
            } else {
                bitmap = null;
            }

            return bitmap;
        }
    }
}
