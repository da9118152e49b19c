/*
 * Adapter that lists message threads gathered from several sources, each keyed by message type.
 * Each row shows an avatar, a name with the message count, a preview of the last message and its
 * date. setEntries replaces one type's threads in the VectorMerger and refreshes the list, while
 * getCount and getItem read across the merged result. SMS avatars are requested from the contacts
 * repository along with the image-ready callback. destroy drops every reference; afterwards
 * setEntries, size and removeAllEntries cannot be used, while getCount and getItem report no rows.
 */
package cl.renvetor.messages.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cl.renvetor.R;
import cl.renvetor.VippieApplication;
import cl.renvetor.messages.VectorMerger;
import cl.renvetor.util.IImageRepository;

import com.jalvatra.contacts.Contact;
import com.jalvatra.messages.Message;
import com.jalvatra.messages.MessagesThread;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

public class MessagesThreadsListAdapter extends BaseAdapter {

	/**
	 * Previews longer than this many characters are cut to it and end in "...".
	 */
	private static final int THUMBNAIL_LENGTH = 32;

	private Context mContext;
	private LayoutInflater mLayoutInflater;
	/**
	 * Null only after destroy, which getCount and getItem allow for.
	 */
	private VectorMerger<MessagesThread> mMessagesThreads;

	private final DateFormat mDateFormatDay = new SimpleDateFormat("MM-dd");
	private final DateFormat mDateFormatTime = new SimpleDateFormat("HH:mm");
	private IImageRepository.IImageRepositoryCallback<Long> mImageReadyCallback;

	public MessagesThreadsListAdapter(Context context) {
		mMessagesThreads = new VectorMerger<MessagesThread>();
		mContext = context;
		mLayoutInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return mMessagesThreads != null ? mMessagesThreads.size() : 0;
	}

	@Override
	public Object getItem(int postition) {
		return mMessagesThreads != null ? mMessagesThreads.get(postition)
				: null;
	}

	@Override
	public long getItemId(int postition) {
		return postition;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// getTumbnail and getDate below expect every thread to have a last message.
		MessagesThread entry = (MessagesThread) getItem(position);

		ViewHolder holder;

		if (convertView == null) {
			convertView = mLayoutInflater.inflate(
					R.layout.messages_threads_list_row, null);
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView
					.findViewById(R.id.messages_threads_list_row_icon);
			holder.statusIcon = (ImageView) convertView
					.findViewById(R.id.contacts_row_status_icon);
			holder.address = (TextView) convertView
					.findViewById(R.id.messages_threads_list_row_address);
			holder.thumbnail = (TextView) convertView
					.findViewById(R.id.messages_threads_list_row_thumbnail);
			holder.date = (TextView) convertView
					.findViewById(R.id.messages_threads_list_row_date);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Every row field is set on each call, so a recycled row keeps nothing from its previous
		// thread.
		setAvatarIcon(holder.icon, entry);
		setStatusIcon(holder.statusIcon, entry);
		holder.address.setText(getAddress(entry));
		formatAddress(holder, entry);
		holder.thumbnail.setText(getTumbnail(entry));
		holder.date.setText(getDate(entry));

		return convertView;
	}

	/**
	 * Other types get the default avatar, so a recycled row does not keep its previous image.
	 */
	private void setAvatarIcon(ImageView icon, MessagesThread thread) {
		// only contact-based threads (type 0) get an avatar
		switch (thread.getType()) {
		// Uses the Contact stored in the thread's tag, else looks one up by address; with no
		// callback set, no lookup happens at all.
		case Message.Type.SMS:
			IImageRepository.IImageRepositoryCallback<Long> callback = mImageReadyCallback;
			if (callback != null) {
				Object tag = thread.getTag();
				Contact contact;
				if (tag instanceof Contact) {
					contact = (Contact) tag;
				} else {
					contact = VippieApplication.getContactsRepository().fetch(
							thread.getAddress(), true);
				}

				if (contact != null) {
					// The callback is handed over with the request; a null photo falls through to
					// the default avatar.
					Bitmap avatar = VippieApplication.getContactsRepository()
							.getContactPhoto(contact, mImageReadyCallback);

					if (avatar != null) {
						icon.setImageBitmap(avatar);
						return;
					}
				}
			}
			setDefaultAvatar(icon);
			break;
		default:
			setDefaultAvatar(icon);
			break;
		}
	}

	private void setDefaultAvatar(ImageView icon) {
		icon.setImageResource(R.drawable.ic_list_contact);
	}

	private void setStatusIcon(ImageView statusIcon, MessagesThread thread) {
		// Status icons are always hidden in thread rows.
		statusIcon.setVisibility(View.GONE);
	}

	private void formatAddress(ViewHolder holder, MessagesThread entry) {
		// Unread threads get a bold variant of the current typeface; the other branch creates a
		// normal one so a recycled bold row is reset.
		Typeface tf = holder.address.getTypeface();
		if (entry.containsUnreadMessages()) {
			// Text should appear as unread
			holder.address.setTypeface(tf, Typeface.BOLD);
		} else {
			holder.address.setTypeface(Typeface.create(tf, Typeface.NORMAL));
		}
	}

	private String getAddress(MessagesThread entry) {
		String result;

		switch (entry.getType()) {
		case Message.Type.SMS:
			result = getContactName(entry);
			break;
		case Message.Type.XMPP:
			result = getXmppContactName(entry);
			break;
		default:
			result = entry.getAddress();
			break;
		}

		// Appends the message count, e.g. address 5551234 with 3 messages gives "5551234 (3)".
		return result + " (" + entry.getMessagesCount() + ")";
	}

	private String getContactName(MessagesThread entry) {
		String result;
		Object tag = entry.getTag();
		if (tag instanceof Contact) {
			result = VippieApplication.getDisplayName((Contact) tag,
					entry.getAddress());
		} else {
			result = entry.getAddress();
		}
		return result;
	}

	private String getXmppContactName(MessagesThread entry) {
		return entry.getAddress();
	}

	private String getTumbnail(MessagesThread entry) {
		Message message = entry.getLastMessage();

		String text = message.getBody();
		// E.g. a 40-character body becomes its first 32 characters plus "...", 35 in all; null or
		// shorter bodies pass unchanged.
		if (text != null && text.length() > THUMBNAIL_LENGTH
				&& THUMBNAIL_LENGTH > 0) {
			text = text.substring(0, THUMBNAIL_LENGTH) + "...";
		}

		return text;
	}

	private String getDate(MessagesThread entry) {
		String dateStr;

		Message message = entry.getLastMessage();
		Date date = message.getDate();
		Date now = Calendar.getInstance().getTime();

		// Threads from today show only the time, e.g. 09:30, and older ones only the day, e.g.
		// 12-24, so the year never appears.
		if (date.getYear() == now.getYear()
				&& date.getMonth() == now.getMonth()
				&& date.getDate() == now.getDate()) {
			dateStr = mDateFormatTime.format(date);
		} else {
			dateStr = mDateFormatDay.format(date);
		}

		return dateStr;
	}

	public void setEntries(int type, Vector<MessagesThread> messagesThreads) {
		mMessagesThreads.set(type, messagesThreads);
		// Refreshes the list at once, unlike removeAllEntries, which leaves notification to the
		// caller.
		notifyDataSetChanged();
	}

	public int size() {
		return mMessagesThreads.size();
	}

	public void removeAllEntries() {
		mMessagesThreads.clear();
	}

	public void setImageReadyCallback(
			IImageRepository.IImageRepositoryCallback<Long> imageReadyCallback) {
		mImageReadyCallback = imageReadyCallback;
	}

	public void destroy() {
		// With these nulled, getView can no longer inflate rows, so the adapter must be detached
		// from its list first.
		mMessagesThreads = null;
		mContext = null;
		mLayoutInflater = null;
		mImageReadyCallback = null;
	}

	private static class ViewHolder {
		public TextView address;
		public TextView thumbnail;
		public TextView date;
		public ImageView icon;
		public ImageView statusIcon;
	}
}
