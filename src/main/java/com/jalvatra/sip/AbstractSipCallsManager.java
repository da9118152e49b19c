/*
 * Keeps the list of SIP calls and conferences, tracks which one is active, and turns call requests
 * and per-call events into listener notifications. Public request methods either post work to an
 * executor or pass it straight to that executor, and a protected or private handle method then
 * calls the abstract on hooks that subclasses implement. Each call carries mCallListener, which
 * feeds state and media events back into the same flow. The list, conference list and active call
 * are shared state that most methods check is touched only on the main handler thread. open() must
 * run before requests are made, and close() ends every call and releases the executor and SIP
 * manager.
 */
package com.jalvatra.sip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.TelephonyManager;

import cl.renvetor.VippieApplication;

import com.jalvatra.util.Log;
import com.jalvatra.util.Uri;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Subclasses supply the protocol work through the abstract hooks at the end. This class reaches
 * them from its handle methods, from the incoming-call path, and from the per-call listener.
 */
public abstract class AbstractSipCallsManager implements ISipCallsManager {
    /**
     * Set by open() and cleared by close(), so any path that calls getAudioManager() needs an open
     * manager.
     */
    private ISipManager mSipManager;
    /**
     * Registered in open() and removed in close(). Its only action is ending all calls when
     * registration is lost.
     */
    private final ISipManager.SipManagerListener mSipManagerListener = new InnerSipManagerListener();
    /**
     * Top-level entries only. Calls merged into a conference leave this list and the
     * ConferenceCall stands in their place. Order matters because updateActiveCall() picks index
     * 0. As a plain LinkedList it is guarded by checkIfMainHandlerThread rather than by locking.
     */
    private List<AbstractSipCall> mCalls;
    /**
     * Every conference here is also one entry in mCalls. Conferences are added in
     * handleMakeConference and removed in handleEndConference.
     */
    private List<ConferenceCall> mConferences;
    /**
     * Written by handleSetActiveCall and cleared by endAndRemoveAllCalls. It may hold a
     * ConferenceCall.
     */
    private ISipCall mActiveCall;

    /**
     * A copy-on-write set lets listeners register or unregister from any thread, even while a
     * notification loop is running over it, without a ConcurrentModificationException. Adding the
     * same listener twice keeps one entry.
     */
    private CopyOnWriteArraySet<SipCallsManagerListener> mListeners;

    /**
     * Built with this manager in the constructor, but it only becomes usable after open() calls
     * mExecutor.open().
     */
    private AsyncCallsManagerExecutor mExecutor;
    /**
     * Non-null from an incoming call until the call is confirmed, accepted or ended, or until
     * close(). While set, a screen-off broadcast silences the ringtone.
     */
    private BroadcastReceiver mPowerBtnReceiver;

    /**
     * The executor is created here but not opened, so requests fail until open() has run.
     */
    protected AbstractSipCallsManager() {
        super();
        mCalls = new LinkedList<AbstractSipCall>();
        mConferences = new LinkedList<ConferenceCall>();
        mListeners = new CopyOnWriteArraySet<SipCallsManagerListener>();
        mExecutor = new AsyncCallsManagerExecutor(this);
    }

    /**
     * Returns the field typed as the executor interface, which also offers the
     * checkIfMainHandlerThread guard used throughout.
     */
    private IAsyncCallsManagerExecutor executor() {
        return mExecutor;
    }

    @Override
    public void registerListener(SipCallsManagerListener listener) {
        mListeners.add(listener);
    }

    @Override
    public void unregisterListener(SipCallsManagerListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Only drops the entry. It does not clear mActiveCall or notify listeners, so callers follow
     * it with notifyOnCallsChanged().
     */
    protected void removeCall(AbstractSipCall call) {
        Log.v("AbstractSipCallsManager removing call: " + call);
        mCalls.remove(call);
    }

    /* Update the active call. */
    private void updateActiveCall() {
        ISipCall newActive;
        newActive = null;
        if (getCallsCount() > 0) {
            // If fetching entry 0 throws, the error is logged and newActive stays null, so the
            // active call is cleared rather than left stale.
            try {
                newActive = getCall(0);
            } catch (Exception e) {
                Log.w("AbstractSipCallsManager: updating call error: ", e);
            }
        }
        handleSetActiveCall(newActive);
    }

    protected List<AbstractSipCall> getCalls() {
        return mCalls;
    }

    /**
     * The executor is opened before the listener is registered, so a registration-loss event that
     * arrives at once can already post its task.
     */
    protected void open(ISipManager sipManager) {
        mExecutor.open();

        mSipManager = sipManager;
        sipManager.registerListener(mSipManagerListener);
    }

    /**
     * The listener is removed first so no registration-loss task is posted during teardown. Calls
     * are ended while mSipManager is still set, and the executor is closed last.
     */
    protected void close() {
        mSipManager.unregisterListener(mSipManagerListener);

        endAndRemoveAllCalls();
        unregisterPowerButtonReceiver();
        mSipManager = null;

        mExecutor.close();
    }

    /**
     * The list is copied and cleared before any onEndCall hook runs, so hooks see an empty list.
     * No listener is notified here, and the thread is not checked.
     */
    private void endAndRemoveAllCalls() {
        Log.w("AbstractSipCallsManager ending and removing all calls");
        ISipCall[] calls;
        calls = new ISipCall[mCalls.size()];
        mCalls.toArray(calls);
        mCalls.clear();
        mActiveCall = null;
        for (ISipCall call : calls) {
            handleEndCall(call);
        }
    }

    protected ISipManager getSipManager() {
        return mSipManager;
    }

    /**
     * A factory hook so subclasses can supply their own ConferenceCall type.
     */
    protected ConferenceCall createConferenceCall() {
        return new ConferenceCall();
    }

    /**
     * Creation runs in a posted task. A null call, because a GSM call is active or addCall refused
     * it, is only logged. Exceptions inside the task are logged, not thrown, so
     * SipCallsManagerException here means only that posting failed.
     */
    @Override
    public final void makeCall(final SipUri uri, final boolean allowVideo) throws SipCallsManagerException {
        try {
            mExecutor.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        AbstractSipCall call = createOutgoingCall(uri, allowVideo);

                        if (call != null) {
                            // Listeners learn of the outgoing call and receive the updated list
                            // before the executor actually places it.
                            onOutgoingCall(call);
                            notifyOnCallsChanged();
                            mExecutor.makeCall(call);
                        }
                    } catch (Exception e) {
                        Log.w("AbstractSipCallsManager makeCall error: ", e);
                    }
                }
            });
        } catch (Exception e) {
            throw new SipCallsManagerException(e);
        }
    }

    /**
     * Must run on the main handler thread. The manager listener is attached before the call is
     * added, so its events flow from the start. If addCall throws, the exception propagates and
     * the call is not listed.
     */
    protected final AbstractSipCall createCallAndAdd(SipUri uri, int callType,
            boolean allowVideo) throws SipCallsManagerException {
        Log.d("AbstractSipCallsManager creating call: " + uri);
        AbstractSipCall call;

        executor().checkIfMainHandlerThread("createCallAndAdd");

        call = createCall(uri, callType, allowVideo);
        call.setListener(mCallListener);
        addCall(call);

        return call;
    }

    /**
     * A new URI is accepted while below getMaxCallsCount(). A URI already in the list is accepted
     * only when that old call is ENDED, and then it replaces the old entry without a count check.
     * For example, with a limit of 2, two calls listed and one of them ENDED for URI X, a new call
     * to X still succeeds and the size stays 2.
     */
    protected void addCall(AbstractSipCall call) throws SipCallsManagerException {
        Log.d("AbstractSipCallsManager adding call: " + call);
        ISipCall existingCall;

        executor().checkIfMainHandlerThread("addCall");

        SipUri uri = call.getUri();

        existingCall = getCallByUri(uri);
        if (existingCall != null) {
            boolean canBeReplaced;

            canBeReplaced = existingCall.getState() == ISipCall.State.ENDED;
            if (canBeReplaced == false) {
                throw new SipCallsManagerException(String.format(
                        "Call with uri %s already exists!", uri));
            }

            Log.v("AbstractSipCallsManager detected existing call with the same uri but it can be removed");
            // The ended entry is removed before the new one is appended, so the list never holds
            // two entries with the same URI.
            mCalls.remove(existingCall);
            Log.v("AbstractSipCallsManager removed existing call: " + existingCall);
        } else {
            boolean canAddCall;

            // isBelowMaximumCallsCount() returns true while there is room, so this throws once
            // mCalls.size() >= getMaxCallsCount(). For example, with a maximum of 2 and two calls
            // listed, a third new URI is refused.
            canAddCall = isBelowMaximumCallsCount();
            if (!canAddCall) {
                throw new SipCallsManagerException("Maximum calls count reached!");
            }
        }

        // Appended at the end, so the call that updateActiveCall would pick at index 0 is
        // unchanged.
        mCalls.add(call);
        Log.v("AbstractSipCallsManager added call: " + call);
    }

    /**
     * Compares full URIs with equals() and returns the first match. It searches top-level entries
     * only, so conference members are not found.
     */
    private ISipCall getCallByUri(SipUri uri) {
        ISipCall result;

        executor().checkIfMainHandlerThread("getCallByUri");

        result = null;
        for (AbstractSipCall call : mCalls) {
            if (call.getUri().equals(uri)) {
                result = call;
                break;
            }
        }
        return result;
    }

    /**
     * Compares only the user part. For example, calls to alice at two different hosts match the
     * same user, and the first listed one is returned.
     */
    private ISipCall getCallByUser(SipUri uri) {
        ISipCall result;
        String user;

        executor().checkIfMainHandlerThread("getCallByUser");

        user = uri.getUser();
        result = null;
        for (AbstractSipCall call : mCalls) {
            if (call.getUri().getUser().equals(user)) {
                result = call;
                break;
            }
        }
        return result;
    }

    /**
     * Returns the position in mCalls of the first entry with an equal URI, or -1 when none
     * matches.
     */
    private int getCallIndexByUri(SipUri uri) {
        int result;

        executor().checkIfMainHandlerThread("getCallIndexByUri");

        result = -1;
        for (int i = 0; i < mCalls.size(); i++) {
            ISipCall call;
            call = mCalls.get(i);
            if (call.getUri().equals(uri)) {
                result = i;
                break;
            }
        }

        return result;
    }

    protected int getCallsCount() {
        executor().checkIfMainHandlerThread("getCallsCount");

        // Reports 0 if the list was never created.
        return mCalls != null ? mCalls.size() : 0;
    }

    /**
     * Counts top-level entries, so a confirmed conference counts as one no matter how many members
     * it has.
     */
    protected int getConfirmedCallsCount() {
        executor().checkIfMainHandlerThread("getConfirmedCallsCount");

        int count;
        count = 0;
        for (ISipCall c : mCalls) {
            if (c.isConfirmed()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Safe to call repeatedly. The null check and reset stop a second unregisterReceiver, which on
     * Android throws IllegalArgumentException for a receiver that is not registered.
     */
    private void unregisterPowerButtonReceiver() {
        if (mPowerBtnReceiver != null) {
            VippieApplication.getContext().unregisterReceiver(mPowerBtnReceiver);
            mPowerBtnReceiver = null;
        }
    }

    /**
     * Index into the top-level list. A bad index throws IndexOutOfBoundsException from the list.
     */
    protected AbstractSipCall getCall(int index) {
        executor().checkIfMainHandlerThread("getCall");

        return mCalls.get(index);
    }

    private ISipCall getActiveCall() {
        executor().checkIfMainHandlerThread("getActiveCall");

        return mActiveCall;
    }

    /*
     * Returns true while another call can still be added.
     */
    protected boolean isBelowMaximumCallsCount() {
        executor().checkIfMainHandlerThread("isBelowMaximumCallsCount");

        // A conference counts as one entry. For example, with a limit of 2 and one three-member
        // conference listed, size is 1, so one more call fits.
        return mCalls.size() < getMaxCallsCount();
    }

    /**
     * Passed straight to the executor without posting here. Any exception it throws is wrapped.
     */
    @Override
    public final void acceptCall(final ISipCall call, final boolean allowVideo)
            throws SipCallsManagerException {
        Log.d(String.format("AbstractSipCallsManager acceptCall:%s", call));
        try {
            mExecutor.acceptCall(call, allowVideo);
        } catch (Exception e) {
            throw new SipCallsManagerException(e);
        }
    }

    /**
     * A call already ENDED is just dropped from the list, and listeners are told. Otherwise a
     * local ENDED state is queued and the executor is asked to end the call. The cast means the
     * call must be an AbstractSipCall.
     */
    @Override
    public final void endCall(final ISipCall call) throws SipCallsManagerException {
        Log.d(String.format("AbstractSipCallsManager endCall:%s", call));
        try {
            mExecutor.post(new Runnable() {
                @Override
                public void run() {
                    if (call.getState() == ISipCall.State.ENDED) {
                        Log.v("AbstractSipCallsManager ending already ended call");
                        removeCall((AbstractSipCall) call);
                        notifyOnCallsChanged();
                    } else {
                        // The state change is queued as a separate task, so it runs after this
                        // task has issued the executor's endCall request. It finds the call again
                        // by id at that point.
                        scheduleCallStateChange(call.getId(), new SipCallStateChangeHandler(ISipCall.State.ENDED));
                        mExecutor.endCall(call);
                    }
                }
            });
        } catch (Exception e) {
            throw new SipCallsManagerException(e);
        }
    }

    /**
     * Passed to the executor, which reaches handleSetCallHold. Failures to pass the request on are
     * wrapped.
     */
    @Override
    public final void setCallHold(final ISipCall call, final boolean hold)
            throws SipCallsManagerException {
        Log.d(String.format("AbstractSipCallsManager setCallHold:%s hold:%b", call, hold));
        try {
            mExecutor.setCallHold(call, hold);
        } catch (Exception e) {
            throw new SipCallsManagerException(e);
        }
    }

    /**
     * Passed to the executor in the same way as hold. Exceptions are wrapped.
     */
    @Override
    public final void setCallRecord(final ISipCall call, final boolean record)
            throws SipCallsManagerException {
        Log.d(String.format("AbstractSipCallsManager setCallRecird:%s hold:%b", call, record));
        try {
            mExecutor.setCallRecord(call, record);
        } catch (Exception e) {
            throw new SipCallsManagerException(e);
        }
    }

    /**
     * Passed to the executor. Exceptions are wrapped in SipCallsManagerException.
     */
    @Override
    public final void toggleVideoStream(final ISipCall call) throws SipCallsManagerException {
        Log.d(String.format("AbstractSipCallsManager toggleVideoStream:%s", call));
        try {
            mExecutor.toggleVideoStream(call);
        } catch (Exception e) {
            throw new SipCallsManagerException(e);
        }
    }

    /**
     * Passed to the executor with the digits unchanged. Exceptions are wrapped.
     */
    @Override
    public final void sendDTMF(final ISipCall call, final String digits)
            throws SipCallsManagerException {
        Log.d(String.format("AbstractSipCallsManager sendDTMF call:%s", call));
        try {
            mExecutor.sendDTMF(call, digits);
        } catch (Exception e) {
            throw new SipCallsManagerException(e);
        }
    }

    /**
     * Posted so the change and the list notification run on the executor's thread, in order with
     * other queued work.
     */
    @Override
    public final void setActiveCall(final ISipCall active) throws SipCallsManagerException {
        Log.d(String.format("AbstractSipCallsManager setActiveCall call:%s", active));
        try {
            mExecutor.post(new Runnable() {
                @Override
                public void run() {
                    handleSetActiveCall(active);
                    notifyOnCallsChanged();
                }
            });
        } catch (Exception e) {
            throw new SipCallsManagerException(e);
        }
    }

    /**
     * Null clears the active call and notifies listeners even if it was already null. A non-null
     * call is applied only when it differs from the current one and is a top-level entry;
     * otherwise nothing happens. For example, with A active among A, B and C, passing C holds A
     * and B, resumes C and reports C. A call inside a conference is not in mCalls and is ignored.
     */
    protected void handleSetActiveCall(ISipCall active) {
        Log.d("AbstractSipCallsManager handleSetActiveCall: " + active);

        executor().checkIfMainHandlerThread("handleSetActiveCall");

        if (active == null) {
            mActiveCall = null;
            onActiveCallChanged(null);
        } else if (!(active == null || mActiveCall == active
                || mCalls.contains(active) == false)) {
            mActiveCall = active;

            // Each hold failure is logged on its own, so one failing call does not stop the rest
            // from being held. The others are held before the new active call is resumed.
            for (AbstractSipCall call : mCalls) {
                if (call != active) {
                    try {
                        call.setHold(true);
                    } catch (Exception e) {
                        Log.w(String.format(
                                "AbstractSipCallsManager set call:%s hold:true error:%s ", call, e));
                    }
                }
            }

            try {
                ((AbstractSipCall) active).setHold(false);
            } catch (Exception e) {
                Log.w(String.format(
                        "AbstractSipCallsManager set active call:%s hold:false error:%s ", active,
                        e));
            }

            onActiveCallChanged((AbstractSipCall) active);
        }
    }

    /**
     * Transfer to a URI, passed straight to the executor. Exceptions are wrapped.
     */
    @Override
    public final void transferCall(final ISipCall call, final SipUri uri)
        throws SipCallsManagerException {
        Log.d(String.format("AbstractSipCallsManager transferCall call:%s uri:%s",
                call, uri));
        try {
            mExecutor.transferCall(call, uri);
        } catch (Exception e) {
            throw new SipCallsManagerException(e);
        }
    }

    /**
     * Transfer of one call to another call, passed straight to the executor. Exceptions are
     * wrapped.
     */
    @Override
    public final void transferCall(final ISipCall call1, final ISipCall call2)
        throws SipCallsManagerException {
        Log.d(String.format("AbstractSipCallsManager transferCall call1:%s call2:%s",
                call1, call2));
        try {
            mExecutor.transferCall(call1, call2);
        } catch (Exception e) {
            throw new SipCallsManagerException(e);
        }
    }

    /**
     * Picks every top-level entry whose isConfirmed() is true, in list order, and leaves the rest
     * to handleMakeConference.
     */
    @Override
    public final void makeConference() throws SipCallsManagerException {
        Log.d(String.format("AbstractSipCallsManager makeConerence"));

        try {
            mExecutor.post(new Runnable() {
                @Override
                public void run() {
                    List<ISipCall> list = new LinkedList<ISipCall>();
                    for (ISipCall c : mCalls) {
                        if (c.isConfirmed()) {
                            list.add(c);
                        }
                    }
                    handleMakeConference(list);
                }
            });
        } catch (Exception e) {
            throw new SipCallsManagerException(e);
        }
    }

    /**
     * Keeps only calls that are both in mCalls and confirmed. Selected calls that are unknown or
     * not confirmed are dropped, and the result follows mCalls order, not the order of selected.
     */
    @Override
    public final void makeConference(final List<ISipCall> selected)
            throws SipCallsManagerException {
        Log.d(String.format("AbstractSipCallsManager makeConerence calls"));

        try {
            mExecutor.post(new Runnable() {
                @Override
                public void run() {
                    Log.d("AbstractSipCallsManager makeConference");
                    List<ISipCall> list = new LinkedList<ISipCall>();
                    for (ISipCall c : mCalls) {
                        for (ISipCall c2 : selected) {
                            if (c.equals(c2) && c.isConfirmed()) {
                                list.add(c);
                            }
                        }
                    }
                    handleMakeConference(list);
                }
            });
        } catch (Exception e) {
            throw new SipCallsManagerException(e);
        }
    }

    /**
     * Every top-level call is resumed, and the one that was active is remembered. The chosen calls
     * then move from mCalls into a new conference, which is appended and made active. For example,
     * with A active and A, B, C confirmed, merging A and B resumes all three, gives the list C
     * plus the conference with A as its inner active call, and then holds C.
     */
    private void handleMakeConference(List<ISipCall> callList) {
        Log.d("AbstractSipCallsManager makeConference: " + callList.toString());

        AbstractSipCall activeCall;

        // With fewer than two calls nothing changes and listeners are not notified. Only a warning
        // is logged.
        if (callList.size() < 2) {
            Log.w("Conference can be created with at least 2 calls");
        } else {
            executor().checkIfMainHandlerThread("handleMakeConference");

            activeCall = null;
            ConferenceCall conference;

            conference = createConferenceCall();
            conference.setListener(mCallListener);

            for (AbstractSipCall c : mCalls) {
                try {
                    c.setHold(false);
                } catch (ISipCall.SipCallException e) {
                    Log.e(e);
                }
                // Found among all top-level calls, so it stays null when the active entry is
                // missing from the list or is null.
                if (mActiveCall == c) {
                    activeCall = c;
                }
            }

            for (ISipCall c : callList) {
                AbstractSipCall call;
                call = (AbstractSipCall) c;
                mCalls.remove(call);
                conference.addCall(call);
            }

            // The conference keeps the previously active call, possibly null. handleEndConference
            // later returns it when the conference ends while active.
            conference.setActiveCall(activeCall);
            mCalls.add(conference);
            mConferences.add(conference);

            onConferenceStart(conference);
            handleSetActiveCall(conference);
            notifyOnCallsChanged();
        }
    }

    /**
     * The active call after ending is the conference's inner active call when one is returned,
     * otherwise the first entry of the list.
     */
    @Override
    public final void endConference(final ConferenceCall conference)
            throws SipCallsManagerException {
        try {
            mExecutor.post(new Runnable() {
                @Override
                public void run() {
                    ISipCall activeCall;
                    activeCall = handleEndConference(conference);
                    if (activeCall != null) {
                        handleSetActiveCall(activeCall);
                    } else {
                        updateActiveCall();
                    }
                    notifyOnCallsChanged();
                }
            });
        } catch (Exception e) {
            throw new SipCallsManagerException(e);
        }
    }

    /**
     * Listeners hear of the end first, while the conference is still intact. Each member moves
     * back to the end of mCalls, and every member except the returned one is put on hold. The
     * inner active call is returned only if the conference itself was active. For example, ending
     * an active conference of A and B with inner active A leaves C, A, B, holds B and returns A.
     */
    private ISipCall handleEndConference(ConferenceCall conference) {
        Log.d("AbstractSipCallsManager endConference: " + conference);
        AbstractSipCall activeCall;

        executor().checkIfMainHandlerThread("handleEndConference");

        onConferenceEnd(conference);

        activeCall = null;
        if (mActiveCall == conference) {
            activeCall = conference.getActiveCall();
        }

        // Copied first because conference.removeCall in the loop changes the conference's own
        // collection.
        Object[] calls = conference.getCalls().toArray();
        // Cleared before removal, so later events from the conference object no longer reach this
        // manager.
        conference.setListener(null);
        mCalls.remove(conference);

        for (Object o : calls) {
            AbstractSipCall c;
            c = (AbstractSipCall) o;

            if (c != activeCall) {
                try {
                    c.setHold(true);
                } catch (ISipCall.SipCallException e) {
                    Log.e(e);
                }
            }
            conference.removeCall(c);
            mCalls.add(c);
        }

        mConferences.remove(conference);
        // Notifies here as well, so callers that notify again afterward send listeners a second
        // snapshot.
        notifyOnCallsChanged();
        Log.v("AbstractSipCallsManager active call taken from conference: " + activeCall);
        return activeCall;
    }

    /**
     * Counts only mConferences, independent of the top-level call count.
     */
    protected int getConferenceCount() {
        executor().checkIfMainHandlerThread("getConferenceCount");

        return mConferences.size();
    }

    /**
     * The index is into mConferences, not mCalls.
     */
    protected ConferenceCall getConference(int index) {
        executor().checkIfMainHandlerThread("getConference");

        return mConferences.get(index);
    }

    /**
     * Notify calls' listeners about outgoing call.
     */
    protected void onOutgoingCall(ISipCall call) {
        // Runs synchronously on the main handler thread. Listeners are called one by one in set
        // order.
        executor().checkIfMainHandlerThread("onOutgoingCall");

        for (SipCallsManagerListener l : mListeners) {
            l.onOutgoingCall(call);
        }
    }

    /**
     * Notify calls' listeners about incoming call.
     */
    protected void onIncomingCall(ISipCall call) {
        // The call is already in mCalls when this runs from scheduleIncomingCall, which affects
        // the ring or knock choice below.
        executor().checkIfMainHandlerThread("onIncomingCall");

        for (SipCallsManagerListener l : mListeners) {
            l.onIncomingCall(call);
        }
        // register receiver for power button when an incoming call comes
        mPowerBtnReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The filter admits only screen off, so this check guards against any other
                // action. stopRinging receives null rather than a particular call.
                if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                    mSipManager.getAudioManager().stopRinging(null);
                }
            }
        };
        VippieApplication.getContext().registerReceiver(mPowerBtnReceiver,
                new IntentFilter(Intent.ACTION_SCREEN_OFF));

        // The new call is already counted. For example, one ongoing call plus this one gives 2, so
        // a knocking tone plays instead of the ringtone.
        if (mCalls.size() > 1) {
            mSipManager.getAudioManager().startKnocking(call);
        } else {
            mSipManager.getAudioManager().startRinging(call);
        }
    }

    /**
     * Notify calls' listeners about call ringing.
     */
    protected void onCallRinging(final AbstractSipCall call) {
        // Posted rather than run inline, so listeners hear about ringing in order with other
        // queued work.
        executor().post(new Runnable() {
            @Override
            public void run() {
                for (SipCallsManagerListener l : mListeners) {
                    l.onCallRinging(call);
                }
            }
        });


    }

    /**
     * Notify calls' listeners about confirmed call.
     */
    protected void onCallConfirmed(final AbstractSipCall call) {
        // Listeners are told first. Then the power-button receiver is dropped and ringing,
        // knocking and dialing tones for this call are all stopped, since a confirmed call needs
        // none of them.
        Log.d(String.format("AbstractSipCallsManager onCallConfirmed:%s", call));
        try {
            executor().post(new Runnable() {
                @Override
                public void run() {
                    for (SipCallsManagerListener l : mListeners) {
                        l.onCallConfirmed(call);
                    }
                    ISipAudioManager audioManager;
                    audioManager = mSipManager.getAudioManager();
                    unregisterPowerButtonReceiver();
                    audioManager.stopRinging(call);
                    audioManager.stopKnocking(call);
                    audioManager.stopDialing(call);
                }
            });
        } catch (Exception e) {
            Log.w("AbstractSipCallsManager error onCallConfirmed: ", e);
        }

    }

    /**
     * Notify calls' listeners about ended call.
     */
    protected void onCallEnded(final AbstractSipCall call) {
        // handleEndedCall returns a call to activate only when ending this call collapsed an
        // active conference. Otherwise the first remaining entry becomes active.
        Log.d(String.format("AbstractSipCallsManager onCallEnded:%s", call));
        try {
            executor().post(new Runnable() {
                @Override
                public void run() {
                    ISipCall activeCall;
                    activeCall = handleEndedCall(call);
                    if (activeCall != null) {
                        handleSetActiveCall(activeCall);
                    } else {
                        updateActiveCall();
                    }
                    notifyOnCallsChanged();
                }
            });
        } catch(Exception e) {
            Log.w("AbstractSipCallsManager error onCallEnded: ", e);
        }
    }

    /**
     * A member of a conference is taken out of it, and if one member or none remains, the
     * conference is dissolved through handleEndConference. A top-level call has its recording
     * stopped and is removed only when its last error is 0 or it was incoming. An outgoing call
     * that ended with an error stays listed as ENDED, which lets addCall replace it and endCall
     * remove it later.
     */
    private ISipCall handleEndedCall(AbstractSipCall call) {
        ISipCall activeCall;

        activeCall = null;
        ISipAudioManager audioManager;
        audioManager = mSipManager.getAudioManager();
        unregisterPowerButtonReceiver();
        audioManager.stopRinging(call);
        audioManager.stopKnocking(call);
        audioManager.stopDialing(call);

        // Listeners are notified before the conference is changed here, but after removal in the
        // top-level branch below.
        if (call.inConference()) {
            ConferenceCall conference;
            conference = (ConferenceCall) call.getParent();

            for (SipCallsManagerListener l : mListeners) {
                l.onCallEnded(call);
            }
            if (conference != null) {
                conference.removeCall(call);
                // For example, with a conference of A and B, when B ends the count drops to 1, so
                // A goes back to the top-level list.
                if (conference.getCallsCount() <= 1) {
                    activeCall = handleEndConference(conference);
                }
            }
        } else {
            try {
                call.setRecord(false);
            } catch (ISipCall.SipCallException e) {
                Log.e(e);
            }
            if (call.getLastError() == 0 || call.isIncomingCall()) {
                removeCall(call);
            }
            for (SipCallsManagerListener l : mListeners) {
                l.onCallEnded(call);
            }
        }
        return activeCall;
    }

    /**
     * Notify calls' listeners about changed media state (hold, unhold, etc...)
     */
    protected void onCallAudioMediaStateChanged(final AbstractSipCall call, final int mediaState) {
        // Early active media on a ringing call stops all tones and drops the power-button
        // receiver, as confirmation does.
        Log.d(String.format("AbstractSipCallsManager onMediaState:%s mediaState:%d", call,
                mediaState));

        executor().post(new Runnable() {
            @Override
            public void run() {
                if (call.isRinging() && mediaState == ISipCall.MediaState.ACTIVE) {
                    ISipAudioManager audioManager;
                    audioManager = mSipManager.getAudioManager();
                    unregisterPowerButtonReceiver();
                    audioManager.stopRinging(call);
                    audioManager.stopKnocking(call);
                    audioManager.stopDialing(call);
                }
                for (SipCallsManagerListener l : mListeners) {
                    l.onCallAudioMediaStateChanged(call, mediaState);
                }
            }
        });
    }

    /**
     * Mute changes reach listeners through a posted task, keeping them in order with other events.
     */
    protected void onCallMute(final AbstractSipCall call, final boolean mute) {
        Log.d(String.format("AbstractSipCallsManager onCallMute:%s mute:%b", call, mute));

        executor().post(new Runnable() {
            @Override
            public void run() {
                for (SipCallsManagerListener l : mListeners) {
                    l.onCallMute(call, mute);
                }
            }
        });
    }

    /**
     * Notify calls' listeners about changed video media state.
     */
    protected void onCallVideoMediaStateChanged(final AbstractSipCall call,
            final int videoMediaState) {
        // Posted for the same ordering reason as audio media changes. No tone handling applies to
        // video.
        Log.d(String.format("AbstractSipCallsManager onCallVideoMode:%s videoMediaState:%d", call,
                videoMediaState));

        executor().post(new Runnable() {
            @Override
            public void run() {
                for (SipCallsManagerListener l : mListeners) {
                    l.onCallVideoMediaStateChanged(call, videoMediaState);
                }
            }
        });
    }

    /**
     * Relays a remote video offer to listeners in a posted task. The call's own state is not
     * changed here.
     */
    protected void onCallRemoteVideoOffer(final AbstractSipCall call) {
        Log.d(String.format("AbstractSipCallsManager onCallRemoteVideoOffer:%s ", call));

        executor().post(new Runnable() {
            @Override
            public void run() {
                for (SipCallsManagerListener l : mListeners) {
                    l.onCallRemoteVideoOffer(call);
                }
            }
        });

    }

    /**
     * Relays DTMF digits sent on a call to listeners in a posted task.
     */
    protected void onCallDTMF(final AbstractSipCall call, final String digits) {
        Log.d(String.format("AbstractSipCallsManager onCallDTFM:%s digits:%s", call, digits));

        executor().post(new Runnable() {
            @Override
            public void run() {
                for (SipCallsManagerListener l : mListeners) {
                    l.onCallDTMF(call, digits);
                }
            }
        });
    }

    /**
     * Synchronous. The argument can be null when the active call is cleared.
     */
    protected void onActiveCallChanged(AbstractSipCall call) {
        Log.d(String.format("AbstractSipCallsManager onActiveCallChanged:%s", call));

        for (SipCallsManagerListener l : mListeners) {
            l.onActiveCallChanged(call);
        }
    }

    /**
     * Called by handleTransferCall only after onTransferCall succeeded.
     */
    protected void onCallTransfered(ISipCall call, SipUri uri) {
        Log.d(String.format("AbstractSipCallsManager onCallTransferred:%s uri:%s",
                call, uri));

        for (SipCallsManagerListener l : mListeners) {
            l.onCallTransfer(call, uri);
        }

    }

    /**
     * Call-to-call variant, also called only after a successful transfer hook.
     */
    protected void onCallTransfered(ISipCall call1, ISipCall call2) {
        Log.d(String.format("AbstractSipCallsManager onCallTransferred:%s call2:%s",
                call1, call2));
        for (SipCallsManagerListener l : mListeners) {
            l.onCallTransfer(call1, call2);
        }
    }

    /**
     * Synchronous. It runs before the conference is made active and before the list is broadcast.
     */
    protected void onConferenceStart(ConferenceCall conference) {
        Log.d(String.format("AbstractSipCallsManager onConferenceStart:%s", conference));
        for (SipCallsManagerListener l : mListeners) {
            l.onConferenceStart(conference);
        }
    }

    /**
     * Called by handleEndConference while the members are still inside the conference.
     */
    protected void onConferenceEnd(ConferenceCall conference) {
        Log.d(String.format("AbstractSipCallsManager onConferenceEnd:%s", conference));
        for (SipCallsManagerListener l : mListeners) {
            l.onConferenceEnd(conference);
        }
    }

    /**
     * Returns null when a GSM call is in progress or when creation or adding fails, for example
     * from a duplicate URI or a full list. Errors are logged, not raised.
     */
    private AbstractSipCall createOutgoingCall(SipUri uri, boolean isVideo) {

        AbstractSipCall call = null;

        try {
            Log.d(String.format("AbstractSipCallsManager: create call: %s",
                    uri.getUriStringWithScheme()));

            final boolean isNativeGsmCallInProgress = isNativeGsmCallInProgress();

            if (isNativeGsmCallInProgress) {
                Log.w("AbstractSipCallsManager: call create failed, GSM call in progress");
            } else {
                call = createCallAndAdd(uri, ISipCall.Type.OUTGOING, isVideo);
            }
        } catch (Exception e) {
            Log.w("AbstractSipCallsManager: create call error: ", e);
        }
        return call;
    }

    /**
     * Returns the call id given by onMakeCall. A valid id makes the call active in a later task. A
     * thrown exception ends the call and returns the invalid id. An invalid id returned without an
     * exception ends nothing.
     */
    protected int handleMakeCall(final ISipCall call) {

        int result;

        try {
            Log.d(String.format("AbstractSipCallsManager: handleMakeCall: %s",
                    call.getUri().getUriStringWithScheme()));

            result = onMakeCall(call);

            if (result != getInvalidCallId()) {
                mExecutor.post(new Runnable() {
                    @Override
                    public void run() {
                        handleSetActiveCall(call);
                    }
                });
            }
        } catch (Exception e) {
            Log.w("AbstractSipCallsManager make call error: ", e);

            try {
                handleEndCall(call);
            } catch (Exception e1) {
                Log.w("AbstractSipCallsManager end call error: ", e);
            }
            result = getInvalidCallId();
        }
        return result;
    }

    /**
     * Exceptions from the end hook are logged and swallowed, so callers such as close() can end
     * every call in turn.
     */
    protected void handleEndCall(ISipCall call) {
        Log.d("AbstractSipCallsManager handleEndCall: " + call);
        try {
            onEndCall(call);
        } catch (Exception e) {
            Log.w("AbstractSipCallsManager end call error: " + e);
        }
    }

    /**
     * If the accept hook fails, a local ENDED state is queued. In either case the receiver is
     * dropped and all tones for the call stop.
     */
    protected void handleAcceptCall(ISipCall call, boolean allowVideo) {
        Log.d("AbstractSipCallsManager handleAcceptCall: " + call);

        try {
            onAcceptCall(call, allowVideo);
        } catch (Exception e) {
            Log.w("AbstractSipCallsManager handleAcceptCall error: ", e);
            scheduleCallStateChange(call.getId(), new SipCallStateChangeHandler(ISipCall.State.ENDED));
        }
        ISipAudioManager audioManager;
        audioManager = mSipManager.getAudioManager();
        unregisterPowerButtonReceiver();
        audioManager.stopRinging(call);
        audioManager.stopKnocking(call);
        audioManager.stopDialing(call);
    }

    /**
     * Holding is always attempted. Resuming is skipped while a GSM call is active. If the hook
     * fails, the call is ended, and errors from ending are ignored.
     */
    protected void handleSetCallHold(ISipCall call, boolean hold) {
        Log.d(String.format("AbstractSipCallsManager - handleSetCallHold hold: %b call: %s",
                hold, call));
        if (hold == false && isNativeGsmCallInProgress()) {
            Log.w("AbstractSipCallsManager Unholding calls while gsm call is in progress is blocked!");
        } else {
            try {
                onSetCallHold(call, hold);
            } catch (Exception e) {
                try {
                    handleEndCall(call);
                } catch (Exception e1) {
                }
            }
        }
    }

    /**
     * Skips the hook when record is false and a GSM call is active; otherwise it runs. A failure
     * ends the call, and errors from ending are ignored.
     */
    protected void handleSetCallRecord(ISipCall call, boolean record) {
        Log.d(String.format("AbstractSipCallsManager - handleSetCallHold hold: %b call: %s",
                record, call));
        if (record == false && isNativeGsmCallInProgress()) {
            Log.w("AbstractSipCallsManager recording calls while gsm call is in progress is blocked!");
        } else {
            try {
                onSetCallRecord(call, record);
            } catch (Exception e) {
                try {
                    handleEndCall(call);
                } catch (Exception e1) {
                }
            }
        }
    }

    private boolean isNativeGsmCallInProgress() {
        // Anything other than CALL_STATE_IDLE counts as busy, so both ringing and off-hook GSM
        // states block.
        return getGsmCallState() != TelephonyManager.CALL_STATE_IDLE;
    }

    protected void handleSendDTMF(ISipCall call, String digits) {
        Log.d(String.format("AbstractSipCallsManager - handleSendDTFM digits: %s call: %s",
                digits, call));
        try {
            onSendDTMF(call, digits);
        } catch (Exception e) {
            Log.w("AbstractSipCallsManager send dtmf error: ", e);
        }
    }

    /**
     * If toggling fails, the call is ended. If ending also throws SipCallException, a local ENDED
     * state is queued instead.
     */
    protected void handleToggleCallVideoStream(ISipCall call) {
        Log.d(String.format("AbstractSipCallsManager - handleSetCallVideo call: %s", call));
        try {
            onToggleCallVideoStream(call);
        } catch (Exception e) {
            Log.w("AbstractSipCallsManager set video error: ", e);
            try {
                onEndCall(call);
            } catch (ISipCall.SipCallException e1) {
                scheduleCallStateChange(call.getId(), new SipCallStateChangeHandler(ISipCall.State.ENDED));
            }
        }

    }

    protected void handleTransferCall(ISipCall call, SipUri uri) {
        Log.d(String.format("AbstractSipCallsManager - handleTransferCall uri: %s call: %s",
                uri, call));

        // Listeners hear of the transfer only if onTransferCall returns without throwing. Errors
        // are logged.
        executor().checkIfMainHandlerThread("handleTransferCall");

        try {
            onTransferCall(call, uri);
            onCallTransfered(call, uri);
        } catch (Exception e) {
            Log.w("AbstractSipCallsManager transfer call error: ", e);
        }

    }

    protected void handleTransferCall(ISipCall call1, ISipCall call2) {
        Log.d(String.format("AbstractSipCallsManager - handleTransferCall call1: %s call2: %s",
                call1, call2));

        // Same rule as the URI variant: a notification follows only a successful hook.
        executor().checkIfMainHandlerThread("handleTransferCall");
        try {
            onTransferCall(call1, call2);
            onCallTransfered(call1, call2);
        } catch (Exception e) {
            Log.w("AbstractSipCallsManager transfer call error: ", e);
        }
    }

    /**
     * Follows the GSM state with the active call. When a GSM call is active the call is held, and
     * when the phone returns to idle it is resumed. Nothing happens without an active call.
     */
    protected void scheduleGsmCallStateChange() {
        try {
            mExecutor.post(new Runnable() {
                @Override
                public void run() {
                    ISipCall activeCall = getActiveCall();
                    if (activeCall != null) {
                        boolean gsmCallInProgress = isNativeGsmCallInProgress();
                        Log.w(String.format(
                                "SipCallsManager - phone state changed - gsm call in progress: %b",
                                gsmCallInProgress));
                        try {
                            // The GSM flag doubles as the hold value, so idle means resume, which
                            // handleSetCallHold allows because no GSM call is then active.
                            handleSetCallHold(activeCall, gsmCallInProgress);
                        } catch (Exception e) {
                            Log.w("AbstractSipCallsManager error while setCallHold: " + activeCall);
                        }
                    }
                }
            });
        } catch (Exception e) {
            Log.w("AbstractSipCallsManager notifyGsmCallStateChange error: ", e);
        }
    }

    @Override
    public void scheduleIncomingCall(final AbstractSipCall incomingCall)
            throws SipCallsManagerException {
        try {
            executor().post(new Runnable() {
                @Override
                public void run() {
                    Log.d("AbstractSipCallsManager scheduling handle of incoming call: " + String.valueOf(incomingCall));
                    // Calls are rejected during a GSM call or when they come from the profile's
                    // own URI. Otherwise the call is added, made active, broadcast, and then rung
                    // or knocked. A call that addCall refuses, as a duplicate or over the limit,
                    // is rejected.
                    if (isNativeGsmCallInProgress()) {
                        Log.w("AbstractSipCallsManager - incoming call: GSM call in progress... rejecting");
                        onRejectCall(incomingCall);
                    } else if (isMyUri(incomingCall.getUri())) {
                        Log.w("AbstractSipCallsManager - incoming call: call on own uri... rejecting");
                        onRejectCall(incomingCall);
                    } else {
                        // A replacing call first ends any listed call with the same user part,
                        // both locally through handleEndedCall and through the executor.
                        if (incomingCall.canReplaceExistingCall()) {
                            ISipCall existingCall;
                            existingCall = getCallByUser(incomingCall.getUri());
                            Log.w("AbstractSipCallsManager incoming call canReplaceExisting:true existing: " + existingCall);
                            if (existingCall != null) {
                                handleEndedCall((AbstractSipCall) existingCall);
                                executor().endCall(existingCall);
                            }
                        }
                        try {
                            addCall(incomingCall);
                            // The listener is attached only after a successful add, so a rejected
                            // call never reports to this manager.
                            incomingCall.setListener(mCallListener);
                        } catch (SipCallsManagerException e) {
                            Log.w("AbstractSipCallsManager - incoming call could not be added... rejecting: ", e);
                            onRejectCall(incomingCall);
                            return;
                        }
                        // The new incoming call becomes active at once, which holds every other
                        // top-level entry.
                        handleSetActiveCall(incomingCall);
                        notifyOnCallsChanged();
                        onIncomingCall(incomingCall);
                    }
                }
            });
        } catch (Exception e) {
            throw new SipCallsManagerException();
        }
    }

    /**
     * Compares with equals() against the SIP URI of the current profile, read at each call.
     */
    private boolean isMyUri(Uri uri) {
        Uri myUri = VippieApplication.getSipManager().getSipProfile().getSipUri();
        return uri.equals(myUri);
    }

    @Override
    public void requestCalls(final SipCallsManagerListener listener) throws SipCallsManagerException {
        try {
            executor().post(new Runnable() {
                @Override
                public void run() {
                    notifyOnCallsChanged(listener);
                }
            });
        } catch (Exception e) {
            throw new SipCallsManagerException(e);
        }
    }

    /*
     * Note: Please note that the notifyCallsChanged() must be invoked from Android's main
     * handler thread!
     */
    protected void notifyOnCallsChanged() {
        Log.d("AbstractSipCallsManager notifying that calls have changed");

        // Listeners get an array copy of the list, so later list changes do not affect what they
        // hold. The active entry may be a conference.
        executor().checkIfMainHandlerThread("notifyOnCallsChanged");

        ISipCall[] calls;
        calls = new ISipCall[mCalls.size()];
        mCalls.toArray(calls);

        for (SipCallsManagerListener l : mListeners) {
            l.onCalls(calls, mActiveCall);
        }
    }

    /*
     * Note: Please note that the notifyCallsChanged() must be invoked from Android's main
     * handler thread!
     */
    private void notifyOnCallsChanged(SipCallsManagerListener listener) {
        executor().checkIfMainHandlerThread("notifyOnCallsChanged");

        ISipCall[] calls;

        calls = new ISipCall[mCalls.size()];
        mCalls.toArray(calls);
        listener.onCalls(calls, mActiveCall);
    }

    /**
     * Conference members are searched by their own ids, but a conference entry is never matched by
     * its own id. For example, id 7 belonging to a member of a conference returns that member. No
     * thread check is made here.
     */
    protected ISipCall getCallById(int callId) {
        ISipCall call;

        call = null;
        for (AbstractSipCall c : getCalls()) {
            if (c instanceof ConferenceCall) {
                ConferenceCall conference;
                conference = (ConferenceCall) c;
                final int n = conference.getCallsCount();
                for (int i = 0; i < n; i++) {
                    call = conference.getCall(i);
                    if (call.getId() == callId) {
                        return call;
                    }
                }
            } else {
                if (c.getId() == callId) {
                    call = c;
                    return call;
                }
            }
        }

        return null;
    }

    /**
     * The id is resolved when the task runs, so a call removed in the meantime only logs a
     * warning. Listeners are notified in both cases.
     */
    protected void scheduleCallStateChange(final int callId,
            final ISipCallStateChangeHandler handler) {
        executor().post(new Runnable() {
            @Override
            public void run() {
                ISipCall call;

                call = getCallById(callId);

                if (call != null) {
                    try {
                        handler.handleStateChange(call);
                    } catch (Exception e) {
                        Log.e(String.format(
                                "AbstractSipCallsManager call state change handling error:%s handler:%s",
                                e, handler));
                    }
                } else {
                    Log.w(String.format(
                            "AbstractSipCallsManager call state change handling error: call with id:%d not found",
                            callId));
                }

                notifyOnCallsChanged();
            }

        });
    }

    /**
     * Only onRegistrationResult does anything; the other callbacks are empty.
     */
    private class InnerSipManagerListener implements ISipManager.SipManagerListener {

        @Override
        public void onOpen(ISipManager sipManager) {
        }

        @Override
        public void onReady(ISipManager sipManger) {
        }

        @Override
        public void onClose(ISipManager sipManager) {
        }

        @Override
        public void onRegistrationStarted(ISipManager sipManager) {
        }

        @Override
        public void onRegistrationResult(ISipManager sipManager, int status, int statusCode,
                String[] statusText) {
            // A zero status with a non-zero status code is treated as lost registration, and every
            // listed call is ended.
            if (status == 0 && statusCode != 0) {
                Log.d("AbstractSipCallsManager registration lost - ending all calls...");

                try {
                    mExecutor.post(new Runnable() {
                        @Override
                        public void run() {
                            ISipCall[] calls;

                            // A snapshot is used because ending may change mCalls. Each endCall
                            // posts its own task, so the actual ending happens in later tasks.
                            calls = new ISipCall[mCalls.size()];
                            mCalls.toArray(calls);
                            for (ISipCall call : calls) {
                                try {
                                    endCall(call);
                                } catch (Exception e) {
                                    Log.w("AbstractSipCallsManager error ending call: " + call);
                                }
                            }
                        }
                    });
                } catch (Exception e) {
                    Log.w("AbstractSipCallsManager error while shceduling all calls end");
                }
            }
        }
    }

    /**
     * Attached to calls in createCallAndAdd, in scheduleIncomingCall and to each new conference.
     * It is detached when a conference ends.
     */
    private AbstractSipCall.SipCallListener mCallListener = new AbstractSipCall.SipCallListener() {

        @Override
        public void onConference(AbstractSipCall call, boolean add) {
        }

        @Override
        public void onStateChanged(AbstractSipCall call, int callState, int callStateCode) {
            final AbstractSipCall theCall = call;
            Log.v(String.format(
                    "AbstractSipCallsManager onStateChanged %s->%s call:%s",
                    AbstractSipCall.getStateDescription(callState),
                    AbstractSipCall.getStateDescription(callStateCode), theCall));
            // The subclass hook runs first. Dispatch then uses the call's current getState(), not
            // the codes passed in.
            AbstractSipCallsManager.this.onStateChanged(theCall, callState, callStateCode);

            // States other than ringing, confirmed and ended cause no notification here.
            switch (theCall.getState()) {
                case ISipCall.State.RINGING:
                    AbstractSipCallsManager.this.onCallRinging(theCall);
                    break;
                case ISipCall.State.CONFIRMED:
                    AbstractSipCallsManager.this.onCallConfirmed(theCall);
                    break;
                case ISipCall.State.ENDED:
                    AbstractSipCallsManager.this.onCallEnded(theCall);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onAudioMediaStateChanged(AbstractSipCall call, int mediaState) {
            AbstractSipCallsManager.this.onCallAudioMediaStateChanged(call, mediaState);

        }

        @Override
        public void onVideoMediaStateChanged(AbstractSipCall call, int videoMediaState) {
            AbstractSipCallsManager.this.onCallVideoMediaStateChanged(call, videoMediaState);

        }

        @Override
        public void onNotifyRemoteVideoOffer(AbstractSipCall call) {
            AbstractSipCallsManager.this.onCallRemoteVideoOffer(call);

        }

        @Override
        public void onMuteChanged(AbstractSipCall call, boolean mute) {
            AbstractSipCallsManager.this.onCallMute(call, mute);
        }

        @Override
        public void onDTMFSend(AbstractSipCall call, String digits) {
            AbstractSipCallsManager.this.onCallDTMF(call, digits);

        }

    };

    /**
     * Forces a call into a fixed state with setState. This class uses it only with ENDED, through
     * scheduleCallStateChange.
     */
    protected static class SipCallStateChangeHandler implements ISipCallStateChangeHandler {
        private int mCallState;

        public SipCallStateChangeHandler(int callState) {
            mCallState = callState;
        }

        @Override
        public void handleStateChange(ISipCall call) {
            Log.v(String.format("AbstractSipCallsManager: handleStateChange call:%s state=%s",
                    call, AbstractSipCall.getStateDescription(mCallState)));

            AbstractSipCall sipCall = (AbstractSipCall) call;
            sipCall.setState(mCallState);
        }
    }

    /**
     * Work that scheduleCallStateChange runs on a call found by id inside a posted task.
     */
    public interface ISipCallStateChangeHandler {
        void handleStateChange(ISipCall call);
    }

    protected abstract void onAcceptCall(ISipCall call, boolean allowVideo)
            throws ISipCall.SipCallException;

    protected abstract void onEndCall(ISipCall call) throws ISipCall.SipCallException;

    /**
     * The returned id is compared with getInvalidCallId() to decide whether the call becomes
     * active.
     */
    protected abstract int onMakeCall(ISipCall call) throws ISipCall.SipCallException;

    protected abstract void onRejectCall(ISipCall call);

    protected abstract void onSendDTMF(ISipCall call, String digits) throws ISipCall.SipCallException;

    protected abstract void onSetCallHold(ISipCall call, boolean hold) throws ISipCall.SipCallException;

    protected abstract void onSetCallRecord(ISipCall call, boolean record) throws ISipCall.SipCallException;

    protected abstract void onToggleCallVideoStream(ISipCall call) throws ISipCall.SipCallException;

    protected abstract void onStateChanged(ISipCall call, int lastState, int newState);

    protected abstract void onTransferCall(ISipCall call, ISipCall callDest) throws ISipCall.SipCallException;

    /**
     * Must not return null, because createCallAndAdd calls setListener on the result.
     */
    protected abstract AbstractSipCall createCall(SipUri uri, int callType,
            boolean allowVideo);

    /**
     * Expected to return a TelephonyManager call-state value, which is compared with
     * CALL_STATE_IDLE.
     */
    protected abstract int getGsmCallState();

    protected abstract int getInvalidCallId();

    /**
     * Limits top-level entries, where a conference counts as one.
     */
    protected abstract int getMaxCallsCount();

    protected abstract void onTransferCall(ISipCall call, SipUri uri) throws ISipCall.SipCallException;
}
