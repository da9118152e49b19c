package com.jalvatra.util;

import android.os.Parcel;
import android.os.Parcelable;

import cl.renvetor.util.StringUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.ParseException;

/**
 * Class describing uri.
 * 
 * 
 */

public class Uri implements Parcelable {

	private String mUser;
	private String mHost;

	private String mDisplayName;
	private String mParams;

	// cache for faster calls to getUriStringWithScheme() and getUriString() methods
	private String mCachedUri;
	private String mCachedUriWithScheme;

	// matches optional scheme before ":", optional user before "@" and the host
	public final static String REGEX_SCHEMA_USER_HOST = "(?:(\\S+):|)(?:(\\S+)@|)(\\S+)";
	/**
	 * validate() removes every character outside this class from the user. For example, "+1 (555)
	 * 123" becomes "+1555123".
	 */
	public final static String REGEX_FORBIDDEN_CHARS = "[^A-Za-z0-9_#?@+_.,*]";

	/**
	 * Creates empty uri. Used by pooled creation.
	 */
	protected Uri() {
	}

	/**
	 * Creates uri based on user and params. This constructor can be used in case of number calls (without host part).
	 * 
	 * @param user
	 *            user field
	 * @param params
	 *            params field
	 */
	public Uri(String user, String params) {
		this(user, null, null, params);
	}

	/**
	 * Creates uri based on {@link Parcel} object. Used by {@link Parcelable} interface.
	 * 
	 * @param in
	 *            parcel with uri data.
	 */
	protected Uri(Parcel in) {
		// Read order must match the write order in writeToParcel, fields 1 to 4.
		String user = in.readString(); // 1
		String host = in.readString(); // 2
		String displayName = in.readString(); // 3
		String params = in.readString(); // 4

		set(user, host, displayName, params);
	}

	/**
	 * Creates uri based on user, host, display name and params.
	 * 
	 * @param user
	 *            user field
	 * @param host
	 *            host field
	 * @param displayName
	 *            display name field
	 * @param params
	 *            params field
	 */
	public Uri(String user, String host, String displayName, String params) {
		set(user, host, displayName, params);
	}

	private void validateUser(String user) {
		if (StringUtils.isNullOrEmptyWhenTrimmed(user)) {
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Returns uri's user field
	 * 
	 * @return the user field
	 */
	public String getUser() {
		return mUser;
	}

	/**
	 * Returns uri's host field
	 * 
	 * @return the host field
	 */
	public String getHost() {
		return mHost;
	}

	/**
	 * Returns uri's display name field.
	 * 
	 * @return the display name
	 */
	public String getDisplayName() {
		return mDisplayName;
	}

	/**
	 * Returns the uri schema
	 * 
	 * @return
	 */
	public String getScheme() {
		// An empty scheme means the with-scheme string has no prefix. An override that returns a
		// non-blank scheme gets "scheme:" prepended.
		return "";
	}

	/**
	 * Returns uri parameters
	 * 
	 * @return the params
	 */
	public String getParams() {
		return mParams;
	}

	/**
	 * Clears cached uri strings so they are rebuilt on next access
	 */
	protected void invalidateCachedUri() {
		mCachedUri = null;
		mCachedUriWithScheme = null;
	}

	/**
	 * Sets all the values of uri
	 * 
	 * @param user
	 *            user string
	 * @param host
	 *            host string
	 * @param displayName
	 *            display name string
	 * @param params
	 *            params string
	 */
	protected void set(String user, String host, String displayName, String params) {
		mUser = user;
		mHost = host;
		mDisplayName = displayName;
		mParams = params;
		// Any field change must go through set() or call invalidateCachedUri(). Otherwise
		// getUriString() keeps returning the old cached text.
		invalidateCachedUri();
	}

	protected void createCachedUriIfNeeded() {
		if (mCachedUri == null) {
			if (!StringUtils.isNullOrEmptyWhenTrimmed(mHost)) {
				mCachedUri = String.format("%s@%s%s", mUser, mHost, mParams);
			}
			else {
				mCachedUri = mUser;
			}
		}

		if (mCachedUriWithScheme == null) {
			String scheme = getScheme();
			scheme = StringUtils.isNullOrEmptyWhenTrimmed(scheme) ? "" : scheme + ":";
			if (!StringUtils.isNullOrEmptyWhenTrimmed(mHost)) {
				mCachedUriWithScheme = String.format("%s%s@%s%s", scheme, mUser, mHost, mParams);
			}
			else {
				// Without a host, the with-scheme form still appends params, unlike mCachedUri.
				mCachedUriWithScheme = String.format("%s%s%s", scheme, mUser, mParams);
			}
		}
	}

	/**
	 * Uri in form of String containing all fields of this uri
	 * 
	 * @return
	 */
	public String getUriStringWithScheme() {
		createCachedUriIfNeeded();
		return mCachedUriWithScheme;
	}

	/**
	 * Uri in form of String containing user and host part of the url
	 * 
	 * @return
	 */
	public String getUriString() {
		createCachedUriIfNeeded();
		return mCachedUri;
	}

	/**
	 * Indicates if this uri is valid
	 * 
	 * @return {@code true} if both user and host are non-empty
	 */
	public boolean isValid() {
		return !StringUtils.isNullOrEmptyWhenTrimmed(mUser) && !StringUtils.isNullOrEmptyWhenTrimmed(mHost);
	}

	public void validate() {
		Pattern pattern = Pattern.compile(REGEX_FORBIDDEN_CHARS);
		mUser = pattern.matcher(mUser).replaceAll("");
		invalidateCachedUri();
	}

	@Override
	public String toString() {
		return getUriStringWithScheme();
	}

	// POOL methods

	/** Static array of queues (pools) for URI class and its subclasses. */
	private static final Map<Class<? extends Uri>, Queue<Uri>> sPool = new HashMap<Class<? extends Uri>, Queue<Uri>>();

	/**
	 * Returns first uri from pool or null if the pool is empty
	 * 
	 * @param uriClass
	 *            class of the looked up object
	 * @return Uri or its implementation stored in pool or null if the pool for given class is empty
	 */
	protected static Uri getFromPool(Class<? extends Uri> uriClass) {
		Uri uri;
		synchronized (sPool) {
			Queue<Uri> q = sPool.get(uriClass);
			uri = q != null ? q.poll() : null;
		}
		return uri;
	}

	/**
	 * Adds uri to pool
	 * 
	 * @param uri
	 *            uri to recycle
	 */
	protected static void addToPool(Uri uri) {
		Class<? extends Uri> uriClass = uri.getClass();
		synchronized (sPool) {
			Queue<Uri> q = sPool.get(uriClass);
			if (q == null) {
				// Each queue holds at most 20 entries. offer() on a full queue returns false, and
				// the extra uri is simply not pooled.
				q = new ArrayBlockingQueue<Uri>(20);
				sPool.put(uriClass, q);
			}

			q.offer(uri);
		}

	}

	/**
	 * Adds this object to pool
	 */
	public void recycle() {
		// After recycle the caller must stop using this object. create() may hand it out again,
		// and set() will overwrite it.
		Uri.addToPool(this);
	}

	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}

		if (o == this) {
			return true;
		}
		else if (o.getClass() == getClass()) {
			Uri uri = (Uri) o;
			// Classes must match exactly, and the comparison covers scheme, user, host and params.
			return uri.getUriStringWithScheme().equals(getUriStringWithScheme());
		}
		else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return mUser != null ? mUser.hashCode() : 0;
	}

	/**
	 * Method that translates uri in form of string: <scheme>:<user>@<host> to uri object. The caller of this
	 * function can decide which class will be used as result object.
	 * 
	 * @param uri
	 *            string with full uri except params
	 * @param target
	 *            already created object for result
	 * @return object of given class type containing parsed data
	 * @throws {@link ParseException} if the string cannot be matched with the uri format expected
	 */
	public static Uri parseUserAndHost(String uri, Uri target) {
		// uri matching
		Pattern pattern = Pattern.compile(REGEX_SCHEMA_USER_HOST);
		Matcher matcher = pattern.matcher(uri);

		// find() accepts a match anywhere in the input. It fails only when the input has no
		// non-whitespace character, for example "" or "   ".
		boolean matchFound = matcher.find();
		if (matchFound) {
			if (matcher.group(1) != null || matcher.group(2) != null) {
				// scheme and/or user, host
				String user = matcher.group(2);
				String host = matcher.group(3);
				// Params reset to "" and display name to null, replacing whatever a pooled object
				// still held.
				target.set(user, host, null, "");
			}
			else {
				// user only
				String user = matcher.group(0);

				// Input with neither ':' nor '@', such as "100", becomes the user with a null
				// host.
				target.set(user, null, null, "");
			}
			return target;
		}

		else {
			throw new ParseException();
		}
	}

	// PARCELABLE INTERFACE

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mUser); // 1
		dest.writeString(mHost); // 2
		dest.writeString(mDisplayName); // 3
		dest.writeString(mParams); // 4
	}

	public static final Parcelable.Creator<Uri> CREATOR = new Parcelable.Creator<Uri>() {
		public Uri createFromParcel(Parcel in) {
			return new Uri(in);
		}

		public Uri[] newArray(int size) {
			return new Uri[size];
		}
	};

	/**
	 * Takes Uri object from pool or creates a new one.
	 * 
	 * @return {@link Uri}
	 */
	private static Uri create() {
		// A pooled plain Uri is reused when one is available. parse then overwrites all of its
		// fields through set().
		Uri uri = (Uri) Uri.getFromPool(Uri.class);

		if (uri == null) {
			uri = new Uri();
		}

		return uri;
	}

	/**
	 * Parses String to Uri object.
	 * 
	 * @param uriString
	 *            - string to parse
	 * @return {@link Uri} or one of the implementation
	 */
	public static Uri parse(String uriString) {
		Uri uri = create();
		return parseUserAndHost(uriString, uri);
	}
}
