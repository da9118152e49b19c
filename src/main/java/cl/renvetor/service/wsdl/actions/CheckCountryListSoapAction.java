/*
 * Requests the country list with no parameters and returns one language's names as a String array.
 */
package cl.renvetor.service.wsdl.actions;

import org.ksoap2.serialization.SoapObject;

public class CheckCountryListSoapAction extends SoapAction {

	/**
	 * Set before the request is built and read only by parseResponse, to choose which block of the
	 * response to return.
	 */
	private boolean isEng;
	
	public CheckCountryListSoapAction(boolean isEng) {
		this.isEng = isEng;
		request = new SoapObject(this.getNamespace()
				, this.getMethodName());
	}

	@Override
	public String getUrl() {
		return "https://soap-provisioning.example/CreateTIPUser/Create_TIP_User_WSDLService?wsdl";
	}

	@Override
	public String getAction() {
		return "Country_ListWSDLOperation_action";
	}

	@Override
	public Object parseResponse(SoapObject nativeResponse) {
		// Integer division drops any remainder. For example, 10 properties give count 3: English
		// reads indexes 6 to 8, otherwise 3 to 5, index 9 is ignored, and block 0 to 2 is never
		// returned.
		int count = nativeResponse.getPropertyCount() / 3;
		String [] ret = new String [count];
		
		// The response consists of three equally sized blocks; the third one
		// is used for English, the second one otherwise
		if(isEng) {
			for(int i = count*2; i< count*3; i++) {
				ret[i - count*2] = nativeResponse.getPropertyAsString(i);	
			}
		} else {
			for(int i = count; i< count*2; i++) {
				ret[i - count] = nativeResponse.getPropertyAsString(i);	
			}
		}


		return ret;
	}

	@Override
	public String getNamespace() {
		return "http://j2ee.netbeans.org/wsdl/CreateTIPUser/java/Create_TIP_User_WSDL";
	}

	@Override
	public String getMethodName() {
		return "Country_ListWSDLOperation";
	}

}
