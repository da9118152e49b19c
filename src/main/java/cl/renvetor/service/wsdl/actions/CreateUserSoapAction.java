/*
 * Builds the user-creation request, with all fields inside a part1 child element under the
 * operation element. Non-string inputs are sent as text. parseResponse returns null, so callers
 * get no parsed value from this action.
 */
package cl.renvetor.service.wsdl.actions;

import android.util.Base64;

import com.jalvatra.util.Log;

import java.io.UnsupportedEncodingException;

import org.ksoap2.serialization.SoapObject;

public class CreateUserSoapAction extends SoapAction {

	public CreateUserSoapAction(String first_name
			, String last_name
			, String email
			, String password
			, boolean subscription
			, int countryId
			, String ip
			, String activationnumber) {
		request = new SoapObject(this.getNamespace()
				, this.getMethodName());
		SoapObject body = new SoapObject("", "part1");
		
		body.addProperty("FIRST_NAME", first_name);
		body.addProperty("LAST_NAME", last_name);
		body.addProperty("EMAIL", email);
		body.addProperty("ACTIVATION_NUMBER", activationnumber);
		
		// As in the other actions, the password is UTF-8 encoded and then Base64 encoded with
		// DEFAULT flags, which appends a newline.
		byte[] data = null;
		try {
			data = password.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.e(e);
		}
		String passBase64 = Base64.encodeToString(data, Base64.DEFAULT);
		
		body.addProperty("PASSWORD", passBase64);
		// Boolean.toString sends "true" or "false", and the country id goes out as a decimal
		// string, so 56 is sent as "56".
		body.addProperty("SUSCRIPTION", Boolean.toString(subscription));
		body.addProperty("ID_COUNTRY", Integer.toString(countryId));
		body.addProperty("IP", ip);
		
		request.addSoapObject(body);
	}

	@Override
	public String getUrl() {
		return "https://soap-provisioning.example/CreateTIPUser/Create_TIP_User_WSDLService";
	}

	@Override
	public String getAction() {
		return "Create_UserWSDLOperation_action";
	}

	@Override
	public String getNamespace() {
		return "http://j2ee.netbeans.org/wsdl/CreateTIPUser/java/Create_TIP_User_WSDL";
	}

	@Override
	public String getMethodName() {
		return "Create_UserWSDLOperation";
	}

	@Override
	public Object parseResponse(SoapObject nativeResponse) {
		return null;
	}

}
