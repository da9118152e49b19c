/*
 * Authenticates an XMPP login with Smack's SASL mechanism X-FACEBOOK-PLATFORM. authenticate()
 * stores the application id and the access token and sends the auth element. The server then sends
 * a challenge, and challengeReceived() answers it with the server's method and nonce echoed back
 * next to the stored credentials. authenticate() must therefore run before the challenge arrives.
 */
package com.jalvatra.xmpp.facebook;

import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.sasl.SASLMechanism;
import org.jivesoftware.smack.util.StringUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * SASL mechanism X-FACEBOOK-PLATFORM: signs in with an application id and an OAuth access token
 * in place of user name and password. Smack creates it by reflection once registered with
 * SASLAuthentication.registerSASLMechanism.
 */
public class SASLXFacebookPlatformMechanism extends SASLMechanism {

	private String mApiKey;

	private String mAccessToken;

	public SASLXFacebookPlatformMechanism(SASLAuthentication saslAuthentication) {
		super(saslAuthentication);
	}

	@Override
	protected String getName() {
		return "X-FACEBOOK-PLATFORM";
	}

	/**
	 * Smack passes the login's user name (the application id) and password (the access token).
	 */
	@Override
	public void authenticate(String apiKey, String host, String accessToken) throws IOException, XMPPException {
		mApiKey = apiKey;
		mAccessToken = accessToken;
		// hostname is a field inherited from SASLMechanism.
		hostname = host;
		// The empty text means no initial response is sent, so the server's first challenge
		// supplies the values the reply needs.
		getSASLAuthentication().send(new AuthMechanism(getName(), ""));
	}

	/**
	 * The challenge is a base64 query string holding method and nonce; the answer repeats them
	 * with the token and application id.
	 */
	@Override
	public void challengeReceived(String challenge) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : new String(StringUtils.decodeBase64(challenge), "UTF-8").split("&")) {
			// Pairs are split at the first '='. Pairs with no '=', or with an empty name, are
			// skipped. Example: "method=m&nonce=n" gives method m and nonce n.
			int i = pair.indexOf('=');
			if (i > 0) {
				params.put(pair.substring(0, i), pair.substring(i + 1));
			}
		}
		// call_id and v are always sent as 0 and 1.0. Only method and nonce come from the
		// challenge.
		String response = "method=" + params.get("method") + "&nonce=" + params.get("nonce")
				+ "&access_token=" + mAccessToken + "&api_key=" + mApiKey + "&call_id=0&v=1.0";
		getSASLAuthentication().send(new Response(StringUtils.encodeBase64(response.getBytes("UTF-8"), false)));
	}
}
