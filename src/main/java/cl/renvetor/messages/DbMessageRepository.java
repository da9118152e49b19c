/*
 * Keeps messages in one SQLite table whose name, message type and address prefix come from the
 * subclass. Subclasses supply those three values, and the shared CRUD code below builds every
 * query from them. Addresses are matched both with and without the prefix, so "alice" and
 * "sip:alice" find the same rows. Dates are stored as formatted text and parsed back when rows are
 * loaded. Threads come from one grouped query per address, then one more query per address.
 */
package cl.renvetor.messages;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cl.renvetor.VippieDatabase;

import com.jalvatra.messages.Message;
import com.jalvatra.messages.MessagesThread;
import com.jalvatra.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

/**
 * Stores messages entries in the SQLite database.
 */
public abstract class DbMessageRepository {
	/**
	 * These indexes must follow the column order of ALL_COLUMNS, because loadEntry reads cursor
	 * columns by position.
	 */
	private static final int INDEX_ID = 0;

	private static final int INDEX_ADDR = 1;

	private static final int INDEX_BODY = 2;

	private static final int INDEX_STATUS = 3;

	private static final int INDEX_DATE = 4;

	private static final int INDEX_FOLDER = 5;
	
	private static final int INDEX_CONF_ID = 6;

	private static final String[] ALL_COLUMNS = { "id", "address", "body", "status", "date", "folder", "conf_id" };

	/**
	 * All fields are zero-padded from year down to seconds, so sorting the stored text gives time
	 * order. For example, "2020-01-02 09:00:00" sorts before "2020-01-10 08:00:00".
	 */
	private final DateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	private SQLiteDatabase mDb;

	protected DbMessageRepository() {
		mDb = VippieDatabase.getDatabase();
	}

	/**
	 * With prefix "sip", "sip:alice" becomes "alice", and "alice" is returned unchanged.
	 */
	protected String getAddressWithoutPrefix(String address) {
		String prefix = getAddressPrefix() + ":";
		return address.startsWith(prefix) ? address.substring(prefix.length()) : address;
	}

	protected String getAddressWithPrefix(String address) {
		String prefix = getAddressPrefix() + ":";
		return !address.startsWith(prefix) ? String.format("%s%s", prefix, address) : address;
	}

	public Message add(Message msg) {
		ContentValues values = new ContentValues();
		values.put("address", msg.getAddress());
		values.put("body", msg.getBody());
		values.put("status", msg.getStatus());
		values.put("date", mDateFormat.format(msg.getDate()));
		values.put("conf_id", msg.getConfId());
		// SQLiteDatabase.insert returns -1 on failure, and that value is then stored as the
		// message id.
		long id = mDb.insert(getTableName(), null, values);
		msg.setId(id);
		return msg;
	}

	public int modify(Message msg) {
		ContentValues values = new ContentValues();
		values.put("address", msg.getAddress());
		values.put("body", msg.getBody());
		values.put("status", msg.getStatus());
		values.put("date", mDateFormat.format(msg.getDate()));
		values.put("conf_id", msg.getConfId());
		String selection = "id = ?";
		String[] selectionArgs = { String.valueOf(msg.getId()) };
		return mDb.update(getTableName(), values, selection, selectionArgs);
	}

	public Vector<Message> fetch() {
		return fetch(null, null);
	}

	/**
	 * Returns null unless exactly one row has this id.
	 */
	public Message fetch(long id) {
		String selection = "id = ?";
		String[] selectionArgs = { String.valueOf(id) };
		Message msg = null;
		Vector<Message> messages = fetch(selection, selectionArgs);
		if (messages.size() == 1) {
			msg = messages.get(0);
		}
		return msg;
	}

	/**
	 * Both forms are passed as bound arguments, so a message stored as "alice" or as "sip:alice"
	 * matches either input.
	 */
	public Vector<Message> fetch(String address) {
		String selection = String.format("%s = ? OR %s = ?", "address", "address");
		String[] selectionArgs = { getAddressWithoutPrefix(address), getAddressWithPrefix(address) };
		return fetch(selection, selectionArgs);
	}

	/**
	 * Drops and re-creates the table, so every stored message is deleted and the column layout is
	 * reset.
	 */
	public void remove() {
		mDb.execSQL("DROP TABLE IF EXISTS " + getTableName());
		mDb.execSQL("CREATE TABLE " + getTableName() + " (id integer primary key autoincrement, address text not null, body text, status text, date date text, folder text, conf_id integer);");
	}

	public void remove(long id) {
		String selection = "id = ?";
		String[] selectionArgs = { String.valueOf(id) };
		mDb.delete(getTableName(), selection, selectionArgs);
	}

	public void remove(String address) {
		if (address != null) {
			String selection = String.format("%s = ? OR %s = ?", "address", "address");
			String[] selectionArgs = { getAddressWithoutPrefix(address), getAddressWithPrefix(address) };
			mDb.delete(getTableName(), selection, selectionArgs);
		}
	}

	public Vector<MessagesThread> fetchThreads() {
		long t = System.currentTimeMillis();
		// Grouping by address gives one row per distinct address string. Each row then triggers a
		// full fetch of that address's messages in ascending date order.
		Cursor cursor = mDb.query(true, getTableName(), ALL_COLUMNS, null, null, "address", null, "date desc", null);
		Vector<MessagesThread> entries = new Vector<MessagesThread>(cursor.getCount());
		while (cursor.moveToNext()) {
			String address = cursor.getString(INDEX_ADDR);
			if (address != null) {
				entries.add(new MessagesThread(fetch(address), getMessagesType()));
			}
		}
		cursor.close();
		Log.i("DbMessageRepository: fetching threads took: " + (System.currentTimeMillis() - t) + "ms");
		return entries;
	}

	private Vector<Message> fetch(String selection, String[] selectionArgs) {
		long t = System.currentTimeMillis();
		// A null selection with null arguments returns every row of the table.
		Cursor cursor = mDb.query(true, getTableName(), ALL_COLUMNS, selection, selectionArgs, null, null, "date asc", null);
		Vector<Message> messages = new Vector<Message>(cursor.getCount());
		while (cursor.moveToNext()) {
			messages.add(loadEntry(cursor));
		}
		cursor.close();
		Log.v(String.format("DbMessageRepository: fetching %s : %s - %d ms", selection, Arrays.toString(selectionArgs), System.currentTimeMillis() - t));
		return messages;
	}

	private Message loadEntry(Cursor c) {
		Date date = null;
		try {
			// If the stored text cannot be parsed, the error is logged and the message is built
			// with a null date.
			date = mDateFormat.parse(c.getString(INDEX_DATE));
		} catch (ParseException e) {
			Log.e(e);
		}
		// The type comes from the subclass, not from the row.
		return new AndroidMessage(c.getLong(INDEX_ID), getMessagesType(), c.getString(INDEX_ADDR), c.getString(INDEX_BODY), date, c.getInt(INDEX_STATUS), c.getString(INDEX_FOLDER), c.getInt(INDEX_CONF_ID));
	}

	protected abstract String getTableName();

	protected abstract int getMessagesType();

	protected abstract String getAddressPrefix();
}
