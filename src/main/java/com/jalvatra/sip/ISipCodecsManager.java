/*
 * Lists the SIP stack's codecs, their priorities and their on/off state. setUpdateCodec takes one
 * codec, and AbstractSipCodecsManager.initCodecs calls it for each one.
 */
package com.jalvatra.sip;

/**
 * Codecs of the SIP stack and their priorities.
 */
public interface ISipCodecsManager {

	/**
	 * A codec by its SIP stack name, e.g. "PCMU/8000".
	 */
	public static class Codec {
		private final String mName;
		private final int mPriority;
		private final int mType;
		private boolean mEnabled;

		/**
		 * @param type 0 audio, 1 video
		 */
		public Codec(String name, int priority, int type, boolean enabled) {
			mName = name;
			mPriority = priority;
			mType = type;
			mEnabled = enabled;
		}

		public String getName() {
			return mName;
		}

		/**
		 * Returns 0 for a disabled codec: priority 0 switches a codec off in the SIP stack.
		 */
		public int getPriority() {
			// Example: a codec built with priority 128 reports 0 while disabled and 128 again
			// after setEnable(true), because the stored priority is kept.
			return mEnabled ? mPriority : 0;
		}

		public int getType() {
			return mType;
		}

		public boolean isVideo() {
			// Only type 1 counts as video; any other value does not.
			return mType == 1;
		}

		public boolean isEnabled() {
			return mEnabled;
		}

		public void setEnable(boolean enable) {
			mEnabled = enable;
		}
	}

	public Codec[] getCodecs();

	public void initCodecs();

	public void setUpdateCodec(Codec codec);
}
