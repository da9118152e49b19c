/*
 * Two-step activation that also fetches SIP account data. getActivationUrl remembers the entered
 * code. When the license response equals the derived code, it is stored and a second, asynchronous
 * sip_data request is started carrying the code derived from "vshop" plus the remembered code.
 * That response is parsed as JSON, and its login, password and domain are written to settings.
 * parseResult tells the two steps apart by the query prefix in the URL.
 */
package cl.renvetor.activation;

import cl.renvetor.VippieApplication;
import cl.renvetor.http.HttpActionResponse;
import cl.renvetor.settings.SettingsEditor;

import com.jalvatra.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class CodeWithUserDataActivationHandler extends CodeActivationHandler {
	private static final String ACTIVATION_URL = "?f=license&imei=%s&provider=%s&system=Android&id=3&ac=%s";

	private static final String SIP_USER_DATA_URL = "?f=sip_data&imei=%s&provider=%s&id=3&iac=%s&ac=%s";

	private String mActivationCode;


	@Override
	protected String getActivationUrl(String activationCode) {
		// Saved because getSipDataUrl needs the same code for the follow-up request, so this must
		// run first.
		mActivationCode = activationCode;
		return String.format(getPrefixUrl() + ACTIVATION_URL, mImei, "vshop", mActivationCode);
	}

	protected String getSipDataUrl() {
		return String.format(getPrefixUrl() + SIP_USER_DATA_URL, mImei, "vshop", calculateSerialNumber("vshop"), mActivationCode);
	}

	@Override
	protected boolean parseResult(String url, HttpActionResponse response) {
		boolean result = false;
		if (HttpActionResponse.Status.OK.equals(response.getStatus())) {
			String results = response.getResults()[0];
			// An empty result or "-1" means the server rejected the code.
			if (!"".equals(results) && !"-1".equals(results)) {
				// Unlike the base class, "0" is not accepted here; only the derived code passes.
				if (url.contains("?f=license&") && results.equals(calculateSerialNumber(""))) {
					setActivated(results);
					// The second request is asynchronous, so this returns true once it starts, and
					// the listener is called a second time with the sip_data outcome.
					result = activationProcess(getSipDataUrl(), false); 
				} else if (url.contains("?f=sip_data&")) {
					try {
						processSipUserData(results);
						Log.d(CodeWithUserDataActivationHandler.class.getSimpleName() + " Sip user data correctly parsed from server");
						result = true;
					} catch (JSONException e) {
						Log.e(CodeWithUserDataActivationHandler.class.getSimpleName() + " Problem with parsing JSON response", e);
					}
				}
			} else {
				Log.d(CodeWithUserDataActivationHandler.class.getSimpleName() + " Invalid operator code");
			}
		} else  {
			Log.w(CodeWithUserDataActivationHandler.class.getSimpleName() + " Problem with connection to server");
		}

		return result;
	}

	private void processSipUserData(String response) throws JSONException {
		JSONObject root = new JSONObject(response);
		SettingsEditor editor = VippieApplication.getSettings().getEditor();
		String sipLogin = root.optString("SipLogin");
		String sipPassword = root.optString("SipPassword");
		String sipDomain = root.optString("SipDomain");
		// optString returns the text "null" for a JSON null, so such fields leave the stored value
		// unchanged; a missing key yields an empty string, which is written.
		if (!sipDomain.equals("null"))
			editor.get("settings_key_sip_server").setValue(sipDomain);
		if (!sipLogin.equals("null"))
			editor.get("settings_key_user_name").setValue(sipLogin);
		if (!sipPassword.equals("null"))
			editor.get("settings_key_password").setValue(sipPassword);

		editor.commit();
	}
}
