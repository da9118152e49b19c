/*
 * Top-level SIP service contract: lifecycle through open and close, account registration from a
 * SipProfile with progress reported to SipManagerListener, and accessors for the sub-managers for
 * calls, messages, presence, MWI, siplink, codecs and audio. ContentTypeHandler and MessageSipLink
 * reach the siplink manager through getSiplinkManager and cast it to AbstractSiplinkManager.
 */
package com.jalvatra.sip;

public interface ISipManager {

	public static class SipManagerException extends Exception {
		private static final long serialVersionUID = -5610572944414684207L;

		public SipManagerException(String detailMessage) {
			super(detailMessage);
		}

		public SipManagerException(String detailMessage, Throwable throwable) {
			super(detailMessage, throwable);
		}
		
		public SipManagerException(Throwable throwable) {
			super(throwable);
		}
	}

	public interface SipManagerListener {
		public void onReady(ISipManager sipManager);

		public void onOpen(ISipManager sipManager);

		public void onClose(ISipManager sipManager);

		public void onRegistrationStarted(ISipManager sipManager);

		/**
		 * The registration result arrives as a status, a numeric code and an array of extra string
		 * parameters.
		 */
		public void onRegistrationResult(ISipManager sipManager, int status,
			int code, String[] params);
	}

	public void registerListener(SipManagerListener listener);
	
	public void unregisterListener(SipManagerListener listener);

	public SipProfile getSipProfile();

	public boolean isRegistered();

	public boolean isRegistering();

	public int getLastRegistrationStatus();

	public ISipMwiManager getMwiManager();
	
	public ISiplinkManager getSiplinkManager();
	
	public ISipCodecsManager getCodecsManager();
	
	public void register(SipProfile sipProfile) throws SipManagerException;

	public void unregister() throws SipManagerException;

	public void open() throws SipManagerException;
	public void close();

	public ISipPresenceManager getPresenceManager();
	public ISipMessagesManager getMassagesManager();
	
	public ISipCallsManager getCallManager();

	public ISipAudioManager getAudioManager();
}
