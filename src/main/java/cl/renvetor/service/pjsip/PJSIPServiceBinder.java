/*
 * Lets other processes place and control SIP calls by implementing the ISipService Binder stub.
 * Each request goes to the static PJSIPManager, except mute, speaker and Bluetooth routing, which
 * go to PJSIPAudio. The class holds no fields, so each call stands alone and all call,
 * registration and audio state lives in those two classes. Failures are reported in three ways:
 * makeCall returns -1 and sendMessage returns false, both after logging, while every other method
 * that catches PJSIPException rethrows it as a RemoteException with no message or cause.
 */
package cl.renvetor.service.pjsip;

import android.os.RemoteException;

import cl.renvetor.service.ISipService;

import com.jalvatra.pjsipwrapper.PJSIPAudio;
import com.jalvatra.util.Log;

public class PJSIPServiceBinder extends ISipService.Stub {

    /**
     * Returns PJSIPManager.makeCall's result unchanged on success. A PJSIPException is logged and
     * becomes -1 instead of a RemoteException, so callers must test for -1.
     */
    @Override
    public int makeCall(String sipNumber, boolean videoEnabled)
            throws RemoteException {
        int ret;
        try {
            ret = PJSIPManager.makeCall(sipNumber, videoEnabled);
        } catch (PJSIPException e) {
            Log.e(e);
            ret = -1;
        }
        return ret;
    }
    
    /**
     * The remote caller only learns that accepting failed; the PJSIPException is neither logged
     * nor passed across the process boundary.
     */
    @Override
    public void acceptCall(int id, boolean videoEnabled)
            throws RemoteException {
        try {
            PJSIPManager.acceptCall(id, videoEnabled);
        } catch (PJSIPException e) {
            throw new RemoteException();
        }
    }

    @Override
    public void setCallHold(int id, boolean hold)
            throws RemoteException {
        try {
            PJSIPManager.setCallHold(id, hold);
        } catch (PJSIPException e) {
            throw new RemoteException();
        }
    }

    @Override
    public void setCallVideo(int id, boolean videoEnabled)
            throws RemoteException {
        try {
            PJSIPManager.setCallVideo(id, videoEnabled);
        } catch (PJSIPException e) {
            throw new RemoteException();
        }
    }

    @Override
    public void releaseCall(int id, int conferenceId)
            throws RemoteException {
        try {
            PJSIPManager.releaseCall(id, conferenceId);
        } catch (PJSIPException e) {
            throw new RemoteException();
        }
    }

    @Override
    public void register(String name, String password, String server,
            int port, String proxy, String transport, boolean useStun,
            boolean useFullRegistration)
            throws RemoteException {
        try {
            PJSIPManager.register(name, password, server, port, proxy,
                    transport, useStun, useFullRegistration);
        } catch (PJSIPException e) {
            throw new RemoteException();
        }
    }

    /**
     * No try block is needed because PJSIPManager.unregister declares no checked PJSIPException;
     * the same holds for the other methods here without one.
     */
    @Override
    public void unregister() throws RemoteException {
        PJSIPManager.unregister();
    }

    @Override
    public int getRegistrationStatus() throws RemoteException {
        return PJSIPManager.getRegistrationStatus();
    }

    
    @Override
    public void rejectCall(int id) throws RemoteException {
        try {
            PJSIPManager.rejectCall(id);
        } catch (PJSIPException e) {
            throw new RemoteException();
        }
    }

    /**
     * Exposed as sendDTMF but maps to PJSIPManager.dialDTMF, with the tone string and duration
     * passed unchanged.
     */
    @Override
    public void sendDTMF(int id, String toneChar, int toneDuration)
            throws RemoteException {
        try {
            PJSIPManager.dialDTMF(id, toneChar, toneDuration);
        } catch (PJSIPException e) {
            throw new RemoteException();
        }
    }

    /**
     * Goes straight to PJSIPAudio, takes no call id and declares no RemoteException.
     */
    @Override
    public void setMute(boolean mute) {
        PJSIPAudio.setMute(mute);
    }

    /**
     * Unlike makeCall, a failed recording request throws RemoteException instead of returning an
     * error code; on success the manager's value is passed back.
     */
    @Override
    public int setCallRecord(int id, int conferenceId, String filePath, boolean muted)
            throws RemoteException {
        int ret;
        try {
            ret = PJSIPManager.setCallRecord(id, conferenceId, filePath, muted);
        } catch (PJSIPException e) {
            throw new RemoteException();
        }
        return ret;
    }

    @Override
    public void setSpeakerEnable(boolean enable) {
        PJSIPAudio.setSpeaker(enable);
    }

    @Override
    public void setTunnelPort(int port) throws RemoteException {
        PJSIPManager.setTunnelPort(port);
    }

    @Override
    public void setTunnelIP(String address) throws RemoteException {
        PJSIPManager.setTunnelIP(address);
    }

    @Override
    public boolean isMuted() {
        return PJSIPAudio.isMuted();
    }

    @Override
    public boolean isSpeakerEnabled() {
        return PJSIPAudio.isSpeakerEnable();
    }

    @Override
    public void transferCall(int id, String destinationUri)
            throws RemoteException {
        try {
            PJSIPManager.transferCall(id, destinationUri);
        } catch (PJSIPException e) {
            throw new RemoteException();
        }
    }

    /**
     * Takes two call ids, whereas transferCall takes a destination URI.
     */
    @Override
    public void transferCalls(int callId, int destCallId)
            throws RemoteException {
        try {
            PJSIPManager.transferCalls(callId, destCallId);
        } catch (PJSIPException e) {
            throw new RemoteException();
        }
    }

    @Override
    public void addToConference(int callId) throws RemoteException {
        PJSIPManager.addToConference(callId);
    }

    @Override
    public void removeFromConference(int callId) throws RemoteException {
        PJSIPManager.removeFromConference(callId);
    }

    @Override
    public String getCallInfo(int callId) throws RemoteException {
        return PJSIPManager.getCallInfo(callId);
    }

    /**
     * Returns true only when PJSIPManager.sendMessage finished without a PJSIPException. That
     * failure is logged and reported as false, while unchecked exceptions still propagate to the
     * caller.
     */
    @Override
    public boolean sendMessage(String uri, String body, String contentType, 
            String callId, String confirmationId) throws RemoteException {
        boolean result;
    	try {
            PJSIPManager.sendMessage(uri, body, contentType, callId, confirmationId);
            result = true;
        } catch (PJSIPException e) {
            result = false;
        	Log.e(e);
        }
        return result;
	}

	@Override
	public void setBluetoothEnable(boolean enable) throws RemoteException {
		PJSIPAudio.setBluetoothEnable(enable);
	}
	
	@Override
	public void setCodecPriority(String codecId, int priority, int samplingRate) throws RemoteException {
		PJSIPManager.setCodecPriority(codecId, priority, samplingRate);
	}

	/**
	 * The int result of each presence operation is returned unchanged, so its meaning is whatever
	 * PJSIPManager defines.
	 */
	@Override
	public int publishMyPresence(int status, String presenceNotes) throws RemoteException {
		return PJSIPManager.publishMyPresence(status, presenceNotes);
	}

	@Override
	public int subscribeForPresence(String sipUri, boolean subscribe) throws RemoteException {
		return PJSIPManager.subscribeForPresence(sipUri, subscribe);
	}

	@Override
	public int sendPresenceSubscribeRequestResponse(String sipUri, boolean allow) throws RemoteException {
		return PJSIPManager.sendPresenceSubscribeRequestResponse(sipUri, allow);
	}
}
