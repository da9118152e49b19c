/*
 * Adapter that renders one conversation's messages as rows showing an icon, a sender label, the
 * body and a date or delivery status. Each row is inflated once and then reused, with its
 * ViewHolder kept in the view's tag. setEntries and updateEntry run only on the main thread, where
 * the list reads the data. An unset list counts as empty. The contact given to setContact names
 * the sender of incoming messages that are not XMPP.
 */
package cl.renvetor.messages.widget;

import android.content.Context;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cl.renvetor.R;
import cl.renvetor.VippieApplication;

import com.jalvatra.contacts.Contact;
import com.jalvatra.messages.Message;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Vector;

public class MessagesListAdapter extends BaseAdapter {

	private final Context mContext;
	private final LayoutInflater mLayoutInflater;

	/**
	 * The day format gives e.g. 03-07 for dates other than today; the time format uses a 24-hour
	 * clock, e.g. 14:05.
	 */
	private final DateFormat mDateFormatDay = new SimpleDateFormat("MM-dd");
	private final DateFormat mDateFormatTime = new SimpleDateFormat("HH:mm");
	/**
	 * Held by reference, so updateEntry also changes the vector the caller passed in.
	 */
	private List<Message> mMessages;
	private Contact mContact;

	public MessagesListAdapter(Context context) {
		mContext = context;
		mLayoutInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return mMessages != null ? mMessages.size() : 0;
	}

	@Override
	public Object getItem(int postition) {
		return mMessages != null ? mMessages.get(postition) : null;
	}

	/**
	 * Scans from the end, so the last message with that id wins; unlike the positional getItem, it
	 * needs mMessages to be set.
	 */
	public Message getItem(long id) {
		Message msg = null;
		for (int i = mMessages.size() - 1; i >= 0; i--) {
			msg = mMessages.get(i);
			if (msg.getId() == id) {
				return msg;
			}
		}

		return null;
	}

	@Override
	public long getItemId(int postition) {
		return postition;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		// Only new rows are inflated; a recycled view already carries its ViewHolder.
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.messages_list_row,
					null);
			holder = createViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Message entry = (Message) getItem(position);
		updateView(holder, entry);

		return convertView;
	}

	private ViewHolder createViewHolder(View view) {
		ViewHolder holder = new ViewHolder();

		holder.icon = (ImageView) view
				.findViewById(R.id.messages_list_row_icon);
		holder.address = (TextView) view
				.findViewById(R.id.messages_list_row_address);
		holder.text = (TextView) view.findViewById(R.id.messages_list_row_text);
		holder.date = (TextView) view.findViewById(R.id.messages_list_row_date);

		return holder;
	}

	private void updateView(ViewHolder holder, Message entry) {
		setIcon(holder.icon, entry);
		holder.address.setText(getAddress(entry));
		holder.text.setText(entry.getBody());
		holder.date.setText(getStatus(entry));
	}

	private void setIcon(ImageView icon, Message entry) {
		// Every message gets the same contact icon whatever the entry.
		int iconResId = R.drawable.ic_list_contact;
		icon.setImageResource(iconResId);
	}

	private String getAddress(Message entry) {
		String s;
		switch (entry.getDirection()) {
		case Message.DIRECTION_INCOMING:
			// Incoming XMPP messages show an empty sender label.
			if (entry.getType() == Message.Type.XMPP) {
				s = "";
			} else {
				s = VippieApplication.getDisplayName(mContact,
						entry.getAddress());
			}
			break;
		case Message.DIRECTION_OUTGOING:
			s = mContext.getString(R.string.messages_me);
			break;
		// An unknown direction yields null, which setText shows as empty text.
		default:
			s = null;
			break;
		}
		return s;
	}

	private String getStatus(Message entry) {
		// Incoming messages show only their date. Outgoing ones show the first matching status in
		// the order displayed, delivered, sent, error, falling back to sending. Each status is
		// followed by the date, e.g. the sent string then the today label and 14:05.
		return entry.getDirection() == Message.DIRECTION_INCOMING ? getDate(entry
				.getDate())
				: entry.isState(Message.Status.DISPLAYED) ? formatStatusString(
						R.string.messages_displayed, entry.getDate())
						: entry.isState(Message.Status.DELIVERED) ? formatStatusString(
								R.string.messages_delivered, entry.getDate())
								: entry.isState(Message.Status.SENT) ? formatStatusString(
										R.string.messages_sent, entry.getDate())
										: entry.isState(Message.Status.ERROR) ? formatStatusString(
												R.string.send_error,
												entry.getDate())
												: formatStatusString(
														R.string.messages_sending,
														entry.getDate());
	}

	private String formatStatusString(int status, Date date) {
		String dateStr = getDate(date);
		return String.format("%s %s", mContext.getString(status), dateStr);
	}

	private String getDate(Date date) {
		String dateStr;
		Date now = Calendar.getInstance().getTime();

		// Same year, month and day of month in the default time zone means today; only then is the
		// today label used instead of the MM-dd day.
		if (date.getYear() == now.getYear()
				&& date.getMonth() == now.getMonth()
				&& date.getDate() == now.getDate()) {
			dateStr = mContext.getString(R.string.date_today) + " "
					+ mDateFormatTime.format(date);
		} else {
			dateStr = mDateFormatDay.format(date) + " "
					+ mDateFormatTime.format(date);
		}

		return dateStr;
	}

	public void setEntries(Vector<Message> messages) {
		// Throws IllegalStateException when called off the main thread.
		throwIfNotMainThread();

		mMessages = messages;
	}

	public void setContact(Contact contact) {
		mContact = contact;
	}

	public void updateEntry(Message entry) {
		throwIfNotMainThread();

		if (mMessages != null) {
			// Replaces only the first message with a matching id; an unknown id or unset list
			// changes nothing, and the caller must still notify the list to redraw.
			for (int i = 0; i < mMessages.size(); i++) {
				if (mMessages.get(i).getId() == entry.getId()) {
					mMessages.set(i, entry);
					break;
				}
			}
		}
	}

	private void throwIfNotMainThread() {
		if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
			throw new IllegalStateException("Access from non-main thread!");
		}
	}

	private static class ViewHolder {
		public ImageView icon;
		public TextView text;
		public TextView address;
		public TextView date;
	}
}
