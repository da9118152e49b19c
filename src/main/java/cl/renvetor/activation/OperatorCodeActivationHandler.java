/*
 * Runs license activation against a list of server URLs, caches the operator and activation codes
 * in settings, and reports the outcome to mListener. A call to activate (from the UI, app start or
 * a repeating alarm) first probes the network on background threads, then posts a message to
 * mHandler, which calls makeActivation. makeActivation sends one request per URL in the current
 * pack and counts them in mStillActiveRequestsCount. Each ReadDataAndLicenceAsyncTask reply
 * decrements that count, and the last reply of a pack decides whether to stop or send another
 * pack. The mode read from settings in rebuildUrlsPool decides how the packs are made.
 */
package cl.renvetor.activation;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.EditText;

import cl.renvetor.R;
import cl.renvetor.VippieApplication;
import cl.renvetor.features.reporting.IReportSenderProvider;
import cl.renvetor.features.reporting.Report;
import cl.renvetor.http.HttpAction;
import cl.renvetor.http.HttpActionResponse;
import cl.renvetor.http.HttpActionResponse.Status;
import cl.renvetor.http.HttpRequestAsyncTask;
import cl.renvetor.http.IHttpAction;
import cl.renvetor.settings.SettingsEditor;
import cl.renvetor.util.GlobalDialog;
import cl.renvetor.util.KeyEncription;

import com.jalvatra.util.Log;

import java.util.LinkedList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The URL pools, counters and codes are instance state shared by activate, makeActivation and
 * every in-flight task of the current pack.
 */
public class OperatorCodeActivationHandler extends CodeBaseActivationHandler implements IReportSenderProvider {
    /**
     * In the new mode each pack holds up to three URLs from mFakeUrlsPool and one from
     * mValidUrlsPool. With all replies failing, two full packs (4 + 4 = 8) reach
     * NEW_ALG_MAX_REQUESTS and end the attempt.
     */
    private static final int NEW_ALG_REQUESTS_PER_PACK = 4;
    private static final int NEW_ALG_MAX_REQUESTS = 8;

    protected String mProviderName;

    /**
     * Counts replies still pending in the current pack. The pack is judged only when this drops
     * back to 0.
     */
    private int mStillActiveRequestsCount = 0;
    /**
     * Counts replies across all packs since the last activate call, including those from
     * mFakeUrlsPool. It is compared with NEW_ALG_MAX_REQUESTS.
     */
    private int mOverallDoneRequests = 0;

    private LinkedList<String> mUrlsToCall;
    protected String mOperatorCode = "";
    protected String mActivationCode = "";
    private UrlsPool mValidUrlsPool = new UrlsPool("settings_key_activation_valid_pool");
    private UrlsPool mFakeUrlsPool = new UrlsPool("settings_key_activation_fake_pool");

    private boolean isNewAlgorithm = true;
    /**
     * Stays FAIL unless some reply was OK or AUTH_FAIL, so a later FAIL in the same pack never
     * hides an earlier OK.
     */
    private Status mGotResult = Status.FAIL;

    private RefreshActivationAlarm mRefreshActivationAlarm = new RefreshActivationAlarm();

    /**
     * Created with the no-argument Handler constructor, so messages run on the looper of the
     * thread that builds this object. That is how replies from the probe threads get back to that
     * looper.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case MSG_SHOW_ALERT:
                    GlobalDialog.show(new InputAddressOfAcivationService());
                    break;

                case MSG_ACTIVATE:
                    makeActivation();
                    break;

                case MSG_CALLBACK_FAILED:
                    if (mListener != null) {
                        mListener.onActivationResult(false, new HttpActionResponse(Status.FAIL));
                    }
                    break;
            }
        }
    };

    /**
     * Scheduling the alarm and filling the pools here means every instance both starts the
     * periodic refresh and is ready for makeActivation before the first activate call.
     */
    public OperatorCodeActivationHandler() {
        mRefreshActivationAlarm.scheduleActivation();
        rebuildUrlsPool();
    }

    private void rebuildUrlsPool() {
        SettingsEditor editor = VippieApplication.getSettings().getEditor();
        // The settings flag picks the mode. It is read again on every rebuild, so a changed
        // setting takes effect after the next successful activation.
        isNewAlgorithm = editor.get("settings_key_activation_new_alg").getValueBoolean();
        if (isNewAlgorithm) {
            // The stored URL list is passed through KeyEncription with the XOR constant before it
            // becomes the primary list. The result is fed to the pool exactly as encode returns
            // it.
            KeyEncription keyEncription = new KeyEncription(XOR, new byte[][] { editor.get("settings_key_activation_valid_urls").getValue().getBytes() });
            mValidUrlsPool.setPrimaryList(keyEncription.encode());
            mValidUrlsPool.setSecondaryList("");
            // Both pools repeat in the new mode, so packs can be drawn indefinitely. Only the
            // request counter ends the attempt.
            mValidUrlsPool.setRepeating(true);
            mValidUrlsPool.rebuildPool();

            keyEncription = new KeyEncription(XOR, new byte[][] { editor.get("settings_key_activation_fake_urls").getValue().getBytes() });
            mFakeUrlsPool.setPrimaryList(keyEncription.encode());
            mFakeUrlsPool.setSecondaryList("");
            mFakeUrlsPool.setRepeating(true);
            mFakeUrlsPool.rebuildPool();

            Log.d("OperatorCodeActivation: newAlgoritm(RandomIP=true): ValidPages:" + mValidUrlsPool);
            Log.d("OperatorCodeActivation: newAlgoritm(RandomIP=true): FakePages:" + mFakeUrlsPool);
        } else {
            // The old mode joins the main and backup prefix URLs with ";". It also sets repeating
            // to false, and the later empty-pool checks in makeActivation and onResponseResult
            // rely on the pool running out.
            String list = String.format("%s;%s",
                    editor.get("settings_key_activation_prefix_url").getValue(),
                    editor.get("settings_key_activation_prefix_url_backup").getValue());
            mValidUrlsPool.setPrimaryList(list);

            list = String.format("%s;%s",
                    "https://www.activation.example/VSL/export.ashx", "");
            mValidUrlsPool.setSecondaryList(list);
            mValidUrlsPool.setRepeating(false);
            mValidUrlsPool.rebuildPool();

            Log.d("OperatorCodeActivation: oldAlgoritm(RandomIP=false): ValidPages:" + mValidUrlsPool);
        }
    }

    @Override
    public boolean isActivated() {
        // Re-reads the cached codes each time, so the answer tracks settings changed elsewhere.
        // Only a non-empty operator code counts as activated.
        loadCodesFromCache();
        return isCorrectCode(mOperatorCode);
    }

    public static class RefreshActivationAlarm extends BroadcastReceiver {
        /**
         * Registers a repeating broadcast to this receiver every ACTIVATION_REFRESH_IN_HOURS,
         * which is 4 × 3,600,000 = 14,400,000 ms.
         */
        public void scheduleActivation() {
            PendingIntent pendingIntent = getPendingIntent();
            VippieApplication.scheduleRepeatingTask(pendingIntent, ACTIVATION_REFRESH_IN_HOURS);
        }

        private PendingIntent getPendingIntent() {
            Context context = VippieApplication.getContext();
            Intent intent = new Intent(context, RefreshActivationAlarm.class);
            // Request code 0 and flags 0 with the same explicit Intent yield a matching
            // PendingIntent on each call, so rescheduling targets the same alarm rather than
            // adding another.
            return PendingIntent.getBroadcast(context, 0, intent, 0);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("OperatorCodeActivationHandler RefreshActivation");
            // Goes through the features manager, so the refresh reaches whichever activation
            // handler is currently installed, not necessarily this instance.
            VippieApplication.getFeaturesManager().getActivationHandler().activate(Action.ON_SCHEDULED_RUNTIME);
        }

    }

    @Override
    public boolean activate(Action action, String... strings) {
        // Resets the per-attempt counters. This lets the NEW_ALG_MAX_REQUESTS budget and the
        // result summary start fresh for each trigger.
        mOverallDoneRequests = 0;
        mGotResult = Status.FAIL;

        switch (action) {
        case ACTIVATION_PAGE:
            // ACTIVATION_PAGE requires at least two arguments: strings[0] is the activation code
            // and strings[1] is the operator code. Fewer arguments throw
            // ArrayIndexOutOfBoundsException.
            mActivationCode = strings[0];
            mOperatorCode = strings[1];

            if(isActivationTryAllowed()) {
                activateIfNetworkAvailable(mHandler, 10000);
            } else if (mListener != null) {
                mListener.onActivationResult(false, new HttpActionResponse(Status.FAIL));
            }
            break;

        case ON_APP_START:
            loadCodesFromCache();
            // App start retries only when an operator code is already cached and the gate allows
            // it. The scheduled path below skips the gate and needs only a cached code.
            if(! "".equals(mOperatorCode) && isActivationTryAllowed()) {
                activateIfNetworkAvailable(mHandler, 10000);
            }
            break;

        case ON_SCHEDULED_RUNTIME:
            loadCodesFromCache();
            if(! "".equals(mOperatorCode)) {
                activateIfNetworkAvailable(mHandler, 10000);
            }
            break;
        }
        // Always returns true, whatever branch ran. The outcome arrives later through mListener.
        return true;
    }

    /**
     * Runs off the caller's thread. An outer thread starts an inner one that issues an HTTP GET
     * and sets responded on a 200 reply. The outer thread polls every 100 ms up to
     * maxTimeInMillis; with 10000 that is at most 100 polls, about 10 s. Either way it posts
     * MSG_ACTIVATE or MSG_CALLBACK_FAILED to handler.
     */
    private static void activateIfNetworkAvailable(final Handler handler, final int maxTimeInMillis) {
        new Thread() {
            private boolean responded = false;

            @Override
            public void run() {
                new Thread() {
                    @Override
                    public void run() {
                        HttpGet requestForTest = new HttpGet("http://m.google.com");

                        Log.d("OperatorCodeActivationHandler checking internet connection via google");
                        try {
                            HttpResponse response = new DefaultHttpClient().execute(requestForTest);
                            if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                                Log.d("OperatorCodeActivationHandler Got response from google");
                                responded = true;
                            }
                        } catch (Exception e) {
                        }
                    }
                }.start();

                int time = 0;
                try {
                    while(! responded && time < maxTimeInMillis) {
                        sleep(100);
                        if (! responded) {
                            time+=100;
                        }
                    }
                } catch (InterruptedException e) {
                } finally {
                    if(responded) {
                        handler.sendEmptyMessage(MSG_ACTIVATE);
                    } else {
                        handler.sendEmptyMessage(MSG_CALLBACK_FAILED);
                    }
                }
            }
        } .start();
    }

    @Override
    protected boolean isCorrectCode(String activationCode) {
        // Any non-null, non-empty string passes. The value's content is not checked.
        return ! (activationCode == null || "".equals(activationCode));
    }

    protected void makeActivation() {
        // A pack left over from an unfinished attempt is reused. A new pack is drawn only when
        // none is pending.
        if (mUrlsToCall == null || mUrlsToCall.isEmpty()) {
            mUrlsToCall = nextPackOfUrlsToCall();
        }
        // In the old mode an empty pack means the pool ran dry, so the URL-entry dialog is
        // scheduled 10 s later.
        if (! isNewAlgorithm && mUrlsToCall.isEmpty()) {
            mHandler.sendEmptyMessageDelayed(MSG_SHOW_ALERT, 10000);
        }

        // The counter is set before any task starts. Each task's reply decrements it, and the pack
        // is judged when it reaches 0. An empty pack starts no task, so no reply follows.
        mStillActiveRequestsCount = 0;
        for (String url : mUrlsToCall) {
            Log.v("OperatorCodeActivationHandler Make activation on url: " + url);
            ++mStillActiveRequestsCount;

            ReadDataAndLicenceAsyncTask asyncTask = new ReadDataAndLicenceAsyncTask(url);
            asyncTask.execute();
        }
    }

    class ReadDataAndLicenceAsyncTask extends HttpRequestAsyncTask {
        private String mUrl;

        ReadDataAndLicenceAsyncTask(String url) {
            mUrl = url;
        }

        @Override
        public IHttpAction getAction() {
            IHttpAction action = HttpAction.GET_PROVIDER_WITH_LICENCE;

            action.setUrl(mUrl);
            // The body carries mImei, the operator code and the serial computed from that operator
            // code.
            action.setRequestBody(mImei, mOperatorCode, calculateSerialNumber(mOperatorCode));
            return action;
        }

        @Override
        public void onResponseResult(HttpActionResponse result) {
            // Runs once per request of the pack. The pending count falls while the overall count
            // grows, and both feed the summary below.
            --mStillActiveRequestsCount;
            ++mOverallDoneRequests;

            switch (result.getStatus()) {
                case OK:
                    mGotResult = result.getStatus();
                    // On OK the codes are cached and the timestamp is updated, which arms the
                    // four-hour gate. Rebuilding the pools then starts the next run from fresh
                    // lists.
                    saveCodesToCache();
                    updateTimeOfActivationTry();
                    if(mListener != null) {
                        mListener.onActivationResult(true, result);
                    }
                    rebuildUrlsPool();
                    Log.d("OperatorCodeActivationHandler Activation passed");
                    break;

                // An authorization failure is reported to the listener right away rather than
                // waiting for the rest of the pack.
                case AUTH_FAIL:
                    mGotResult = result.getStatus();
                    if(mListener != null) {
                        mListener.onActivationResult(false, result);
                    }
                    Log.d("OperatorCodeActivationHandler Autorization failed");
                    break;

                case FAIL:
                    Log.d("OperatorCodeActivationHandler Response failed");
                    break;
            }

            // Only the reply that empties the pack reaches here. An AUTH_FAIL summary matches no
            // case and leaves mUrlsToCall unchanged.
            if (mStillActiveRequestsCount == 0) {
                switch (mGotResult) {
                    case OK:
                        // Got OK from server
                        mUrlsToCall.clear();
                        break;

                    case FAIL:
                        // Got fail from server for all of pages
                        if (isNewAlgorithm && mOverallDoneRequests >= NEW_ALG_MAX_REQUESTS) {
                            updateTimeOfActivationTry();
                            if(mListener != null) {
                                mListener.onActivationResult(false, result);
                            }
                        } else if ( ! isNewAlgorithm && mValidUrlsPool.isEmpty()) {
                            if(mListener != null) {
                                mListener.onActivationResult(false, result);
                            }
                        } else {
                            Log.d(String.format("OperationCodeActivationHandler Number of requests: [%d/%d]",
                                    mOverallDoneRequests, NEW_ALG_MAX_REQUESTS));
                            // Need to call another pack of pages
                            mUrlsToCall.clear();
                            makeActivation();
                        }
                        break;
                }
            }
        }
    }

    /**
     * Builds the next batch of URLs. Empty strings from either pool are dropped, so a pack can be
     * smaller than NEW_ALG_REQUESTS_PER_PACK.
     */
    private LinkedList<String> nextPackOfUrlsToCall() {
        LinkedList<String> pagesToCall = new LinkedList<String>();

        if (isNewAlgorithm) {
            // New algorithm
            // Puling fake requests with probability 3/4
            for(int i = 0; i < NEW_ALG_REQUESTS_PER_PACK - 1; ++i) {
                String url = mFakeUrlsPool.poolRandromUrl();
                if (! "".equals(url)) {
                    pagesToCall.add(url);
                }
            }
            // Pooling real request with probability 1/4
            String url = mValidUrlsPool.poolRandromUrl();
            if (! "".equals(url)) {
                // The index is drawn from 0 to size − 1. With three entries already present it is
                // 0, 1 or 2, so the valid URL never lands last. With none present it goes to index
                // 0.
                int rand = (int)(Math.random() * pagesToCall.size());
                pagesToCall.add(rand, url);
            }
            Log.d("Operator code randomized url pools:" + pagesToCall );
        } else {
            // Old algorithm. Pooling only valid pages
            String page = mValidUrlsPool.poolRandromUrl();
            // The old mode makes a pack of at most one URL. The check here is for null, not for an
            // empty string.
            if (page != null) {
                pagesToCall.add(page);
            }
        }
        return pagesToCall;
    }

    protected void loadCodesFromCache() {
        SettingsEditor editor = VippieApplication.getSettings().getEditor();
        mActivationCode = editor.get("settings_key_activation_code").getValue();
        mOperatorCode = editor.get("settings_key_operator_code").getValue();
    }

    protected void saveCodesToCache() {
        SettingsEditor editor = VippieApplication.getSettings().getEditor();
        editor.get("settings_key_activation_code").setValue(mActivationCode);
        editor.get("settings_key_operator_code").setValue(mOperatorCode);
        editor.commit();
    }

    /**
     * Stores the current time in milliseconds as a decimal string. isActivationTryAllowed measures
     * the gate from this value.
     */
    protected void updateTimeOfActivationTry() {
        SettingsEditor editor = VippieApplication.getSettings().getEditor();
        editor.get("settings_key_activation_timestamp").setValue(Long.toString(System.currentTimeMillis()));
        editor.commit();
    }

    private long getTimeOfLastActivationTry() {
        SettingsEditor editor = VippieApplication.getSettings().getEditor();
        // The stored value must parse as a long. An empty or non-numeric value makes
        // Long.parseLong throw NumberFormatException.
        return Long.parseLong(editor.get("settings_key_activation_timestamp").getValue());
    }

    private boolean isActivationTryAllowed() {
        long timeOfLastActivationTry = getTimeOfLastActivationTry();
        long currentTime = System.currentTimeMillis();

        long delay = currentTime - timeOfLastActivationTry;

        // Both sides are in milliseconds. Example: a try 3 hours ago gives 10,800,000, which is
        // below 14,400,000, so the try is refused. At 4 hours or more it is allowed.
        return ACTIVATION_REFRESH_IN_HOURS <= delay;
    }

    @Override
    public boolean sendReport(Report report) {
        // Do nothing
        return true;
    }

    /**
     * Builds the dialog once and caches it in mMissingCountryCodeDialog, so every later show
     * reuses the same instance and its input field.
     */
    private class InputAddressOfAcivationService implements GlobalDialog.IDialogCreator {
        private AlertDialog mMissingCountryCodeDialog;

        @Override
        public Dialog create(final Context context) {
            if (mMissingCountryCodeDialog == null) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                alertDialog.setMessage(R.string.app_name);
                alertDialog.setMessage(R.string.activation_ask_for_input_address);

                final EditText input = new EditText(context);
                input.setText("http://");
                alertDialog.setView(input);

                alertDialog.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // A non-empty entry is saved as the main prefix URL and the activation
                        // loop is run again straight away. An empty entry does nothing and leaves
                        // the dialog's default handling.
                        String address = input.getText().toString();
                        if (! "".equals(address)) {
                            SettingsEditor editor = VippieApplication.getSettings().getEditor();
                            editor.get("settings_key_activation_prefix_url").setValue(address);
                            editor.commit();

                            makeActivation();
                        }
                    }
                });

                alertDialog.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Dismisses through the cached field. This works because create always
                        // assigns it before the dialog can be shown.
                        mMissingCountryCodeDialog.dismiss();
                    }
                });

                mMissingCountryCodeDialog = alertDialog.create();
            }
            return mMissingCountryCodeDialog;
        }

        @Override
        public DialogInterface.OnDismissListener getUsedDismissListener() {
            return null;
        }
    }

    private static final int HOUR = 60*60*1000;
    private static final int ACTIVATION_REFRESH_IN_HOURS = 4*HOUR;

    public static final String XOR = "cBqy56VklUYpFvcbu8X0wVx39551osLS";

    /**
     * Message codes handled by mHandler. MSG_ACTIVATE and MSG_CALLBACK_FAILED come from the
     * network probe, and MSG_SHOW_ALERT comes from makeActivation.
     */
    private static final int MSG_SHOW_ALERT = 1;
    private static final int MSG_ACTIVATE = 2;
    private static final int MSG_CALLBACK_FAILED = 3;


}
