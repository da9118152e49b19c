/*
 * Keeps each account's XMPP contacts in the hub_contact table, identified by account_id plus jid,
 * and reads them back as cursors for list display or as HubContact objects through fromCursor.
 * Roster, presence and contact events write rows by trying an update first and inserting only when
 * no row matched. Removing contacts also deletes rows of xmpp_messages whose address equals the
 * contact's jid. Avatars follow a flag cycle: updateAvatarHash records a changed hash and clears
 * avatar_sync, isAvatarSync reports the flag, and updateVCard stores the picture and sets it
 * again.
 */
package cl.renvetor.service.social.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cl.renvetor.service.social.HubContact;
import cl.renvetor.service.xmpp.XmppAccount;
import cl.renvetor.service.xmpp.XmppContact;
import cl.renvetor.service.xmpp.XmppPresence;
import cl.renvetor.service.xmpp.XmppRoster;
import cl.renvetor.service.xmpp.XmppRosterEntry;
import cl.renvetor.service.xmpp.XmppVCard;

import com.jalvatra.messages.Message;
import com.jalvatra.util.Log;

public class HubContactDAO {
    
    /**
     * avatar_sync is 0 for rows inserted from a roster or after a hash change and 1 once
     * updateVCard stored the picture; insertContact and addContact leave it NULL.
     */
    private static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS hub_contact " + 
        "(_id INTEGER PRIMARY KEY AUTOINCREMENT," + 
        " account_id INTEGER, jid TEXT NOT NULL, name TEXT, presence INTEGER," +
        "presence_text TEXT, avatar_hash TEXT, avatar BLOB, avatar_sync INTEGER)";

    private static final String DROP_TABLE_SQL = "DROP TABLE IF EXISTS hub_contact;";

	public static void create(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE_SQL);
	}
	
	public static void drop(SQLiteDatabase db) {
		db.execSQL(DROP_TABLE_SQL);
	}
	

	
	/**
	 * Builds a grouped list: the first SELECT yields one header row per account with contacts
	 * (Type 0, AccountSeparator holding account_type), the second yields every contact (Type 1).
	 * Sorting by AccountId then Type puts each header right before its account's contacts, which
	 * follow by Name and Jid; account 3 with Bob and Ann gives header, Ann, Bob. The caller must
	 * close the returned cursor.
	 */
	public static Cursor getAllContacts(SQLiteDatabase db) {
	    Cursor c = null;
	    try {
    	    // Unread counts only messages whose status has neither the OUTGOING nor the READ bit,
    	    // grouped by address and joined on jid; the LEFT OUTER JOIN gives NULL, not 0, to a
    	    // contact without such messages.
    	    String sql = 
    	        " SELECT * FROM ( " + 		
    	        " SELECT " + 
    	        " c._id           AS _id, " + 		
    	        " c._id           AS Id, " + 		
    	        " c.account_id    AS AccountId, " + 
    	        " c.name          AS Name, " + 		
    	        " c.jid           AS Jid, " + 
    	        " c.presence      AS Presence, " + 
    	        " c.presence_text AS PresenceText, " + 
    	        " c.avatar_hash   AS AvatarHash, " + 
                " c.avatar        AS Avatar, " +
    	        " a.account_type  AS AccountSeparator, " + 
    	        " 0               AS UnReadMessages, " + 
    	        " 0               AS Type " +
    	        " FROM hub_contact c " +
    	        " JOIN account a ON a._id=c.account_id " +
    	        " GROUP BY c.account_id " +
    	        " UNION ALL " + 
    	        " SELECT " + 
                " c._id           AS _id, " +         
    	        " c._id           AS Id, " + 		
    	        " c.account_id    AS AccountId, " + 
    	        " c.name          AS Name, " + 		
    	        " c.jid           AS Jid, " + 
    	        " c.presence      AS Presence, " + 
    	        " c.presence_text AS PresenceText, " + 
    	        " c.avatar_hash   AS AvatarHash, " + 
                " c.avatar        AS Avatar, " +
    	        " NULL            AS AccountSeparator, " + 
    	        " m.Unread        AS UnReadMessages, " + 
    	        " 1               AS Type " +    	        
    	        " FROM hub_contact c " + 
    	        " JOIN account a ON a._id = c.account_id " + 
    	        " LEFT OUTER JOIN ( " + 
    	        "     SELECT m.address, count(status) AS UnRead " + 
    	        "     FROM xmpp_messages m " + 
    	        "     WHERE (m.status & ? = 0) AND (m.status & ? = 0) " + 
    	        "     GROUP BY m.address) m ON m.address=c.jid " +
    	        " ) t ORDER BY t.AccountId ASC, t.Type ASC, t.Name ASC, t.Jid ASC";
    	    
    	    // The two arguments fill the two status placeholders of the inner WHERE, in that
    	    // order.
    	    c = db.rawQuery(
    	        sql,  
    	        new String[] {
    	            String.valueOf(Message.Status.OUTGOING),
    	            String.valueOf(Message.Status.READ),	            
    	        }
    	    );
    	   
    	} catch (Exception e) {
    	    e.printStackTrace();
    	    closeCursor(c);
    	}
	   
	    return c;
	}

	/**
	 * A name starting with the filter ranks Prio 0, a name or jid containing it ranks Prio 1. A
	 * contact can match both branches, so the outer GROUP BY over all contact columns merges the
	 * copies and MIN keeps the better rank: for filter an, Anna gets 0 and Joan 1, as SQLite LIKE
	 * ignores ASCII case by default. The SQL has no ORDER BY; the caller must close the cursor.
	 */
	public static Cursor getFilteredContacts(SQLiteDatabase db, String filter) {
	    Cursor c = null;
	    try {
        	    	    
        	    // Percent and underscore in the filter are escaped to match literally, with
        	    // backslash declared as ESCAPE in each LIKE; the infix pattern is bound twice, for
        	    // name and for jid.
        	    String prefixFilter = sqlEscapeString(filter, "\\") + "%";
        	    String infixFilter = "%" + sqlEscapeString(filter, "\\") + "%"; 
        	    
        		String sql = 		
        		    " SELECT " + 
        		    "   x._id          AS _id, " + 		
        		    "   x.Id           AS Id, " + 
        		    "   x.AccountId    AS AccountId, " + 
        		    "   x.Name         AS Name, " + 
        		    "   x.Jid          AS Jid, " + 
        		    "   x.presence     AS Presence, " +  
        		    "   x.PresenceText AS PresenceText, " + 
        		    "   x.AvatarHash   AS AvatarHash, " + 
        		    "   x.Avatar       AS Avatar, " +
        		    "   x.Type         AS Type, " + 
        		    "   MIN(x.Prio)    AS Prio " +        		    
        		    " FROM ( " + 
        		    "   SELECT " + 
        		    "    c._id           AS _id, " +
        		    "   c._id           AS Id, " +
        		    "    c.account_id    AS AccountId, " +  		    
        		    "    c.name          AS Name, " +  		    
        		    "    c.jid           AS Jid, " +
        		    "    c.presence      AS Presence, " +   
        		    "    c.presence_text AS PresenceText, " +  
        		    "    c.avatar_hash   AS AvatarHash, " + 
        		    "    c.avatar        AS Avatar, " +        		    
        		    "    1               AS Type, " +
        		    "    0               AS Prio " +        		    
        		    "   FROM hub_contact c " +
        		    "   JOIN account a ON a._id = c.account_id " +
        		    "   WHERE c.Name LIKE ? ESCAPE '\\' " +
        		    "   UNION ALL " +					
        		    "   SELECT  " + 
                    "     c._id           AS _id, " +                     
        		    "    c._id           AS Id, " +
        		    "    c.account_id    AS AccountId, " +
        		    "     c.name          AS Name, " +
        		    "     c.jid           AS Jid, " +
        		    "     c.presence      AS Presence, " +
        		    "     c.presence_text AS PresenceText, " + 
        		    "     c.avatar_hash   AS AvatarHash, " + 
        		    "     c.avatar        AS Avatar, " +        		    
        		    "     1               AS Type, " +
        		    "     1               AS Prio " +
        		    "   FROM hub_contact c  " + 
        		    "   JOIN account a ON a._id = c.account_id " +
        		    "   WHERE c.Name LIKE ? ESCAPE '\\' OR " + 
        		    "         c.Jid  LIKE ? ESCAPE '\\' " +        		     
        		    " ) x " +
        		    "  JOIN account a ON a._id = x.AccountId " + 
        		    " GROUP BY " + 
        		    "   x.Id , " + 
        		    "   x.AccountId, " + 
        		    "   x.Name, " +
        		    "   x.Jid, " +
        		    "   x.Presence, " +
        		    "   x.PresenceText, " +
        		    "   x.AvatarHash, " +
        		    "   x.Avatar, " +        		    
        		    "  x.Type " +
        		    " ;";	   		
        		
        		c = db.rawQuery(
        		    sql, 
        		    new String[]{
        		        prefixFilter,
        		        infixFilter,
        		        infixFilter,
        		    }
        		);

	    } catch (Exception e) {
	        e.printStackTrace();
	        closeCursor(c);
	    }
		return c;
	}
	
	/**
	 * A null or closed cursor is ignored and errors from close are swallowed, so this can run in
	 * error paths.
	 */
	private static void closeCursor(Cursor c) {	    
        try {
            if(c != null && !c.isClosed()) {
                c.close();
            }
        } catch (Exception e) { }
	}	
	
	/**
	 * Prefixes each % and _ with escapeString so LIKE reads them literally; with a backslash,
	 * 50%_off becomes 50\%\_off.
	 */
	public static String sqlEscapeString(String str, String escapeString) {
	    String result = str.replace("%", escapeString + "%");
	    result = result.replace("_", escapeString + "_");
	    return result;
	}
	
	/**
	 * Columns are found by alias, so Id through AvatarHash must be selected; Avatar, Type,
	 * AccountSeparator and UnReadMessages are read only when present, letting one mapper serve
	 * getAllContacts, getFilteredContacts and getContactByJid.
	 */
	public static HubContact fromCursor(Cursor cursor) {
		
	    HubContact c = new HubContact();
	    c.setId(cursor.getLong(cursor.getColumnIndex("Id")));		
		c.setAccountId(cursor.getLong(cursor.getColumnIndex("AccountId")));
		c.setName(cursor.getString(cursor.getColumnIndex("Name")));
		c.setJid(cursor.getString(cursor.getColumnIndex("Jid")));
		c.setPresence(cursor.getInt(cursor.getColumnIndex("Presence")));
		c.setPresenceText(cursor.getString(cursor.getColumnIndex("PresenceText")));
		c.setAvatarHash(cursor.getString(cursor.getColumnIndex("AvatarHash")));
		
		int columnIdx = cursor.getColumnIndex("Avatar");		
		if(columnIdx > 0) {
		    c.setAvatar(cursor.getBlob(columnIdx));
		}
		
		columnIdx = cursor.getColumnIndex("Type");
		if(columnIdx > 0) {
		    c.setType(HubContact.ElementType.createFromId(cursor.getInt(columnIdx)));
		}
		
		columnIdx = cursor.getColumnIndex("AccountSeparator");
		if(columnIdx > 0) {
		    XmppAccount.XmppAccountType accountType = XmppAccount.XmppAccountType.fromInt(cursor.getInt(columnIdx));
		    // The enum name of the account type becomes the separator label shown for header rows.
		    c.setAccountSeparator(accountType.name());
		}
		
		columnIdx = cursor.getColumnIndex("UnReadMessages");
		if(columnIdx > 0) {
		    c.setUnreadMessagesCount(cursor.getInt(columnIdx));
		}		

		return c;
	}

	/**
	 * Inserts without avatar data and without looking for an existing row of the same account and
	 * jid; a failed insert is only logged.
	 */
	public static void insertContact(SQLiteDatabase db, HubContact contact) {
		sanityCheck(db);
		ContentValues cv = new ContentValues();
		cv.put("account_id", contact.getAccountId());
		cv.put("name", contact.getName());
		cv.put("jid", contact.getJid());
		cv.put("presence", contact.getPresence());
		cv.put("presence_text", contact.getPresenceText());
		cv.put("avatar_hash", contact.getAvatarHash());
		 
		long rowId = db.insert("hub_contact", null, cv);
		if(rowId < 0) {
			Log.e("Inserting contact failed! " + contact);
        }
    }

	private static void sanityCheck(SQLiteDatabase db) {
		if (db == null || !db.isOpen()) {
			throw new IllegalStateException(
					"HubContactDAO: sanity check failed!");
		}		
	}

	/**
	 * Messages go first because their subquery finds addresses through this account's hub_contact
	 * rows, which the second delete removes. The log line appears when the account had no
	 * contacts.
	 */
	public static void removeContacts(SQLiteDatabase db, long accountId) {
		if (db == null) {
			throw new NullPointerException(
					"HubContactDAO: removeContacts failed!");
		}
		
		String messageQuery = 
		    "DELETE FROM xmpp_messages WHERE address IN ( " +
		    "   SELECT c.jid " +
		    "   FROM hub_contact c " + 
		    "   WHERE c.account_id = ? " +
		    " )";
		
		String[] args = { String.valueOf(accountId) };
		
		db.execSQL(messageQuery, args);

		int affectedRows = db.delete("hub_contact", "account_id=?",
				new String[] { String.valueOf(accountId) });

		if (affectedRows == 0) {
			Log.e("Removing contacts for account_id " + accountId + " failed! ");
		}
	}

	/**
	 * Merges a roster in one transaction: each entry updates its account and jid row or is
	 * inserted when none matched. An exception skips setTransactionSuccessful, so endTransaction
	 * rolls back every entry written so far. Contacts missing from the roster stay in the table.
	 */
	public static void insertRoster(SQLiteDatabase db, XmppAccount account, XmppRoster roster) {

		if (db == null || account == null || roster == null) {
			throw new NullPointerException("insertRoster failed!");
		}

		try {
			
			db.beginTransaction();

			ContentValues cv = new ContentValues();

			for (int idx = 0; idx < roster.size(); idx++) {

				XmppRosterEntry rosterEntry = roster.getEntry(idx);

				String name = rosterEntry.getName();
				String jid = rosterEntry.getJid();
				XmppPresence presence = roster.getPresence(jid);

				// The one ContentValues is reused, so clearing it drops an avatar_sync left by the
				// previous entry's insert.
				cv.clear();
				cv.put("account_id", account.getId());
				cv.put("jid", jid);
				cv.put("name", name);
				cv.put("presence", presence.getPresence());
				cv.put("presence_text", presence.getPresenceStatus());

				int affectedRows = db
						.update(
								"hub_contact",
								cv,
								" account_id = ? AND jid = ?",
								new String[] { String.valueOf(account.getId()),
										jid });

				if (affectedRows <= 0) {
					// avatar_sync is set only on insert, so updated rows keep their flag and new
					// contacts start unsynced.
					cv.put("avatar_sync", 0);
					db.insert("hub_contact", null, cv);
				}
			}
			
			db.setTransactionSuccessful();

		} catch (Exception e) {
		    e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * Updates the row for the account and the presence's jid; when none matches, nothing is
	 * inserted.
	 */
	public static void updateContactPresence(SQLiteDatabase db, XmppAccount account, XmppPresence p) {

		if (db == null || account == null || p == null) {
			throw new NullPointerException("update presence failed!");
		}

		try {

			ContentValues cv = new ContentValues();
			cv.put("presence", p.getPresence());
			cv.put("presence_text", p.getPresenceStatus());
			db.update("hub_contact", cv, "account_id = ? AND jid = ?",
					new String[] { String.valueOf(account.getId()), p.getJid() });

		} catch (Exception e) {
		    e.printStackTrace();
		}
	}	

	/**
	 * Uses the contact's URI string as jid and writes no presence or avatar columns, so an
	 * existing row keeps them. Returns true after an update or a successful insert, false when
	 * insert returns -1 or anything throws.
	 */
	public static boolean addContact(SQLiteDatabase db, XmppAccount account, XmppContact contact) {
		
		sanityCheck(db);
		
		try {
		    ContentValues cv = new ContentValues();
		    cv.put("account_id", account.getId());		   		    
		    cv.put("name", contact.getName());
		    cv.put("jid", contact.getUri().getUriString());		    
		    cv.put("presence_text", contact.getLastPresenceStatus());	
		    
		    int affected = db.update(
		        "hub_contact", 
		        cv, 
		        " account_id = ? AND jid = ?", 
		        new String[] { String.valueOf(account.getId()), contact.getUri().getUriString()}
	        );
		    
		    if(affected <= 0) {
		       return db.insert("hub_contact", null, cv) >= 0;
		    }
		    return true;
				
		} catch (Exception e) {
		    Log.e("Adding contact failed! Reason: " + e.getMessage());
		}
		
		return false;
	}
	
	/**
	 * Messages are deleted by address alone, whatever account they belong to, then this account's
	 * contact row; returns contact rows removed, 0 on failure.
	 */
	public static int deleteContact(SQLiteDatabase db, XmppAccount account, String jid) {
	    	
		sanityCheck(db);
		int affectedRows = 0;
		
		try {

			int count = db.delete("xmpp_messages", "address = ?", new String[]{jid});
			Log.d(String.format("Removed %d messages associated with %s", count, jid));

			affectedRows = db.delete("hub_contact", "account_id = ? AND jid = ?",
					new String[] { String.valueOf(account.getId()), jid });
		} catch (Exception e) {
		    e.printStackTrace();
		}
		
		return affectedRows;
	}

    /**
     * Stores hash and picture and sets avatar_sync to 1, which isAvatarSync then reports; a
     * missing row is logged, not inserted.
     */
    public static void updateVCard(SQLiteDatabase db, XmppAccount account, String jid, XmppVCard vCard) {
        
        sanityCheck(db);        
        
        try {
            
            ContentValues cv = new ContentValues(); 
            cv.put("avatar_hash", vCard.getAvatarHash());
            cv.put("avatar", vCard.getAvatar());            
            cv.put("avatar_sync", 1);
            
            int affectedRows = db.update(
                    "hub_contact", 
                    cv, 
                    "account_id = ? AND jid = ?", 
                    new String[] { String.valueOf(account.getId()), jid }
            );         
            
            if(affectedRows <= 0) {
                Log.e("updateAvatar failed!");
            }
            
        } catch (Exception e) {
            Log.e(e.getMessage());
        }
    }

    /**
     * Returns the first contact with this jid from any account, or null; Type, AccountSeparator
     * and UnReadMessages are not selected, so fromCursor skips them.
     */
    public static HubContact getContactByJid(SQLiteDatabase db, String jid) {
        HubContact contact = null;        
        Cursor c = null;
        try {
            
            String sql =          
                " SELECT " + 
                "   c._id           AS _id, " +             
                "   c._id           AS Id, " +             
                "   c.account_id    AS AccountId, " + 
                "   c.name          AS Name, " +         
                "   c.jid           AS Jid, " + 
                "   c.presence      AS Presence, " + 
                "   c.presence_text AS PresenceText, " + 
                "   c.avatar_hash   AS AvatarHash, " + 
                "   c.avatar        AS Avatar " +                 
                " FROM hub_contact c " +
                " WHERE c.jid = ?";
            
            String[] args = { jid };
            
            c = db.rawQuery(sql, args);
            
            if(c != null && c.moveToFirst()) {
                contact = HubContactDAO.fromCursor(c);
            }
            
        } catch (Exception e) {
            Log.e(e.getMessage());
            
        } finally {
            closeCursor(c);
        }        
        return contact;
    }

    /**
     * Marks all contacts of the account unavailable; presence_text is left as it was.
     */
    public static void clearPresence(SQLiteDatabase db, XmppAccount account) {
        
        sanityCheck(db);

        ContentValues cv = new ContentValues();
        cv.put("presence", XmppPresence.PRESENCE_UNAVAILABLE);        
        
        int rows = db.update("hub_contact", cv, "account_id = ?", new String[]{String.valueOf(account.getId())});
        
        Log.d(String.format("clearing presences: %d rows affected", rows));
        
    }

    /**
     * True only for an existing row whose avatar_sync is 1; a missing row, any other value or a
     * failure gives false.
     */
    public static boolean isAvatarSync(SQLiteDatabase db, XmppAccount account, String jid) {
        boolean isAvatarSync = true;
        sanityCheck(db);
        Cursor c = null;
        
        try {
            String sql = 
                " SELECT avatar_sync " + 
                " FROM hub_contact c " +
                " WHERE account_id = ? AND c.jid = ?";
            
            String[] args = {String.valueOf(account.getId()), jid };
            
            c = db.rawQuery(sql, args);          
            if(c != null && c.moveToFirst()) {
                int syncFlag = c.getInt(c.getColumnIndex("avatar_sync"));
                isAvatarSync = (1 == syncFlag);                
            } else {
                isAvatarSync = false;
            }
        } catch (Exception e) {
            Log.e(e.getMessage());
            isAvatarSync = false;
        } finally {
            closeCursor(c);
        }
        
        return isAvatarSync;
    }

    /**
     * Updates and clears avatar_sync only when the hash differs; IS NOT treats NULL as a value, so
     * stored NULL with new abc updates, while stored abc with new abc changes nothing and returns
     * false, as does an unknown jid.
     */
    public static boolean updateAvatarHash(SQLiteDatabase db, XmppAccount account, String jid, String hash) {
        boolean changed = false;
        sanityCheck(db);        
        
        ContentValues cv = new ContentValues(); 
        cv.put("avatar_sync", 0);
        cv.put("avatar_hash", hash);
        
        int affectedRows = db.update(
                "hub_contact", 
                cv, 
                "account_id = ? AND jid = ? AND avatar_hash IS NOT ?", 
                new String[] { String.valueOf(account.getId()), jid, hash }
        );  
        
        if(affectedRows == 0) {
            Log.d(String.format("Avatar hash for %s DID NOT change", jid));            
        } else {
            Log.d(String.format("Avatar hash for %s changed", jid));
            changed = true;
        }
        return changed;
    }
}
