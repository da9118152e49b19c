/*
 * Runs a foreground service that brings a SIP stack up and down on one background HandlerThread,
 * driven by three queued messages. onStartCommand queues INIT, a broadcast built by
 * createDeinitIntent queues a possibly delayed DEINIT, and each DEINIT is followed by an attempt
 * to queue FINISH, which stops the service. The schedule methods inspect the queue so these
 * messages defer or cancel each other: a pending DEINIT holds back a new INIT until it has run,
 * and a pending INIT blocks FINISH. Init takes Wi-Fi locks, registers the receiver and builds the
 * PJSIP stack and audio controller, and deinit undoes them.
 */
package cl.renvetor.service;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;

import cl.renvetor.VippieApplication;
import cl.renvetor.service.pjsip.PJSIPException;
import cl.renvetor.service.pjsip.PJSIPManager;
import cl.renvetor.service.pjsip.PJSIPServiceBinder;

import com.jalvatra.audio.AudioController;
import com.jalvatra.util.Log;

public class SipService extends Service {
    /**
     * Static, so the locks are shared by every instance in the process; a non-null field means a
     * lock already exists and acquireWifiLock will not create another.
     */
    private static WifiManager.WifiLock mWifiLock;
    private static WifiManager.WifiLock mWifiLockHighPerf;
    /**
     * Action and extra key of the broadcast that createDeinitIntent builds and
     * SipServiceBroadcastReceiver turns into a DEINIT; the extra carries the delay in
     * milliseconds.
     */
    private static final String INTENT_ACTION_SERVICE_DEINIT = "cl.renvetor.service.SERVICE_DEINIT";
    private static final String INTENT_ACTION_SERVICE_DEINIT_EXTRA_DELAY = "delay";

    /**
     * These are the what codes handled by ServiceHandler; the order between them is enforced by
     * the schedule methods, not by these values.
     */
    private static final int MSG_INIT = 1;
    private static final int MSG_DEINIT = 2;
    private static final int MSG_FINISH = 3;

    private BroadcastReceiver mSipServiceBroadcastReceiver;
    /**
     * Set when INIT is requested while a DEINIT is queued, and read by deinit to queue that INIT
     * afterwards; scheduleDeinit clears it, so a later DEINIT request drops the deferred INIT.
     */
    private boolean mInitCalledWhileDeinitScheduled;

    /**
     * One binder is created with the service and returned to every client from onBind.
     */
    private final PJSIPServiceBinder mBinder = new PJSIPServiceBinder();
    private AudioController mAudioController;

    /**
     * All MSG_* handling and the notifyServiceReady broadcasts run on this thread's looper, so
     * init and deinit never overlap each other.
     */
    private HandlerThread mSipStackThread = null;
    private ServiceHandler mHandler;

    private PowerManager.WakeLock mWakeLock;

    public SipService() {
    }

    /**
     * The returned intent takes effect only while the receiver is registered, which is from a
     * successful init until deinit. For example, a delay of 5000 queues DEINIT five seconds later,
     * unless a DEINIT is already queued.
     */
    public static Intent createDeinitIntent(int delay) {
        Intent intent = new Intent(INTENT_ACTION_SERVICE_DEINIT);
        intent.putExtra(INTENT_ACTION_SERVICE_DEINIT_EXTRA_DELAY, delay);
        return intent;
    }

    private class SipServiceBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (INTENT_ACTION_SERVICE_DEINIT.equals(action)) {
                // A missing extra gives 0, so DEINIT is queued to run at once.
                int delay = intent.getIntExtra(INTENT_ACTION_SERVICE_DEINIT_EXTRA_DELAY, /*default*/0);
                scheduleDeinit(delay);
            }
        }
    }

    /**
     * A non-null field means the receiver is already registered, so repeated inits register it
     * once. On failure the field is reset to null, so the next init tries again.
     */
    private void registerBroadcastReceiver() {
        if (mSipServiceBroadcastReceiver == null) {
            try {
                IntentFilter filter = new IntentFilter();
                filter.addAction(INTENT_ACTION_SERVICE_DEINIT);

                mSipServiceBroadcastReceiver = new SipServiceBroadcastReceiver();
                registerReceiver(mSipServiceBroadcastReceiver, filter);
            } catch (Exception e) {
                Log.e("SipService error while registering receiver");
                mSipServiceBroadcastReceiver = null;
            }
        }
    }

    private void unregisterBroadcastReceiver() {
        if (mSipServiceBroadcastReceiver != null) {
            try {
                unregisterReceiver(mSipServiceBroadcastReceiver);
            } catch (Exception e) {
                Log.e("SipService error while unregistering receiver");
            }

            // The field is cleared even when unregistering throws, so a later
            // registerBroadcastReceiver creates and registers a fresh receiver.
            mSipServiceBroadcastReceiver = null;
        }
    }

    @Override
    public synchronized void onCreate() {
        Log.i("SipService: onCreate pid: " + android.os.Process.myPid());

        super.onCreate();

        startForeground(8888, new Notification());

        // The handler is installed before the stack thread starts, so exceptions that escape
        // handleMessage on that thread are logged through it.
        setupUncaughtExceptionHandler();

        // onDestroy nulls the thread, so each new service instance starts its own thread, and the
        // handler is bound to that thread's looper.
        if (mSipStackThread == null) {
            mSipStackThread = new HandlerThread("SipServiceThread", android.os.Process.THREAD_PRIORITY_DEFAULT);
            mSipStackThread.start();
        }

        mHandler = new ServiceHandler(mSipStackThread.getLooper());
    }

    /**
     * The schedule methods synchronize on the service because the receiver calls scheduleDeinit on
     * the main thread while scheduleFinish runs on the stack thread; this keeps each hasMessages
     * check together with the send that follows it.
     */
    private synchronized void scheduleInit() {
        // A new start request cancels a queued FINISH, so the service is not stopped right after
        // it is asked to start.
        if (mHandler.hasMessages(MSG_FINISH)) {
            Log.d("SipService removed FINISH requests");
            mHandler.removeMessages(MSG_FINISH);
        }

        // INIT is never queued behind a pending DEINIT, which would undo it; instead the flag
        // makes deinit queue it once teardown has run.
        if (mHandler.hasMessages(MSG_DEINIT)) {
            mInitCalledWhileDeinitScheduled = true;
            Log.d("SipService INIT will be scheduled after pending DEINIT will be finished");
        } else {
            mHandler.sendEmptyMessage(MSG_INIT);
        }
    }

    private synchronized void scheduleDeinit(int delay) {
        Log.d("SipService scheduling DEINIT - delay:" + delay);
        // A DEINIT request overrides any INIT that scheduleInit deferred.
        mInitCalledWhileDeinitScheduled = false;

        // At most one DEINIT is queued at a time, and a second request is ignored, so the first
        // delay wins.
        if (!mHandler.hasMessages(MSG_DEINIT)) {
            mHandler.sendEmptyMessageDelayed(MSG_DEINIT, delay);
            Log.d("SipService scheduled DEINIT");
        } else {
            Log.e("SipService DEINIT already scheduled");
        }
    }

    private synchronized void scheduleFinish() {
        Log.d("SipService scheduling FINISH");
        // A pending INIT means a start arrived during teardown, so the service stays alive.
        // Example: INIT is deferred during DEINIT, deinit queues it, and then this check sees it
        // and skips FINISH.
        if (!mHandler.hasMessages(MSG_INIT)) {
            mHandler.sendEmptyMessage(MSG_FINISH);
            Log.d("SipService scheduled finish");
        } else {
            Log.d("SipService FINISH not scheduled because of pending INIT");
        }
    }

    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Messages run one at a time on the stack thread. DEINIT is always followed by a
            // FINISH attempt, which scheduleFinish skips when an INIT is pending.
            switch (msg.what) {
                case MSG_INIT:
                    init();
                    break;
                case MSG_DEINIT:
                    deinit();
                    scheduleFinish();
                    break;
                case MSG_FINISH:
                    Log.d("SipService stopping...");
                    // stopSelf leads to onDestroy, which calls deinit again; by then the stack is
                    // no longer inited, so release is skipped.
                    stopSelf();
                    break;
            }
        }
    }

    /**
     * Chains onto the previous default handler: it logs each stack frame of the throwable, then
     * passes the same thread and throwable on so the earlier handling still happens.
     */
    public class SipServiceUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
        private Thread.UncaughtExceptionHandler mDefaultHandler;

        public SipServiceUncaughtExceptionHandler(Thread.UncaughtExceptionHandler defaultHandler) {
            mDefaultHandler = defaultHandler;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
			if (ex != null) {
			    StackTraceElement[] stack = ex.getStackTrace();
			    if (stack != null) {
			        for (StackTraceElement el : stack) {
	                    Log.e(String.format("%s:%s (%s:%d)", el.getClassName(), el.getMethodName(), el.getFileName(), el.getLineNumber()));
	                }
			    }
	        }
			
			// This is null when no default handler existed before; then only the log output
			// remains.
			if (mDefaultHandler != null) {
                mDefaultHandler.uncaughtException(thread, ex);
			}
        }

    }

    private void setupUncaughtExceptionHandler() {
        // This replaces the process-wide default, so it applies to every thread without its own
        // handler, not only the stack thread.
        Thread.UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new SipServiceUncaughtExceptionHandler(currentHandler));
    }

    /**
     * Init state is read from PJSIPManager rather than kept in the service.
     */
    private boolean isInited() {
        return PJSIPManager.isInited();
    }

    /**
     * deinit runs here on the thread that calls onDestroy; quitting the looper afterwards drops
     * any messages still queued.
     */
    @Override
    public void onDestroy() {
        Log.v("SipService: onDestroy");

        deinit();

        mSipStackThread.quit();
        mSipStackThread = null;

        super.onDestroy();

        Log.v("SipService: onDestroy finished");
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.v("SipService: onBind: " + intent);
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.v("SipService: onUnbind: " + intent);

        return super.onUnbind(intent);
    }

    /**
     * Every start, including a sticky restart by the system, goes through scheduleInit.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v("SipService: onStartCommand: " + intent);
        scheduleInit();

        return START_STICKY;
    }

    /**
     * Wi-Fi locks are released first and unconditionally, while the receiver and stack are
     * released only when inited. All exceptions are caught and logged, so the FINISH attempt in
     * handleMessage still follows.
     */
    private void deinit() {
        try {
            releaseWifiLock();

            Log.d("SipService deiniting...");
            if (isInited()) {
                unregisterBroadcastReceiver();

                release();
                Log.d("SipService deinited");
            } else {
                Log.w("SipService deinit skipped - service not inited");
            }

            // While MSG_DEINIT is being handled it is already out of the queue, so scheduleInit
            // sees no DEINIT and queues INIT directly; that pending INIT then makes scheduleFinish
            // skip FINISH.
            if (mInitCalledWhileDeinitScheduled) {
                Log.d("SipService scheduling waiting INIT");
                mInitCalledWhileDeinitScheduled = false;
                scheduleInit();
            }
        } catch (Exception e) {
            Log.e("SipService: Error while deiniting:" + e);
        }
    }

    /**
     * The context is set on every INIT, even when the stack is already inited. Steps run as
     * written: locks and receiver, then PJSIPManager.create, releaseSettings, PJSIPManager.init,
     * and the audio controller last. Only PJSIPException is caught; other exceptions leave
     * handleMessage and reach the uncaught handler.
     */
    private void init() {
        PJSIPManager.setContext(this);

        try {
            if (!isInited()) {
                Log.v("SipService: Initializing...");

                acquireWifiLock();

                registerBroadcastReceiver();

                PJSIPManager.create();
                VippieApplication.releaseSettings();

                PJSIPManager.init();
                initAudioController();

                Log.i("SipService: Initialized");
                // Both branches broadcast a readiness action, so listeners learn the stack is
                // usable whether or not this call built it; a thrown PJSIPException sends neither.
                notifyServiceReady(SipServiceCallbacks.INTENT_SERVICE_INITED);
            } else {
                Log.w("SipService: Already inited");
                notifyServiceReady(SipServiceCallbacks.INTENT_SERVICE_ALREADY_INITED);
            }
        } catch (PJSIPException e) {
            Log.e(e);
        }

        Log.v("SipService: Initializing - finished");
    }

    /**
     * The controller is created once and reused; releaseAudioController keeps the reference, so a
     * later init calls init on the same instance.
     */
    private void initAudioController() {
        if (mAudioController == null) {
            mAudioController = new AudioController(this);
        }

        mAudioController.init();
    }

    /**
     * The broadcast is posted to the stack thread's queue, so it goes out only after the current
     * message has finished.
     */
    private void notifyServiceReady(String action) {
        final String actionInited = action;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(actionInited);
                sendBroadcast(intent);
            }
        });
    }

    /**
     * Audio is released before the PJSIP stack, and a PJSIPException from the stack release is
     * logged, not rethrown.
     */
    private void release() {
        Log.v("SipService: Releasing...");

        releaseAudioController();

        try {
            PJSIPManager.release();
        } catch (PJSIPException e) {
            Log.e(e);
        }

        Log.v("SipService: Releasing - finished");
    }

    private void releaseAudioController() {
        if (mAudioController != null) {
            mAudioController.release();
        }
    }

    /**
     * Each lock is created and acquired only when its static field is null, and on failure the
     * field is reset so the next init tries again. Both locks use the application class's simple
     * name as their tag; the second uses the mode held in a local int.
     */
    private synchronized void acquireWifiLock() {
        WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);

        if (mWifiLock == null) {
            try {
                // Forces the Wifi radio powered up and disables the WifiScan
                Log.d("SipService acquiring WIFI_MODE_FULL wifi lock...");
                mWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, VippieApplication.class.getSimpleName());
                if (!mWifiLock.isHeld()) {
                    mWifiLock.acquire();
                    Log.d("SipService WIFI_MODE_FULL wifi lock acquired");
                }
            } catch (Exception e) {
                Log.e("SipService Error acquiring WIFI_MODE_FULL wifi lock: " + e);
                mWifiLock = null;
            }
        }

        if (mWifiLockHighPerf == null) {
            int WIFI_MODE_FULL_HIGH_PREF = 3;
            try {
                Log.d("SipService acquiring WIFI_MODE_FULL_HIGH_PREF wifi lock...");
                mWifiLockHighPerf = wm.createWifiLock(WIFI_MODE_FULL_HIGH_PREF, VippieApplication.class.getSimpleName());
                if (!mWifiLockHighPerf.isHeld()) {
                    mWifiLockHighPerf.acquire();
                    Log.d("SipService WIFI_MODE_FULL_HIGH_PREF wifi lock acquired");
                }
            } catch (Exception e) {
                Log.e("SipService Error acquiring WIFI_MODE_FULL_HIGH_PREF wifi lock: " + e);
                mWifiLockHighPerf = null;
            }
        }
    }

    /**
     * Each lock is released only when held, and its field is cleared only on that path; errors are
     * logged and not rethrown.
     */
    private synchronized void releaseWifiLock() {
        if (mWifiLock != null) {
            try {
                if (mWifiLock.isHeld()) {
                    mWifiLock.release();
                    mWifiLock = null;
                    Log.d("SipService WIFI_MODE_FULL wifi lock released");
                }
            } catch (Exception e) {
                Log.e("SipService Error releasing WIFI_MODE_FULL wifi lock: " + e);
            }
        }

        if (mWifiLockHighPerf != null) {
            try {
                if (mWifiLockHighPerf.isHeld()) {
                    mWifiLockHighPerf.release();
                    mWifiLockHighPerf = null;
                    Log.d("SipService WIFI_MODE_FULL_HIGH_PREF wifi lock released");
                }
            } catch (Exception e) {
                Log.e("SipService Error releasing WIFI_MODE_FULL_HIGH_PREF wifi lock: " + e);
            }
        }
    }

    /**
     * Creates and acquires one partial wake lock, which keeps the CPU running; a non-null field
     * means it was already taken.
     */
    private synchronized void acquireWakeLock() {
        if (mWakeLock == null) {
            Log.i("SipService acquiring wake lock");
            try {
                PowerManager pMgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
                mWakeLock = pMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Vippie");
                mWakeLock.acquire();
            } catch (Exception e) {
                Log.w("SipService error acquiring wake lock: " + e);
            }
        }
    }

    /**
     * The field is cleared even when release throws, so the next acquireWakeLock creates a new
     * lock.
     */
    private synchronized void releaseWakeLock() {
        if (mWakeLock != null) {
            try {
                mWakeLock.release();
                Log.i("SipService: released wake lock");
            } catch (Exception e) {
                Log.w("SipService error releasing wake lock: " + e);
            }
            mWakeLock = null;
        }
    }
}
