/*
 * Models SIP addresses on top of the shared Uri base: user, host, display name and params, with
 * the scheme fixed to "sip". parse turns a free-form string into a SipUri. The create factories
 * reuse pooled objects when the pool has one. Parcel support only delegates to the base class.
 */
package com.jalvatra.sip;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalvatra.util.Uri;

import org.apache.http.ParseException;

/**
 * Class for working with sip uri.
 */
public class SipUri extends Uri {

	/**
	 * Scheme of SIP uri.
	 */
	public final static String SCHEME = "sip";

	/**
	 * Dummy SIP uri.
	 */
	protected SipUri() {
	}

	/*
	 * Creates SipUri from parcel.
	 */
	protected SipUri(Parcel parcel) {
		super(parcel);
	}

	/**
	 * Creates SipUri without host, e.g. for a number.
	 * 
	 * @param user
	 * @param params
	 */
	public SipUri(String user, String params) {
		super(user, params);
	}

	/**
	 * Creates SipUri from user part, host part, display name and params.
	 */
	public SipUri(String user, String host, String displayName, String params) {
		super(user, host, displayName, params);
	}

	/**
	 * Copy constructor.
	 */
	public SipUri(SipUri uri) {
		// Always builds a new object; it never takes one from the pool.
		super(uri.getUser(), uri.getHost(), uri.getDisplayName(), uri.getParams());
	}

	/**
	 * Creates SipUri from string, removing forbidden characters from the user part.
	 * 
	 * @param uriString uri as string
	 * @return SipUri or null if uriString was null.
	 */
	public static SipUri parse(String uriString) {
		return parse(uriString, true);
	}

	/**
	 * Creates SipUri from string. Accepts "sip:u@h;params", "u@h", "u" and
	 * "\"Name\" &lt;sip:u@h;params&gt;;tag=x": the display name is kept, the params are dropped.
	 * 
	 * @param uriString uri as string
	 * @param validate whether characters outside {@link Uri#REGEX_FORBIDDEN_CHARS} are removed
	 *            from the user part
	 * @return SipUri or null if uriString was null.
	 * @throws ParseException if the string holds no address
	 */
	public static SipUri parse(String uriString, boolean validate) {
		SipUri sipUri = null;

		if (uriString != null) {
			String s = uriString.trim();
			String displayName = null;
			int lt = s.indexOf('<');
			if (lt >= 0) {
				// Everything before '<' becomes the display name, with quotes removed. Example:
				// "\"Ann\" <sip:u@h>" gives Ann.
				displayName = s.substring(0, lt).replace("\"", "").trim();
				int gt = s.indexOf('>', lt);
				// indexOf starts at '<', so a '>' is always found after it. If none is found, the
				// rest of the string is used.
				s = s.substring(lt + 1, gt > lt ? gt : s.length());
			}
			// Cutting at the first ';' drops URI params and any header params that follow the '>'.
			int semicolon = s.indexOf(';');
			if (semicolon >= 0) {
				s = s.substring(0, semicolon);
			}
			// The scheme check ignores case. Example: "SIPS:u@h" and "tel:+123" lose their scheme.
			// Whitespace inside is removed, so "u @ h" becomes "u@h".
			s = s.replaceFirst("^(?i)(sips?|tel):", "").replaceAll("\\s", "");
			if (s.length() == 0) {
				throw new ParseException("No sip address in: " + uriString);
			}

			// Split here rather than in parseUserAndHost, whose regex takes "u@h:5060" for a
			// scheme and a host.
			int at = s.lastIndexOf('@');
			// set() fills all four fields, so anything a pooled object held before is overwritten.
			sipUri = create();
			// The last '@' splits user from host. Example: "u@h:5060" gives user "u" and host
			// "h:5060"; "+123" gives user "+123" and a null host. Params are always "", never
			// null.
			sipUri.set(at >= 0 ? s.substring(0, at) : s, at >= 0 ? s.substring(at + 1) : null,
					displayName == null || displayName.length() == 0 ? null : displayName, "");
			if (validate) {
				sipUri.validate();
			}
		}

		return sipUri;
	}

	/**
	 * Creates a SipUri object with given parameters.
	 */
	public static SipUri create(String user, String host, String displayName, String params) {
		// The pool may be empty and return null; a fresh object is built then. A pooled one is
		// reset through set().
		SipUri sipUri = (SipUri) getFromPool(SipUri.class);

		if (sipUri != null) {
			sipUri.set(user, host, displayName, params);
		} else {
			sipUri = new SipUri(user, host, displayName, params);
		}

		return sipUri;
	}

	/**
	 * Creates a copy of the uri with the host replaced.
	 */
	public static SipUri create(SipUri uri, String host) {
		// Example: "Ann" <u@h> with host h2 gives "Ann" <u@h2>, with the same params.
		return create(uri.getUser(), host, uri.getDisplayName(), uri.getParams());
	}

	/*
	 * Creates a SipUri object.
	 */
	private static SipUri create() {
		// Returns an object from the pool or an empty new one; the caller must fill it through
		// set().
		SipUri sipUri = (SipUri) getFromPool(SipUri.class);

		if (sipUri == null) {
			sipUri = new SipUri();
		}

		return sipUri;
	}

	/**
	 * Indicates if the string is a phone number: digits with an optional leading "+".
	 */
	public static boolean isPhoneNumber(String number) {
		// Example: "+491" and "12" match, while "12-34", "+" and "" do not; null gives false.
		return number != null && number.matches("\\+?[0-9]+");
	}

	/**
	 * Indicates if the user part is a phone number.
	 */
	public boolean isPhoneNumber() {
		return isPhoneNumber(getUser());
	}

	/**
	 * Indicates if the uri has no host part.
	 */
	public boolean hasEmptyHost() {
		// A host holding only whitespace also counts as empty.
		return getHost() == null || getHost().trim().length() == 0;
	}

	/*
	 * Returns SIP uri scheme.
	 * 
	 * @see com.jalvatra.util.Uri#getScheme()
	 */
	@Override
	public String getScheme() {
		// Always "sip", even for addresses parsed from "sips:" or "tel:", because parse removes
		// those prefixes.
		return SCHEME;
	}

	/**
	 * @see android.os.Parcelable.Creator#newArray(int size)
	 */
	public static final Parcelable.Creator<SipUri> CREATOR = new Parcelable.Creator<SipUri>() {

		@Override
		public SipUri[] newArray(int size) {
			return new SipUri[size];
		}

		@Override
		public SipUri createFromParcel(Parcel source) {
			return new SipUri(source);
		}
	};

	/*
	 * @see android.os.Parcelable#describeContents()
	 */
	@Override
	public int describeContents() {
		return super.describeContents();
	}

	/*
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// SipUri declares no fields of its own, so its parcel layout is exactly the base class's.
		super.writeToParcel(dest, flags);
	}

}
