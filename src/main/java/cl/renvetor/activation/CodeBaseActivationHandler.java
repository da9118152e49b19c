/*
 * Shared activation logic that derives an expected 8-character code from the device id with SHA-1,
 * checks stored codes against it and runs the HTTP license request. activationProcess wraps a URL
 * in a GET task. In sync mode it parses the response on the caller's thread and returns the
 * result; otherwise it executes asynchronously and reports through the listener. parseResult
 * accepts "0" or the derived code and persists it via setActivated, which isActivated later
 * rereads. When built with useUserName, the username at activation time is saved and must still
 * match for isActivated.
 */
package cl.renvetor.activation;

import android.os.Build;

import cl.renvetor.VippieApplication;
import cl.renvetor.http.HttpAction;
import cl.renvetor.http.HttpActionResponse;
import cl.renvetor.http.HttpRequestAsyncTask;
import cl.renvetor.http.IHttpAction;
import cl.renvetor.settings.SettingsEditor;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class CodeBaseActivationHandler implements IActivationHandler {
	private final String GENERATION_CONSTANT = "3790A401173B48AEAE64F5C4F787155C";
	protected String mImei;

	protected final boolean mUseUserName;

	protected IActivationListener mListener;
	
	public CodeBaseActivationHandler() {
		this(false);
	}

	public CodeBaseActivationHandler(boolean useUserName) {
		mUseUserName = useUserName;

		// Falls back to the hardware serial when no device id is available; calculateSerialNumber
		// repeats this lookup itself instead of reading mImei.
		mImei = VippieApplication.getDeviceId_2();
		if (mImei == null)
			mImei = Build.SERIAL;

	}
	@Override
	public boolean isActivated() {
		return isCorrectCode(readStoredCode());
	}

	protected String readStoredCode() {
		return VippieApplication.getSettings().getEditor().get("settings_key_activation_code").getValue();
	}

	protected boolean isCorrectCode(String readStoredCode) {
		// Besides the derived code, "0" also counts as valid; a null stored code means not
		// activated.
		return readStoredCode != null 
				&& (readStoredCode.equals("0") || readStoredCode.equals(calculateSerialNumber("")))
				&& compareWithLastActivatedUserName();
	}

	protected boolean activationProcess(final String url) {
		return activationProcess(url, true);
	}

	protected boolean activationProcess(final String url, boolean isSyncMode) {
		boolean result = true;
		
		HttpRequestAsyncTask task = new HttpRequestAsyncTask() {
			@Override
			public IHttpAction getAction() {
				// COMMON_GET is a shared action instance, and its URL is set on every call before
				// it is returned.
				IHttpAction httpAction = HttpAction.COMMON_GET;
				httpAction.setUrl(url);
				return httpAction;
			}

			@Override
			public void onResponseResult(HttpActionResponse actionResult) {
				// The listener gets the parsed outcome and the raw response; if no listener is
				// set, the result is dropped.
				if(mListener != null)
					mListener.onActivationResult(parseResult(url, actionResult), actionResult);
			}
		};
		if (isSyncMode) {
			HttpActionResponse actionResult;
			actionResult = task.runInSyncMode();
			// Only sync mode returns the real outcome here; in async mode result keeps its initial
			// true.
			result = parseResult(url, actionResult);
		} else
			task.execute();

		return result;
	}

	protected boolean parseResult(String url, HttpActionResponse actionResult) {
		boolean result = false;
		
		if (HttpActionResponse.Status.OK.equals(actionResult.getStatus())) {
			// The first result string from the server is taken as the serial to check.
			String serialNumber = actionResult.getResults()[0];
			if (serialNumber.equals("0") || (serialNumber.equals(calculateSerialNumber("")))) {
				setActivated(serialNumber);
				result = true;
			}
		} 

		return result;
	}

	protected String calculateSerialNumber(String appId) {
		String imei = VippieApplication.getDeviceId_2();
		if (imei == null)
			imei = Build.SERIAL;

		// The digest input is the device id, then appId, then the fixed constant; an empty appId
		// gives the license code, while "vshop" gives the code sent in the sip_data request.
		String parsedString = imei + appId + GENERATION_CONSTANT;

		MessageDigest messageDigest = null;
		try {
			messageDigest = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
		}
		byte[] digest = messageDigest.digest(parsedString.getBytes());

		String sha1Result = byteArrayToHexString(digest);

		// the last digit of a 15/16 character device id selects where the 8 character code starts
		int startIndex = 0;
		// Example: a 15-character id ending in 7 gives startIndex 7, so the code is hex characters
		// 7 to 14 of the 40-character digest. A non-digit last character, or any other id length,
		// starts at 0; the largest start, 9, still ends inside the 40 characters.
		if ((imei.length() == 15) || (imei.length() == 16)) {
			try {
				int start = Integer.parseInt(String.valueOf(imei.charAt(imei.length() - 1)));
				startIndex = start;
			} catch (Exception e) {
				startIndex = 0;
			}
		}

		String result = sha1Result.substring(startIndex, startIndex + 8);

		return result;
	}

	private String byteArrayToHexString(byte[] array) {
		// Prepending a zero byte keeps the BigInteger positive, so a digest whose first byte has
		// the top bit set does not produce a minus sign.
		byte[] modifiedArray = new byte[array.length + 1];
		System.arraycopy(array, 0, modifiedArray, 1, array.length);
		String result = new BigInteger(modifiedArray).toString(16);
		// toString(16) drops leading zeros, so the string is left-padded back to 40 hex digits,
		// two per digest byte.
		if (result.length() < 40) {
			int i = 40 - result.length();
			String zeroString = "";
			for (int j = 0; j < i; j++) {
				zeroString = zeroString + "0";
			}
			result = zeroString + result;
		}
		return result;
	}

	/**
	 * This method compares stored username with username used during last activation
	 * @return true when the user name is not checked or both names are equal
	 */
	private boolean compareWithLastActivatedUserName() {
		boolean result = true;

		if (mUseUserName) {
			String lastUserName = VippieApplication.getSettings().getEditor().get("settings_key_last_activated_username").getValue();
			// Compared with the name saved by setActivated; when no name was saved, lastUserName
			// is null and equals returns false.
			result = VippieApplication.getSettings().getUserName().equals(lastUserName);
		}

		return result;
	}

	protected void setActivated(String serialNumber) {
		SettingsEditor editor = VippieApplication.getSettings().getEditor();
		editor.get("settings_key_activation_code").setValue(serialNumber);
		if (mUseUserName)
			editor.get("settings_key_last_activated_username").setValue(VippieApplication.getSettings().getUserName());
		editor.commit();
	}

	@Override
	public void setListener(IActivationListener listener) {
		mListener = listener;
	}

	@Override
	public void removeListener() {
		mListener = null;
	}
	
	protected String getPrefixUrl() {
		return "https://www.callto.net/VSL/export.ashx";
	}
	@Override
	public void sendReportProblems(Object problems) {
	}

}
