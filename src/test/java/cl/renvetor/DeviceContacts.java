/*
 * Serves contact queries from two tables in an in-memory SQLite database created for each
 * provider. The contacts table holds the people, and the data table holds their phone numbers
 * keyed by contact_id. Tests call install to register it under the contacts authority, then add
 * contacts. query maps each URI shape to a table and a where clause. add and delete notify
 * observers of the contacts URI so the app can reload. Inserts and updates are refused.
 */
package cl.renvetor;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.List;

import org.robolectric.Robolectric;

/**
 * The device's contacts provider (ContactsContract), which Robolectric lacks: contacts and their
 * phone numbers in an in-memory table, answering the queries a contacts provider answers on the
 * columns of ContactsContract, and deleting raw contacts by selection.
 */
public class DeviceContacts extends ContentProvider {

	private SQLiteDatabase mDb;

	/** Registers the provider for this test, as the device has it. */
	public static DeviceContacts install() {
		return Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
	}

	@Override
	public boolean onCreate() {
		// A null path gives a database in memory only, gone with the provider.
		mDb = SQLiteDatabase.create(null);
		mDb.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, lookup TEXT,"
				+ " has_phone_number INTEGER)");
		mDb.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT, data1 TEXT,"
				+ " data2 INTEGER, data5 INTEGER)");
		return true;
	}

	/** Adds a contact as the contacts app would, its numbers typed mobile, home, work; returns its id. */
	public long add(String name, String... numbers) {
		ContentValues contact = new ContentValues();
		contact.put("display_name", name);
		// The lookup key comes from the name, so for name N it is "key-N"; two contacts with the
		// same name share a key.
		contact.put("lookup", "key-" + name);
		contact.put("has_phone_number", numbers.length > 0 ? 1 : 0);
		long id = mDb.insert("contacts", null, contact);
		// Three types at most: a fourth number would index past the array and throw
		// ArrayIndexOutOfBoundsException.
		int[] types = { Phone.TYPE_MOBILE, Phone.TYPE_HOME, Phone.TYPE_WORK };
		for (int i = 0; i < numbers.length; i++) {
			ContentValues phone = new ContentValues();
			phone.put("contact_id", id);
			phone.put("mimetype", Phone.CONTENT_ITEM_TYPE);
			phone.put("data1", numbers[i]);
			// data2 holds the phone type: mobile for the first number, home for the second, work
			// for the third.
			phone.put("data2", types[i]);
			mDb.insert("data", null, phone);
		}
		// Notifies observers of the contacts URI after the rows are written.
		getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
		return id;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		List<String> path = uri.getPathSegments();
		// The first path segment picks the table: data, otherwise contacts, which phone_lookup
		// also uses.
		String table = path.get(0).equals("data") ? "data" : "contacts";
		// With one segment, e.g. contacts, the where clause stays null and every row is returned
		// unless a selection narrows it.
		String where = null;
		String[] whereArgs = null;
		// Two segments starting with data, as in data/phones, keep phone rows only.
		if (path.size() == 2 && path.get(0).equals("data")) {
			where = "mimetype = ?";
			whereArgs = new String[] { Phone.CONTENT_ITEM_TYPE };
		} else if (path.size() == 2 && path.get(0).equals("phone_lookup")) {
			where = "_id IN (SELECT contact_id FROM data WHERE data1 = ?)";
			// The number must equal data1 exactly; no formatting or country code is normalised.
			whereArgs = new String[] { path.get(1) };
		} else if (path.size() == 3 && path.get(1).equals("lookup")) {
			where = "lookup = ?";
			// contacts/lookup/<key> matches the lookup column written by add.
			whereArgs = new String[] { path.get(2) };
		} else if (path.size() == 2) {
			where = "_id = ?";
			// Any other two-segment path is taken as contacts/<id>.
			whereArgs = new String[] { path.get(1) };
		} else if (path.size() > 2) {
			return null; // photo: none
		}
		// The caller's selection is ANDed in brackets, and its args follow the URI's own, which
		// matches the order of the placeholders.
		if (selection != null) {
			where = where == null ? selection : where + " AND (" + selection + ")";
			whereArgs = concat(whereArgs, args);
		}
		return mDb.query(table, projection, where, whereArgs, null, null, sort);
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		// The URI is ignored; the selection applies to contacts only, then data rows of removed
		// contacts are deleted.
		int count = mDb.delete("contacts", selection, args);
		mDb.delete("data", "contact_id NOT IN (SELECT _id FROM contacts)", null);
		getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
		return count;
	}

	private static String[] concat(String[] a, String[] b) {
		// When either array is null the other is returned as is, which can be null.
		if (a == null || b == null) {
			return a == null ? b : a;
		}
		String[] all = new String[a.length + b.length];
		System.arraycopy(a, 0, all, 0, a.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("the app hands inserts to the contacts app");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
