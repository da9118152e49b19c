/*
 * Gives codec managers the ISipManager between open() and close(). Subclasses supply the codec
 * list and setUpdateCodec; initCodecs applies every codec.
 */
package com.jalvatra.sip;

/**
 * Base of {@link ISipCodecsManager}: initCodecs() hands every codec to setUpdateCodec().
 */
public abstract class AbstractSipCodecsManager implements ISipCodecsManager {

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

	@Override
	public void initCodecs() {
		// Walks the array from getCodecs() in order, one setUpdateCodec call per codec.
		for (Codec codec : getCodecs()) {
			setUpdateCodec(codec);
		}
	}
}
