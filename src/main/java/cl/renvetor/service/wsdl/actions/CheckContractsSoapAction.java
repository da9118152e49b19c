/*
 * Requests the contract list with no parameters and turns the response into a String array.
 */
package cl.renvetor.service.wsdl.actions;

import org.ksoap2.serialization.SoapObject;

public class CheckContractsSoapAction extends SoapAction {

	public CheckContractsSoapAction() {
		request = new SoapObject(this.getNamespace()
				, this.getMethodName());
	}

	@Override
	public String getUrl() {
		return "https://soap-provisioning.example/CreateTIPUser/Create_TIP_User_WSDLService?wsdl";
	}

	@Override
	public String getAction() {
		return "Contracts_WSDLOperation_action";
	}

	@Override
	public Object parseResponse(SoapObject nativeResponse) {
		// Every property except the last two becomes an entry. For example, 5 properties give 3
		// strings from indexes 0 to 2. Fewer than 2 properties give a negative size, and the array
		// allocation throws NegativeArraySizeException.
		int count = nativeResponse.getPropertyCount() - 2;
		String [] ret = new String [count];
		
		for(int i =0; i<  nativeResponse.getPropertyCount()-2; i++) {
			ret[i] = nativeResponse.getPropertyAsString(i);
		}
		
		return ret;
	}

	@Override
	public String getNamespace() {
		return "http://j2ee.netbeans.org/wsdl/CreateTIPUser/java/Create_TIP_User_WSDL";
	}

	@Override
	public String getMethodName() {
		return "Contracts_WSDLOperation";
	}

}
