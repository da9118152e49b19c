/*
 * Keeps the most recent calls list and active call that the calls manager reports through onCalls,
 * and applies each update on the thread that owns its Handler. setKeepRefreshed subscribes to or
 * unsubscribes from ongoing updates, while refresh asks the manager for a single report.
 * Subclasses react through onInitialCallsUpdated, which runs once, and onCallsUpdated, which runs
 * every time. waitUntilStateUpdated lets another thread block until the first report has been
 * applied.
 */
package cl.renvetor.sip;

import android.os.Handler;

import cl.renvetor.VippieApplication;

import com.jalvatra.sip.ISipCall;
import com.jalvatra.sip.ISipCallsManager;
import com.jalvatra.sip.ISipCallsManager.SipCallsManagerException;
import com.jalvatra.sip.SipCallsManagerListenerStub;
import com.jalvatra.util.Log;

import java.util.Arrays;

public class SipCallsManagerStateHolder extends SipCallsManagerListenerStub {
    /**
     * Handler() binds to the Looper of the thread that creates this object, so that thread must
     * have a Looper, and the updates run on it.
     */
    private Handler mHandler = new Handler();
    private ISipCall[] mCalls;
    private ISipCall mActiveCall;

    @Override
    public void onCalls(final ISipCall[] calls, final ISipCall activeCall) {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                Log.v(String.format("SipCallsManagerStateHolder.onCalls: %s active:%s", Arrays.toString(calls), activeCall));
                mCalls = calls;
                mActiveCall = activeCall;
                // The flag is set and the initial hook runs before notifyAll, so waiters resume
                // only after onInitialCallsUpdated has finished. On the first report,
                // onCallsUpdated also runs.
                if (mInitialCallsUpdate == false) {
                    mInitialCallsUpdate = true;
                    onInitialCallsUpdated(calls, activeCall);
                    synchronized (mLock) {
                        mLock.notifyAll();
                    }
                }
                onCallsUpdated(calls, activeCall);
            }
        });
    }

    /**
     * Returns null until the first report has been applied.
     */
    public ISipCall[] getCalls() {
        return mCalls;
    }

    public ISipCall getActiveCall() {
        return mActiveCall;
    }

    protected void onInitialCallsUpdated(ISipCall[] calls, ISipCall activeCall) {
    }

    protected void onCallsUpdated(ISipCall[] calls, ISipCall activeCall) {
    };

    public void setKeepRefreshed(boolean keepRefreshed) {
        ISipCallsManager callMgr = VippieApplication.getSipManager().getCallManager();
        if (keepRefreshed) {
            callMgr.registerListener(this);
        } else {
            callMgr.unregisterListener(this);
        }
    }

    public void refresh() throws SipCallsManagerException {
        ISipCallsManager callMgr = VippieApplication.getSipManager().getCallManager();
        callMgr.requestCalls(this);
    }

    private boolean mInitialCallsUpdate = false;
    private final Object mLock = new Object();

    /**
     * The loop re-checks the flag after each wakeup, and interruptions are ignored so waiting
     * continues. It must not be called on the Handler's thread, because the posted Runnable that
     * sets the flag could then never run.
     */
    public void waitUntilStateUpdated() {
        synchronized (mLock) {
            while (mInitialCallsUpdate == false) {
                try {
                    mLock.wait();
                } catch (InterruptedException ignored) {
                }
            }
        }
    }
}
