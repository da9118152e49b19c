/*
 * Simulates the stack's answers with shared static state. The account and call id sets and the id
 * counters change only under the class lock. Each answer is a Callback put on one daemon scheduler
 * thread, which never keeps the JVM alive. A Callback reads the listener when it runs, not when it
 * was scheduled: an answer runs with no listener and is dropped if none is set by then, and a
 * listener swapped in meanwhile receives it. All answers share one delay, so they run in the order
 * their calls scheduled them. release empties the sets but leaves the counters, so ids keep rising
 * across releases.
 */
package com.jalvatra.pjsipwrapper;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the native PJSIP library (the JNI facade of the SIP stack), which exists only as
 * a device library. Plain Java, no loadLibrary: it answers on its listener the way the SIP stack
 * does, a few ms after each call returns, on one scheduler thread. Registration always succeeds
 * (200), outgoing calls go CALLING, EARLY 180, CONNECTING, CONFIRMED 200, messages are sent (200).
 * The network side (incoming calls, messages, message waiting, presence) is played by firing
 * the listener's callbacks, which {@link #getListener()} returns.
 */
public class PJSIPWrapper {

	/**
	 * Callbacks of the SIP stack.
	 */
	public interface PJSIPListener {
		public void onRregState(int accountId, int regstate, String[] extraInfo);

		public void onIncomingCall(int callId, String uri, boolean video);

		public void onCallState(int callId, int callstate, int status, String statusInfo);

		public void onPager(String from, String contentType, String body, String callId);

		public void onPagerStatus(String to, long msgId, int state);

		public void onCallAudioMediaState(int callId, int state);

		public void onCallVideoMediaState(int callId, int mode);

		public void onCallRemoteVideoOfferCallback(int callId);

		public void onMWI(int accountId, String body);

		public void onPresence(String from, int status, String text);

		public void onPresenceSubscriptionRequest(String from);

		public int validateAudioClockRate(int clockRate);

		public void setAudioInCall();

		public void unsetAudioInCall();
	}

	private static final long DELAY_MS = 5;

	private static final ScheduledExecutorService sScheduler = Executors
			.newSingleThreadScheduledExecutor(new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					Thread thread = new Thread(r, "PJSIPWrapper");
					thread.setDaemon(true);
					return thread;
				}
			});

	private static volatile PJSIPListener sListener;
	private static final Set<Integer> sAccounts = new HashSet<Integer>();
	private static final Set<Integer> sCalls = new HashSet<Integer>();
	private static int sNextAccountId;
	private static int sNextCallId;
	private static int sNextRecordId;

	/**
	 * A callback run on the scheduler thread with the listener held at that time, if any.
	 */
	private static abstract class Callback implements Runnable {
		@Override
		public void run() {
			PJSIPListener listener = sListener;
			if (listener != null) {
				fire(listener);
			}
		}

		abstract void fire(PJSIPListener listener);
	}

	private static void schedule(Callback callback) {
		sScheduler.schedule(callback, DELAY_MS, TimeUnit.MILLISECONDS);
	}

	public static void setListener(PJSIPListener listener) {
		sListener = listener;
	}

	/**
	 * The listener the SIP stack reports to, for playing the network side.
	 */
	public static PJSIPListener getListener() {
		return sListener;
	}

	// lifecycle and configuration

	public static int create() {
		return 0;
	}

	public static int init(int transport, String srvDomain, boolean presencePublish, int audioDevice, boolean unused) {
		return 0;
	}

	public static int main() {
		return 0;
	}

	public static synchronized int release() {
		sAccounts.clear();
		sCalls.clear();
		return 0;
	}

	public static void setAEC(int tail, int options) {
	}

	public static void setOutboundProxy(String[] proxies) {
	}

	public static void setStunServer(String server) {
	}

	public static void setLocalSipPort(int port) {
	}

	public static void setQoSEnabled(boolean enabled) {
	}

	public static void setIceEnabled(boolean enabled) {
	}

	public static void setTurnServer(boolean enabled, String server, String realm, String user, String password) {
	}

	public static void setTransportSecurity(int transportStream, int secureSignalMode, String cfgPath) {
	}

	public static void setT1Timeout(int timeout) {
	}

	public static void setUserAgent(String agent) {
	}

	public static void setTunnelPort(int port) {
	}

	public static void setTunnelIP(String ip) {
	}

	public static void setTunnelAddresses(String localIp, int localPort, String remoteIp, int remotePort,
			String remoteSipIp, int remoteSipPort) {
	}

	public static void setCodecPriority(String codec, int priority, int type) {
	}

	public static void enableSoundPreprocessing(int frameSize, int rate, int noise, int dereverbLevel,
			int dereverbDecay) {
	}

	// accounts

	/**
	 * Returns the new account's id; the registration then succeeds.
	 */
	public static synchronized int registerAccount(String uri, String regUri, String realm, String user,
			String password, String proxy, boolean publish, boolean allowContactRewrite, boolean allowViaRewrite) {
		final int accountId = sNextAccountId++;
		sAccounts.add(accountId);
		schedule(new Callback() {
			@Override
			void fire(PJSIPListener listener) {
				listener.onRregState(accountId, 200, new String[] { "OK" });
			}
		});
		return accountId;
	}

	public static synchronized int removeAccount(int accountId) {
		sAccounts.remove(accountId);
		return 0;
	}

	public static synchronized int[] getAccounts() {
		int[] ids = new int[sAccounts.size()];
		int i = 0;
		for (int id : sAccounts) {
			ids[i++] = id;
		}
		return ids;
	}

	// calls

	/**
	 * Returns the new call's id; the callee then answers.
	 */
	public static synchronized int makeCall(int accountId, String uri, boolean video) {
		final int callId = sNextCallId++;
		sCalls.add(callId);
		schedule(new Callback() {
			@Override
			void fire(PJSIPListener listener) {
				listener.onCallState(callId, 1, 0, "");
				listener.onCallState(callId, 3, 180, "Ringing");
				listener.onCallState(callId, 4, 200, "OK");
				confirm(listener, callId);
			}
		});
		return callId;
	}

	private static void confirm(PJSIPListener listener, int callId) {
		listener.onCallState(callId, 5, 200, "OK");
		listener.setAudioInCall();
		listener.onCallAudioMediaState(callId, 1);
	}

	/**
	 * Ends the call; audio is released with the last call.
	 */
	public static synchronized int hangupCall(final int callId, int recordId) {
		sCalls.remove(callId);
		final boolean last = sCalls.isEmpty();
		schedule(new Callback() {
			@Override
			void fire(PJSIPListener listener) {
				listener.onCallState(callId, 6, 200, "Normal call clearing");
				if (last) {
					listener.unsetAudioInCall();
				}
			}
		});
		return 0;
	}

	/**
	 * Answers an incoming call: 200 accepts it, any other code rejects it with that code.
	 */
	public static synchronized int answerCall(final int callId, final int code, boolean video) {
		if (code == 200) {
			sCalls.add(callId);
		}
		schedule(new Callback() {
			@Override
			void fire(PJSIPListener listener) {
				if (code == 200) {
					confirm(listener, callId);
				} else {
					listener.onCallState(callId, 6, code, code == 486 ? "Busy Here" : "");
				}
			}
		});
		return 0;
	}

	public static String getCallInfo(int callId) {
		return "Call " + callId;
	}

	public static int dialDTMF(int callId, String digits, int mode) {
		return 0;
	}

	/**
	 * Holds or resumes the call; its audio media state is then reported held (2) or active (1).
	 */
	public static int setCallHold(final int callId, final boolean hold) {
		schedule(new Callback() {
			@Override
			void fire(PJSIPListener listener) {
				listener.onCallAudioMediaState(callId, hold ? 2 : 1);
			}
		});
		return 0;
	}

	public static int setCallVideo(int callId, boolean video) {
		return 0;
	}

	public static synchronized int startRecording(String file, int callId, String beepFile) {
		return sNextRecordId++;
	}

	public static void stopRecording(int recordId, int callId, String beepFile) {
	}

	public static void addToConference(int callId) {
	}

	public static void removeFromConference(int callId) {
	}

	public static int transferCall(int callId, String uri) {
		return 0;
	}

	public static int transferCalls(int callId, int destCallId) {
		return 0;
	}

	// messages and presence

	/**
	 * Sends the message; its status 200 is then reported under the confirmation id.
	 */
	public static int sendSMS(int accountId, String body, final String to, String from, String contentType,
			String callId, String confirmationId) {
		final long msgId = Long.parseLong(confirmationId);
		schedule(new Callback() {
			@Override
			void fire(PJSIPListener listener) {
				listener.onPagerStatus(to, msgId, 200);
			}
		});
		return 0;
	}

	public static int publishMyPresence(int accountId, int status, String text) {
		return 0;
	}

	public static int subscribeForPresence(String uri, boolean subscribe) {
		return 0;
	}

	public static int sendPresenceSubscribeRequestResponse(int accountId, String uri, boolean allow) {
		return 0;
	}
}
