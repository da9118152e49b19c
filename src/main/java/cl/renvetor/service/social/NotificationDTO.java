/*
 * Holds one notification summary row read from a Cursor. fromCursor looks up each column by name
 * (Name, Jid, LastMessage, UnreadCount, ContactsCount, Avatar and Date), so the query must produce
 * columns with exactly those names; getColumnIndex returns -1 for any that are absent. The Date
 * text is parsed through a shared static pattern. After construction the fields are only read
 * through getters.
 */
package cl.renvetor.service.social;

import android.database.Cursor;

import com.jalvatra.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class NotificationDTO {

    private String mName;
    private String mJid;
    private String mLastMessage;
    private int mUnreadCount;
    private int mContactCount;
    private byte[] mAvatar;
    private Date mDate;

    /**
     * Expects text shaped as year-month-day, then hours:minutes:seconds on a 24-hour clock, read
     * in the default time zone.
     */
    private static final DateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public static NotificationDTO fromCursor(Cursor cursor) {
        int index = cursor.getColumnIndex("Name");
        String name = cursor.getString(index);

        index = cursor.getColumnIndex("Jid");
        String jid = cursor.getString(index);

        index = cursor.getColumnIndex("LastMessage");
        String lastMessage = cursor.getString(index);

        index = cursor.getColumnIndex("UnreadCount");
        int unreadCount = cursor.getInt(index);

        // The column is named ContactsCount, plural, although the field and getter use
        // contactCount.
        index = cursor.getColumnIndex("ContactsCount");
        int contactCount = cursor.getInt(index);

        index = cursor.getColumnIndex("Avatar");
        byte[] avatar = cursor.getBlob(index);

        Date date = getDate(cursor);

        return new NotificationDTO(name, jid, lastMessage, unreadCount, contactCount, avatar, date);
    }

    /**
     * Returns null when the stored text does not match the pattern, after logging the
     * ParseException, so getDate callers must handle null.
     */
    private static Date getDate(Cursor cursor) {
        Date date = null;
        int index = cursor.getColumnIndex("Date");
        String dateInString = cursor.getString(index);
        try {
            date = mDateFormat.parse(dateInString);
        } catch (ParseException e) {
            Log.e(e);
        }
        return date;
    }

    /**
     * Stores the avatar array reference as given, and getAvatar returns that same array.
     */
    public NotificationDTO(String name, String jid, String lastMessage, int unreadCount,
            int contactCount, byte[] avatar, Date date) {
        mName = name;
        mJid = jid;
        mLastMessage = lastMessage;
        mUnreadCount = unreadCount;
        mContactCount = contactCount;
        mAvatar = avatar;
        mDate = date;
    }

    public String getName() {
        return mName;
    }

    public String getJid() {
        return mJid;
    }

    public String getLastMessage() {
        return mLastMessage;
    }


    public int getUnreadCount() {
        return mUnreadCount;
    }


    public int getContactCount() {
        return mContactCount;
    }

    public byte[] getAvatar() {
        return mAvatar;
    }

    public Date getDate() {
        return mDate;
    }
}
