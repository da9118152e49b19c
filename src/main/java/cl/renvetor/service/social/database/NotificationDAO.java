/*
 * Builds one notification summary from messages whose status has neither the outgoing nor the read
 * flag set, joined to contacts whose jid equals the message address exactly. The inner query
 * groups those messages by address, body and date and counts each group. The outer query sums the
 * counts and counts distinct contacts. Because it has aggregates and no GROUP BY, it returns a
 * single row, and Name, Jid, Avatar, LastMessage and Date come from whichever row SQLite picks.
 * Null is returned for a null handle, no row, or an exception.
 */
package cl.renvetor.service.social.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cl.renvetor.service.social.NotificationDTO;

import com.jalvatra.messages.Message;
import com.jalvatra.util.Log;

public class NotificationDAO {

	public static NotificationDTO getNotification(SQLiteDatabase database) {

		NotificationDTO notification = null;
		Cursor cursor = null;
		if (database != null) {
			try {
				//@formatter:off
				String query = " SELECT "
						+ "     c.name        AS Name, "
						+ "     c.jid         AS Jid, "
						+ "     c.avatar      AS Avatar, "
						+ "     t.Body        AS LastMessage, "
						+ "     t.Date        AS Date, "
						+ "     sum(t.Unread) AS UnreadCount, "
						+ "     count(DISTINCT c.jid)  AS ContactsCount"
						+ " FROM hub_contact c "
						+ " JOIN ("
						+ "  SELECT m.address, count(status) AS UnRead , m.body AS Body, m.date AS Date "
						+ "   FROM xmpp_messages m "
						+ "   WHERE (m.status & ? = 0) AND (m.status & ? = 0) "
						+ "   GROUP BY m.address, m.body, m.date "
						+ "   ORDER BY m.date "
						+ " ) t ON t.address = c.jid ";

				//@formatter:on

				cursor = database.rawQuery(query, new String[] { String.valueOf(Message.Status.OUTGOING), String.valueOf(Message.Status.READ) });
				// An aggregate query with no GROUP BY still returns one row when nothing is
				// unread, so fromCursor then sees UnreadCount NULL and ContactsCount 0.
				if (cursor != null && cursor.moveToFirst()) {
					notification = NotificationDTO.fromCursor(cursor);
				}
			} catch (Exception e) {
				// Any failure is printed and swallowed, leaving the result null.
				e.printStackTrace();
			} finally {
				// The cursor is closed here, so fromCursor must have copied every value it needs
				// before returning.
				if (cursor != null) {
					cursor.close();
					cursor = null;
				}
			}
		} else {
			Log.e("getNotification failed! db handle is null");
		}

		return notification;
	}

}
