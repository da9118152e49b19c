/*
 * Wraps one chat message row, its contact and a time separator string read from a single cursor
 * row that carries both message and contact columns. fromCursor builds the message from the
 * Message* columns, leaves the contact columns to HubContactDAO.fromCursor and reads
 * TimeSeparator, then hands all three to the constructor. No field is reassigned after
 * construction, and getDirection just forwards to the wrapped message.
 */
package cl.renvetor.service.social;

import android.database.Cursor;

import cl.renvetor.messages.AndroidMessage;
import cl.renvetor.service.social.database.HubContactDAO;

import com.jalvatra.messages.Message;
import com.jalvatra.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Represents a single chat message.
 * Holds a message and its related contact.
 */
public class SocialHubMessage {

    private Message mMessage;
    private HubContact mContact;
    private String mTimeSeparator;
    /**
     * Static, so one parser is shared by every call to getDate; MessageDate text must match this
     * year-month-day hour:minute:second pattern.
     */
    private static final DateFormat mDateFormat = new SimpleDateFormat(
        "yyyy-MM-dd HH:mm:ss");

    public SocialHubMessage(Message message, HubContact contact,
        String timeSeparator) {
        this.mMessage = message;
        this.mContact = contact;
        this.mTimeSeparator = timeSeparator;
    }

    public Message getMessage() {
        return mMessage;
    }

    public HubContact getContact() {
        return mContact;
    }

    /**
     * The cursor must already sit on the wanted row, since every read below uses the current
     * position and none moves it.
     */
    public static SocialHubMessage fromCursor(Cursor cursor) {
        Message message = messageFromCursor(cursor);
        HubContact contact = HubContactDAO.fromCursor(cursor);
        String timeSeparator = setTimeSeparator(cursor);
        return new SocialHubMessage(message, contact, timeSeparator);
    }

    private static Message messageFromCursor(Cursor cursor) {
        long id = cursor.getLong(cursor.getColumnIndex("MessageId"));
        String address = cursor.getString(cursor.getColumnIndex("MessageAddress"));
        String body = cursor.getString(cursor.getColumnIndex("MessageBody"));
        int status = cursor.getInt(cursor.getColumnIndex("MessageStatus"));
        Date date = getDate(cursor);
        String folder = cursor.getString(cursor.getColumnIndex("MessageFolder"));
        // Every message built here is given type XMPP, whatever the stored row holds.
        return new AndroidMessage(id, Message.Type.XMPP, address, body, date, status, folder, -1L);
    }

    /**
     * A MessageDate that does not match the pattern is logged and yields null, so the row still
     * becomes a message, just with a null date.
     */
    private static Date getDate(Cursor cursor) {
        Date date = null;
        try {
            date = mDateFormat.parse(cursor.getString(cursor
                .getColumnIndex("MessageDate")));
        } catch (ParseException e) {
            Log.e(e);
        }
        return date;
    }

    public int getDirection() {
        return mMessage.getDirection();
    }

    /**
     * Only reads the TimeSeparator column of the current row; it sets no field despite its name.
     */
    private static String setTimeSeparator(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex("TimeSeparator"));
    }

    public String getTimeSeparator() {
        return mTimeSeparator;
    }

}
