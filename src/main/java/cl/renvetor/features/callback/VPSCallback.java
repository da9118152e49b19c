/*
 * Keeps a set of listeners and answers every call with an error message from the resources; since
 * no session is ever opened, the session methods have nothing to do.
 */
package cl.renvetor.features.callback;

import cl.renvetor.R;
import cl.renvetor.VippieApplication;

import com.jalvatra.util.Log;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * {@link ICallbackHandler} for vps. The VPS link of this build (ISiplinkManager) carries no
 * callback command, so a call is refused at once: listeners get onCallError and no session is
 * opened.
 */
public class VPSCallback implements ICallbackHandler {

	/**
	 * Copy-on-write, so listeners may register or unregister from inside a callback while call
	 * iterates; a listener added twice is kept once.
	 */
	private CopyOnWriteArraySet<ICallbackListener> mListeners = new CopyOnWriteArraySet<ICallbackListener>();

	public VPSCallback() {
		Log.d("VPSCallback: <init>");
	}

	@Override
	public void registerListener(ICallbackListener listener) {
		// Null listeners are ignored.
		if (listener != null)
			mListeners.add(listener);
	}

	@Override
	public void unregisterListener(ICallbackListener listener) {
		if (listener != null)
			mListeners.remove(listener);
	}

	@Override
	public boolean isLogedin() {
		// Always false, since no session is ever opened.
		return false;
	}

	@Override
	public void call(String account, String password, String from, String to, int type) {
		Log.d("VPSCallback: call from=" + from + " to=" + to + " type=" + type + " not supported by vps link");
		String msg = VippieApplication.getContext().getString(R.string.callback_message_faild);
		// Every registered listener gets the same error; with none registered, the call has no
		// effect beyond the log line.
		for (ICallbackListener l : mListeners)
			l.onCallError(msg);
	}

	@Override
	public void hangUp() {
	}

	@Override
	public void end() {
	}
}
