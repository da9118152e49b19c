/*
 * Builds the balance query request, with Username and a Base64 password added straight onto the
 * operation element rather than inside a part1 child. parseResponse returns null.
 */
package cl.renvetor.service.wsdl.actions;

import android.util.Base64;

import com.jalvatra.util.Log;

import java.io.UnsupportedEncodingException;

import org.ksoap2.serialization.SoapObject;

public class BalanceAccountSoapAction extends SoapAction {

	public BalanceAccountSoapAction(String username, String password) {
		request = new SoapObject(this.getNamespace()
				, this.getMethodName());
		request.addProperty("Username", username);
		// Same encoding as the other actions: UTF-8 bytes, then Base64 with DEFAULT flags,
		// including the trailing newline.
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
		return "https://soap-provisioning.example/WebserviceSoftphoneDroid/BalanceAccountService?wsdl";
	}

	@Override
	public String getAction() {
		return "BalanceAccountOperation_action";
	}

	@Override
	public String getNamespace() {
		return "http://j2ee.netbeans.org/wsdl/WebserviceSoftphoneIOS/wsdl/BalanceAccount";
	}

	@Override
	public String getMethodName() {
		return "BalanceAccountOperation";
	}

	@Override
	public Object parseResponse(SoapObject nativeResponse) {
		return null;
	}

}
