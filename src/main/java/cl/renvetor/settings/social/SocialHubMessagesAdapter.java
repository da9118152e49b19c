/*
 * Renders one conversation's cursor as three kinds of rows: time separators, incoming messages and
 * outgoing messages. getItemViewType decodes the SocialHubMessage at a position. A non-null time
 * separator makes it a timestamp row, and otherwise the message direction picks incoming or
 * outgoing. newView inflates one of three layouts, with both message layouts wired through the
 * same ViewHolder setup, and bindView fills the row by type. Incoming rows show the contact's
 * avatar and name, and outgoing rows a default image and the localized label for the user. The
 * adapter starts with no cursor until its owner calls changeCursor.
 */
package cl.renvetor.settings.social;

import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cl.renvetor.R;
import cl.renvetor.service.social.HubContact;
import cl.renvetor.service.social.SocialHubMessage;

import com.jalvatra.messages.Message;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Adapter for SocialHubMessagesProvider. Adapter currently handles three view types: {@link #VIEW_TYPE_TIMESTAMP} -
 * messages group item, {@link #VIEW_TYPE_MSG_INCOMING} - incoming message, {@link #VIEW_TYPE_MSG_OUTGOING} - outgoing
 * message.
 * 
 */
public class SocialHubMessagesAdapter extends CursorAdapter {

    // view types
    private static final int VIEW_TYPE_MSG_OUTGOING = 0;

    /**
     * View type ids 0 to 2; list recycling needs each to stay below VIEW_AVAILABLE_TYPES.
     */
    private static final int VIEW_TYPE_MSG_INCOMING = 1;

    private static final int VIEW_TYPE_TIMESTAMP = 2;

    /** Available view types. */
    private static final int VIEW_AVAILABLE_TYPES = 3;

    private final LayoutInflater mInflater;

    private final DateFormat mDateFormatDay = new SimpleDateFormat("MM-dd");

    /**
     * Formats the message time in 24-hour form, for example 14:05.
     */
    private final DateFormat mDateFormatTime = new SimpleDateFormat("HH:mm");

    /**
     * Resolved once in the constructor and shown as the sender name on every outgoing row.
     */
    private final String mMyName;

    /**
     * Resolved once in the constructor and put in front of the time for messages dated today.
     */
    private final String DATE_TODAY;

    public SocialHubMessagesAdapter(Context context) {
        // No cursor yet; the activity supplies one through changeCursor once the conversation is
        // fetched.
        super(context, null);
        mInflater = LayoutInflater.from(context);
        DATE_TODAY = context.getString(R.string.date_today);
        mMyName = context.getString(R.string.messages_me);
    }

    @Override
    public final int getViewTypeCount() {
        return VIEW_AVAILABLE_TYPES;
    }

    @Override
    public final int getItemViewType(int position) {
        Cursor cursor = getCursor();
        // Moves the adapter's own cursor; inside newView and bindView it is already at this
        // position, so nothing shifts.
        cursor.moveToPosition(position);

        SocialHubMessage entry = SocialHubMessage.fromCursor(cursor);
        int type;
        // A time separator takes precedence, so a separator row is never treated as a message
        // whatever its direction.
        if (entry.getTimeSeparator() != null) {
            type = VIEW_TYPE_TIMESTAMP;
        } else {
            int direction = entry.getDirection();
            // Any direction other than incoming is shown as an outgoing message.
            type = direction == Message.DIRECTION_INCOMING ? VIEW_TYPE_MSG_INCOMING : VIEW_TYPE_MSG_OUTGOING;
        }
        return type;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = null;
        // getItemViewType only returns the three ids handled here, so view is never left null.
        int type = getItemViewType(cursor.getPosition());
        switch (type) {
        case VIEW_TYPE_MSG_OUTGOING:
            view = createOutgoingItemView();
            break;
        case VIEW_TYPE_MSG_INCOMING:
            view = createIncommingItemView();
            break;
        case VIEW_TYPE_TIMESTAMP:
            view = createTimestmapView();
            break;
        }
        return view;
    }

    private View createIncommingItemView() {
        View view = mInflater.inflate(R.layout.sh_incomming_message, null, false);
        ViewHolder holder = new ViewHolder();
        // Both message layouts must contain the same four view ids, because they share this
        // lookup.
        setupViews(view, holder);
        return view;
    }

    private void setupViews(View view, ViewHolder holder) {
        ImageView avatar = (ImageView) view.findViewById(R.id.sh_contact_avatar);
        TextView address = (TextView) view.findViewById(R.id.sh_message_address);
        TextView message = (TextView) view.findViewById(R.id.sh_message_text);
        TextView date = (TextView) view.findViewById(R.id.sh_message_date);

        holder.setAvatar(avatar);
        holder.setAddress(address);
        holder.setMessage(message);
        holder.setDate(date);
        view.setTag(holder);
    }

    private View createOutgoingItemView() {
        View view = mInflater.inflate(R.layout.sh_outgoing_message, null, false);
        ViewHolder holder = new ViewHolder();
        setupViews(view, holder);
        return view;
    }

    private View createTimestmapView() {
        TextView view = (TextView) mInflater.inflate(R.layout.sh_timestamp, null, false);
        // Gets an empty holder so the tag cast in bindView works for every row type; timestamp
        // rows are bound through the view itself.
        view.setTag(new ViewHolder());
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();
        SocialHubMessage item = SocialHubMessage.fromCursor(cursor);

        int type = getItemViewType(cursor.getPosition());
        switch (type) {
        case VIEW_TYPE_MSG_OUTGOING:
            bindOutgoingItem(holder, item);
            break;
        case VIEW_TYPE_MSG_INCOMING:
            bindIncommingItem(holder, item);
            break;
        case VIEW_TYPE_TIMESTAMP:
            bindTimestampView(view, item.getTimeSeparator());
            break;
        }
    }

    private void bindIncommingItem(ViewHolder holder, SocialHubMessage item) {
        bindItem(holder, item);
        // Incoming rows show the sender's stored avatar, or the default image when it has none.
        setAvatar(holder, item.getContact().getAvatar());
        setName(holder, item.getContact());
    }

    private void bindOutgoingItem(ViewHolder holder, SocialHubMessage item) {
        bindItem(holder, item);
        // Outgoing rows always show the default image and the fixed user label.
        setMyAvatar(holder);
        setMyName(holder);
    }

    private void bindItem(ViewHolder holder, SocialHubMessage item) {
        holder.mMessage.setText(item.getMessage().getBody());
        holder.mDate.setText(getDate(item.getMessage()));
    }

    private void setAvatar(ViewHolder holder, byte[] avatar) {
        if (avatar != null) {
            holder.mAvatar.setImageBitmap(BitmapFactory.decodeByteArray(avatar, 0, avatar.length));
        } else {
            holder.mAvatar.setImageResource(R.drawable.calling_unknown_image);
        }
    }

    private void setMyAvatar(ViewHolder holder) {
        holder.mAvatar.setImageResource(R.drawable.calling_unknown_image);
    }

    private void setName(ViewHolder holder, HubContact contact) {
        // A contact with no stored name is shown by its JID.
        String name =  contact.getName() == null ?  contact.getJid() : contact.getName () ; 
        holder.mAddress.setText(name);
    }

    private void setMyName(ViewHolder holder) {
        holder.mAddress.setText(mMyName);
    }

    private String getDate(Message entry) {
        Date date = entry.getDate();
        Date now = Calendar.getInstance().getTime();

        String result;
        // Compares year, month and day of month in the default time zone. A message sent today at
        // 09:30 shows the today label and "09:30", while a message from any other day shows just
        // "09:30".
        if (date.getYear() == now.getYear() && date.getMonth() == now.getMonth() && date.getDate() == now.getDate()) {
            result = DATE_TODAY + " " + mDateFormatTime.format(date);
        } else {
            result = mDateFormatTime.format(date);
        }
        return result;
    }

    private void bindTimestampView(View view, String text) {
        // The timestamp layout's root is itself a TextView, so the row view is cast directly.
        TextView separator = (TextView) view;
        separator.setText(text);
    }

    private static class ViewHolder {

        private ImageView mAvatar;

        private TextView mAddress;

        private TextView mMessage;

        private TextView mDate;

        public void setAvatar(ImageView avatar) {
            mAvatar = avatar;
        }

        public void setAddress(TextView address) {
            mAddress = address;
        }

        public void setMessage(TextView message) {
            mMessage = message;
        }

        public void setDate(TextView date) {
            mDate = date;
        }
    }

}
