/*
 * Reads and changes rows of the xmpp_messages table for one contact, matching each message whose
 * address is the contact's jid either bare or with an "xmpp:" prefix. Every public method first
 * calls sanityCheck, so a null or closed database throws IllegalStateException before any SQL
 * runs. getConversation returns an open Cursor that the caller must close. The update and delete
 * methods act on the database right away, and the two delete methods return the number of rows
 * removed.
 */
package cl.renvetor.service.social.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cl.renvetor.service.social.HubContact;

import com.jalvatra.messages.Message;
import com.jalvatra.util.Log;

public class MessageDAO {

	/**
	 * The first half of the union has no join and fills every contact and message column with 0 or
	 * NULL so that both halves have the same column count. The second half joins hub_contact, so a
	 * message with no matching contact row is left out while its day can still get a separator.
	 * Both halves share SortOrder = date(m.date). Within one day, TimeSeparator DESC puts the
	 * separator first, because SQLite sorts NULL lowest. Messages of the same day have no further
	 * sort key. For example, messages on two days give two separators, each followed by that day's
	 * messages.
	 */
	public static Cursor getConversation(SQLiteDatabase database, HubContact contact) {
		// Stays null when the query throws, so callers must handle a null Cursor as well as an
		// empty one.
		Cursor cursor = null;

		// Runs outside the try, so a null or closed database propagates as an exception instead of
		// turning into a null return.
		sanityCheck(database);
		try {
			//@formatter:off
			// One separator row per day, followed by the messages of that day
			String query = "SELECT * FROM ("
			+ "  SELECT "
			+ "	  0           AS MessageId, "
			+ "	  NULL        AS MessageAddress, "
			+ "	  NULL        AS MessageBody, "
			+ "	  NULL        AS MessageStatus, "
			+ "	  m.date        AS MessageDate, "
			+ "	  NULL        AS MessageFolder, "
			+ "	  0           AS _id, "
			+ "	  0           AS Id, "
			+ "	  0           AS AccountId, "
			+ "	  NULL        AS Name, "
			+ "	  NULL        AS Jid, "
			+ "	  NULL        AS Presence, "
			+ "	  NULL        AS PresenceText, "
			+ "	  0           AS AvatarHash, "
			+ "	  NULL        AS Avatar, "
			+ "	  date(m.date)    AS TimeSeparator, "
			+ "	  date(m.date)    AS SortOrder "
			+ "  FROM xmpp_messages m "
			+ "  WHERE m.address = ? OR m.address = ? "
			+ "  GROUP BY date(m.date) "
			+ "  UNION ALL "
			+ "  SELECT "
			+ "	  m.id           AS MessageId, "
			+ "	  m.address      AS MessageAddress, "
			+ "	  m.body         AS MessageBody, "
			+ "	  m.status       AS MessageStatus, "
			+ "	  m.date         AS MessageDate, "
			+ "	  m.folder       AS MessageFolder, "
			+ "	  c._id          AS _id, "
			+ "	  c._id          AS Id, "
			+ "	  c.account_id   AS AccountId, "
			+ "	  c.name         AS Name, "
			+ "	  c.jid          AS Jid, "
			+ "	  c.presence     AS Presence, "
			+ "	  c.presence_text AS PresenceText, "
			+ "	  c.avatar_hash   AS AvatarHash, "
			+ "	  c.avatar        AS Avatar, "
			+ "	  NULL            AS TimeSeparator, "
			+ "	  date(m.date)    AS SortOrder "
			+ "  FROM xmpp_messages m "
			+ "  JOIN hub_contact c ON (m.address = c.jid OR m.address = 'xmpp:' || c.jid) "
			+ "  WHERE m.address = ? OR m.address = ? "
			+ ") t ORDER BY "
			+ " t.SortOrder ASC, t.TimeSeparator DESC ";
			//@formatter:on

			String param1 = contact.getJid();
			String param2 = String.format("%s%s", "xmpp:", contact.getJid());
			String param3 = contact.getJid();
			String param4 = String.format("%s%s", "xmpp:", contact.getJid());
			// The four arguments bind the placeholders in text order: the first two go to the
			// separator half's WHERE and the last two to the message half's. Reordering the halves
			// or the arguments would mismatch them.
			cursor = database.rawQuery(query, new String[] { param1, param2, param3, param4 });

		} catch (Exception e) {
			Log.e(String.format("Getting coversation for %s failed!", contact));
		}

		return cursor;
	}

	/**
	 * Throws IllegalStateException when the handle is null or already closed.
	 */
	private static void sanityCheck(SQLiteDatabase database) {
		if (database == null || !database.isOpen()) {
			throw new IllegalStateException("MessageDAO: sanity check failed!");
		}
	}

	/**
	 * Sets the read flag on the whole thread in one UPDATE and returns nothing, so the caller gets
	 * no count of changed rows.
	 */
	public static void markConversationAsRead(SQLiteDatabase database, HubContact jid) {
		sanityCheck(database);

		ContentValues values = new ContentValues();
		values.put("status", Integer.valueOf(Message.Status.READ));

		// ORs bit 2 into status and keeps any other flag bits. The address must equal the jid,
		// bare or with the "xmpp:" prefix.
		database.execSQL("UPDATE xmpp_messages SET status=status|? WHERE address=? OR address=?", new String[] { String.valueOf(Message.Status.READ), jid.getJid(), "xmpp:" + jid.getJid() });
	}

	/**
	 * Matches on both id and address, so a row is removed only when both agree. The result is the
	 * number of rows deleted, 0 when nothing matches.
	 */
	public static int deleteMessage(SQLiteDatabase database, Message message) {
		sanityCheck(database);

		return database.delete("xmpp_messages", "id = ? AND address = ?", new String[] { String.valueOf(message.getId()), message.getAddress() });
	}

	public static int deleteThread(SQLiteDatabase database, HubContact jid) {
		sanityCheck(database);

		// Deletes every message whose address is the contact's jid, bare or with the "xmpp:"
		// prefix, and returns the count.
		return database.delete("xmpp_messages", "address = ? OR address = ?", new String[] { jid.getJid(), "xmpp:" + jid.getJid() });
	}

}
