/*
 * Runs a silent license check each time SIP registration happens. It builds a license URL from the
 * device id, a fixed operator name and its serial, and passes it to activationProcess. The
 * listener installed by both constructors reacts to the result. Success shows a registration
 * notification. Failure unregisters, ends any active call and shows a toast, so the dialer cannot
 * be used unlicensed.
 */
package cl.renvetor.activation;

import android.content.Context;
import android.os.Build;

import cl.renvetor.R;
import cl.renvetor.VippieApplication;
import cl.renvetor.http.HttpActionResponse;
import cl.renvetor.util.NotificationHelper;

import com.jalvatra.sip.ISipCall;
import com.jalvatra.sip.ISipCallsManager;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.sip.SipCallsManagerListenerStub;
import com.jalvatra.util.Log;

public class SilentCodeActivationHandler extends CodeBaseActivationHandler {

    public SilentCodeActivationHandler() {
        // The no-argument form passes false, so no login is appended to the activation URL.
        super(false);
        setListener(new ActivationListener());
    }

    public SilentCodeActivationHandler(boolean mUseUserName) {
        super(mUseUserName);
        setListener(new ActivationListener());
    }

    /*
     * This activation handler works quite differently, but method name still the same
     */
    @Override
    public boolean isActivated() {
        return super.isActivated();
    }

    @Override
    public boolean activate(Action action, String... strings) {
        // Only listened for event
        if (Action.ON_SIP_REGISTRATION.equals(action)) {
            process();
        }

        return true;
    }

    private void process() {
        // Skips the network call once already activated, so repeated registrations do not re-query
        // the server.
        if( ! isActivated()) {
            activationProcess(getActivationUrl(), false);
        }
    }

    private String getActivationUrl() {
        String deviceId = VippieApplication.getDeviceId_2();
        // Falls back to Build.SERIAL when the application supplies no device id.
        if (deviceId == null) {
            deviceId = Build.SERIAL;
        }
        String operator = "vshop";

        // The prefix and the template are joined before formatting, so the three %s slots take the
        // device id, the operator and its serial in that order.
        String url = String.format(getPrefixUrl() + ACTIVATION_URL,
                deviceId,
                operator,
                calculateSerialNumber(operator));
        // With mUseUserName set, the SIP user name from settings is appended as a login parameter.
        if (mUseUserName) {
            url += "&login=" + VippieApplication.getSettings().getUserName();
        }

        return url;
    }

    private static final String ACTIVATION_URL = "?f=license&imei=%s&provider=%s&system=Android&id=3&iac=%s";

    private void kickOffUserFromDialer() {
        try {
            final ISipManager sipManager = VippieApplication.getSipManager();
            // Acts only while registered or registering. Otherwise nothing happens and no toast is
            // shown.
            if (sipManager.isRegistered() || sipManager.isRegistering()) {
                VippieApplication.unregister();

                final ISipCallsManager callManager = sipManager.getCallManager();
                // Calls are fetched asynchronously. Only the active call is ended, and a failure
                // to end it is logged.
                callManager.requestCalls(new SipCallsManagerListenerStub() {
                    @Override
                    public void onCalls(ISipCall[] calls, ISipCall activeCall) {
                        super.onCalls(calls, activeCall);
                        if (activeCall != null) {
                            try {
                                callManager.endCall(activeCall);
                            } catch (ISipCallsManager.SipCallsManagerException e) {
                                Log.e(e);
                            }
                        }
                    }
                });

                Context context = VippieApplication.getContext();
                // The message template gets the app name inserted into its format slot.
                String message = String.format(
                        context.getText(R.string.toast_cannot_activate).toString(),
                        context.getText(R.string.app_name).toString());
                VippieApplication.showToast(message);
            }
        } catch (Exception e) {
            Log.e(e);
        }
    }

    private class ActivationListener implements IActivationListener {
        @Override
        public void onActivationResult(boolean isActivated, HttpActionResponse result) {
            if (isActivated) {
                NotificationHelper.showRegisterNotification(VippieApplication.getContext());
            } else {
                kickOffUserFromDialer();
            }
        }
    };
}
