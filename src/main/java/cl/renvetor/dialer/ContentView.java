/*
 * Base for a call screen part: it keeps a visibility flag, toggled by onShow and onHide, and the
 * latest call list and active call passed to onCallsUpdated; the other hooks do nothing here.
 */
package cl.renvetor.dialer;

import android.content.Intent;

import com.jalvatra.sip.ISipCall;

public class ContentView {
	
	private ISipCall mActiveCall;
	private boolean mVisible;
	/**
	 * Empty array so getCalls returns a non-null value before the first onCallsUpdated.
	 */
	private ISipCall[] mCalls = new ISipCall[] {};

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
	
	public void onShow() {
		mVisible = true;
	}
	
	public void onHide() {
		mVisible = false;
	}
	
	public void onDestroy() {
	}
	
	public boolean isVisible() {
		return mVisible;
	}
	
	public ISipCall[] getCalls() {
		return mCalls;
	}

	public ISipCall getActiveCall() {
		return mActiveCall;
	}
	
	public void onCallsUpdated(ISipCall[] calls, ISipCall activeCall) {
		mCalls = calls;
		mActiveCall = activeCall;
	}
	
}
