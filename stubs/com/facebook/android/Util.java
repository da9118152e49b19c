/*
 * Stand-in for the Facebook Android SDK's helper (com.facebook.android.Util), which is not part
 * of this build: only parseJson, which reads a Graph API reply.
 */
package com.facebook.android;

import org.json.JSONException;
import org.json.JSONObject;

public final class Util {

	/**
	 * Parses a reply into a JSON object; "true" gives {"value": true}. A reply of "false" or one
	 * carrying an "error" object throws FacebookError.
	 */
	public static JSONObject parseJson(String response) throws JSONException, FacebookError {
		if (response.equals("false")) {
			throw new FacebookError("request failed");
		}
		if (response.equals("true")) {
			response = "{\"value\" : true}";
		}
		JSONObject json = new JSONObject(response);
		// Only "error" is checked here, with a missing message giving "". The SDK also throws on
		// the older error_code, error_msg and error_reason keys.
		if (json.has("error")) {
			throw new FacebookError(json.getJSONObject("error").optString("message"));
		}
		return json;
	}
}
