/*
 * Gives audio manager implementations the ISipManager between open() and close(). getSipManager()
 * returns null before open() and after close().
 */
package com.jalvatra.sip;

/**
 * Base of {@link ISipAudioManager} keeping the SIP manager between open() and close().
 */
public abstract class AbstractSipAudioManager implements ISipAudioManager {

	private ISipManager mSipManager;

	protected void open(ISipManager sipManager) {
		mSipManager = sipManager;
	}

	protected void close() {
		mSipManager = null;
	}

	protected ISipManager getSipManager() {
		return mSipManager;
	}
}
