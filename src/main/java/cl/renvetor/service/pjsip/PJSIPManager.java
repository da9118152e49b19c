/*
 * Wraps a native SIP stack behind static methods and keeps its state in static fields. init reads
 * the application settings, pushes NAT, user-agent, media-security, echo-cancel and timer options
 * into PJSIPWrapper, then starts the stack. register builds account URIs from the stored server
 * and user fields. The call, message, presence and tunnel methods forward to the wrapper, and a
 * nonzero status becomes a PJSIPException. Native events arrive in the nested listener, which
 * turns each into a broadcast limited to this app's package. setContext must come before init,
 * init must succeed before most calls do anything, and register must succeed before makeCall.
 */
package cl.renvetor.service.pjsip;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import cl.renvetor.R;
import cl.renvetor.VippieApplication;
import cl.renvetor.settings.AndroidSettings;
import cl.renvetor.util.VersionManager;

import com.jalvatra.pjsipwrapper.PJSIPAudio;
import com.jalvatra.pjsipwrapper.PJSIPAudioDevices;
import com.jalvatra.pjsipwrapper.PJSIPWrapper;
import com.jalvatra.settings.Settings;
import com.jalvatra.util.Log;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;

@SuppressWarnings("unused")
public class PJSIPManager {

    public static int recID=-1;
    /**
     * Set true only after both the wrapper's init and main return 0, and cleared at the start of
     * release. Most public methods log and return without acting while it is false.
     */
    private static boolean isInited;
    protected static Context sContext;
    /**
     * Holds the last regstate from the listener. registerAccount resets it to -1, and
     * getRegistrationStatus reports 0 instead whenever no account is held.
     */
    private static int sRegistrationStatus;
    /**
     * -1 means no account. It is set from registerAccount's result and reset by removeAccount when
     * the removed id matches.
     */
    private static int sAccountId = -1;
    /**
     * sServer, sUserName, sDisplayName, sAuthUserName and sPort are captured by registerAccount.
     * buildUserURI reads them again later, for example for the From address in sendMessage.
     */
    private static String sServer;
    private static String sUserName;
    private static String sDisplayName;
    private static String sAuthUserName;
    /**
     * Saved during init and read by addTransportTag, so every URI built afterwards carries the
     * matching transport suffix.
     */
    private static int sTransport;
    private static int sAEC;
    private static int sPort;

    /**
     * Each callback turns a native event into an Intent and sends it through broadcastIntent. Only
     * the registration callback also updates shared state. The last three methods hand audio
     * device work to PJSIPAudio instead of broadcasting.
     */
    private static final class PJSIPListenerImpl implements PJSIPWrapper.PJSIPListener {

        @Override
        public void onRregState(int accountId, int regstate, String[] extraInfo) {

            // Stored before broadcasting, so a receiver that calls getRegistrationStatus while
            // handling the intent already sees the new value.
            sRegistrationStatus = regstate;

            Intent intent = new Intent("cl.renvetor.REGSTATE_CHANGED");
            intent.putExtra("EXTRA_REGSTATE", regstate);
            intent.putExtra("EXTRA_REGSTATE_INFO", extraInfo);
            broadcastIntent(intent);
        }

        @Override
        public void onIncomingCall(int callId, String uri, boolean is_video_call_requested) {

            Intent intent = new Intent("cl.renvetor.INCOMING_CALL");
            intent.putExtra("EXTRA_CALL_ID", callId);
            intent.putExtra("EXTRA_URI", uri);
            intent.putExtra("EXTRA_IS_VIDEO_CALL_REQUESTED", is_video_call_requested);
            broadcastIntent(intent);
        }

        @Override
        public void onCallState(int callId, int callstate, int status, String statusInfo) {

            Intent intent = new Intent("cl.renvetor.CALLSTATE_CHANGED");
            intent.putExtra("EXTRA_CALL_ID", callId);
            intent.putExtra("EXTRA_CALLSTATE", callstate);
            intent.putExtra("EXTRA_STATUS", status);
            intent.putExtra("EXTRA_STATUS_INFO", statusInfo);
            broadcastIntent(intent);
        }

        @Override
        public void onPager(String from, String contentType, String message, String callId) {
            Intent intent = new Intent("cl.renvetor.MESSAGE_RECEIVED");
            intent.putExtra("EXTRA_MESSAGE_FROM", from);
            intent.putExtra("EXTRA_CONTENT_TYPE", contentType);
            intent.putExtra("EXTRA_MESSAGE_BODY", message);
            // The SIP call id string goes under EXTRA_MESSAGE_ID, the same key onPagerStatus fills
            // with a long. Receivers must read this key with the type that matches the action.
            intent.putExtra("EXTRA_MESSAGE_ID", callId);
            broadcastIntent(intent);
        }

        @Override
        public void onPagerStatus(String to, long msgId, int state) {
            Intent intent = new Intent("cl.renvetor.MESSAGE_SEND_STATUS");
            intent.putExtra("EXTRA_MESSAGE_TO", to);
            intent.putExtra("EXTRA_MESSAGE_ID", msgId);
            intent.putExtra("EXTRA_STATUS", state);
            broadcastIntent(intent);
        }

        @Override
        public void onCallAudioMediaState(int callId, int mediaState) {

            Intent intent = new Intent("cl.renvetor.MEDIASTATE_CHANGED");
            intent.putExtra("EXTRA_CALL_ID", callId);
            intent.putExtra("EXTRA_AUDIO_MEDIA_STATE", mediaState);
            broadcastIntent(intent);
        }

        @Override
        public void onCallVideoMediaState(int callId, int video_mode) {

            Intent intent = new Intent("cl.renvetor.VIDEOMODE_CHANGED");
            intent.putExtra("EXTRA_CALL_ID", callId);
            // An int video mode is stored under the key that onIncomingCall fills with a boolean,
            // so the extra's type depends on the action.
            intent.putExtra("EXTRA_IS_VIDEO_CALL_REQUESTED", video_mode);
            broadcastIntent(intent);
        }

        @Override
        public void onCallRemoteVideoOfferCallback(int callId)
        {
            Intent intent = new Intent("cl.renvetor.INTENT_REMOTE_VIDEO_OFFER");
            intent.putExtra("EXTRA_CALL_ID", callId);
            broadcastIntent(intent);
        }

        @Override
        public void onMWI(int accId, String body) {
            // The account id is not forwarded; receivers get only the message body.
            Intent intent = new Intent("cl.renvetor.MWI");
            intent.putExtra("EXTRA_MESSAGE_BODY", body);
            broadcastIntent(intent);
        }

        @Override
        public void onPresence(String from, int presenceStatus, String presenceText) {
            Intent intent = new Intent("cl.renvetor.SIP_PRESENCE");
            intent.putExtra("EXTRA_URI", from);
            intent.putExtra("EXTRA_STATUS", presenceStatus);
            intent.putExtra("EXTRA_STATUS_INFO", presenceText);
            broadcastIntent(intent);
        }

        @Override
        public void onPresenceSubscriptionRequest(String from) {
            Intent intent = new Intent("cl.renvetor.SIP_PRESENCE_SUBSCRIPTION_REQUEST");
            intent.putExtra("EXTRA_URI", from);
            broadcastIntent(intent);
        }

        @Override
        public int validateAudioClockRate(int clockRate) {
            return PJSIPAudio.validateAudioClockRate(clockRate);
        }

        @Override
        public void setAudioInCall() {
            // init must precede start; unsetAudioInCall undoes the two steps in reverse order,
            // stop then close.
            PJSIPAudio.init();
            PJSIPAudio.start();
        }

        @Override
        public void unsetAudioInCall() {
            PJSIPAudio.stop();
            PJSIPAudio.close();
        }
    }

    /**
     * Private so that the class is used only through its static members.
     */
    private PJSIPManager() {
    }

    /**
     * Sets context for broadcast intents
     *
     * @param context application context
     */
    public static void setContext(Context context) {
        // The stored context is used for broadcasts, for the app name in the user agent and for
        // the ZRTP config file path. Broadcasts are dropped while it is null, but init needs it to
        // be non-null.
        sContext = context;
    }

    /**
     * Creates pjsip instance
     *
     * @return status
     */
    public static int create() {
        // Returns the wrapper's status unchanged; unlike init, it throws nothing on failure.
        return PJSIPWrapper.create();
    }

    /**
     * Initializes pjsip instance
     *
     * @throws PJSIPException
     */
    public static synchronized void init() throws PJSIPException {

        AndroidSettings settings = VippieApplication.getSettings();
        int transport = settings.getTransport();
        Log.v("SipService: Transport mode: " +Settings.Transport.getText(transport));
        // Stored before initPjSipConfig runs, because setOutboundProxy tags proxy URIs through
        // addTransportTag, which reads this field.
        sTransport = transport;
        boolean presencePublish = settings.isSipPresencePublishEnabled();
        // Stays null, so the wrapper is started without an SRV lookup domain.
        String srvRecordsDomain = null;

        Log.d("PJSIPManager.init: transport=" + Settings.Transport.getText(transport) + " ,srvRecordsDomain=" + srvRecordsDomain);

        // Installed before the wrapper starts, so events raised during start-up already reach the
        // broadcast path.
        PJSIPWrapper.setListener(new PJSIPListenerImpl());
        initPjSipConfig(settings);

        // A nonzero status aborts here, before main runs, and isInited stays false.
        int status = PJSIPWrapper.init(transport, srvRecordsDomain, presencePublish, PJSIPAudioDevices.getPJAudioDevice(), false);
        if (status != 0) {
            throw new PJSIPException("PJSIPWrapper.init: " + status);
        }

        // main runs only after init returned 0. If it fails, isInited is still false, so every
        // later call is ignored until init succeeds.
        status = PJSIPWrapper.main();
        if (status != 0) {
            throw new PJSIPException("PJSIPWrapper.main(): " + status);
        }

        isInited = true;
    }

    /**
     * Every option is set on the wrapper before PJSIPWrapper.init is called. The echo-cancellation
     * tail comes from settings, and the second argument is fixed at 0.
     */
    private static void initPjSipConfig(AndroidSettings settings) {

        setNatTraversal(settings);
        setUserAgent();
        setTransportStreamEncription(settings);
        PJSIPWrapper.setAEC(settings.getEchoCancellationTail(),0);
        setT1Timeout(settings);
    }

    private static void setNatTraversal(AndroidSettings settings) {

        setLocalSipPort(settings);
        setOutboundProxy(settings);
        setStunServer(settings);
        setQoSEnabled(settings);
        setIceEnabled(settings);
        setTurnServer(settings);
    }

    private static void setOutboundProxy(AndroidSettings settings) {

        String[] outboundproxies = settings.getOutboundProxy();

        for (int i = 0; i < outboundproxies.length; i++) {
            String proxy = outboundproxies[i];
            if (!proxy.startsWith("sip:")) {
                proxy = addTransportTag("sip:" + proxy);
            }
            outboundproxies[i] = proxy;
            Log.d("PJSipManager setOutboundProxy=" + proxy);
        }
        PJSIPWrapper.setOutboundProxy(outboundproxies);
    }

    private static void setStunServer(AndroidSettings settings) {

        String stunServer = settings.getStunServer();
        int stunMode = settings.getStunMode();

        // mode 1: same server as SIP, mode 2: configured STUN server, otherwise none
        switch (stunMode) {
            // STUN_SERVER keeps the configured server, DISCOVER_STUN reuses the SIP server's name,
            // and any other mode clears it.
            case Settings.StunMode.STUN_SERVER:
                break;
            case Settings.StunMode.DISCOVER_STUN:
                stunServer = settings.getSipServer();
                break;
            default:
                stunServer = null;
        }

        // An empty string is turned into null, so the wrapper gets a single "no STUN" value in
        // both cases.
        if (isNullOrEmpty(stunServer)) {
            stunServer = null;
        }
        Log.d("PJSipManager.setStunServer=" + stunServer);
        PJSIPWrapper.setStunServer(stunServer);
    }

    private static void setLocalSipPort(AndroidSettings settings) {

        int localPort = settings.localSipPort();
        Log.d("PJSipManager.setLocalSipPort=" + localPort);
        PJSIPWrapper.setLocalSipPort(localPort);
    }

    private static void setQoSEnabled(AndroidSettings settings) {

        boolean isQoSEnabled = settings.isQoSEnabled();
        Log.d("PJSipManager.setQoSEnabled=" + isQoSEnabled);
        PJSIPWrapper.setQoSEnabled(isQoSEnabled);
    }

    private static void setIceEnabled(AndroidSettings settings) {

        boolean isIceEnabled = settings.isIceEnabled();
        Log.d("PJSipManager.setIceEnabled=" + isIceEnabled);
        PJSIPWrapper.setIceEnabled(isIceEnabled);
    }

    private static void setTurnServer(AndroidSettings settings) {

        boolean isTurnEnabled = settings.isTurnEnabled();
        String turnServer = settings.getTurnServer();
        String realm = settings.getTurnRealm();
        String username = settings.getTurnUsername();
        String password = settings.getTurnPassword();

        // The password is replaced by asterisks in the log, while the real value goes to the
        // wrapper.
        Log.d(String.format("PJSipManager.setTurnServer enabled=%b,turnServer=%s,realm=%s,username=%s,password=%s",
                isTurnEnabled, turnServer, realm, username, "***"));

        PJSIPWrapper.setTurnServer(isTurnEnabled, turnServer, realm, username, password);
    }

    private static void setTransportStreamEncription(AndroidSettings settings) {

        int securityTransport = settings.getSecurityTransport();
        // The secure signalling mode is fixed at 1 whatever the settings hold.
        int secureSignalMode = 1;

        Log.d(String.format("PJSIPManager.security transport stream encription: %s, secureSignalMode: %d",
                Settings.TransportStream.getText(securityTransport), secureSignalMode));

        // Any transport other than ZRTP sends an empty path.
        String cfgfilePath = "";
        // 3 is ZRTP, which needs its config file
        if (securityTransport == Settings.TransportStream.ZRTP) {
            // Reads sContext, so setContext must have been called before init.
            cfgfilePath = settings.getZrtpConfigFile(sContext).getAbsolutePath();
        }
        PJSIPWrapper.setTransportSecurity(securityTransport, secureSignalMode, cfgfilePath);
    }

    private static void setT1Timeout(AndroidSettings settings){
        // The timeout is passed to the wrapper unchanged, with no range check here.
        int timeout = settings.getT1Timeout();

        Log.d("PJSIPManager setting T1 timeout: " + timeout);
        PJSIPWrapper.setT1Timeout(timeout);
        Log.d("PJSIPManager set T1 timeout");
    }

    private static void setUserAgent() {

        // agent starts empty, so the else branch builds the string as name/version (Android
        // release)model, with no space before the model. For example: "Name/2.0 (Android
        // 12)ModelX".
        String agent = "";
        if (!"".equals(agent)) {
            agent = "";
        } else {
            agent = sContext.getString(R.string.app_name) + "/" + VersionManager.getAppVersion()
                    + " (Android " + Build.VERSION.RELEASE + ")" + Build.MODEL;
        }
        Log.d("PJSIPManager.init: userAgent=" + agent);
        PJSIPWrapper.setUserAgent(agent);
    }

    /**
     * Close connection and release resources
     * but only if isInited was true.
     *
     * @throws PJSIPException
     */
    public static synchronized void release() throws PJSIPException {

        // A second release, or a release before init, only logs.
        if (!isInited) {
            Log.v("PJSIPManager release ignored - already released");
            return;
        }
        // Cleared before any cleanup. Even when the wrapper later reports an error, other methods
        // already treat the stack as stopped.
        isInited = false;

        // Accounts are removed while the native stack is still running, before
        // PJSIPWrapper.release.
        removeAccounts();

        int status = PJSIPWrapper.release();
        // The listener is detached whatever release returned, and before the status is checked, so
        // no callbacks reach broadcasts after this point.
        PJSIPWrapper.setListener(null);

        if (status != 0) {
            throw new PJSIPException("PJSIPWrapper.release(): " + status);
        }
    }

    /**
     * Register account
     *
     * @param userName             user name
     * @param password             password
     * @param server               server (without port)
     * @param port                 server port (0 is used when STUN mode is 1)
     * @param authUserName         auth user name or null
     * @param displayName          display name or null
     * @param allowContactRewrite  indicates whether contact rewrit is allowed
     * @param allowViaRewrite      indicates whether via rewrite is allowed
     * @throws PJSIPException
     */
    public static synchronized void register(String userName, String password,
                                             String server, int port, String authUserName,
                                             String displayName,
                                             boolean allowContactRewrite,
                                             boolean allowViaRewrite)
            throws PJSIPException {

        // Returns silently, so the caller gets no exception when the stack is not running.
        if (!isInited) {
            Log.w("PJSIPManager not inited - ignoring register");
            return;
        }

        // Drops the current account first, so only one account is held. A stored -1 is skipped by
        // removeAccount.
        removeAccount(sAccountId);

        Settings settings = VippieApplication.getSettings();
        int stunMode = settings.getStunMode();
        VippieApplication.releaseSettings();
        // With DISCOVER_STUN the port becomes 0. Since 0 is not 5060, registerAccount writes ":0"
        // into both URIs, for example "sip:host:0".
        if (stunMode == Settings.StunMode.DISCOVER_STUN) {
            port = 0;
        }

        sAccountId = registerAccount(userName, password, server, port, authUserName,
                displayName, allowContactRewrite, allowViaRewrite);

        Log.d("PJSIPManager: register: id=" + sAccountId);

        // On failure, sAccountId keeps the negative id, so makeCall keeps refusing until a
        // registration succeeds.
        if (sAccountId < 0) {
            throw new PJSIPException("PJSIPWrapper.register(): accountId=" + sAccountId);
        }
    }

    /**
     * Unregister account
     */
    public static synchronized void unregister() {

        if (!isInited) {
            Log.w("PJSIPManager not inited - ignoring unregister");
            return;
        }

        // Removes only the tracked account; the stack itself keeps running.
        removeAccount(sAccountId);
    }

    /**
     * Releases PJSIP instance but ignores any errors
     */
    private static void releaseSafely() {

        // Catches every exception from release, including PJSIPException, and only logs it.
        try {
            release();

        } catch (Exception e) {
            Log.w("PJSIPManager error in release: " + e);
        }
    }

    /**
     * Makes a call
     *
     * @param number number to be called
     * @return call ID
     * @throws PJSIPException
     */
    public static synchronized int makeCall(String number, boolean enableVideo) throws PJSIPException {
        int callId;

        // Not initialised gives -1 without an exception, while no registered account throws.
        // Callers must handle both outcomes.
        if (!isInited) {
            Log.w("PJSIPManager not inited - ignoring call");
            callId = -1;
        } else {
            if (sAccountId < 0)
                throw new PJSIPException("PJSIPWrapper.makeCall: Account not registered");

            Log.d(String.format("PJSIPManager make call - number: %s",number));

            // Only the transport suffix is added; no "sip:" prefix or host is added to the number.
            String uri = prepareURI(number);

            Log.d(String.format("PJSIPManager make call - uri: %s",uri));

            callId = PJSIPWrapper.makeCall(sAccountId, uri, enableVideo);
            if (callId < 0)
                throw new PJSIPException("PJSIPWrapper.makeCall: callId=" + callId);
        }

        return callId;
    }

    /**
     * Releases specified call
     *
     * @param callId call ID
     * @throws PJSIPException
     */
    public static synchronized void releaseCall(int callId, int idRecord) throws PJSIPException {
        if (!isInited) {
            Log.w("PJSIPManager not inited - ignoring release call");
        } else if (callId >= 0) {
            // idRecord is passed through to the wrapper's hangup together with the call id.
            int status = PJSIPWrapper.hangupCall(callId, idRecord);
            if (status != 0)
                throw new PJSIPException("PJSIPWrapper.makeCall: status=" + status);
            Log.w("PJSIPManager releasing call with id < 0 ignored");
        } else {
            Log.w("PJSIPManager releasing call with id < 0 ignored");
        }
    }

    /**
     * Accepts specified call
     *
     * @param callId call ID
     * @throws PJSIPException
     */
    public static synchronized void acceptCall(int callId, boolean enableVideo) throws PJSIPException {
        if (!isInited) {
            Log.w("PJSIPManager not inited - ignoring accept call");
        } else if (callId >= 0) {
            // 200 accepts the call with the requested video flag.
            answerCall(callId, 200, enableVideo);
        } else {
            Log.w("PJSIPManager answering call with id < 0 ignored");
        }
    }

    /**
     * Rejects specified call
     *
     * @param callId call ID
     * @throws PJSIPException
     */
    public static synchronized void rejectCall(int callId) throws PJSIPException {
        if (!isInited) {
            Log.w("PJSIPManager not inited - ignoring reject call");
        } else if (callId >= 0) {
            // 486 is the SIP "Busy Here" response, and video is always off when rejecting.
            answerCall(callId, 486, false);
        } else {
            Log.w("PJSIPManager rejecting call with id < 0 ignored");
        }
    }

    /**
     * Answers specified call
     *
     * @param callId call ID
     * @param status SIP response code
     * @throws PJSIPException
     */
    private static synchronized void answerCall(int callId, int status, boolean enableVideo) throws PJSIPException {
        // Repeats the isInited check. Java locks are reentrant, so calling this from synchronized
        // acceptCall or rejectCall cannot deadlock.
        if (!isInited) {
            Log.w("PJSIPManager not inited - ignoring answer call");
        } else {
            int res = PJSIPWrapper.answerCall(callId, status, enableVideo);
            if (res != 0) {
                throw new PJSIPException("PJSIPWrapper.answerCall: status=" + res);
            }
        }
    }

    /**
     * Get info Call
     *
     * @param callId call ID
     * @return info
     */
    public static synchronized String getCallInfo(int callId) {

        // Callers get an empty string, not null, when the stack is not running.
        String info = "";

        if (!isInited) {
            Log.w("PJSIPManager not inited - ignoring answer call");
        } else {
            // The wrapper is queried twice: once for the log and once for the returned value.
            Log.w("INFO: " +PJSIPWrapper.getCallInfo(callId));
            info = PJSIPWrapper.getCallInfo(callId);
        }
        return info;
    }

    /**
     * Dial DTNF on specified call
     *
     * @param callId call ID
     * @param digit  digit
     * @param mode   mode
     * @throws PJSIPException
     */
    public static synchronized void dialDTMF(int callId, String digit, int mode) throws PJSIPException {
        if (!isInited) {
            Log.w("PJSIPManager not inited - ignoring dial DTMF");
        } else {
            // digit and mode are passed unchanged, and a nonzero status becomes an exception.
            int status = PJSIPWrapper.dialDTMF(callId, digit, mode);
            if (status != 0) {
                throw new PJSIPException("PJSIPWrapper.dialDTMF: status=" + status);
            }
        }
    }

    /**
     * Put call on hold
     *
     * @param callId call ID
     * @param hold   whather to hold call or not
     * @throws PJSIPException
     */
    public static void setCallHold(int callId, boolean hold) throws PJSIPException {
        if (!isInited) {
            Log.w("PJSIPManager not inited - ignoring call hold");
        } else {
            int status = PJSIPWrapper.setCallHold(callId, hold);
            if (status != 0) {
                throw new PJSIPException("PJSIPWrapper.setCallHold: status=" + status);
            }
        }
    }

    /**
     * When recording starts, the wrapper's id is returned, and any exception during start is
     * logged with -1 returned. When recording stops, the wrapper is called only for idRecord > -1,
     * and -1 is always returned.
     */
    public static int setCallRecord(int callId,int idRecord, String subscriber, boolean record) throws PJSIPException
    {
        int rec = -1;
        if (!isInited) {
            Log.w("PJSIPManager not inited - ignoring call hold");
        } else {

            if(record)
            {
                try {
                    Log.d("PJSIPManager Starting recording...");

                    // The file is named after subscriber inside the app files directory.
                    // createNewFile returns false when the file exists, and that same path is
                    // still used for recording.
                    final File file = new File(VippieApplication.getContext().getFilesDir(), subscriber + ".wav");
                    if (file.createNewFile()) {
                        android.util.Log.d("TEST", "Created new file: " + file.getAbsolutePath());
                    }
                    // A fixed file in the cache directory is handed to the wrapper together with
                    // the recording path.
                    File startRecordFile = new File(VippieApplication.getContext().getCacheDir()+"/startRecord.wav");
                    rec = PJSIPWrapper.startRecording(file.getAbsolutePath(), callId, startRecordFile.getAbsolutePath());
                }
                catch(Exception e)
                {
                    Log.e(e);
                }

            }else
            {
                if(idRecord>-1)
                {
                    android.util.Log.d("TEST", "Stopping recording...");
                    // Like start, stop passes a fixed cache-directory file along with the record
                    // id and call id.
                    File stopRecordFile = new File(VippieApplication.getContext().getCacheDir()+"/stopRecord.wav");
                    PJSIPWrapper.stopRecording(idRecord, callId, stopRecordFile.getAbsolutePath());
                }
            }
        }
        return rec;
    }

    public static void setCallVideo(int callId, boolean isVideo) throws PJSIPException {
        if (!isInited) {
            Log.w("PJSIPManager not inited - ignoring call set video");
        } else {
            // A nonzero status from switching video becomes an exception.
            int status = PJSIPWrapper.setCallVideo(callId, isVideo);
            if (status != 0) {
                throw new PJSIPException("PJSIPWrapper.setCallVideo: status=" + status);
            }
        }
    }

    /**
     * Adds call to conference
     *
     * @param callId call ID
     */
    public static synchronized void addToConference(int callId) {
        if (!isInited) {
            Log.w("PJSIPManager not inited - ignoring add to conference");
        } else {
            // The wrapper's result is not checked, so conference changes never throw.
            PJSIPWrapper.addToConference(callId);
        }
    }

    /**
     * Removes call from conference
     *
     * @param callId call ID
     */
    public static synchronized void removeFromConference(int callId) {
        if (!isInited) {
            Log.w("PJSIPManager not inited - ignoring remove from conference");
        } else {
            PJSIPWrapper.removeFromConference(callId);
        }
    }

    /**
     * Transfers specified call
     *
     * @param callId      call ID
     * @param destination destination
     * @throws PJSIPException
     */
    public static void transferCall(int callId, String destination) throws PJSIPException {

        if (!isInited) {
            Log.w("PJSIPManager not inited - ignoring transfer call");

        } else {
            // The destination goes through prepareURI, so it gets the same transport suffix as
            // outgoing calls.
            int status = PJSIPWrapper.transferCall(callId, prepareURI(destination));

            if (status != 0) {
                throw new PJSIPException("PJSIPWrapper.transferCall: status=" + status);
            }
        }
    }

    /**
     * Transfers call (identified by 'callId') to destination call (specified by 'destCallId')
     *
     * @param callId        call ID
     * @param destCallId    destination call ID
     * @throws PJSIPException
     */
    public static synchronized void transferCalls(int callId, int destCallId) throws PJSIPException {
        if (!isInited) {
            Log.w("PJSIPManager not inited - ignoring transfers calls");
        } else {
            // Joins two existing calls; both ids are passed to the wrapper unchanged.
            int status = PJSIPWrapper.transferCalls(callId, destCallId);
            if (status != 0) {
                throw new PJSIPException("PJSIPWrapper.transferCalls: status=" + status);
            }
        }
    }

    /**
     * Sends new message
     *
     * @param message        message
     * @param to			 message destination
     * @param contentType    message content type
     * @param callId         call id
     * @param confirmationId confirmationId
     * @throws PJSIPException
     */
    public static void sendMessage(String message, String to, String contentType, String callId, String confirmationId) throws PJSIPException {

        if (!isInited) {
            Log.w("PJSIPManager not inited - send message");
        } else {
            // The From URI is rebuilt from the fields stored at registration, so it reflects the
            // last register call.
            String from = buildUserURI();

            String updatedMessage = message;
            // A single-character body is padded with a space, so "k" is sent as "k ". Longer
            // bodies are sent unchanged.
            if(message.length() == 1) {
                updatedMessage = updatedMessage + " ";
            }

            String uri = prepareURI(to);

            // The logged length is that of the original message, before any padding.
            Log.d(String.format("PJSIPManager - send message - uri: %s from: %s number: %s message: %d char(s) confirmationId: %s", uri, from, to,message != null ? message.length() : -1, confirmationId));

            // sAccountId is not checked here. Without a registration, -1 is passed and the
            // wrapper's status decides the outcome.
            int status = PJSIPWrapper.sendSMS(sAccountId, updatedMessage,uri,from,contentType,callId, confirmationId);
            Log.d(String.format("PJSIPWrapper sendSMS - status: %d uri: %s", status, uri));
            if (status != 0) {
                throw new PJSIPException("PJSIPWrapper.sendMessage: status=" + status);
            }
        }
    }

    /**
     * Sets codec priority
     *
     * @param codecName codec name
     * @param priority  priority
     * @param type      codec type
     */
    public static synchronized void setCodecPriority(String codecName, int priority, int type) {

        if (!isInited) {
            Log.w("PJSIPManager not inited - ignoring set codec priority");

        } else {
            PJSIPWrapper.setCodecPriority(codecName, priority, type);
        }
    }

    /**
     * Sets tunnel port
     *
     * @param port port
     */
    public static synchronized void setTunnelPort(int port) {
        // The tunnel setters skip the isInited check, so they can run before init.
        PJSIPWrapper.setTunnelPort(port);
    }

    /**
     * Sets tunnel ip
     *
     * @param ip IP
     */
    public static synchronized void setTunnelIP(String ip) {
        PJSIPWrapper.setTunnelIP(ip);
    }

    /**
     * Sets tunnel addresses
     *
     * @param localIP      local ip
     * @param localPort    local port
     * @param remoteIP     remote ip
     * @param remotePort   remote port
     * @param remoteSipIP  remote sip ip
     * @param remoteSipPort remote sip port
     */
    public static synchronized void setTunnelAddresses(String localIP, int localPort, String remoteIP, int remotePort, String remoteSipIP, int remoteSipPort) {
        PJSIPWrapper.setTunnelAddresses(localIP, localPort, remoteIP, remotePort, remoteSipIP, remoteSipPort);
    }

    /**
     * Creates new tunnel
     *
     * @throws PJSIPException
     */
    public static void initNewTunnel() throws PJSIPException {

        AndroidSettings settings = VippieApplication.getSettings();

        // Each name is resolved to an IP string first. Any unresolvable host throws before any
        // tunnel address is set.
        String localIp = resolveDomain(settings.getTunnelLocalIp());
        int localPort = settings.getTunnelLocalPort();
        String remoteIp = resolveDomain(settings.getTunnelRemoteIp());
        int remotePort = settings.getTunnelRemotePort();
        String remoteSipIp = resolveDomain(settings.getSipServer());
        int remoteSipPort = settings.getSipPort();

        // The SIP server and port from settings become the tunnel's remote SIP endpoint.
        setTunnelAddresses(localIp, localPort, remoteIp, remotePort, remoteSipIp, remoteSipPort);
    }

    /**
     * Publishes presence
     *
     * @param presenceStatus presence status
     * @param presenceText   presence text
     */
    public static synchronized int publishMyPresence(int presenceStatus, String presenceText) {
        if (!isInited) {
            Log.w("PJSIPManager not inited - ignoring publishMyPresence");
            // -1 signals "not running"; otherwise the wrapper's own result is returned.
            return -1;
        } else {
            return PJSIPWrapper.publishMyPresence(sAccountId, presenceStatus, presenceText);
        }
    }

    /**
     * Subscribes for presence event
     *
     * @param uri    uri
     * @param enable if true subscribe for presence else unsubscribe
     */
    public static synchronized int subscribeForPresence(String uri, boolean enable) {
        if (!isInited) {
            Log.w("PJSIPManager not inited - ignoring subscribeForPresence");
            return -1;
        } else {
            // No account id is passed; the subscription is keyed only by the URI.
            return PJSIPWrapper.subscribeForPresence(uri, enable);
        }
    }

    /**
     * Sends subscribe presence request response
     *
     * @param uri  uri
     * @param enable  if true allow else reject request
     */
    public static synchronized int sendPresenceSubscribeRequestResponse(String uri, boolean enable) {
        if (!isInited) {
            Log.w("PJSIPManager not inited - ignoring sendPresenceSubscribeRequestResponse");
            return -1;
        } else {
            // Answers an incoming subscription request for the current account, allowing it when
            // enable is true.
            return PJSIPWrapper.sendPresenceSubscribeRequestResponse(sAccountId, uri, enable);
        }
    }

    private static int registerAccount(String userId, String password,
                                       String host, int port, String authUserName,
                                       String displayName,
                                       boolean allowContactRewrite,
                                       boolean allowViaRewrite) throws PJSIPException {

        // Stored before any URI is built, because buildUserURI reads these fields rather than the
        // parameters.
        sServer = host;
        sUserName = userId;
        sDisplayName = displayName;
        sAuthUserName = authUserName;
        sPort = port;

        // Empty display and auth names become null, so later checks only need to test for null.
        if (isNullOrEmpty(sDisplayName)) {
            sDisplayName = null;
        }
        if (isNullOrEmpty(sAuthUserName)) {
            sAuthUserName = null;
        }

        String uri = buildUserURI();

        String reguri;
        // The port is omitted for 5060. For example, host "pbx" and port 5080 with TLS gives
        // "sip:pbx:5080;lr;transport=tls", while port 5060 gives "sip:pbx;lr;transport=tls".
        if (sPort != 5060) {
            reguri = addTransportTag(String.format("sip:%s:%d", sServer, sPort));
        } else {
            reguri = addTransportTag(String.format("sip:%s", sServer));
        }

        // "*" lets the credentials answer a challenge from any realm.
        String realm = "*";
        // The auth name is used when set; otherwise the user name doubles as the login.
        String username = sAuthUserName != null ? sAuthUserName : sUserName;

        // The proxy is the registrar URI with ";hide" appended.
        String proxyServer = reguri + ";hide";

        // Reset before the request is sent, so a status from an earlier account is not reported
        // for this one.
        sRegistrationStatus = -1;

        Log.d(String.format("SIP register: uri=%s reguri=%s", uri, reguri));

        return PJSIPWrapper.registerAccount(
                uri, reguri, realm, username, password, proxyServer,
                true, allowContactRewrite, allowViaRewrite);
    }

    private static void removeAccount(int id) {
        int status = -1;
        // Negative ids are ignored. The removal status is only logged, never thrown.
        if (id >= 0) {
            if (sAccountId == id) {
                sAccountId = -1;
            }
            status = PJSIPWrapper.removeAccount(id);
            Log.d("PJSIPManager: removeAccount: id=" + id + " status=" + status);
        }
    }

    private static void removeAccounts() {
        // Removes every account the wrapper reports, including any not tracked in sAccountId.
        int[] accs = PJSIPWrapper.getAccounts();
        for (int id : accs) {
            removeAccount(id);
        }
    }

    private static String prepareURI(String uri) {
        return addTransportTag(uri);
    }

    private static String buildUserURI() {
        String host = sServer;
        String result;

        // Port 5060 is left out. For example, user "100" on "pbx" port 5080 with display "Desk"
        // gives "\"Desk\" <sip:100@pbx:5080>". No transport suffix is added here.
        if (sPort != 5060) {
            host += ":" + sPort;
        }

        if (sDisplayName != null) {
            result = "\"" + sDisplayName + "\" <sip:" + sUserName + "@" + host + ">";

        } else {
            result = "sip:" + sUserName + "@" + host;
        }

        return result;
    }

    private static boolean isNullOrEmpty(String uri) {
        return uri == null || uri.equals("");
    }

    /**
     * Returns registration status
     *
     * @return registration status
     */
    public static int getRegistrationStatus() {
        // Reports 0 when no account is held, whatever the last callback set.
        if (sAccountId < 0) {
            return 0;
        }
        return sRegistrationStatus;
    }

    private static void broadcastIntent(Intent intent) {
        if (sContext != null) {
            // setPackage limits delivery to receivers inside this app. With no context, the intent
            // is silently dropped.
            intent.setPackage(sContext.getPackageName());
            sContext.sendBroadcast(intent);
        }
    }

    /**
     * Resolves doomain
     *
     * @param domain domain to be resolved
     * @return IP address
     * @throws PJSIPException
     */
    public static String resolveDomain(String domain) throws PJSIPException {

        try {
            // A literal IP string comes back unchanged; a host name is looked up. The lookup
            // failure is reported as a PJSIPException.
            InetAddress address = InetAddress.getByName(domain);
            return address.getHostAddress();

        } catch (UnknownHostException e) {
            throw new PJSIPException("Cannot resolve domain address.");
        }
    }

    private static String addTransportTag(String uri) {
        // 1 is TCP, 2 is TLS; other transports get no tag
        switch (sTransport) {
            case Settings.Transport.TCP:
                uri += ";lr;transport=tcp";
                break;
            case Settings.Transport.TLS:
                uri += ";lr;transport=tls";
                break;
        }
        return uri;
    }

    /**
     * Synchronized so that readers see the flag written inside the synchronized init and release.
     */
    public static synchronized boolean isInited() {
        return isInited;
    }

}
