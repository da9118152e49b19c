/*
 * Builds the registered-configuration check, with Username and a Base64 password added directly on
 * the operation element and no part1 wrapper. parseResponse returns null, so callers must read the
 * raw response themselves.
 */
package cl.renvetor.service.wsdl.actions;

import android.util.Base64;

import com.jalvatra.util.Log;

import java.io.UnsupportedEncodingException;

import org.ksoap2.serialization.SoapObject;

public class CheckRegisteredConfigSoapAction extends SoapAction {

	public CheckRegisteredConfigSoapAction(String username, String password) {
		request = new SoapObject(this.getNamespace()
				, this.getMethodName());
		request.addProperty("Username", username);
		// The password travels as Base64 of its UTF-8 bytes with DEFAULT flags, so the text ends
		// in a newline.
		byte[] data = null;
		try {
			data = password.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.e(e);
		}
		request.addProperty("PasswordAprov", Base64.encodeToString(data, Base64.DEFAULT));
	}

	@Override
	public String getUrl() {
		return "https://soap-provisioning.example/WebserviceSoftphoneDroid/CheckRegisteredConfigService?wsdl";
	}

	@Override
	public String getAction() {
		return "CheckRegisteredConfigOperation_action";
	}

	@Override
	public String getNamespace() {
		return "http://j2ee.netbeans.org/wsdl/WebserviceSoftphoneIOS/java/CheckRegisteredConfig";
	}

	@Override
	public String getMethodName() {
		return "CheckRegisteredConfigOperation";
	}

	@Override
	public Object parseResponse(SoapObject nativeResponse) {
		return null;
	}

}
