/*
 * One call-history record: number, a type from Type, duration, date and an id that stays null
 * unless code in this package or a subclass sets it, plus a caller-owned tag and a record flag.
 */
package com.jalvatra.callslog;

import java.util.Date;

public class CallsLogEntry {
	
	public static class Type { 
		public final static int INCOMING = 0;
		public final static int OUTGOING = 1;
		public final static int MISSED 	 = 2;
	}
	
	protected Long		mId;
	protected String 	mNumber; 
	protected int		mType;	
	protected int		mDuration;
	protected Date		mDate;	
	protected Object	mTag;
	protected boolean	hasRecord = false;

	protected CallsLogEntry(){}
	
	CallsLogEntry(String number, int type, int duration, Date date) {
		mNumber = number;
		mType = type;
		mDuration = duration; 
		mDate = date;		
	}
	
	public Long getId(){ return mId; }
	public String getNumber() { return mNumber; }
	public int getType() { return mType; }
	public int getDuration() {return mDuration; }
	public Date getDate() {	return mDate; }
	public Object getTag() { return mTag; }
	public boolean hasRecord(){ return hasRecord; }
	
	/**
	 * The flag only turns on; nothing in this class clears it.
	 */
	public void setRecord(){hasRecord = true;}
	
	public void setTag(Object tag) { mTag = tag; }	
}
