/*
 * Represents one SIP call whose operations are delegated to the SIP service from SipManager, which
 * identifies the call by an integer id. A call is built with ID_UNKNOWN and receives its real id
 * from make() or through setId. Most operations pass getId() to the service and wrap any failure
 * in SipCallException. Raw PJSIP state codes arrive through setPJSipState, which stores each code
 * and maps it onto the application's State values. Hold and recording update the base class only
 * after the service call succeeds.
 */
package cl.renvetor.sip;

import cl.renvetor.VippieApplication;
import cl.renvetor.service.ISipService;

import com.jalvatra.sip.AbstractSipCall;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

public class SipCall extends AbstractSipCall {

    /**
     * This marks an id the service has not yet assigned; end() and getCallInfoFromPJSIP refuse to
     * use it.
     */
    public static final int ID_UNKNOWN = -1;

    /**
     * PJSIP call state
     */
    protected int mPJSipState;

    /**
     * A null contact raises NullPointerException after the base class is built. The initial raw
     * state 0 is the PJSIP IDLE code.
     */
    protected SipCall(SipUri contact, int type, boolean isVideoRequested) {

        super(type);

        setId(ID_UNKNOWN);
        setVideoRequested(isVideoRequested);

        mPJSipState = 0;

        if (contact != null) {
            setUri(contact);
        } else {
            throw new NullPointerException();
        }
    }

    @Override
    public String toString() {
        // This string goes into log lines and is the fallback result of getCallInfoFromPJSIP.
        return String.format("SipCall uri: %s id: %d pjsip_state: %s state: %s type: %d, isVideoRequested: %b", getUri(), getId(), getPjsipStateDescription(mPJSipState), getStateDescription(getState()), getType(), isVideoRequested());
    }

    @Override
    public int make() throws SipCallException {
        int id;
        try {
            Log.d("SipCall making " + toString());
            id = getService().makeCall(getUri().getUriStringWithScheme(), isVideoRequested());
            // The id is stored even when negative. The check below then turns a negative id into a
            // SipCallException, thrown outside the try so it is not wrapped again.
            setId(id);
            Log.i("SipCall - makeCall - assigned call id: " + id);
        } catch (Exception e) {
            throw new SipCallException(e);
        }
        if (id >= 0) {
            return id;
        } else {
            throw new SipCallException("PJSipCall: id < 0");
        }
    }

    @Override
    public void accept(boolean isVideoRequested) throws SipCallException {
        try {
            Log.d("SipCall accepting " + toString());
            // This exception is caught below, logged, and wrapped in another SipCallException.
            if (!isIncomingCall() || isEnded()) {
                throw new SipCallException("Cant accept call: " + toString());
            } else {
                getService().acceptCall(getId(), isVideoRequested);
            }
        } catch (Exception e) {
            Log.e("SipCall error while accepting call: ", e);
            throw new SipCallException(e);
        }
    }

    @Override
    public void end() throws SipCallException {
        try {
            Log.d("SipCall ending " + toString());
            if (getId() == ID_UNKNOWN) {
                throw new SipCallException();
            } else if (isIncomingCall() && !isEnded() && !isConfirmed()) {
                getService().rejectCall(getId());
            } else {
                // The state is set before the release, so listeners see ENDED even if releaseCall
                // throws.
                setState(State.ENDED);
                onStateChanged(State.CONFIRMED, getState());
                getService().releaseCall(getId(), getRecordId());
            }
        } catch (Exception e) {
            throw new SipCallException(e);
        }
    }

    @Override
    public String getCallInfoFromPJSIP() {
        String result;
        try {
            Log.d("SipCall callInfoFromPJSIP " + toString());
            if (getId() == ID_UNKNOWN) {
                throw new SipCallException();
            } else {
               // Any failure, including an unknown id, yields toString() instead of service data.
               result = getService().getCallInfo(getId());
            }
        } catch(Exception e) {
            result = toString();
        }
        return result;
    }

    @Override
    public void transfer(SipUri transferTo) throws SipCallException {
        try {
            getService().transferCall(getId(), transferTo.getUriStringWithScheme());
        } catch (Exception e) {
            throw new SipCallException(e);
        }
    }

    @Override
    public void transfer(AbstractSipCall call) throws SipCallException {
        try {
            // A call that is not a SipCall raises ClassCastException, which is wrapped like a
            // service error.
            getService().transferCalls(getId(), ((SipCall)call).getId());
        } catch (Exception e) {
            throw new SipCallException(e);
        }
    }

    @Override
    protected void setMute(boolean isMuted) throws SipCallException {
        super.setMute(isMuted);
    }

    @Override
    public void setHold(boolean isHeld) throws SipCallException {
        // Nothing happens when the requested hold already matches isLocalHeld. The base class
        // changes only after the service accepts the change.
        if (isLocalHeld() != isHeld) {
            try {
                getService().setCallHold(getId(), isHeld);
                super.setHold(isHeld);
            } catch (Exception e) {
                throw new SipCallException(e);
            }
        }
    }

    @Override
    public void setRecord(boolean isRecording) throws SipCallException {
        if (isRecording() != isRecording) {
            try {
                android.util.Log.d("TEST", "SENDING REC ID " + getRecordId());
                // The start time is sent as a decimal string. The service returns a record id,
                // which is stored before the flag and later passed to releaseCall in end().
                int recordId = getService().setCallRecord(getId(), getRecordId(), getStartTime() + "", isRecording);
                android.util.Log.d("TEST", "RECIVED REC ID " + recordId);
                super.setRecordId(recordId);
                super.setRecord(isRecording);
            } catch (Exception e) {
                throw new SipCallException(e);
            }
        }
    }

    @Override
    public void toggleVideoStream() throws SipCallException {
        try {
            // The state before toggling is passed, so true means video is currently active.
            getService().setCallVideo(getId(), isVideoActive());
            super.toggleVideoStream();
        } catch (Exception e) {
            Log.e(e);
            throw new SipCallException(e);
        }
    }

    @Override
    public void sendDTMF(String dtmfCode) throws SipCallException {
        try {
            // The DTMF mode is read from settings on every send, so a settings change applies to
            // the next digit.
            int dtmfMode = VippieApplication.getSettings().getDtmfMode();
            getService().sendDTMF(getId(), dtmfCode, dtmfMode);
            super.sendDTMF(dtmfCode);
        } catch (Exception e) {
            throw new SipCallException(e);
        }
    }

    @Override
    public void addToConference() throws SipCallException {
        try {
            // The service is called only when inConference() is already true.
            if (inConference()) {
                getService().addToConference(getId());
            }
        } catch (Exception e) {
            throw new SipCallException(e);
        }
    }

    @Override
    public void removeFromConference() throws SipCallException {
        try {
            getService().removeFromConference(getId());
        } catch (Exception e) {
            throw new SipCallException(e);
        }
    }

    void setPJSipState(int pjsipState) {
        mPJSipState = pjsipState;
        // For example, code 5 sets CONFIRMED, while code 4 depends on the call's current state.
        setState(translatePJSIPState(pjsipState));
    }

    void setPJSipLastStatus(int lastStatus) {
        super.setLastStatus(lastStatus);
    }

    @Override
    public boolean isVideoActive() {
        // Video counts as active only when the base media state is exactly ACTIVE.
        return super.getVideoMediaState() == MediaState.ACTIVE;
    }

    int getPJSipState() {
        return mPJSipState;
    }

    @Override
    protected void setId(int id) {
        super.setId(id);
    }

    @Override
    protected void setVideoMediaState(int videoMediaState) {
        super.setVideoMediaState(videoMediaState);
    }

    @Override
    protected void setAudioMediaState(int audioMediaState) {
        super.setAudioMediaState(audioMediaState);
    }

    @Override
    protected void notifyRemoteVideoOffer() {
        super.notifyRemoteVideoOffer();
    }

    protected ISipService getService() {
        return SipManager.getService();
    }

    /**
     * Maps a PJSIP call state to the call state used by this application.
     */
    private int translatePJSIPState(int pjsipState) {
        int state;
        // Codes 0 and 1 both become DIALING, and any code outside 0 to 6 becomes IDLE.
        switch (pjsipState) {
            case 0:
            case 1:
                state = State.DIALING;
                break;
            case 2:
                state = State.INCOMING;
                break;
            case 3:
                state = State.RINGING;
                break;
            case 4:
                state = translateBuggedConnectingState();
                break;
            case 5:
                state = State.CONFIRMED;
                break;
            case 6:
                state = State.ENDED;
                break;
            default:
                state = State.IDLE;
        }
        return state;
    }

    /**
     * This returns CONFIRMED when the call is currently RINGING and otherwise keeps the current
     * state. For example, a DIALING call reporting code 4 stays DIALING, while a RINGING one
     * becomes CONFIRMED.
     */
    private int translateBuggedConnectingState() {
        int state = getState();
        if (state == State.RINGING) {
            state = State.CONFIRMED;
        }
        return state;
    }

    /**
     * 0 = IDLE 1 = CALLING 2 = INCOMING 3 = EARLY 4 = CONNECTING
     * 5 = CONFIRMED 6 = DISCONNECTED, anything else is invalid
     */
    public static String getPjsipStateDescription(int state) {
        String result;
        // toString uses these names to label mPJSipState in log output.
        switch (state) {
            case 6:
                result = "DISCONNECTED";
                break;
            case 0:
                result = "IDLE";
                break;
            case 1:
                result = "CALLING";
                break;
            case 4:
                result = "CONNECTING";
                break;
            case 5:
                result = "CONFIRMED";
                break;
            case 3:
                result = "EARLY";
                break;
            case 2:
                result = "INCOMING";
                break;
            default:
                result = "INVALID!!!";
                break;
        }
        return result;
    }
}
