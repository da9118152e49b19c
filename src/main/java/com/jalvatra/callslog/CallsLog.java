/*
 * Contract for a call history store: entries are fetched or removed all at once, by call type, by
 * number or by both, added from a SIP URI with type, duration and date returning a long, and
 * watchers are told through OnCallLogChangeListener.
 */
package com.jalvatra.callslog;

import com.jalvatra.sip.SipUri;

import java.util.Date;

public interface CallsLog {

	public CallsLogEntry[] fetch();
	public CallsLogEntry[] fetch(int type);
	public CallsLogEntry[] fetch(String number);
	public CallsLogEntry[] fetch(int type, String number);
	
	public CallsLogEntry[] getNumbers();
	
	public long add(SipUri uri, int type, int duration, Date date);
	
	public void remove();
	public void remove(int type);
	public void remove(String number);	
	public void remove(int type, String number);
	public void remove(CallsLogEntry entry);
	
	public void registerListener(OnCallLogChangeListener listener);
	public void unregisterListener(OnCallLogChangeListener listener);
	
	public interface OnCallLogChangeListener {
		public void onCallLogChanged();
	}
}
