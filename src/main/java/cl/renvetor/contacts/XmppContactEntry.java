/*
 * Represents one XMPP contact as a row in a contact list and filters it with a phone-keypad search
 * pattern. setFilter stores the pattern and runs compare, which splits the lowercased display name
 * into whitespace-separated words, tests each one with compareName and records the start offset of
 * every matching word in mMarkers. getView inflates or reuses a row, and setName then highlights
 * pattern-length spans at those offsets. The display name is built lazily from the contact and
 * dropped by setContact, which also reruns the filter so the markers point into the new name.
 */
package cl.renvetor.contacts;

import android.content.Context;
import android.content.res.Resources;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cl.renvetor.R;
import cl.renvetor.service.xmpp.XmppContact;

import java.util.LinkedList;
import java.util.List;

public class XmppContactEntry extends ContactEntry {
	
	private IXmppContactEntryHandler mHandler = null;	
	private XmppContact mContact = null;
	private String mDisplayName = null;
	private String mFilterPattern;
	/**
	 * Start offsets, within the display name, of words that match the current filter; compare
	 * clears and refills it, and setName reads it only while a filter is set.
	 */
	public final List<Integer> mMarkers = new LinkedList<Integer>();
	
	public XmppContactEntry(XmppContact contact, IXmppContactEntryHandler handler) {
		mContact = contact;
		mHandler = handler;
	}
	
	@Override
	public String getDisplayName() {
		// Built on first use, and again after setContact resets it to null.
		if (mDisplayName == null) {
			updateDisplayName();
		}
		
		return mDisplayName;
	}
	
	private void updateDisplayName() {
		mDisplayName = formatDisplayName(mContact);
	}
	
	public static String formatDisplayName(XmppContact contact) {
		String jid = contact.getName();
		
		// A blank or missing name leaves just the URI string; otherwise name Ann with URI string U
		// gives "Ann (U)".
		if (jid != null && !jid.trim().equals("")) {
			jid = String.format("%s (%s)", jid, contact.getUri().getUriString());
		}
		else {
			jid = contact.getUri().getUriString();
		}
		
		return jid;
	}
	
	@Override
	public View getView(Context context, LayoutInflater inflater, View convertView, int numberTypesFilter) {
		
		// Must run before setName, which reads the selection colour.
		XmppContactEntryResources.initializeResourcesIfNeeded(context);
		
		ViewHolder holder = null;
		
		// New rows store their child views in a ViewHolder tag and recycled rows reuse it, so
		// convertView must come from this same layout.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.contacts_list_xmpp_row, null);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.contacts_row_name);
			holder.status = (TextView) convertView.findViewById(R.id.contacts_row_presence_status);
			holder.icon = (ImageView) convertView.findViewById(R.id.contacts_row_icon_type);
			holder.presenceIcon = (ImageView) convertView.findViewById(R.id.contacts_row_status_icon);
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		setName(context, holder.name);
		setAvatar(context, holder.icon);
		setPresenceStatus(context, holder.status);
		
		return convertView;
	}
	
	private void setName(Context context, TextView view) {
		String name = getDisplayName();
		
		SpannableString str = new SpannableString(name);
		
		if (mFilterPattern != null) {
			int patern_len = mFilterPattern.length();
			
			if (mMarkers != null) {
				for (Integer i : mMarkers) {
					BackgroundColorSpan span = new BackgroundColorSpan(XmppContactEntryResources.mSelectionBgColor);
					// compare adds an offset only for a word at least as long as the pattern, so
					// the span end stays inside the name; e.g. filter "26" with marker 0
					// highlights the first two characters.
					str.setSpan(span, i, i + patern_len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
		}
		
		view.setText(str);
	}
	
	private void setAvatar(Context context, ImageView view) {
		view.setImageResource(R.drawable.ic_list_contact_xmpp);
	}
	
	private void setPresenceStatus(Context context, TextView view) {
		String status = mContact.getLastPresenceStatus();
		view.setText(status);
	}
	
	/**
	 * Only space, newline and tab separate words; punctuation such as '(' stays part of a word.
	 */
	private static boolean isWhite(char c) {
		boolean result = false;
		
		switch(c) {
		case ' ':
		case '\n':
		case '\t':
			result = true;
			break;
		}
		
		return result;
	}
	
	// Matches a word against a phone keypad pattern (digit stands for its letters, '0' for '+')
	private static boolean compareName(char[] name, int begin, int end, char[] patern) {
		boolean result = false;
		
		int len = patern.length;
		
		// Only a prefix of the word is compared, and a word shorter than the pattern never
		// matches.
		if (end - begin >= len) {
			result = true;
			
			for (int i = 0; i < len; ++i) {
				char p = patern[i];
				char n = name[begin + i];
				
				// An exact character match always passes, so '1', letters and symbols in the
				// pattern match only themselves; the switch just widens a digit to its keypad
				// letters.
				if (p == n) {
					continue;
				}
				
				switch (p) {
				case '2':
					result = n == 'a' || n == 'b' || n == 'c';
					break;
				
				case '3':
					result = n == 'd' || n == 'e' || n == 'f';
					break;
					
				case '4':
					result = n == 'g' || n == 'h' || n == 'i';
					break;
					
				case '5':
					result = n == 'j' || n == 'k' || n == 'l';
					break;
					
				case '6':
					result = n == 'm' || n == 'n' || n == 'o';
					break;
					
				case '7':
					result = n == 'p' || n == 'q' || n == 'r' || n == 's';
					break;
					
				case '8':
					result = n == 't' || n == 'u' || n == 'v';
					break;
					
				case '9':
					result = n == 'w' || n == 'x' || n == 'y' || n == 'z';
					break;
					
				case '0':
					result = n == '+';
					break;
					
				default:
					result = false;
				}
				
				if (!result) {
					break;
				}
			}
		}
		
		return result;
	}
	
	@Override
	public boolean setFilter(String filter) {
		boolean result = false;
		
		// A whitespace-only filter counts as no filter, and no filter accepts the entry without
		// touching the markers.
		if (filter != null && filter.trim().equals("")) {
			filter = null;
		}
		
		mFilterPattern = filter;
		
		// E.g. display name "Ann (U)" with filter "26": compare lowercases it to "ann (u)", finds
		// 'a' under '2' and 'n' under '6' in "ann", and returns true with marker 0, while "(u)"
		// fails at '('.
		result = mFilterPattern == null || compare(mFilterPattern);
		
		return result;
	}
	
	private boolean compare(String paternStr) {
		boolean result = false;
		
		char[] patern = paternStr.toCharArray();
		
		mMarkers.clear();
		
		String sdisplayName = getDisplayName();
		
		if (sdisplayName != null) {
			// Lowercased because the keypad digits map only to lowercase letters, so capitals in
			// the name still match.
			char[] name = sdisplayName.toLowerCase().toCharArray();
			
			// Each pass skips whitespace up to i, advances j to the end of the word, tests the
			// word [i, j) and continues from j; trailing whitespace yields an empty word, which
			// never matches.
			for (int i = 0, c = name.length; i < c;) {
				while (i < c && isWhite(name[i])) {
					++i;
				}
				
				int j = i;
				
				while (j < c && !isWhite(name[j])) {
					++j;
				}
				
				if (compareName(name, i, j, patern)) {
					result = true;
					
					mMarkers.add(i);
				}
				
				i = j;
			}
		}
		
		return result;
	}
	
	@Override
	public IContactEntryClickHandler getClickHandler() {
		return mHandler;
	}
	
	@Override
	public IContactEntryContextMenuHandler getContextMenuHandler() {
		return mHandler;
	}
	
	public XmppContact getContact() {
		return mContact;
	}
	
	public void setContact(XmppContact contact) {
		// Clearing the stored name makes compare and the next getDisplayName rebuild it from the
		// new contact, so the markers match the new text.
		mDisplayName = null;
		mContact = contact;
		
		if (mFilterPattern != null) {
			compare(mFilterPattern);
		}
	}
	
	public static ContactEntry create(XmppContact contact, IXmppContactEntryHandler handler) {
		return new XmppContactEntry(contact, handler);
	}

	private static class ViewHolder {
		public TextView name;
		public TextView status;
		public ImageView icon;
		public ImageView presenceIcon;
	}
	
	
	private static class XmppContactEntryResources {
		private static boolean initialized = false;
		
		private static int mSelectionBgColor;
		
		private static void initializeResourcesIfNeeded(Context context) {
			if (!initialized) {
				Resources res = context.getResources();
				
				mSelectionBgColor = res.getColor(R.color.contact_list_text_sel);
			}
		}
	}
}
