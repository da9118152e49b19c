/*
 * Builds the per-minute price request for a destination number, with Username, the Base64
 * password, the destination and a pricing id added directly on the operation element.
 * parseResponse returns null.
 */
package cl.renvetor.service.wsdl.actions;

import android.util.Base64;

import cl.renvetor.VippieApplication;

import com.jalvatra.util.Log;

import java.io.UnsupportedEncodingException;

import org.ksoap2.serialization.SoapObject;

public class PriceMinuteDestinySoapAction extends SoapAction
{
	
	public PriceMinuteDestinySoapAction(String username, String password, String phoneDestiny)
	{
		request = new SoapObject(this.getNamespace(), this.getMethodName());
		request.addProperty("Username", username);
		
		byte[] data = null;
		try
		{
			data = password.getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			Log.e(e);
		}
		
		// Base64 of the UTF-8 password with DEFAULT flags, so the sent text ends with a newline.
		request.addProperty("PasswordAprov", Base64.encodeToString(data, Base64.DEFAULT));
		request.addProperty("TelephoneDestiny", phoneDestiny);
		
		// Read from the application's settings when the action is built, so a later change to the
		// setting does not affect an action that already exists. Unlike the string ids in
		// CreateUserSoapAction, it is added as an int.
		int pricingId = VippieApplication.getSettings().getEditor().get("settings_key_pricing_id").getValueInt();
		request.addProperty("Pricing_ID", pricingId);
	}
	
	@Override
	public String getUrl()
	{
		return "https://soap-provisioning.example/WebserviceSoftphoneDroid/PriceMinuteDestinyService?wsdl";
	}
	
	@Override
	public String getAction()
	{
		return "PriceMinuteDestinyOperation_action";
	}
	
	@Override
	public String getNamespace()
	{
		return "http://j2ee.netbeans.org/wsdl/WebserviceSoftphoneIOS/wsdl/PriceMinuteDestiny";
	}
	
	@Override
	public String getMethodName()
	{
		return "PriceMinuteDestinyOperation";
	}
	
	@Override
	public Object parseResponse(SoapObject nativeResponse)
	{
		return null;
	}
	
}
