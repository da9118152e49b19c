/*
 * Builds the password recovery request, with a single Email property on the operation element and
 * no part1 wrapper. parseResponse returns null.
 */
package cl.renvetor.service.wsdl.actions;

import org.ksoap2.serialization.SoapObject;

public class RecoveryPasswordSoapAction extends SoapAction {

	public RecoveryPasswordSoapAction(String mail) {
		request = new SoapObject(this.getNamespace()
				, this.getMethodName());
		
		request.addProperty("Email", mail);
	}

	@Override
	public String getUrl() {
		return "https://soap-provisioning.example/CreateTIPUser/Create_TIP_User_WSDLService?wsdl";
	}

	@Override
	public String getAction() {
		return "Recovery_PasswordWSDLOperation_action";
	}

	@Override
	public String getNamespace() {
		return "http://j2ee.netbeans.org/wsdl/CreateTIPUser/java/Create_TIP_User_WSDL";
	}

	@Override
	public String getMethodName() {
		return "Recovery_PasswordWSDLOperation";
	}

	@Override
	public Object parseResponse(SoapObject nativeResponse) {
		return null;
	}

}
