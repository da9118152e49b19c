/*
 * Declares the operations of the SIP service behind an Android binder: calls, registration, audio
 * routing, tunnel settings, messages, codecs and presence. A binder implementation extends Stub,
 * which registers itself under DESCRIPTOR; Stub.asInterface then turns an IBinder back into this
 * interface, and the calls go straight to that object. Every method declares RemoteException as
 * the aidl shape requires, even though local calls do not cross processes.
 */
package cl.renvetor.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface of {@link SipService}, written in the shape the aidl tool generates. The
 * service runs in the application's process, so {@link Stub#asInterface(IBinder)} hands out the
 * local binder itself and there is no transact proxy.
 */
public interface ISipService extends IInterface {

	/**
	 * Subclasses implement the service methods; being a Binder, an instance can be returned from a
	 * service's onBind.
	 */
	public static abstract class Stub extends Binder implements ISipService {

		private static final String DESCRIPTOR = "cl.renvetor.service.ISipService";

		public Stub() {
			// Registers this object under DESCRIPTOR, which is what lets queryLocalInterface in
			// asInterface find it again.
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Returns the service behind a binder of this process, or null.
		 */
		public static ISipService asInterface(IBinder obj) {
			// queryLocalInterface returns null for a binder from another process or one registered
			// under another descriptor, so those give null here instead of a proxy.
			return obj == null ? null : (ISipService) obj.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}

	// calls

	/**
	 * @return call id, or -1 on failure
	 */
	public int makeCall(String uri, boolean video) throws RemoteException;

	public void acceptCall(int callId, boolean video) throws RemoteException;

	public void rejectCall(int callId) throws RemoteException;

	public void releaseCall(int callId, int recordId) throws RemoteException;

	public void setCallHold(int callId, boolean hold) throws RemoteException;

	public void setCallVideo(int callId, boolean video) throws RemoteException;

	public void sendDTMF(int callId, String digits, int mode) throws RemoteException;

	/**
	 * Starts (record true) or stops recording of a call.
	 * 
	 * @return record id when started, -1 otherwise
	 */
	public int setCallRecord(int callId, int recordId, String fileName, boolean record) throws RemoteException;

	/**
	 * The target is given as a uri here; transferCalls names it by the id of another call instead.
	 */
	public void transferCall(int callId, String uri) throws RemoteException;

	public void transferCalls(int callId, int destCallId) throws RemoteException;

	public void addToConference(int callId) throws RemoteException;

	public void removeFromConference(int callId) throws RemoteException;

	public String getCallInfo(int callId) throws RemoteException;

	// registration

	public void register(String user, String password, String server, int port, String authName,
			String displayName, boolean allowContactRewrite, boolean allowViaRewrite) throws RemoteException;

	public void unregister() throws RemoteException;

	/**
	 * @return SIP status code of the last registration, 0 without account
	 */
	public int getRegistrationStatus() throws RemoteException;

	// audio

	public void setMute(boolean mute) throws RemoteException;

	public boolean isMuted() throws RemoteException;

	public void setSpeakerEnable(boolean enable) throws RemoteException;

	public boolean isSpeakerEnabled() throws RemoteException;

	public void setBluetoothEnable(boolean enable) throws RemoteException;

	// tunnel

	public void setTunnelPort(int port) throws RemoteException;

	public void setTunnelIP(String ip) throws RemoteException;

	// messages and codecs

	public boolean sendMessage(String body, String toUri, String contentType, String callId,
			String confirmationId) throws RemoteException;

	public void setCodecPriority(String codecName, int priority, int type) throws RemoteException;

	// presence

	public int publishMyPresence(int status, String text) throws RemoteException;

	public int subscribeForPresence(String uri, boolean subscribe) throws RemoteException;

	public int sendPresenceSubscribeRequestResponse(String uri, boolean allow) throws RemoteException;
}
