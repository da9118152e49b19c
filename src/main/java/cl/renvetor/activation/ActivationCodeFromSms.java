/*
 * Extracts an activation code from an SMS body and keeps it in the app settings along with a read
 * flag. A receiver calls parseActivationCode on the message body and then storeSmsActivationCode,
 * which saves the code and resets the flag to false. A consumer later reads the code with
 * loadSmsActivationCode and calls markAsRead so the same code is not used again. All writes go
 * through the one SettingsEditor fetched at construction, and only persist once commit is called.
 */
package cl.renvetor.activation;

import cl.renvetor.VippieApplication;
import cl.renvetor.settings.SettingsEditor;

import com.jalvatra.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ActivationCodeFromSms {
	/**
	 * Captures the run of word characters after the fixed prefix; if the prefix is followed by
	 * AB12 and a space, group 1 is AB12, because matching stops at the first space or punctuation.
	 */
	private static final Pattern ACTIVATION_CODE_PATTERN = Pattern.compile("Codigo Tipwifi: (\\w+)");

	public static String INPUT_ACTIVATION_CODE_MODE = "sourceOfActiviationCode";


	public static int SMS_ACTIVATION_CODE = 1;

	public static int MANUAL_ACTIVATION_CODE = 2;

	private SettingsEditor mEditor;

	public ActivationCodeFromSms() {
		mEditor = VippieApplication.getSettings().getEditor();
	}

	/**
	 * This method return activation code from body of incoming sms when the sms body contains right activation code data
	 * @param body the body of incoming sms
	 * @return the activation code from body sms, or null when not found
	 */
	public String parseActivationCode(String body) {
		String activationCode = null;
		Matcher m = ACTIVATION_CODE_PATTERN.matcher(body);
		// find looks for the first occurrence anywhere in the body rather than matching the whole
		// body, and the pattern has exactly one group, so the count check holds whenever find
		// succeeds.
		if (m.find() && m.groupCount() == 1) {
			activationCode = m.group(1);
			Log.d(String.format("Found the pattern in SMS code: %s whole sms: %s", activationCode, body));
		} else {
			Log.d(String.format("Not found the pattern in SMS, whole body: %s", body));
		}
		return activationCode;
	}

	/**
	 * this method store activation code that was read from sms in local setting
	 * @param activationCode in String format which to store
	 */
	public void storeSmsActivationCode(String activationCode) {
		mEditor.get("settings_key_sms_activation_code").setValue(activationCode);
		// Storing a new code clears the read flag, so a fresh SMS makes isRead return false again
		// until markAsRead is called.
		mEditor.get("settings_key_sms_activation_code_is_read").setValue(false);
		mEditor.commit();
	}

	/**
	 * this method return activation code that was read from sms and stored in local setting
	 */
	public String loadSmsActivationCode() {
		return mEditor.get("settings_key_sms_activation_code").getValue();
	}

	/**
	 * this method return boolean value to check if activation code was read
	 */
	public boolean isRead() {
		return mEditor.get("settings_key_sms_activation_code_is_read").getValueBoolean();
	}

	/**
	 * Marks the right sms activation code as read so it won't be used during next activation try
	 */
	public void markAsRead() {
		mEditor.get("settings_key_sms_activation_code_is_read").setValue(true);
		mEditor.commit();
	}
}
