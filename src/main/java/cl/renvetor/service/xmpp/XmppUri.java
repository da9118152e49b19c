package cl.renvetor.service.xmpp;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalvatra.util.Uri;

/**
 * Class for working with jabber uri.
 */
public class XmppUri extends Uri {

	/**
	 * Scheme of Jabber uri.
	 */
	public final static String SCHEME = "xmpp";
	
	/**
	 * Dummy Jabber uri.
	 */
	protected XmppUri() {
	}

	/*
	 * Creates XmppUri from parcel.
	 */
	protected XmppUri(Parcel parcel) {
		super(parcel);
	}

	/**
	 * Creates XmppUri from string.
	 * 
	 * @param uriString uri as string
	 * @return XmppUri or null if uriString was null.
	 */
	public static XmppUri parse(String uriString) {
		// A null string gives null rather than an exception.
		XmppUri xmppUri = null;

		if (uriString != null) {
			// Reuses a pooled instance when there is one. The cast below requires parseUserAndHost
			// to return an XmppUri, or it throws ClassCastException.
			xmppUri = create();
			xmppUri = (XmppUri) parseUserAndHost(uriString, xmppUri);
		}

		return xmppUri;
	}

	/**
	 * Creates XmppUri from user part and host part.
	 * 
	 * @param user
	 * @param host
	 */
	public XmppUri(String user, String host) {
		this(user, host, null);
	}

	/**
	 * Creates XmppUri from user part, host part and diplay name.
	 * 
	 * @param user
	 * @param host
	 * @param displayName
	 */
	public XmppUri(String user, String host, String displayName) {
		// The fourth argument is always "" for this class.
		super(user, host, displayName, "");
	}

	/**
	 * Creates an XmppUri object with given parameters.
	 * 
	 * @param user
	 * @param host
	 * @param displayName
	 * @return
	 */
	public static XmppUri create(String user, String host, String displayName) {
		// The pool may be empty and return null; a fresh object is built then. A pooled one is
		// reset through set().
		XmppUri xmppUri = (XmppUri) getFromPool(XmppUri.class);

		if (xmppUri != null) {
			xmppUri.set(user, host, displayName, "");
		} else {
			xmppUri = new XmppUri(user, host, displayName);
		}

		return xmppUri;
	}

	/*
	 * Creates an XmppUri object.
	 */
	private static XmppUri create() {
		// Returns an instance with no values set, for parse() to fill.
		XmppUri xmppUri = (XmppUri) getFromPool(XmppUri.class);

		if (xmppUri == null) {
			xmppUri = new XmppUri();
		}

		return xmppUri;
	}

	/*
	 * Returns Jabber uri scheme.
	 * 
	 * @see com.jalvatra.util.Uri#getScheme()
	 */
	@Override
	public String getScheme() {
		// Always "xmpp", whatever string the uri was parsed from.
		return SCHEME;
	}

	/**
	 * @see android.os.Parcelable.Creator#newArray(int size)
	 */
	public static final Parcelable.Creator<XmppUri> CREATOR = new Parcelable.Creator<XmppUri>() {

		@Override
		public XmppUri[] newArray(int size) {
			return new XmppUri[size];
		}

		@Override
		public XmppUri createFromParcel(Parcel source) {
			// Android needs a public static CREATOR field to rebuild this class from a Parcel.
			return new XmppUri(source);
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
		// XmppUri declares no fields of its own, so its parcel layout is exactly the base class's.
		super.writeToParcel(dest, flags);
	}

}
