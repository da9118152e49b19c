/*
 * Builds the account-activation request: a part1 child under the operation element carries the
 * email, the Base64 password, the session check code and the IP. parseResponse returns null, so
 * this action yields no parsed value.
 */
package cl.renvetor.service.wsdl.actions;

import android.util.Base64;

import com.jalvatra.util.Log;

import java.io.UnsupportedEncodingException;

import org.ksoap2.serialization.SoapObject;

public class ActivationAccountSoapAction extends SoapAction {

	public ActivationAccountSoapAction(String mail
			, String password
			, String sessionCode
			, String ip) {
		// getNamespace and getMethodName are called from the constructor, so these overrides must
		// not rely on instance fields.
		request = new SoapObject(this.getNamespace()
				, this.getMethodName());
		SoapObject body = new SoapObject("", "part1");
		body.addProperty("Email", mail);
		
		// UTF-8 bytes are encoded with Base64.DEFAULT, which adds a trailing newline, so "abc" is
		// sent as "YWJj" followed by a newline.
		byte[] data = null;
		try {
			data = password.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.e(e);
		}
		String passBase64 = Base64.encodeToString(data, Base64.DEFAULT);
		
		body.addProperty("Password", passBase64);
		
		body.addProperty("sesion_check", sessionCode);
		body.addProperty("IP", ip);
		request.addSoapObject(body);
	}

	@Override
	public String getUrl() {
		return "https://soap-provisioning.example/CreateTIPUser/Create_TIP_User_WSDLService?wsdl";
	}

	@Override
	public String getAction() {
		return "Activation_AccountWSDLOperation_action";
	}

	@Override
	public String getNamespace() {
		return "http://j2ee.netbeans.org/wsdl/CreateTIPUser/java/Create_TIP_User_WSDL";
	}

	@Override
	public String getMethodName() {
		return "Activation_AccountWSDLOperation";
	}

	@Override
	public Object parseResponse(SoapObject nativeResponse) {
		return null;
	}

}
