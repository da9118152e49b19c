/*
 * Extends operator-code activation by parsing a server reply that carries SIP account data. A
 * reply is handled only when its status is OK, its first result is neither empty nor "-1", and its
 * URL matches the sip-data query. The JSON is then read and SipLogin and SipPassword are stored in
 * settings before the codes are cached.
 */
package cl.renvetor.activation;

import cl.renvetor.VippieApplication;
import cl.renvetor.http.HttpActionResponse;
import cl.renvetor.settings.SettingsEditor;

import com.jalvatra.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class OperatorCodeWithUserDataActivationHandler extends OperatorCodeActivationHandler {

    private static final String SIP_USER_DATA_URL = "?f=sip_data&imei=%s&provider=%s&id=3&iac=%s&ac=%s";

    @Override
    protected boolean parseResult(String url, HttpActionResponse result) {
        boolean isParsed = false;
        if (HttpActionResponse.Status.OK.equals(result.getStatus())) {
            // Only the first result string is read. An empty or "-1" value is taken as a rejected
            // operator code.
            String res = result.getResults()[0];
            if ("".equals(res) || "-1".equals(res)) {
                Log.d("OperatorCodeWithUserDataActivationHandler Invalid operator code");
            } else {
                // The first 12 characters of the template are the query start "?f=sip_data&", so
                // any URL containing it counts as a sip-data reply.
                if (url.contains(SIP_USER_DATA_URL.substring(0, 12))) {
                    try {
                        processSipUserData(res);
                        isParsed = true;
                        Log.d("OperatorCodeWithUserDataActivationHandler Sip user data correctly parsed from server");
                        // Codes are cached only after the JSON parse succeeds. A malformed body is
                        // logged, leaves settings untouched and returns false.
                        saveCodesToCache();
                    } catch (JSONException e) {
                        Log.e("OperatorCodeWithUserDataActivationHandler Problem with parsing JSON response", e);
                    }
                }
                if (url.contains("?f=provider_data&")) {
                    //add steps to get user data
                }
            }
        } else {
            Log.w("OperatorCodeWithUserDataActivationHandler Problem with connection to server");
        }
        return isParsed;
    }

    private void processSipUserData(String res) throws JSONException {
        JSONObject obj = new JSONObject(res);
        SettingsEditor editor = VippieApplication.getSettings().getEditor();

        // optString returns an empty string for a missing key, and that empty value is written
        // below. Only the literal text "null" is skipped.
        String SipLogin = obj.optString("SipLogin");
        String SipPassword = obj.optString("SipPassword");
        obj.optString("SipDomain");

        // TODO: check domain

        if (! (SipLogin.equals("null"))) {
            editor.get("settings_key_user_name").setValue(SipLogin);
        }

        if (! (SipPassword.equals("null"))) {
            editor.get("settings_key_password").setValue(SipPassword);
        }

        // A single commit writes both fields together, so login and password are saved in one
        // step.
        editor.commit();
    }
}
