/*
 * Merges contacts that subclasses read from the platform contacts provider with the app's own SIP
 * data. A local SQLite table "contacts" maps each Android lookup key to a SIP login, a SIP number
 * and a favorite flag, and reads lay that row over the provider contact. One lazily built Cache
 * holds all contacts: androidCache fills it first, then localCache. The cache is dropped on
 * provider changes or saves, before listeners are notified. getInstance picks the subclass by API
 * level and shares one instance until close().
 */
package cl.renvetor.contacts;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;

import cl.renvetor.VippieApplication;
import cl.renvetor.VippieDatabase;
import cl.renvetor.util.IImageRepository;
import cl.renvetor.util.StringUtils;
import cl.renvetor.util.VersionManager;

import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.ContactsRepository;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

public abstract class ContactsRepositoryImpl implements ContactsRepository {

    /**
     * Column order must match the INDEX_ constants below, since rows are read by position.
     */
    private static final String[] localProjection = new String[] {
        "key",
        "sip_login",
        "sip_number",
        "sip_is_favorite",};

    private static final int //
        INDEX_KEY = 0, //
        INDEX_LOGIN = 1, //
        INDEX_NUMBER = 2, //
        INDEX_IS_FAVORITE = 3;

    /**
     * Still null while the first instance is being constructed, which lets open() run from the
     * constructor; close() resets it so the next getInstance builds a new repository.
     */
    private static ContactsRepositoryImpl sInstance;
    
    protected ContentResolver resolver;
    private ContactsContentObserver mObserver;

    private SQLiteDatabase mDb;

    /**
     * Filled by cache() and emptied by clearCache(), both under this instance's lock.
     */
    private Cache sCache = new Cache();
    /**
     * Copy-on-write lets onContactsChanged iterate while other threads register or unregister
     * listeners, and adding the same listener twice keeps one entry.
     */
    private CopyOnWriteArraySet<ContactsChangeListener> mListeners = new CopyOnWriteArraySet<ContactsChangeListener>();
    
    protected ContactsRepositoryImpl() {
        open();
    }

    /**
     * The class lock makes concurrent first calls create only one instance; API level 5 and up
     * gets NewContactsRepository.
     */
    public static ContactsRepositoryImpl getInstance() {
        synchronized (ContactsRepositoryImpl.class) {
            if (sInstance == null) {
                if (VersionManager.getApiLevel() >= 5) {
                    sInstance = new NewContactsRepository();
                } else {
                    sInstance = new OldContactsRepository();
                }
            }
        }

        return sInstance;
    }
    
    public void registerListener(ContactsChangeListener listener){
        mListeners.add(listener);
    }
    
    public void unregisterListener(ContactsChangeListener listener){
        mListeners.remove(listener);
    }

    /**
     * Runs only while sInstance is null, i.e. during the first construction or after close(); the
     * observer also fires for descendant URIs of the contacts URI.
     */
    public void open() {
        if (sInstance == null) {
            resolver = VippieApplication.getContentResolverStatic();
            mObserver = new ContactsContentObserver(null);
            resolver.registerContentObserver(getAndroidContactsUri(), true, mObserver);
            mDb = VippieDatabase.getDatabase();
            clearCache();
        }
    }

    /**
     * An unregister failure is logged so the fields below are still cleared.
     */
    public void close() {
        try {
            resolver.unregisterContentObserver(mObserver);
        } catch (Exception e) {
            Log.e(e);
        }

        clearCache();
        mObserver = null;
        resolver = null;
        mDb = null;
        sInstance = null;
    }

    /**
     * Updates the local row for the contact's lookup key or inserts one, then drops the cache and
     * notifies listeners so the next fetch() sees the saved data.
     */
    public void saveContact(Contact contact) {
        boolean changed = true;
        String key = getAndroidKeyForId(contact.getId());
        boolean exists = localExists(key);
        if (exists) {
            localUpdate(key, contact);
        } else {
            localInsert(key, contact);
        }

        if (changed) {
            clearCache();
            onContactsChanged();
        }
    }

    /**
     * Appends the id to the contacts URI, e.g. id 42 gives ".../42", for the contacts app to show.
     */
    public Intent requestView(Contact contact) {
        Uri uri = ContentUris.withAppendedId(getAndroidContactsUri(), contact.getId());
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    public Intent requestEdit(Contact contact) {
        Uri uri = ContentUris.withAppendedId(getAndroidContactsUri(), contact.getId());
        return new Intent(Intent.ACTION_EDIT, uri);
    }

    public Intent requestAddNew() {
        return new Intent(Intent.ACTION_INSERT, getAndroidContactsUri());
    }

    public Intent requestPick() {
        return new Intent(Intent.ACTION_PICK, getAndroidContactsUri());
    }

    /**
     * With no contacts getLastId gives -1, for which fetch returns null.
     */
    public Contact getLastAddedContact() {
        long id = getLastId();
        return fetch(id, true);
    }
    
    /**
     * androidCache must run first: it creates cache.map and cache.lookupMap, which localCache
     * reads to attach SIP data.
     */
    public synchronized void cache() {
        if (!sCache.cached) {
            Log.i("ContactsRepository: Caching contacts...");
            long t = System.currentTimeMillis();

            androidCache(sCache);
            localCache(sCache);
            sCache.cached = true;

            Log.i("ContactsRepository: Caching contacts took: " + (System.currentTimeMillis() - t) + "ms");
        }
    }

    public boolean isCached() {
        return sCache.cached;
    }

    /**
     * contacts is reset to an empty array rather than null, so readers of the array never get
     * null.
     */
    public synchronized void clearCache() {
        sCache.cached = false;
        sCache.map = null;
        sCache.lookupMap = null;
        sCache.contacts = new Contact[0];
    }

    public Contact[] fetch() {
        cache();
        return sCache.contacts;
    }

    /**
     * On a cache miss with a non-negative id, the provider contact is fetched and its local row
     * overlaid; a negative uncached id gives null.
     */
    public Contact fetch(long id, boolean useCache) {
        Contact contact = null;
        synchronized (this) {
            if (useCache && sCache.cached) {
                contact = sCache.map.get(id);
            }
        }

        if (contact == null && id >= 0L) {
            String key = getAndroidKeyForId(id);
            contact = androidFetch(id, null);
            contact = getLocalContactForKey(key, id, contact);
        }

        return contact;
    }

    /**
     * Tries the local SIP columns first, then the provider phone lookup. With no match it returns
     * a new contact holding only the number, or no number if the number is blank.
     */
    public Contact fetch(String number, boolean useCache) {
        // Becomes 1 only when the provider lookup supplied the key.
        int type = -1;
        String key = getLocalKeyForNumber(number);

        AndroidContact contact = null;

        if (key == null) {
            try {
                key = getAndroidKeyForNumber(number);
                type = 1;
            } catch (Exception e) {
                Log.e(e.getMessage());
            }
        }

        if (key != null) {
            long id = getAndroidIdForKey(key);
            contact = (AndroidContact) fetch(id, useCache);
        }

        if (contact == null) {
            contact = new AndroidContact();
            if (!StringUtils.isNullOrEmptyWhenTrimmed(number)) {
                AndroidContact.addPhone(contact, number, type);
            }
        }

        return contact;
    }

    /**
     * LIKE without wildcards compares while ignoring ASCII case. The third argument lets "123"
     * match a stored "+123". The key of the first match is returned, or null.
     */
    private String getLocalKeyForNumber(String number) {
        Cursor cursor = mDb.query(true, "contacts", new String[] {
            "key"}, "sip_login LIKE ? OR sip_number LIKE ? OR sip_number LIKE ?", new String[] {
            number,
            number,
            "+" + number}, null, null, null, null);

        String key = null;

        if (cursor.moveToFirst()) {
            key = cursor.getString(INDEX_KEY);
        }

        cursor.close();
        return key;
    }

    private Contact getLocalContactForKey(String key, long id, Contact contact) {
        Cursor c = mDb.query(true, "contacts", localProjection, "key LIKE ?", new String[] {
            key}, null, null, null, null);

        if (c.moveToFirst()) {
            loadLocalContact(c, key, id < 0L ? getAndroidIdForKey(key) : id, contact);
        }

        c.close();
        return contact;
    }

    /**
     * Contacts missing from cache.map are skipped; rows whose lookup key has no Android id are
     * deleted.
     */
    private void localCache(Cache cache) {
        Cursor c = mDb.query(true, "contacts", localProjection, null, null, null, null, null, null);

        while (c.moveToNext()) {
            String key = c.getString(INDEX_KEY);

            long id = getAndroidIdForKey(key, cache);

            loadLocalContact(c, key, id, cache.map.get(id));
        }
        c.close();
    }

    /**
     * Uses the cache's lookup map before falling back to a provider query.
     */
    private long getAndroidIdForKey(String key, Cache cache) {
        long id = -1L;

        if (cache.lookupMap != null) {
            Contact contact = cache.lookupMap.get(key);
            if (contact != null) {
                id = contact.getId();
            }
        }

        if (id < 0L) {
            id = getAndroidIdForKey(key);
        }

        return id;
    }

    /**
     * A negative id means the Android contact is gone, so the local row is deleted. sip_number is
     * preferred, and sip_login is used when the number is null or empty. When SipUri.parse returns
     * null, the contact keeps its current SIP URI; the favorite flag is true only for a stored 1.
     */
    private Contact loadLocalContact(Cursor c, String key, long id, Contact contact) {
        if (id >= 0L) {
            if (contact != null) {
                String login = c.getString(INDEX_LOGIN);
                String number = c.getString(INDEX_NUMBER);
                String sipUriString = number;

                if (isEmptyOrNull(sipUriString)) {
                    sipUriString = login;
                }

                SipUri sipUri = SipUri.parse(sipUriString);
                if (sipUri != null) {
                    contact.setSipUri(sipUri);
                }
                
                contact.setFavorite(c.getInt(INDEX_IS_FAVORITE) == 1);
            }
        } else {
            localRemove(key);
        }
        return contact;
    }

    /**
     * Any matching row counts, so saveContact updates instead of inserting a second row.
     */
    private boolean localExists(String key) {
        boolean result = false;
        Cursor c = mDb.query(true, "contacts", new String[] {
            "key"}, "key LIKE ?", new String[] {
            key}, null, null, null, null);

        if (c.moveToFirst()) {
            result = true;
        }

        c.close();
        return result;
    }

    /**
     * A null SIP URI leaves the stored sip_number as it was.
     */
    private void localUpdate(String key, Contact contact) {
        ContentValues values = new ContentValues();
        SipUri sipUri = contact.getSipUri();
        if (sipUri != null) {
            values.put("sip_number", sipUri.getUriString());
        }
        values.put("sip_is_favorite", contact.isFavorite() ? 1 : 0);
        mDb.update("contacts", values, "key LIKE ?", new String[] {
            key});
    }

    /**
     * Only key, sip_number and sip_is_favorite are written; sip_login is not set here.
     */
    private void localInsert(String key, Contact contact) {
        ContentValues values = new ContentValues();
        values.put("key", key);

        SipUri sipUri = contact.getSipUri();
        if (sipUri != null) {
            values.put("sip_number", sipUri.getUriString());
        }
        values.put("sip_is_favorite", contact.isFavorite() ? 1 : 0);
        
        mDb.insert("contacts", null, values);
    }


    private void localRemove(String key) {
        mDb.delete("contacts", "key LIKE ?", new String[] {
            key});
    }

    protected static boolean isEmptyOrNull(String s) {
        return ((s == null) || (s.length() == 0));
    }
    
    /**
     * Watches the provider so outside edits also invalidate the cache.
     */
    private class ContactsContentObserver extends ContentObserver {

        public ContactsContentObserver(Handler handler) {
            super(handler);
        }

        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            Log.i("ContactsContentObserver.onChange()");

            // Cleared first so listeners that call fetch() in response rebuild from fresh data.
            clearCache();

            // then notify listeners
            onContactsChanged();
        }
    }
    
    /**
     * Subclasses override this to drop their own cached data before calling up.
     */
    protected void onContactsChanged(){
        for(ContactsChangeListener listener: mListeners){
            listener.onContacsChanged();
        }
    }

    /**
     * One snapshot of all contacts: map by Android id, lookupMap by lookup key, and the contacts
     * array; cached tells whether they are filled.
     */
    protected static class Cache {
        public boolean cached;
        public Map<Long, Contact> map;
        public Map<String, Contact> lookupMap;
        public Contact[] contacts;
    }

    protected int getAndroidContactsCount() {
        Cursor c = resolver.query(getAndroidContactsUri(), null, null, null, null);
        int count = c.getCount();
        c.close();
        return count;
    }

    /**
     * The base logic reads an id below zero from these hooks as "no such contact".
     */
    protected abstract Uri getAndroidContactsUri();
    protected abstract long getAndroidIdForKey(String id);
    protected abstract String getAndroidKeyForId(long id);
    protected abstract String getAndroidKeyForNumber(String number);
    protected abstract long[] fetchByNumber(String numberQuery);
    protected abstract long[] fetchByName(String nameQuery);
    protected abstract Contact androidFetch(long id, Contact contact);
    public abstract long getLastId();
    public abstract Bitmap getContactPhoto(Contact contact, IImageRepository.IImageRepositoryCallback<Long> callback);
    protected abstract void androidCache(Cache cache);
}
