/*
 * Defines one SOAP call. Subclasses build the request in their constructors and supply the
 * endpoint, the SOAPAction name, the namespace and the method name. SoapRequestAsyncTask reads
 * getRequest, getUrl and getAction to send the call.
 */
package cl.renvetor.service.wsdl.actions;

import org.ksoap2.serialization.SoapObject;

public abstract class SoapAction {
	/**
	 * Filled by each subclass constructor; setRequest replaces it before sending.
	 */
	protected SoapObject request;
	
	public void setRequest(SoapObject request) {
		this.request = request;
	}

	
	public abstract String getUrl();
	public abstract String getAction();
	public abstract String getNamespace();
	public abstract String getMethodName();
	
	public SoapObject getRequest(){
		return request;
	}
	
	public abstract Object parseResponse(SoapObject nativeResponse);
}
