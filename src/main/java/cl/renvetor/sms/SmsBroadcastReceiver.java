/*
 * Unpacks the raw PDUs of an incoming-SMS broadcast into SmsMessages and hands them, in broadcast
 * order, to onIncomingSms, which subclasses override.
 */
package cl.renvetor.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsMessage;

/**
 * Base of the receivers of incoming SMS: turns the broadcast's "pdus" into SmsMessages for
 * onIncomingSms.
 */
public abstract class SmsBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Object[] pdus = (Object[]) intent.getExtras().get("pdus");
		SmsMessage[] messages = new SmsMessage[pdus.length];
		for (int i = 0; i < pdus.length; i++) {
			// The broadcast's format extra tells createFromPdu how to decode each PDU. Every PDU
			// becomes its own SmsMessage, so one long text can arrive as several entries.
			messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i], intent.getStringExtra("format"));
		}
		onIncomingSms(context, messages);
	}

	/**
	 * Does nothing here; subclasses read the messages.
	 */
	protected void onIncomingSms(Context context, SmsMessage[] messages) {
	}
}
