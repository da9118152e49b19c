/*
 * Defines the configuration contract for a SIP client. It holds groups of int codes for message
 * format, STUN, media protection, signalling transport, video and native-call handling, plus the
 * read accessors an implementation must supply. The getText helpers turn a code back into a label
 * for display or logging. The log sender email is the only value with a write method here.
 */
package com.jalvatra.settings;

public interface Settings {

	/**
	 * Codes 0 and 1, whose names match the text/plain and message/cpim content types.
	 */
	public static class MessageType {
		public final static int TEXT_PLAIN = 0x0;
		public final static int MESSAGE_CPIM = 0x1;
	}

	public static class StunMode {
		public final static int DISABLED = 0x0;
		public final static int DISCOVER_STUN = 0x1;
		public final static int STUN_SERVER = 0x2;

	}

	/**
	 * Media protection levels, numbered from none up to ZRTP. getText is the only mapping back to
	 * names, so a new constant needs a matching case there or it prints "Unknown".
	 */
	public static class TransportStream {
		public final static int NONE = 0x0;
		public final static int SRTP_OPT = 0x1;
		public final static int SRTP_REQUIRED = 0x2;
		public final static int ZRTP = 0x3;

		/**
		 * The label is not always the constant name: SRTP_OPT prints as "SRTP_OPTIONAL". Any value
		 * outside 0..3 gives "Unknown".
		 */
		public static String getText(int mode) {
			String text;
			switch (mode) {
			case NONE:
				text = "NONE";
				break;
			case SRTP_OPT:
				text = "SRTP_OPTIONAL";
				break;
			case SRTP_REQUIRED:
				text = "SRTP_REQUIRED";
				break;
			case ZRTP:
				text = "ZRTP";
				break;
			default:
				text = "Unknown";
			}
			return text;
		}

	}

	public static class Transport {
		public final static int UDP = 0x0;
		public final static int TCP = 0x1;
		public final static int TLS = 0x2;

		/**
		 * Any code other than 0, 1 or 2 yields "Unknown", for example getText(3).
		 */
		public static String getText(int mode) {
			String text;
			switch (mode) {
			case UDP:
				text = "UDP";
				break;
			case TCP:
				text = "TCP";
				break;
			case TLS:
				text = "TLS";
				break;
			default:
				text = "Unknown";
			}
			return text;
		}

		/**
		 * Maps a transport label back to a numeric string, the reverse of getText: "TLS" gives
		 * "2", "TCP" gives "01", and anything else gives "0". That includes "UDP", lower-case
		 * input and null. Calling equals on the literal keeps a null argument from throwing.
		 */
		public static String getMode(String type) {
			String res = "0";
			if ("TLS".equals(type))
				res = "2";
			else if ("TCP".equals(type))
				res = "01";
			return res;
		}

	}

	public static class VideoCallMode {
		public final static int ASK = 0x0;
		public final static int AUDIO = 0x1;
		public final static int VIDEO = 0x2;
	};

	public static class VideoCamera {
		public final static int DEFAULT = 0x0;
		public final static int MAIN = 0x1;
		public final static int FRONT = 0x2;
	};

	/**
	 * Plain holder with public, non-final fields, so any holder of an instance can change it after
	 * construction. No range check is made on width or height.
	 */
	public static class VideoSize {
		public int width;
		public int height;

		public VideoSize(int width, int height) {
			this.width = width;
			this.height = height;
		}
	}

	public static class NativeCallMode {
		public final static int ASK = 0x0;
		public final static int IGNORE = 0x1;
	}

	public abstract boolean isVideoTabletFixEnabled();

	public abstract boolean isPreviewHorizontalFixEnabled();

	public abstract void saveLogSenderEmail(final String email);

	public abstract String getLogSenderEmail();

	public abstract String getTipNumber();

	public abstract boolean useNativeCallLog();

	public abstract int getNativeCallMode();

	public abstract boolean isCreditionalsRememberd();

	public abstract String getAuthUserName();

	public abstract String getUserDid();

	public abstract String getSipServer();

	public abstract int getSipPort();

	public abstract int localSipPort();

	public abstract int getTransport();

	public abstract int getSecurityTransport();

	public abstract String[] getOutboundProxy();

	public abstract int getStunMode();

	public abstract String getStunServer();

	public abstract String getPassword();

	public abstract String getUserName();

	public abstract boolean getAllowContactRewrite();

	public abstract boolean getAllowViaRewrite();

	public abstract boolean isButtonsVibrationEnabled();

	public abstract boolean isDialpadButtonsToneEnabled();

	public abstract int getDtmfMode();

	public abstract boolean isQoSEnabled();

	public abstract int getEchoCancellationTail();

	public abstract int getSipPresence();

	public abstract boolean autoStartSipManager();

	public abstract String getSipPresenceStatus();

	public abstract boolean isSipPresencePublishEnabled();

	public abstract boolean isVideoEnabled();

	public abstract boolean isTurnEnabled();

	public abstract String getTurnServer();

	public abstract String getTurnRealm();

	public abstract String getTurnUsername();

	public abstract String getTurnPassword();

	public abstract String getDisplayName();

	public abstract boolean isIceEnabled();

	public abstract int getVideoCamera();

	public abstract VideoSize getVideoSize();

	public abstract int getVideoFPS();

	public abstract int getVideoBPS();

	public abstract int getCallMode();

	public abstract int getMessageType();

	public abstract String getVoiceMailNumber();

	public abstract String getTunnelLocalIp();

	public abstract int getTunnelLocalPort();

	public abstract String getTunnelRemoteIp();

	public abstract int getTunnelRemotePort();

}
