/*
 * Runs call operations off the caller's thread by queuing them on Android loopers, one looper
 * thread per call and one shared main looper. Each public operation finds or creates a CallHandler
 * worker keyed by the call's Uri (or by call id for post), then sends it a Message whose what code
 * picks the matching handle method on mCallsManager. Workers and loopers are created lazily on
 * first use. open must be called first; until then, and after close, lookups return null and
 * operations are silently dropped.
 */
package com.jalvatra.sip;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cl.renvetor.util.LooperCreator;

import com.jalvatra.util.Log;
import com.jalvatra.util.Uri;

import java.util.Iterator;
import java.util.Vector;

/**
 * Executes calls manager operations asynchronously on per call handler threads
 * 
 */
public class AsyncCallsManagerExecutor implements IAsyncCallsManagerExecutor {

	/**
	 * A per call queue handler
	 * 
	 */
	private class CallHandler {
		/**
		 * Message codes dispatched by InnerHandler; boolean arguments travel in arg1 as 1 or 0,
		 * and the call, or a two-element Object[], travels in obj.
		 */
		private static final int MSG_MAKE_CALL = 1;
		private static final int MSG_END_CALL = 2;
		private static final int MSG_ACCEPT_CALL = 3;
		private static final int MSG_CALL_SET_HOLD = 4;
		private static final int MSG_CALL_SET_VIDEO = 5;
		private static final int MSG_CALL_SEND_DTMF = 6;
		private static final int MSG_CALL_TRANSFER = 7;
		private static final int MSG_CALL_TRANSFER_TO_CALL = 8;
		private static final int MSG_CALL_SET_RECORD = 9;

		/**
		 * Lookup keys: uri is matched by requestCallHandler(Uri), id by requestCallHandler(int).
		 */
		public Uri uri;
		public int id;

		private Handler mHandler;

		public CallHandler() {
			// Starts as the manager's invalid id; makeCall replaces it once the manager returns a
			// real id, so later id-based posts can find this worker.
			id = mCallsManager.getInvalidCallId();
		}

		/**
		 * Quitting the looper ends its thread and drops any messages still queued; nulling
		 * mHandler makes the next schedule call start a fresh looper thread.
		 */
		public synchronized void close() {
			if (mHandler != null) {
				mHandler.getLooper().quit();
				mHandler = null;
			}
		}

		/**
		 * Remove pending make call messages for this call
		 */
		public void removePendingMakeCallMessages() {
			Handler handler = requestHandler();
			handler.removeMessages(MSG_MAKE_CALL);
		}

		public void scheduleMakeCall(ISipCall call) {
			Handler handler = requestHandler();
			Message message = handler.obtainMessage(
					MSG_MAKE_CALL, call);
			handler.sendMessage(message);
		}

		/**
		 * Synchronized so that concurrent schedule calls on one worker create at most one looper
		 * thread.
		 */
		private synchronized Handler requestHandler() {
			if (mHandler == null) {
				LooperCreator looperCreator = new LooperCreator();
				mHandler = new InnerHandler(looperCreator.getLooper());
			}
			return mHandler;
		}

		/**
		 * Runs on the worker's looper thread. If the manager throws, any make-call messages still
		 * queued for this worker are removed, so it does not keep dialing; queued messages of
		 * other types are left in place.
		 */
		private void makeCall(Message msg) {
			try {
				ISipCall call = (ISipCall) msg.obj;
				final int id = mCallsManager.handleMakeCall(call);
				// An invalid id is ignored, so a failed dial never overwrites an id that was
				// already recorded.
				if (mCallsManager.getInvalidCallId() != id) {
					this.id = id;
				}
			} catch (Exception e) {
				Log.w("AsyncCallHandler - makeCall: " + e);
				removePendingMakeCallMessages();
			}
		}

		public void scheduleEndCall(ISipCall call) {
			Handler handler = requestHandler();
			Message message = handler.obtainMessage(MSG_END_CALL,
					call);
			handler.sendMessage(message);
		}

		private void endCall(Message msg) {
			try {
				ISipCall call = (ISipCall) msg.obj;
				mCallsManager.handleEndCall(call);
			} catch (Exception e) {
				Log.w("AsyncCallHandler - endCall: " + e);
			}
		}

		public void scheduleAcceptCall(ISipCall call, boolean withVideo) {
			Handler handler = requestHandler();
			// withVideo is encoded as 1 or 0 in arg1 and decoded in acceptCall by comparing it
			// with 1.
			Message message = handler.obtainMessage(
					MSG_ACCEPT_CALL, withVideo ? 1 : 0, 0, call);
			handler.sendMessage(message);
		}

		private void acceptCall(Message msg) {
			try {
				ISipCall call = (ISipCall) msg.obj;
				boolean withVideo = msg.arg1 == 1;
				mCallsManager.handleAcceptCall(call, withVideo);
			} catch (Exception e) {
				Log.w("AsyncCallHandler - acceptCall: " + e);
			}
		}

		public void scheduleSetHold(ISipCall call, boolean onHold) {
			Handler handler = requestHandler();
			Message message = handler.obtainMessage(
					MSG_CALL_SET_HOLD, onHold ? 1 : 0, 0, call);
			handler.sendMessage(message);
		}

		public void scheduleSetRecord(ISipCall call, boolean doRecord) {
			Handler handler = requestHandler();
			Message message = handler.obtainMessage(
					MSG_CALL_SET_RECORD, doRecord ? 1 : 0, 0, call);
			handler.sendMessage(message);
		}

		private void setHold(Message msg) {
			try {
				ISipCall call = (ISipCall) msg.obj;
				boolean onHold = msg.arg1 == 1;
				mCallsManager.handleSetCallHold(call, onHold);
			} catch (Exception e) {
				Log.w("AsyncCallHandler - setCallHold: " + e);
			}
		}

		private void setRecord(Message msg) {
			try {
				ISipCall call = (ISipCall) msg.obj;
				boolean doRecord = msg.arg1 == 1;
				mCallsManager.handleSetCallRecord(call, doRecord);
			} catch (Exception e) {
				Log.w("AsyncCallHandler - setCallHold: " + e);
			}
		}

		public void scheduleToggleVideoStream(ISipCall call) {
			Handler handler = requestHandler();
			Message message = handler.obtainMessage(
					MSG_CALL_SET_VIDEO, call);
			handler.sendMessage(message);
		}

		private void toggleVideo(Message msg) {
			try {
				ISipCall call = (ISipCall) msg.obj;
				mCallsManager.handleToggleCallVideoStream(call);
			} catch (Exception e) {
				Log.w("AsyncCallHandler - setVideo: " + e);
			}
		}

		public void scheduleSendDTMF(ISipCall call, String digits) {
			Handler handler = requestHandler();
			Message message = handler.obtainMessage(
					MSG_CALL_SEND_DTMF, new Object[] { call, digits });
			handler.sendMessage(message);
		}

		private void sendDTMF(Message msg) {
			try {
				Object[] params = (Object[]) msg.obj;
				ISipCall call = (ISipCall) params[0];
				String digits = (String) params[1];
				mCallsManager.handleSendDTMF(call, digits);
			} catch (Exception e) {
				Log.w("AsyncCallHandler - sendDTMF: " + e);
			}
		}

		public void scheduleTransferCall(ISipCall call, SipUri uri) {
			Handler handler = requestHandler();
			Message message = handler.obtainMessage(
					MSG_CALL_TRANSFER, new Object[] { call, uri });
			handler.sendMessage(message);
		}

		private void transferCall(Message msg) {
			try {
				Object[] params = (Object[]) msg.obj;
				ISipCall call = (ISipCall) params[0];
				SipUri uri = (SipUri) params[1];
				mCallsManager.handleTransferCall(call, uri);
			} catch (Exception e) {
				Log.w("AsyncCallHandler - handleTransferCall: " + e);
			}
		}

		private class InnerHandler extends Handler {
			public InnerHandler(Looper looper) {
				super(looper);
			}

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				int what = msg.what;
				switch (what) {
				case MSG_MAKE_CALL:
					makeCall(msg);
					break;
				case MSG_END_CALL:
					endCall(msg);
					break;
				case MSG_ACCEPT_CALL:
					acceptCall(msg);
					break;
				case MSG_CALL_SET_HOLD:
					setHold(msg);
					break;
				case MSG_CALL_SET_RECORD:
					setRecord(msg);
					break;
				case MSG_CALL_SET_VIDEO:
					toggleVideo(msg);
					break;
				case MSG_CALL_SEND_DTMF:
					sendDTMF(msg);
					break;
				case MSG_CALL_TRANSFER:
					transferCall(msg);
					break;
				case MSG_CALL_TRANSFER_TO_CALL:
					transferCallToCall(msg);
					break;
				}
			}
		}

		/**
		 * Posting on the same looper means the runnable runs in order with this worker's queued
		 * call operations.
		 */
		public void schedule(Runnable runnable) {
			Handler handler = requestHandler();
			handler.post(runnable);
		}

		public void scheduleTransferCall(ISipCall call1, ISipCall call2) {
			Handler handler = requestHandler();
			Message message = handler.obtainMessage(
					MSG_CALL_TRANSFER_TO_CALL, new Object[] { call1, call2 });
			handler.sendMessage(message);
		}

		private void transferCallToCall(Message msg) {
			try {
				Object[] params = (Object[]) msg.obj;
				ISipCall call1 = (ISipCall) params[0];
				ISipCall call2 = (ISipCall) params[1];
				mCallsManager.handleTransferCall(call1, call2);
			} catch (Exception e) {
				Log.w("AsyncCallHandler - handleTransferCall: " + e);
			}
		}
	}

	/**
	 * Holds the single main looper used by post(Runnable) and remembers its thread, so
	 * checkIfMainHandlerThread can compare against it.
	 */
	private class CallsManagerHandler {

		private Handler mHandler;
		private Thread mHandlerThread;

		private synchronized Handler requestHandler() {
			if (mHandler == null) {
				LooperCreator looperCreator = new LooperCreator();
				mHandler = new InnerHandler(looperCreator.getLooper());
				// Set only when the looper is first created; before any post(Runnable) call it
				// stays null.
				mHandlerThread = looperCreator.getLooperThread();
			}
			return mHandler;
		}

		/**
		 * After close, the next post(Runnable) lazily creates a new main looper.
		 */
		public synchronized void close() {
			if (mHandler != null) {
				mHandler.getLooper().quit();
				mHandler = null;
			}
		}

		private class InnerHandler extends Handler {
			public InnerHandler(Looper looper) {
				super(looper);
			}

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
			}
		}
	}

	/**
	 * Constructor
	 * 
	 * @param callsManager
	 */
	public AsyncCallsManagerExecutor(AbstractSipCallsManager callsManager) {
		mCallsManager = callsManager;
		mMainHandler = new CallsManagerHandler();
	}

	/**
	 * Checks if the current working thread is the main handler thread
	 * 
	 * @param codePoint
	 */
	@Override
	public void checkIfMainHandlerThread(String codePoint) {

		Thread thread = mMainHandler.mHandlerThread;
		// The main thread exists only after the first post(Runnable), so checks made before that
		// only log a warning.
		if (thread == null) {
			Log.w("AsyncCallsManagerExecutor main handler thread not yet created");
		} else {
			final Thread current = Thread.currentThread();
			if (!current.equals(thread)) {
				Log.e("AsyncCallsManagerExecutor NOT A MAIN HANDLER THREAD code: "
						+ codePoint);
			}
		}
	}

	@Override
	public synchronized void makeCall(ISipCall call) {
		// A null worker means the executor is not open, and the call is dropped without notice.
		CallHandler worker = requestCallHandler(call.getUri());
		if (worker == null) {
			return;
		}
		worker.scheduleMakeCall(call);
	}

	@Override
	public synchronized void endCall(ISipCall call) {
		CallHandler worker = requestCallHandler(call.getUri());
		if (worker == null) {
			return;
		}
		worker.scheduleEndCall(call);
	}

	@Override
	public synchronized void acceptCall(ISipCall call, boolean withVideo) {
		CallHandler worker = requestCallHandler(call.getUri());
		if (worker == null) {
			return;
		}
		worker.scheduleAcceptCall(call, withVideo);
	}

	@Override
	public synchronized void setCallHold(ISipCall call, boolean onHold) {
		CallHandler worker = requestCallHandler(call.getUri());
		if (worker == null) {
			return;
		}
		worker.scheduleSetHold(call, onHold);
	}

	@Override
	public synchronized void setCallRecord(ISipCall call, boolean doRecord) {
		CallHandler worker = requestCallHandler(call.getUri());
		if (worker == null) {
			return;
		}
		worker.scheduleSetRecord(call, doRecord);
	}
	
	@Override
	public synchronized void toggleVideoStream(ISipCall call) {
		CallHandler worker = requestCallHandler(call.getUri());
		if (worker == null) {
			return;
		}
		worker.scheduleToggleVideoStream(call);
	}

	@Override
	public void sendDTMF(ISipCall call, String digits) {
		// This method is not synchronized, but requestCallHandler is, so the worker lookup and
		// creation are still serialized.
		CallHandler worker = requestCallHandler(call.getUri());
		if (worker == null) {
			return;
		}
		worker.scheduleSendDTMF(call, digits);
	}

	@Override
	public void transferCall(ISipCall call, SipUri uri) {
		CallHandler worker = requestCallHandler(call.getUri());
		if (worker == null) {
			return;
		}
		worker.scheduleTransferCall(call, uri);
	}

	@Override
	public void transferCall(ISipCall call1, ISipCall call2) {
		// The transfer is queued on call1's worker, so it runs in order after call1's earlier
		// operations.
		CallHandler worker = requestCallHandler(call1.getUri());
		if (worker == null) {
			return;
		}
		worker.scheduleTransferCall(call1, call2);
	}
	
	@Override
	public synchronized void post(int callId, Runnable runnable) {
		
		// An unknown id gets a new worker with that id and a null uri, so uri lookups never match
		// it.
		CallHandler worker = requestCallHandler(callId);
		if (worker == null) {
			return;
		}
		worker.schedule(runnable);
	}

	/**
	 * Linear scan by uri.equals, so the uri must not be null. For example, two calls to the same
	 * uri share one worker and therefore one ordered queue.
	 */
	private synchronized CallHandler requestCallHandler(Uri uri) {
		
		CallHandler worker = null;
		
		if (mIsOpened) {
			// The explicit lock on the Vector makes the scan-then-add step atomic with respect to
			// close, which iterates and clears the list under the same lock.
			synchronized (mCallHandlers) {
				for (CallHandler w : mCallHandlers) {
					if (uri.equals(w.uri)) {
						worker = w;
						break;
					}
				}
				if (worker == null) {
					worker = new CallHandler();
					worker.uri = uri;
					mCallHandlers.add(worker);
				}
			}
		}
		
		return worker;
	}

	private synchronized CallHandler requestCallHandler(int callId) {
		
		CallHandler worker = null;
		
		if (mIsOpened) {
			synchronized (mCallHandlers) {
				for (CallHandler w : mCallHandlers) {
					if (w.id == callId) {
						worker = w;
						break;
					}
				}
				if (worker == null) {
					worker = new CallHandler();
					worker.id = callId;
					mCallHandlers.add(worker);
				}
			}
		}
		
		return worker;
	}
	
	@Override
	public synchronized void open() {
		// Only sets the flag; no threads start until the first operation is scheduled.
		mIsOpened = true;
	}

	@Override
	public synchronized void close() {
		// Quits the main looper and every worker looper, then clears the list, so that after a
		// later open every lookup builds fresh workers.
		mIsOpened = false;
		mMainHandler.close();
		synchronized (mCallHandlers) {
			Iterator<CallHandler> it = mCallHandlers.iterator();
			while (it.hasNext()) {
				CallHandler handler = it.next();
				handler.close();
			}
			mCallHandlers.clear();
		}
	}
	
	@Override
	public void post(Runnable runnable) {
		
		// Not gated by mIsOpened: this creates the main looper on demand even when the executor is
		// closed.
		mMainHandler.requestHandler().post(runnable);
	}

	private AbstractSipCallsManager mCallsManager;
	/**
	 * Workers live until close; nothing removes a worker when its call ends.
	 */
	private final Vector<CallHandler> mCallHandlers = new Vector<CallHandler>();
	private final CallsManagerHandler mMainHandler;
	/**
	 * Guarded by this object's monitor in open, close and both requestCallHandler methods.
	 */
	private boolean mIsOpened;
}
