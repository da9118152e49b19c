/*
 * Stores per-uri presence flags in one private shared-preferences file, under keys made of the
 * "enabled:" or "permission:" prefix followed by the text from key(). Each setter commits its
 * change at once. The list and count methods scan every entry and parse the uri back from the key,
 * and clear removes only pending permissions. Until setDefaultHost is called, a uri without host
 * is keyed by its plain uri string.
 */
package cl.renvetor.sip;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalvatra.sip.SipUri;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Per uri presence settings, kept in shared preferences: whether we subscribe for the uri's
 * presence, and the permission given to the uri's subscription request: 0 none, 1 pending,
 * 2 allowed, 3 denied. A uri without host is stored under the default host.
 */
public class SipPresenceSubscriptions {

	/**
	 * Each key is one of these prefixes followed by the uri text, which
	 * getPresenceSubcribePermissionsList parses back into a uri.
	 */
	private static final String ENABLED = "enabled:";
	private static final String PERMISSION = "permission:";

	private final SharedPreferences mPreferences;
	/**
	 * key() adds this host to uris that have none. It stays null until setDefaultHost is called.
	 */
	private String mDefaultHost;

	public SipPresenceSubscriptions(Context context) {
		mPreferences = context.getSharedPreferences("sip_presence_subscriptions", Context.MODE_PRIVATE);
	}

	/**
	 * A permission that answers a request: allowed or denied.
	 */
	public static boolean canBeSentAsResponse(int permission) {
		// Pending (1) and none (0) give no answer to send.
		return permission == 2 || permission == 3;
	}

	/**
	 * The answer a permission gives: true for allowed.
	 */
	public static boolean getPermissionResponseValue(int permission) {
		return permission == 2;
	}

	public void setDefaultHost(String host) {
		mDefaultHost = host;
	}

	/**
	 * Subscription is enabled until it is switched off for the uri.
	 */
	public boolean isPresenceSubscriptionEnabled(SipUri uri) {
		return mPreferences.getBoolean(ENABLED + key(uri), true);
	}

	public void setPresenceSubscriptionEnabled(SipUri uri, boolean enabled) {
		// commit writes synchronously, so the flag is stored before this returns.
		mPreferences.edit().putBoolean(ENABLED + key(uri), enabled).commit();
	}

	public int getPresenceSubscribeRequestPermission(SipUri uri) {
		return mPreferences.getInt(PERMISSION + key(uri), 0);
	}

	public void setPresenceSubscribeRequestPermission(SipUri uri, int permission) {
		mPreferences.edit().putInt(PERMISSION + key(uri), permission).commit();
	}

	/**
	 * Uris whose request has the given permission.
	 */
	public SipUri[] getPresenceSubcribePermissionsList(int permission) {
		List<SipUri> uris = new ArrayList<SipUri>();
		for (Map.Entry<String, ?> entry : mPreferences.getAll().entrySet()) {
			// getAll gives boxed values, so a stored int matches only an Integer of the same
			// value, and the prefix test skips the boolean enabled flags. Example: an entry
			// "permission:" plus a uri, with value 2, is listed when permission is 2.
			if (entry.getKey().startsWith(PERMISSION) && Integer.valueOf(permission).equals(entry.getValue())) {
				// When a default host was set, keys for hostless uris already carry it, so the
				// parsed uri includes that host.
				uris.add(SipUri.parse(entry.getKey().substring(PERMISSION.length()), false));
			}
		}
		return uris.toArray(new SipUri[uris.size()]);
	}

	public int getPermissionsCount(int permission) {
		// Builds the whole list only to count it.
		return getPresenceSubcribePermissionsList(permission).length;
	}

	/**
	 * Drops the pending requests, which belong to the last registration; the server repeats them
	 * after the next one. Enabled flags and given permissions stay.
	 */
	public void clear() {
		SharedPreferences.Editor editor = mPreferences.edit();
		for (Map.Entry<String, ?> entry : mPreferences.getAll().entrySet()) {
			// Only value 1 (pending) is removed. All removals go into one editor and are committed
			// together.
			if (entry.getKey().startsWith(PERMISSION) && Integer.valueOf(1).equals(entry.getValue())) {
				editor.remove(entry.getKey());
			}
		}
		editor.commit();
	}

	private String key(SipUri uri) {
		// Example: with default host "h", a uri with user "u" and an empty host gets the key
		// "u@h". Without a default host, the uri string is used as is.
		return uri.hasEmptyHost() && mDefaultHost != null ? uri.getUser() + "@" + mDefaultHost : uri.getUriString();
	}
}
