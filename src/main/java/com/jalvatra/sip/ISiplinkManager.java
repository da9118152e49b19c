/*
 * Siplink contract: commands travel inside ordinary messages whose body begins with
 * SIPLINK_COMMAND_PREFIX, each line becoming a typed SiplinkMessage. Listeners receive rates,
 * account state and call cost, and the request methods throw SiplinkException.
 */
package com.jalvatra.sip;

public interface ISiplinkManager {
	/**
	 * ContentTypeHandler tests each body against this prefix before looking at its content type.
	 */
	public static final String SIPLINK_COMMAND_PREFIX = "SIPLINK_COMMAND"; 
	
	public static class SiplinkException extends Exception {
		private static final long serialVersionUID = -9023977343271437541L;
		public SiplinkException() {
			super();
		}
		public SiplinkException(Throwable t) {
			super(t);
		}
		public SiplinkException(String msg) {
			super(msg);
		}
	}
	
	public static class SiplinkMessage {

		public static class Type {
			public static final int UNKNOWN = 0;
			public static final int ACCOUNT_STATE = 1;
			public static final int CALL_COST = 2;
			public static final int RATE = 3;
			public static final int VOICEMAIL_MESSAGES = 4;
			public static final int SMS_MESSAGES = 5;
		}
		
		private int mType;
		private String mInfo;
		
		/**
		 * Package-private, so instances can only be built by code in com.jalvatra.sip.
		 */
		SiplinkMessage(int type, String info) {
			mType = type;
			mInfo = info;
		}
		
		public int getType() {
			return mType;
		}
		
		public String getInfo() {
			return mInfo;
		}
	}	
	
	public static class RateInfo {
		public final String mDestination;
		public final String mRate;
		public final String mDuration;
		
		private RateInfo(String destination, String rate, String duration) {
			mDestination = destination;
			mRate = rate;
			mDuration = duration;
		}
		
		/**
		 * Expects exactly three ";"-separated fields after trimming: "X;0.1;60" gives destination
		 * "X", rate "0.1", duration "60". Null or any other field count yields a RateInfo with all
		 * three fields null; since split drops trailing empty strings, "X;0.1;" counts as two
		 * fields and is rejected, while "X;;60" passes with an empty rate.
		 */
		public static RateInfo buildRateInfo(String rateInfo)
		{
			if(rateInfo == null)
				return new RateInfo(null, null, null);
			
			String rateEntry[] = rateInfo.trim().split(";");
			if(rateEntry.length != 3)
				return new RateInfo(null, null, null);
			
			return new RateInfo(rateEntry[0], rateEntry[1], rateEntry[2]);
		}
	}

	public static interface SiplinkManagerListener	{
		public void onRate(ISiplinkManager sipManager, RateInfo rate);
		public void onAccountState(ISiplinkManager sipManager, String accountState);
		public void onCallCost(ISiplinkManager sipManager, String callCost);
	}
	
	public boolean isSupported();
	
	public void registerListener(SiplinkManagerListener listener);
	public void unregisterListener(SiplinkManagerListener listener);
	
	public void checkRate(String phoneNumber) throws SiplinkException;
	public void getAccount() throws SiplinkException;
	public void getVoicemailMessages() throws SiplinkException;
	public void getSmsMessages() throws SiplinkException;
}
