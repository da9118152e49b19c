/*
 * Builds the provisioning request from a username and password, nested in a part1 child element
 * under the operation element. parseResponse returns null, so callers get no parsed value from
 * this action.
 */
package cl.renvetor.service.wsdl.actions;

import android.util.Base64;

import com.jalvatra.util.Log;

import java.io.UnsupportedEncodingException;

import org.ksoap2.serialization.SoapObject;

public class AprovisionaSoapAction extends SoapAction {
	
	public AprovisionaSoapAction(String username, String password) {
		request = new SoapObject(this.getNamespace()
				, this.getMethodName());
		SoapObject body = new SoapObject("", "part1");
		body.addProperty("Username", username);
		// The password is sent as Base64 of its UTF-8 bytes. DEFAULT flags add a trailing newline
		// and wrap long output, so the server receives that exact text.
		byte[] data = null;
		try {
			data = password.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.e(e);
		}
		body.addProperty("PasswordAprov", Base64.encodeToString(data, Base64.DEFAULT));
		
		request.addSoapObject(body);
	}

	@Override
	public String getUrl() {
		return "https://soap-provisioning.example/WebserviceSoftphoneDroid/AprovisionaService?wsdl";
	}

	@Override
	public String getAction() {
		return "AprovisionaOperation_action";
	}

	@Override
	public String getNamespace() {
		return "http://j2ee.netbeans.org/wsdl/WebserviceSoftphoneIOS/wsdl/Aprovisiona";
	}

	@Override
	public String getMethodName() {
		return "AprovisionaOperation";
	}

	@Override
	public Object parseResponse(SoapObject nativeResponse) {
		return null;
	}

}
