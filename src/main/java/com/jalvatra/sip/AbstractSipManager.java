/*
 * Base for a SIP stack manager that tracks registration and passes events to listeners. register
 * stores the profile and announces the start. A subclass later reports the server's answer through
 * onRegistrationResult, which updates the flags, remembers the status and gives each listener both
 * the new and the previous status. unregister clears profile, flags and status without notifying
 * anyone. The last status is static, so every manager instance shares it.
 */
package com.jalvatra.sip;

import cl.renvetor.VippieApplication;

import com.jalvatra.util.Log;

import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArraySet;

public abstract class AbstractSipManager implements ISipManager {
	/**
	 * Copy-on-write set: listeners may register or unregister during a callback without breaking
	 * the loop, and adding the same listener twice has no effect.
	 */
	private CopyOnWriteArraySet<SipManagerListener> mListeners = new CopyOnWriteArraySet<SipManagerListener>();
	private static int sLastRegistrationStatus = 0;
	private boolean mRegistered;
	private boolean mRegistractionPending;

	private SipProfile mSipProfile;

	protected AbstractSipManager() {
	}

	@Override
	public void registerListener(SipManagerListener listener) {
		if (listener != null)
			mListeners.add(listener);
	}

	@Override
	public void unregisterListener(SipManagerListener listener) {
		if (listener != null)
			mListeners.remove(listener);
	}

	@Override
	public void open() throws SipManagerException {
	}

	@Override
	public void close() {
	}

	@Override
	public synchronized boolean isRegistered() {
		return mRegistered;
	}

	protected synchronized void setRegistered(boolean registered) {
		mRegistered = registered;
	}

	@Override
	public synchronized boolean isRegistering() {
		return mRegistractionPending;
	}

	protected synchronized void setRegistering(boolean registering) {
		mRegistractionPending = registering;
	}

	@Override
	public int getLastRegistrationStatus() {
		return sLastRegistrationStatus;
	}

	@Override
	public void register(SipProfile sipProfile) throws SipManagerException {
		// Does not set the registering flag; a subclass must call setRegistering(true) for
		// isRegistering to report the pending request.
		mSipProfile = sipProfile; // use this profile during registering account
		for (SipManagerListener l : mListeners) {
			l.onRegistrationStarted(this);
		}

	}

	@Override
	public void unregister() throws SipManagerException {
		// Writes the fields directly, outside the lock that the synchronized setters use.
		mSipProfile = null;
		mRegistered = false;
		sLastRegistrationStatus = 0;
		mRegistractionPending = false;
	}

	@Override
	public SipProfile getSipProfile() {
		return mSipProfile;
	}

	protected void onRegistrationResult(int result, String[] regState) {
		Log.d(String.format("SipManager - onRegistrationResult: %d |Extra info: %s", result,
				Arrays.toString(regState)));
		int oldResult = sLastRegistrationStatus;
		sLastRegistrationStatus = result;
		synchronized (this) {
			setRegistering(false);
			// Only HTTP 200 counts as registered; 401 or 408 leave it false. Both flags change
			// under one lock, so synchronized readers never see them from different results.
			setRegistered(result == HttpURLConnection.HTTP_OK ? true : false);
		}

		// change settings when registration is successful
		if (mRegistered == true) {
			// This path only sets the setting to true; a failed result does not clear it.
			VippieApplication.getSettings().setWasRegistered(true);
		}

		for (SipManagerListener l : mListeners) {
			l.onRegistrationResult(this, sLastRegistrationStatus, oldResult, regState);
		}
	}

	protected void onRegistrationResult(int result) {
		onRegistrationResult(result, null);
	}

	protected void onOpen() {
		for (SipManagerListener l : mListeners) {
			l.onOpen(this);
		}
	}

	protected void onReady() {
		for (SipManagerListener l : mListeners) {
			l.onReady(this);
		}
	}

	protected void onClose() {
		for (SipManagerListener l : mListeners) {
			l.onClose(this);
		}
	}

	@Override
	abstract public ISipCodecsManager getCodecsManager();

	@Override
	abstract public ISipCallsManager getCallManager();

	@Override
	abstract public ISipAudioManager getAudioManager();
}
