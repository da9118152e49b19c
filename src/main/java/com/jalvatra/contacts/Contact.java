/*
 * Holds one contact's display name, id, favourite flag, an opaque tag and an ordered list of
 * phones, one of them marked current by index. Phones compare by type and URI, which addPhone uses
 * to skip duplicates. setSipUri and getSipUri work on the first phone of TYPE_SIP_URI.
 */
package com.jalvatra.contacts;

import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Uri;

import java.util.ArrayList;
import java.util.List;

public class Contact {
	public final static int ID_INVALID = -1;
	/**
	 * Stays ID_INVALID (-1) unless a subclass assigns it.
	 */
	protected long mId = ID_INVALID;
	protected String mDisplayName;
	private boolean mIsFavorite;
	private Object mTag;
	/**
	 * Index into mPhones, not checked when set; getCurrentPhone returns null when it lies outside
	 * 0..size-1, e.g. index 2 with two phones.
	 */
	private int mCurrentPhone = 0;
	private List<Phone> mPhones = new ArrayList<Contact.Phone>(6);

	/**
	 * Should be used by derived classes only
	 */
	protected Contact() {
	}

	public String getDisplayName() {
		return mDisplayName;
	}

	public int getPhonesCount() {
		return mPhones.size();
	}
	
	public int getPhonesCount(int phoneType) {
		int count = 0;
		for(Phone p : mPhones) {
			if(p.getType() == phoneType)
				count++;
		}
		
		return count; 
	}
	
	public List<Phone> getPhones() {
		// Returns the live list, so changes by callers alter this contact directly.
		return mPhones;
	}

	public long getId() {
		return mId;
	}

	public void setTag(Object tag) {
		mTag = tag;
	}

	public Object getTag() {
		return mTag;
	}

	public void setCurrentPhone(int index) {
		this.mCurrentPhone = index;
	}

	public void setCurrentPhone(Uri uri) {
		// Starts at -1 so the pre-increment gives the first phone index 0; with no matching URI
		// mCurrentPhone is left unchanged.
		int i = -1 ;
		for(Phone p : mPhones) {
			++i;
			if(p.getUri().equals(uri)) {
				mCurrentPhone = i;
				break;
			}
		}
	}
	
	public Phone getCurrentPhone() {
		return mCurrentPhone >= 0 && mCurrentPhone < mPhones.size() ? mPhones.get(mCurrentPhone) : null;
	}
	
	protected void addPhone(String number, int type) {
		Phone p = new Phone(number, type);
		// Duplicates by Phone.equals are skipped, so the same number with a different type is
		// added as a separate phone.
		synchronized (mPhones) {
			if(!mPhones.contains(p)) {
				mPhones.add(p);
			}
		}
	}

	public void setSipUri(SipUri uri) {
		// Try to set existing SIP phone first
		for (Phone p : mPhones) {
			if (p.mType == Phone.TYPE_SIP_URI) {
				p.mUri = uri;
				return;
			}
		}
		
		// We still have no SIP phone, so add it
		Phone phone = new Phone(uri, Phone.TYPE_SIP_URI);
		// Inserting at the front shifts every existing phone one place, so an index held in
		// mCurrentPhone then names the phone that used to sit one place earlier.
		mPhones.add(0, phone);
	}
	
	/**
	 * @return SIP Uri object or null if no sip phone has been set.
	 */
	public SipUri getSipUri() {
		for (Phone p : mPhones)
			if (p.mType == Phone.TYPE_SIP_URI)
				return (SipUri)p.getUri();

		return null;
	}
	
	/**
	 * Remove still existing SIP phone.
	 */
	public void removeSipUri() {
		Phone p = null;
		// No break, so with several SIP phones the last one is removed, while setSipUri and
		// getSipUri use the first.
		for (Phone sp : mPhones) {
			if (sp.mType == Phone.TYPE_SIP_URI) {
				p = sp;
			}
		}
		
		if (p != null) {
			mPhones.remove(p);
		}
	}
	
	@Override
	public String toString() {
		return String.format("id: %d name: %s", mId, getDisplayName());
	}

	public void setFavorite(boolean isFavorite) {
		mIsFavorite = isFavorite;
	}

	public boolean isFavorite() {
		return mIsFavorite;
	}
	
	public static class Phone {
		public final static int TYPE_OTHER = -1;
		public final static int TYPE_SIP_URI = 1;
		public final static int TYPE_HOME = 2;
		public final static int TYPE_MOBILE = 3;
		public final static int TYPE_WORK = 4;
		Uri mUri;
		int mType;
		
		Phone(String number, int type) {
			this(createUriByType(number, type), type);
		}
		
		public Phone(Uri uri, int type) {
			mUri = uri;
			mType = type;
		}
		
		public int getType() {
			return mType;
		}
		
		public Uri getUri() {
			return mUri;
		}
		
		private final static Uri createUriByType(String number, int type) {
			switch(type) {
				// Both branches parse the same way; string concatenation turns a null number into
				// the text null before parsing.
				case TYPE_SIP_URI: return SipUri.parse("" + number);
				default: return SipUri.parse("" + number);
			}
		}

		@Override
		public boolean equals(Object o) {
			if(!(o instanceof Phone)) {
				return false;
			} else {
				if(o == this) return true;
				Phone p = (Phone) o;
				return (p.mType == mType && p.mUri.equals(mUri));
			}
		}

		@Override
		public int hashCode() {
			// Hashes the URI only; equal phones share type and URI, so this stays consistent with
			// equals.
			return mUri.hashCode();
		}
		
	}
}
