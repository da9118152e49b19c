/*
 * Looks up the per-minute price for a destination through a SOAP service and passes it to the
 * registered listeners. check runs only when the SIP manager reports it is registered. It reads
 * the WSDL username and password from settings and starts a PriceSoapAsyncTask without a progress
 * dialog. The number is kept in the destination field so that onResult can attach it to the
 * answer.
 */
package cl.renvetor.features.checkrate;

import android.content.Context;

import cl.renvetor.VippieApplication;
import cl.renvetor.service.wsdl.SoapRequestAsyncTask;
import cl.renvetor.service.wsdl.actions.PriceMinuteDestinySoapAction;
import cl.renvetor.service.wsdl.actions.SoapAction;
import cl.renvetor.service.wsdl.actions.SoapActionResponse;
import cl.renvetor.settings.SettingsEditor;

import java.util.Vector;
import java.util.concurrent.CopyOnWriteArraySet;

public class WsdlCheckRate implements ICheckRateHandler {
	
	private CopyOnWriteArraySet<ICheckRateListener> mListeners = new CopyOnWriteArraySet<ICheckRateHandler.ICheckRateListener>();
	String destination;
	@Override
	public void registerListener(ICheckRateListener listener) {
		if (mListeners != null) {
			mListeners.add(listener);
		}

	}

	@Override
	public void unregisterListener(ICheckRateListener listener) {
		if (mListeners != null) {
			mListeners.remove(listener);
		}

	}

	@Override
	public void check(String number) {
		destination = number;
		if(VippieApplication.getSipManager().isRegistered()){
			SettingsEditor se = VippieApplication.getSettings().getEditor();
			String username = se.get("settings_key_wsdl_username").getValue();
			String passwd = se.get("settings_key_wsdl_password").getValue();
			Context context = VippieApplication.getContext();
			PriceSoapAsyncTask price = new PriceSoapAsyncTask(new PriceMinuteDestinySoapAction(username, passwd, number), context, false);
			price.execute();
		}
	}


	private class PriceSoapAsyncTask extends SoapRequestAsyncTask {

		public PriceSoapAsyncTask(SoapAction action, Context context,
				boolean showProgressDialog) {
			super(action, context, showProgressDialog);
		}

		@Override
		protected void onResult(SoapActionResponse result) {
			try{
				if(result.getStatus() == SoapActionResponse.RESPONSE_CODE_OK){
					Vector v = (Vector)result.getResponse();
					// The response vector holds the rate as its first element and the currency as
					// its last, and duration is fixed at "0". An empty vector throws here and is
					// caught below, so listeners hear nothing.
					RateInfo rateInfo = new RateInfo(destination, v.firstElement().toString(),"0",v.lastElement().toString());
					for (ICheckRateListener l : mListeners) {
						l.onCheckRate(rateInfo);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onError(SoapActionResponse error){
			
		}

	}
}
