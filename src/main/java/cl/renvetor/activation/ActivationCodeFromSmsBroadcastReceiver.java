/*
 * Android SMS receiver that turns an incoming message into an activation code. After the base
 * receiver has handled the message, the body of the first message part is parsed by
 * ActivationCodeFromSms. A code that is found is stored in settings and then broadcast with action
 * ACTIVATION_CODE_ACTION and extra ACTIVATION_CODE, so registered receivers get the code directly.
 */
package cl.renvetor.activation;

import android.content.Context;
import android.content.Intent;
import android.telephony.SmsMessage;
import android.util.Log;

import cl.renvetor.sms.SmsBroadcastReceiver;

public class ActivationCodeFromSmsBroadcastReceiver extends SmsBroadcastReceiver {
	public static String ACTIVATION_CODE_ACTION = "cl.renvetor.activation.ACTIVATION_ACTION";
	public static String ACTIVATION_CODE = "activationCode";

	private ActivationCodeFromSms mActivationCodeFromSms;

	{
		// Instance initializer that creates the helper once per receiver object; the helper's
		// constructor fetches the settings editor at that point.
		mActivationCodeFromSms = new ActivationCodeFromSms();
	}

	@Override
	protected void onIncomingSms(Context context, SmsMessage[] messages) {
		super.onIncomingSms(context, messages);
		Log.d("TEST", "ONINCOMINGSMS");
		readIncomingSms(context,messages);
	}

	private void readIncomingSms(Context context, SmsMessage[] messages) {
		Log.d("TEST", "READINCOMINGSMS");

		// The string comparison is always true, so only the null check on messages decides whether
		// parsing happens.
		if (!"".equals("Codigo Tipwifi: (\\w+)") && messages != null) {
			// Only the display body of the first message part is passed to the parser.
			String smsBody = messages[0].getDisplayMessageBody();
			String activationCode = mActivationCodeFromSms.parseActivationCode(smsBody);
			com.jalvatra.util.Log.d(String.format("Found followed activation code:'%s'", activationCode));

			// when activation code was received and it was right then we should store it 
			if (activationCode != null) {
				mActivationCodeFromSms.storeSmsActivationCode(activationCode);
				// The code is stored before the broadcast, so anything reacting to the event can
				// also load it back from settings.
				sendBroadcastEvent(context,activationCode);
			}
		}
	}

	/**
	 * this method will notify all receivers that subscribe to ACTIVATION_CODE_ACTION event 
	 */
	private void sendBroadcastEvent(Context context, String activationCode) {
		Intent intent = new Intent(ACTIVATION_CODE_ACTION);
		intent.putExtra(ACTIVATION_CODE, activationCode);
		context.sendBroadcast(intent);
	}
}
