/*
 * Builds and binds one contact-list row and decides whether the contact matches the current search
 * filter. setFilter stores the pattern and, through compare, fills mMarkers with the start of each
 * matching name word and may move the contact's current phone to the first number that matches.
 * getView then reads that state: setName highlights each marker and setNumber highlights a match
 * right after the type tag. The handler supplies avatars, icons and click handling. The shared
 * static resources must be loaded before the name or number is drawn.
 */
package cl.renvetor.contacts;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cl.renvetor.R;
import cl.renvetor.VippieApplication;
import cl.renvetor.util.StringUtils;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.ISipPresenceManager;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Uri;

import java.util.LinkedList;
import java.util.List;

public class RegularContactEntry extends ContactEntry {
	
	/**
	 * Start offsets of matched words in the lowercased display name, each highlighted for the
	 * filter pattern's length; filled by compare and cleared when the filter is removed.
	 */
	public final List<Integer> mMarkers = new LinkedList<Integer>();
	
	private Contact mContact;

	private IRegularContactEntryHandler mContactHandler;
	
	public RegularContactEntry( Contact contact, IRegularContactEntryHandler contactHandler ){
		mContact = contact;
		mContactHandler = contactHandler;
	}
	
	@Override
	public View getView(Context context, LayoutInflater inflater, View convertView, int numbersTypeFlags) {
		
		// Must run before setName and setNumber, which read the highlight colour and the
		// phone-type tags from these static fields.
		RegularContactEntryResources.initializeResourcesIfNeeded( context );
		
		ViewHolder holder;
		// Recycled rows keep their ViewHolder in the tag, so the findViewById lookups happen only
		// when a row is first inflated.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.contacts_list_row, null);
			holder = new ViewHolder();
			holder.avatar = (ImageView) convertView.findViewById(R.id.contacts_row_icon_type);
			holder.status = (ImageView) convertView.findViewById(R.id.contacts_row_status_icon);
			holder.name = (TextView) convertView.findViewById(R.id.contacts_row_name);
			holder.number= (TextView) convertView.findViewById(R.id.contacts_row_number);
			holder.imIcon = (ImageView) convertView.findViewById(R.id.contacts_row_im_icon);
			holder.button = (ImageView) convertView.findViewById(R.id.contacts_row_icon_action);
			holder.presence = (TextView) convertView.findViewById(R.id.contacts_row_presence);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		setAvatarIcon( holder.avatar );
		setName(context, holder.name);
		setNumber(holder.number, numbersTypeFlags);
		setButtonIconName(holder.button);
		setImIcon(holder.imIcon);		
		setSipPresence(holder.status, holder.presence);
		
		return convertView;
	}	
	
	/**
	 * Uses the handler's bitmap when avatars are allowed and one exists; otherwise it falls back
	 * to the handler's icon resource.
	 */
	private void setAvatarIcon( ImageView avatarIcon ){
		//TODO: create cache base on contact hash...
		boolean avatarDisplayAllowed = mContactHandler.isAvatarSupported(mContact);		
		if( avatarDisplayAllowed ){
			Bitmap avatar = mContactHandler.getAvatarBitmap(mContact);
			if(avatar != null ){
				avatarIcon.setImageBitmap(avatar);
				return;
			}
		}		
		
		int resId = mContactHandler.getIconForContact(mContact);
		avatarIcon.setImageResource( resId );		
	}	
	
	/**
	 * Shows the status icon and presence text only when the handler's isAvatarSupported returns
	 * true and the contact has a SIP URI. Presence text is also hidden when it is blank or equals
	 * EMPTY_PRESENCE_TEXT; views are hidden with GONE, so the row shrinks.
	 */
	private void setSipPresence( ImageView statusIcon, TextView presence ){
		boolean sipPresenceSupported = mContactHandler.isAvatarSupported(mContact);
		
		boolean sipPresenceDisplayed = false;
		boolean presenceTextDisplayed = false;
		
		if( sipPresenceSupported ){
			ISipPresenceManager manager = VippieApplication.getSipManager().getPresenceManager();
			SipUri sipUri = mContact.getSipUri();
			
			if( sipUri != null ){ 
				ISipPresenceManager.PresenceInfo info = manager.getPresenceInfo( sipUri );
				int iconResourceId = info.getSipPresenceIconResource();
				statusIcon.setImageResource(iconResourceId);
				
				sipPresenceDisplayed = true;
				
				String presenceText = info.getPresenceText();
				if( !StringUtils.isNullOrEmptyWhenTrimmed(presenceText) 
						&&  !presenceText.equals( EMPTY_PRESENCE_TEXT ) ){					
					presence.setText( presenceText );
					presenceTextDisplayed = true;
				}
			}
		}

		int visibility = sipPresenceDisplayed ? View.VISIBLE : View.GONE;
		statusIcon.setVisibility(visibility);
		
		visibility = presenceTextDisplayed ? View.VISIBLE : View.GONE;
		presence.setVisibility(visibility);
	}	

	private static class RegularContactEntryResources {
		
		private static boolean initialized = false;
		

		private static String mPhoneTypeSipUri;
		
		private static String mPhoneTypeMobile;
		
		private static String mPhoneTypeHome;
		
		private static String mPhoneTypeWork;
		
		private static String mPhoneTypeOther;
		
		private static int mSelectionBgColor;
		
		private static void initializeResourcesIfNeeded( Context context ){
			if( !initialized ){
				mSelectionBgColor = context.getResources().getColor(R.color.contact_list_text_sel);
				mPhoneTypeSipUri = context.getString(R.string.phone_type_sip_uri_short);
				mPhoneTypeMobile = context.getString(R.string.phone_type_mobile_short);
				mPhoneTypeHome = context.getString(R.string.phone_type_home_short); 
				mPhoneTypeWork = context.getString(R.string.phone_type_work_short); 
				mPhoneTypeOther = context.getString(R.string.phone_type_other_short);				
			}
		}
	}

	private static class ViewHolder {

		public ImageView avatar;
	
		public TextView name;
	
		public ImageView button;
	
		public ImageView imIcon;
	
		public TextView number;
		
		public TextView presence;
		
		public ImageView status;		
		
	}
	
	private static final String EMPTY_PRESENCE_TEXT = "?";
	
	/**
	 * Each marker is a word start from compare. For example, for the name "Anna Kowalska" and the
	 * filter "56", the word "kowalska" matches on keypad letters (k on 5, o on 6), so characters 5
	 * to 7 ("Ko") get the selection background.
	 */
	private void setName(Context context, TextView textView) {
		String name = VippieApplication.getDisplayName(mContact,
				context.getResources().getString(R.string.contact_name_default));
		
		SpannableString spanableText = new SpannableString(name);
		
		//TODO: Move this stuff to setter
		if (mFilterPattern != null) {
			int len = mFilterPattern.length();
			if ( mMarkers != null){
				for (Integer i : mMarkers) {				
					spanableText.setSpan(new BackgroundColorSpan(RegularContactEntryResources.mSelectionBgColor), i, i+len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
		}
		textView.setText(spanableText);
	}
	
	/**
	 * The shown text is the type tag followed by the current URI. The highlight goes on only if
	 * the first occurrence of the pattern starts right after the tag, or one character later when
	 * that character is '+'. For example, with a 3-character tag and URI "+48123", the filter "48"
	 * is found at 4, which is 3 + 1 after a '+', so characters 4 to 6 are highlighted.
	 */
	private void setNumber(TextView textView, int numbersType) {
		String number = "";
		int tagPrefixLength = 0;
	
		// With no numbers of the requested types, the row shows an empty string and
		// tagPrefixLength stays 0.
		if (ContactNumbers.getNumbersCount(mContact, numbersType) > 0) {
			int type = ContactNumbers.getCurrentNumberType(mContact, numbersType);
			String tag = getTagForPhoneType(type);
			tagPrefixLength = tag.length();
			Uri uri = ContactNumbers.getCurrentUri(mContact, numbersType);
			number = (uri != null) ? tag+uri.getUriString() : "" ;
		}
		
		SpannableString spanableText = null;
		if (mFilterPattern != null) {
			spanableText = new SpannableString(number);
			int pos = number.indexOf(mFilterPattern);
			if (pos == tagPrefixLength || (pos == tagPrefixLength + 1 && spanableText.charAt(tagPrefixLength)=='+')) {
				spanableText.setSpan(new BackgroundColorSpan(RegularContactEntryResources.mSelectionBgColor), pos, pos + mFilterPattern.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		
		if (spanableText == null) {
			spanableText = new SpannableString(number);
		}
		
		textView.setText(spanableText);
	}
		
	/**
	 * A handler value of zero or below means no action button; otherwise each bind attaches a
	 * fresh listener that forwards the click to the handler for this entry's contact.
	 */
	private void setButtonIconName(ImageView button) {
		int iconData = mContactHandler.getIconButtonIconForContact(mContact);
		if( iconData <= 0) {
			button.setVisibility(View.GONE);
		} else {
			button.setImageResource(iconData);
			button.setVisibility(View.VISIBLE);
			button.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mContactHandler.onContactButtonClick( mContact);
				}
			});
		}
	}		
	
	/**
	 * 
	 * @param button
	 * @return isDisplayed
	 */
	private boolean setImIcon(ImageView button) {
		// Always hides the IM icon and reports false.
		boolean isDisplayed = false;
		button.setVisibility(isDisplayed ? View.VISIBLE : View.GONE );
		return false; //FIXME: nie obsługujemy IM-funkcji
	}
	
	private String getTagForPhoneType( int phoneType ) {
		
		String tag;
		// Type codes 1 to 4 map to the SIP, home, mobile and work tags; any other code gets the
		// "other" tag.
		switch (phoneType) {
		case 1:
			tag = RegularContactEntryResources.mPhoneTypeSipUri;
			break;
		case 2:
			tag = RegularContactEntryResources.mPhoneTypeHome;
			break;
		case 3:
			tag = RegularContactEntryResources.mPhoneTypeMobile;
			break;
		case 4:
			tag = RegularContactEntryResources.mPhoneTypeWork;
			break;
		default:
			tag = RegularContactEntryResources.mPhoneTypeOther;
			break;
		}
		return tag;
	}

	//////////////////////////////////////////////////////////////////////////////////////
	//IMPLEMENT ContactEntry
	
	@Override
	public String getDisplayName() {
		return mContact.getDisplayName();	
	}

	private String mFilterPattern;

	/**
	 * A whitespace-only filter counts as no filter. Clearing the filter drops the markers, resets
	 * the current phone to index 0 and returns true, so the entry matches; otherwise the result
	 * comes from compare.
	 */
	@Override	
	public boolean setFilter(String filterText) {
		if(filterText != null && filterText.trim().equals("")) {
			filterText = null;
		}
		mFilterPattern = filterText;
		if(filterText == null) {
			mMarkers.clear();
			mContact.setCurrentPhone(0);
			return true;
		}
		
		return compare(filterText);
	}

	/**
	 * Matches the name and the phone numbers independently; the entry matches if either does.
	 */
	private boolean compare(String paternStr) {
		boolean matched = false;
		// A space in the pattern switches to whole-name mode. The pattern is then compared from
		// the name's first non-white character across the remaining text, instead of against each
		// word.
		boolean filterOnMultipleWords = paternStr.contains(" ");
		
		char[] patern = paternStr.toLowerCase().toCharArray();
		
		mMarkers.clear();
		String displayName = getDisplayName();
		if(displayName != null) {
			
			// The name and the pattern are lowercased, because the keypad letters in compareName
			// are lowercase.
			char[] data = displayName.toLowerCase().toCharArray();
			int size = data.length;
			
			int i, begin, end;
			i = 0;
			// The outer loop skips leading whitespace, takes one word (or the rest of the name),
			// and tests it as a prefix match; every matching word start is recorded.
			while (i < size) {
				while (i < size) {
					if (isWhite(data[i])) {
						i++;
					} else {
						break;
					}
				}
				begin = i;
				if(filterOnMultipleWords) {
					end = size;
					i = size;
				} else {
					while (i < size) {
						if (!isWhite(data[i])) {
							i++;
						} else {
							break;
						}
					}
					end = i;
				}
				
				if (compareName(data, begin, end, patern)) {
					matched = true;
					mMarkers.add(begin);
				}
			}
		}
		
		// Phone URIs are tested with the original, not lowercased, pattern as a plain prefix, or
		// as a prefix after a '+'. The first matching phone becomes the current one and ends the
		// scan.
		int phoneIndex = 0;
		for (Contact.Phone phone : mContact.getPhones()) {
			
			String contactUri = phone.getUri().getUriString();
			
			if (contactUri.startsWith(paternStr)) {
				matched = true;
				mContact.setCurrentPhone(phoneIndex);
				break;
			}
			
			if(contactUri.startsWith("+"+paternStr)) {
				matched = true;
				mContact.setCurrentPhone(phoneIndex);
				break;
			}
			
			phoneIndex++;
		}
		
		return matched;
	}
	
	/**
	 * Prefix test of the pattern against name[begin, end). The word must be at least as long as
	 * the pattern. Each character must be equal or be a keypad digit whose letters include the
	 * name character, and '0' also matches '+'. For example, "43" matches "hello" because h is on
	 * 4 and e is on 3, while any other mismatch, such as '1', fails at once.
	 */
	private static boolean compareName(char[] name, int begin, int end, char[] patern) {

		boolean result = false;
		int pSize = patern.length;
		
		if (end - begin >= pSize) {
			for (int i = 0; i < pSize; i++) {
				if (patern[i] != name[begin + i]) {
					char pc = patern[i];
					char nc = name[begin + i];
					// digits match the letters of their phone keypad key
					switch (pc) {
					case '0':
						if (nc != '+') {
							return false;
						}
						break;
					case '2':
						if (nc != 'a' && nc != 'b' && nc != 'c') {
							return false;
						}
						break;
					case '3':
						if (nc != 'd' && nc != 'e' && nc != 'f') {
							return false;
						}
						break;
					case '4':
						if (nc != 'g' && nc != 'h' && nc != 'i') {
							return false;
						}
						break;
					case '5':
						if (nc != 'j' && nc != 'k' && nc != 'l') {
							return false;
						}
						break;
					case '6':
						if (nc != 'm' && nc != 'n' && nc != 'o') {
							return false;
						}
						break;
					case '7':
						if (nc != 'p' && nc != 'q'&& nc != 'r' && nc != 's') {
							return false;
						}
						break;
					case '8':
						if (nc != 't' && nc != 'u'&& nc != 'v') {
							return false;
						}
						break;
					case '9':
						if (nc != 'w' && nc != 'x'&& nc != 'y' && nc != 'z') {
							return false;
						}
						break;
					default:
							return false;							
					}
				}
			}
			result = true;
		}
		
		return result;
	}

	/**
	 * Only space, tab and newline separate words; other whitespace characters count as part of a
	 * word.
	 */
	private static boolean isWhite(char c) {
		switch (c) {
		case ' ':
		case '\t':
		case '\n':
			return true;
		default:
			return false;
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////
	
	@Override
	public IContactEntryClickHandler getClickHandler() {
		// The same handler serves clicks and context menus, so IRegularContactEntryHandler must
		// extend both handler interfaces.
		return mContactHandler;
	}

	@Override
	public IContactEntryContextMenuHandler getContextMenuHandler() {
		return mContactHandler;
	}
	
	public static ContactEntry create( Contact c, IRegularContactEntryHandler contactHandler ){
		return new RegularContactEntry( c, contactHandler);
	}

	public Contact getContact() {
		return mContact;
	}

	public void setContact(Contact contact) {
		this.mContact = contact;
	}
}
