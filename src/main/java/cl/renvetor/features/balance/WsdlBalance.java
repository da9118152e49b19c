/*
 * Asks a SOAP service for the account balance using the stored WSDL username and password. It
 * builds a display string from the reply and passes it to the listeners. The request runs in a
 * background SoapRequestAsyncTask, whose result handler updates the value that getCurrentBalance()
 * returns.
 */
package cl.renvetor.features.balance;

import android.content.Context;

import cl.renvetor.VippieApplication;
import cl.renvetor.service.wsdl.SoapRequestAsyncTask;
import cl.renvetor.service.wsdl.actions.BalanceAccountSoapAction;
import cl.renvetor.service.wsdl.actions.SoapAction;
import cl.renvetor.service.wsdl.actions.SoapActionResponse;
import cl.renvetor.settings.SettingsEditor;

import java.util.Vector;
import java.util.concurrent.CopyOnWriteArraySet;

public class WsdlBalance implements IBalanceHandler {

	private CopyOnWriteArraySet<IBalanceListener> mListeners = new CopyOnWriteArraySet<IBalanceListener>();
	private String mCurrentValue;

	@Override
	public void registerListener(IBalanceListener listener) {
		if (listener != null)
			mListeners.add(listener);
	}

	@Override
	public void unregisterListener(IBalanceListener listener) {
		if (listener != null)
			mListeners.remove(listener);
	}

	@Override
	public void check(OnAction action, String... params) {
		// Credentials are read from settings on every call, so changes take effect on the next
		// check. The action and params are not used, and no progress dialog is shown.
		Context context = VippieApplication.getContext();
		SettingsEditor se = VippieApplication.getSettings().getEditor();
		String username = se.get("settings_key_wsdl_username").getValue();
		String passwd = se.get("settings_key_wsdl_password").getValue();
		BalanceSoapTask balance = new BalanceSoapTask(
				new BalanceAccountSoapAction(username, passwd), context, false);
		balance.execute();
	}

	@Override
	public String getCurrentBalance() {
		return mCurrentValue;
	}

    /** {@link SoapRequestAsyncTask} used to perform background
     * work of the balance account async request */
    private class BalanceSoapTask extends SoapRequestAsyncTask {
        public BalanceSoapTask(SoapAction action, Context context, boolean showProgressDialog){
            super(action, context, showProgressDialog);
        }

        @Override
        protected void onResult(SoapActionResponse result) {
            if(result.getStatus() == SoapActionResponse.RESPONSE_CODE_OK){
            	// The reply is read as a Vector whose first and last elements are joined by a
            	// space. For example, ["10.00", "USD"] gives "10.00 USD", a one-element vector
            	// repeats its item, and an empty vector makes firstElement() throw
            	// NoSuchElementException.
            	Vector response = (Vector)result.getResponse();
            	StringBuilder sb = new StringBuilder(response.firstElement()
				.toString());
				sb.append(" " + response.lastElement().toString());
				mCurrentValue = sb.toString();
				for (IBalanceListener l : mListeners)
					l.onBalance(mCurrentValue);
            }
        }

        /**
         * Errors are dropped: listeners are not told and the previous balance remains.
         */
        @Override
        protected void onError(SoapActionResponse error) {
        }
    }

}
