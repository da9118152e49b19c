/*
 * Stores XMPP accounts as rows of the SQLite account table and turns rows back into XmppAccount
 * objects through fromCursor, which every reading method shares. Full writes take their columns
 * from XmppAccount.toContentValues, while updatePresence and updateVCard change only their own
 * columns. The methods keep no state of their own; the caller owns the SQLiteDatabase, and create
 * must have made the table before the other calls can succeed. Most methods catch exceptions and
 * return a neutral value such as -1, null, false, 0 or an empty list, while sanityCheck throws for
 * a null or closed database.
 */
package cl.renvetor.service.social.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cl.renvetor.service.xmpp.XmppAccount;
import cl.renvetor.service.xmpp.XmppVCard;

import com.jalvatra.util.Log;

import java.nio.channels.IllegalSelectorException;
import java.util.ArrayList;
import java.util.List;

public class AccountDAO {
    
	/**
	 * One row per account; ssl_enabled holds 1 when SSL is on, and account_type holds the integer
	 * that XmppAccountType.fromInt maps back.
	 */
	private static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS account " 
		+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT, account_type INTEGER, "
		+ "login TEXT, passwd TEXT, host TEXT, port INTEGER, presence INTEGER, presence_text TEXT, service_name TEXT, "
		+ "token TEXT, expiration_time INTEGER,"
		+ "avatar BLOB, "
		+ "name TEXT, ssl_enabled INTEGER)";

	private static final String DROP_TABLE_SQL = "DROP TABLE IF EXISTS account;";	
	
	public static void create(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE_SQL);
	}
	
	public static void drop(SQLiteDatabase db) {
		db.execSQL(DROP_TABLE_SQL);
	}	
	
	/**
	 * Returns the new row id, or -1 when toContentValues or the insert fails; sanityCheck runs
	 * before the try, so a null or closed database throws IllegalStateException instead of
	 * returning -1.
	 */
	public static long insertAccount(SQLiteDatabase db, XmppAccount account) {
		long id = -1;
		
		sanityCheck(db);

		try {
			ContentValues cv = account.toContentValues();
			id = db.insert("account", null, cv); 
		} catch (Exception e) {
		    e.printStackTrace();
		}
		
		return id;
	}
	
	/**
	 * Deletes only the account row by id and returns the number of rows removed, 0 for an unknown
	 * id; contacts and their messages are removed by HubContactDAO.removeContacts.
	 */
	public static int removeAccount(SQLiteDatabase db, XmppAccount account) {
		sanityCheck(db);		
		return db.delete("account", "_id = ?", new String[]{String.valueOf(account.getId())});
	}
	
	public static List<XmppAccount> getAccounts(SQLiteDatabase db) {
	    
		List<XmppAccount> accounts = new ArrayList<XmppAccount>();
		
		if(db == null) {
			throw new IllegalSelectorException();
		}
		
		Cursor c = null;
		
		try {
			c = db.rawQuery("SELECT * FROM account;", null);
			while(c.moveToNext()) {
				XmppAccount account = fromCursor(c);
				accounts.add(account);
			}
			
		} catch (Exception e) {
		    e.printStackTrace();
			// A failure part way through discards the rows already read, so the caller gets either
			// every account or an empty list.
			accounts.clear();
			
		} finally {
		    closeCursor(c);
		}
		
		return accounts;
	}

	/**
	 * Returns the account with the given row id, or null when no row matches or the query throws.
	 */
	public static XmppAccount getAccountById(SQLiteDatabase db, long accountId) {
		XmppAccount account = null;
		
		Cursor c = null;
		
		try {			
			c = db.query(
					"account", 
					null, 
					"_id = ?", 
					new String[] { String.valueOf(accountId) }, 
					null, 
					null,
					null
					);

			if(c != null && c.moveToNext()) {
				account = fromCursor(c);
			}			
		} catch (Exception e) {
		    e.printStackTrace();
		} finally {
		    closeCursor(c);
		}
		
		return account;
	}

	private static void sanityCheck(SQLiteDatabase db) {
		if(db == null || !db.isOpen()) {
			throw new IllegalStateException("AccountDAO: sanity check failed!");
		}
	}
	
	/**
	 * Reads columns by name, so any query selecting all account columns works whatever their
	 * order; the cursor must already sit on a row.
	 */
	public static XmppAccount fromCursor(Cursor c) {
		long accountId = 
			c.getLong(c.getColumnIndex("_id"));
		
		String host = 
			c.getString(c.getColumnIndex("host"));
		
		int port = 
			c.getInt(c.getColumnIndex("port"));
		
		String serviceName = 
			c.getString(c.getColumnIndex("service_name"));
		
		String login = 
			c.getString(c.getColumnIndex("login"));
		
		String password = 
			c.getString(c.getColumnIndex("passwd"));
		
		// Not stored in the table, so every account read back registers on startup.
		boolean regiterOnStartup = true;
		
		int presence =
			c.getInt(c.getColumnIndex("presence"));
		
		String presenceText = 
			c.getString(c.getColumnIndex("presence_text"));
		
		String token =
			c.getString(c.getColumnIndex("token"));
		
		long expirationTime =
			c.getLong(c.getColumnIndex("expiration_time"));
		
		byte[] avatar = c.getBlob(c.getColumnIndex("avatar"));
		
		int accountTypeInt = 
			c.getInt(c.getColumnIndex("account_type"));	
		
		XmppAccount.XmppAccountType accountType = 
			XmppAccount.XmppAccountType.fromInt(accountTypeInt);
		
		String name = 
		    c.getString(c.getColumnIndex("name"));
		
		int ssl = 
            c.getInt(c.getColumnIndex("ssl_enabled"));
	

		XmppAccount account = new XmppAccount();
		
		account.setId(accountId);
		account.setHost(host);
		account.setPort(port);
		account.setLogin(login);
		account.setPassword(password);
		account.setServiceName(serviceName);
		account.setPresence(presence);
		account.setPresenceStatus(presenceText);
		account.setExpirationTime(expirationTime);
		account.setToken(token);
		account.setRegisterOnStartup(regiterOnStartup);
		account.setAvatar(avatar);
		account.setType(accountType);
		account.setName(name);
		// Only the stored value 1 enables SSL; 0 or any other number reads as false.
		account.setSsl((ssl == 1) ? true : false);
	
		return account;
	}	

	/**
	 * True when some row has the same login and host, whatever its id; a query failure reports
	 * false.
	 */
	public static boolean exists(SQLiteDatabase db, XmppAccount account) {
		boolean exists = true;
		Cursor c = null;
		
		try {
			c = db.rawQuery(
					" SELECT * "  + 
					" FROM account a " + 
					" WHERE a.login = ? AND a.host = ?",
					new String[] { account.getLogin(), account.getHost() }
					
			);
			
			exists = c.getCount() > 0;
			
		} catch (Exception e) {
			Log.e("exist() failed!", e);	
			exists = false;
		} finally {
			closeCursor(c);
		}
		
		return exists;
	}
	
	/**
	 * Rewrites the row with the account's id; false when no row had that id or the update threw.
	 */
	public static boolean updateAccount(SQLiteDatabase db, XmppAccount account) {
		boolean isSuccess = true;
		
		try {
			ContentValues cv = account.toContentValues();
			int affectedRows = db.update(
					"account", 
					cv, 
					"_id = ?", 
					new String[]{String.valueOf(account.getId())}
			);
			
			isSuccess = affectedRows > 0;
		} catch (Exception e) {
			Log.e("Updating account failed!", e);
			isSuccess = false;
		}
		
		return isSuccess;
	}	
	
	/**
	 * Changes only presence and presence_text for the account's id; failures are only logged.
	 */
	public static void updatePresence(SQLiteDatabase db, 
									  XmppAccount account,
									  int presence, 
									  String presenceStatus) {
		sanityCheck(db);
		
		try {
			ContentValues cv = new ContentValues();
			cv.put("presence", presence);
			cv.put("presence_text", presenceStatus);
			
			
			int rowsAffected = db.update(
					"account", 
					cv, 
					"_id = ?", 
					new String[]{
							String.valueOf(account.getId())
							}
							);
			Log.d("Presence update: " + rowsAffected + "rows affected!");
		} catch (Exception e) {
			Log.e("updating presence failed!", e);
		}

	}	
	
	/**
	 * The avatar is stored only when the jid names this same account: the jid is split at the
	 * first @, so user@host gives login user and host host, and id, login and host must all match.
	 * A jid without @ makes substring throw, which is logged and leaves the row unchanged.
	 */
	public static void updateVCard(SQLiteDatabase db, XmppAccount account, String jid, XmppVCard vCard) {
		
		sanityCheck(db);		
		
		try {
			int idx = jid.indexOf("@");
			String login = jid.substring(0, idx);
			String host = jid.substring(idx + 1);
			
			ContentValues cv = new ContentValues();			
			cv.put("avatar", vCard.getAvatar());

			db.update(
					"account",
					cv,
					"_id = ? AND login = ? AND host = ?",
					new String[] { String.valueOf(account.getId()), login, host }
			);			
			
		} catch (Exception e) {
			Log.e("vCard update failed! Reason: " + e.getMessage());
		}
		
	}
	/**
	 * Counts rows through the cursor of a full select; 0 on failure.
	 */
	public static int getAccountsCount(SQLiteDatabase db) {
		Cursor c = null;
		int count = 0;
		
		try {
			c = db.rawQuery("SELECT * FROM account", null);
			count = c.getCount();
		} catch (Exception e) { 
		    Log.e("getting accounts count failed!", e);
		} finally {
			closeCursor(c);
		}
		
		return count;
	}	

	private static void closeCursor(Cursor c) {
	    if(c != null) {
	        c.close();
	    }
	}	
	
	/**
	 * True when at least one stored account uses the host; false when none does or the query
	 * fails.
	 */
	public static boolean isCustomAccountAvailabe(SQLiteDatabase db, String host) {
		sanityCheck(db);
		Cursor c = null;
		boolean isAvailable = true;
		
		try {
			c = db.rawQuery(
					" SELECT * "  + 
					" FROM account a " + 
					" WHERE a.host = ?",
					new String[] { host }
			);
			
			isAvailable = c.getCount() > 0;
		} catch (Exception e) {
			Log.e("checkin custom account failed!", e);
			isAvailable = false;
		} finally {
			closeCursor(c);
		}
		
		return isAvailable;
	}

	/**
	 * Matches account_type against the enum's ordinal and maps the first row, or returns null when
	 * none matches; exceptions are not caught, but finally still closes the cursor.
	 */
	public static XmppAccount getAccountByType(SQLiteDatabase db, XmppAccount.XmppAccountType type) {
		Cursor c = null;
		
		try {
			c = db.query("account", null, 
					"account_type = ?", new String[]{ String.valueOf(type.ordinal()) }, 
					null, null, null);
			
			if(!c.moveToNext()) {
				return null;
			}
			
			return fromCursor(c);
		} finally {
			closeCursor(c);
		}
	}
}
