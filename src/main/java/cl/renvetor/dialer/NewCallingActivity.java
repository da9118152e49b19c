/*
 * On each calls update from BaseCallingActivity, forwards the calls to both content views, shows
 * either the active-call view or the calls list, and finishes when no calls remain. The views need
 * the calls and audio managers, so they exist only after onActivitySetup.
 */
package cl.renvetor.dialer;

import android.content.Intent;
import android.os.Handler;

import cl.renvetor.R;
import cl.renvetor.contacts.ContactAvatarRetriever;

import com.jalvatra.sip.ISipCall;

/**
 * Call screen made of two content views: the active call with its controls, and the list of
 * calls with the incoming-call operations.
 */
public class NewCallingActivity extends BaseCallingActivity {

	private ContentViewActiveCall mActiveCallView;
	private ContentViewCallsList mCallsListView;

	@Override
	protected void onInflateViews() {
		setContentView(R.layout.new_calling);
	}

	/** The calls and audio managers are set here, so the views are made after them. */
	@Override
	protected void onActivitySetup() {
		super.onActivitySetup();
		// One avatar retriever is shared by both views.
		ContactAvatarRetriever avatarRetriever = new ContactAvatarRetriever();
		mActiveCallView = new ContentViewActiveCall(this, getCallsManager(), getAudioManager(), avatarRetriever);
		mCallsListView = new ContentViewCallsList(this, getCallsManager(), getAudioManager(), avatarRetriever,
				new Handler());
	}

	@Override
	protected void onCallsUpdated(ISipCall[] calls, ISipCall active) {
		super.onCallsUpdated(calls, active);
		// Both views get the new calls before either is shown or hidden, so the view that appears
		// already holds current data.
		mActiveCallView.onCallsUpdated(calls, active);
		mCallsListView.onCallsUpdated(calls, active);
		// The active call gets its own view; without one the list of calls is shown.
		if (active != null) {
			mCallsListView.onHide();
			mActiveCallView.onShow();
		} else {
			mActiveCallView.onHide();
			mCallsListView.onShow();
		}
		// With no calls left the screen closes.
		if (getCallsCount() == 0) {
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The views are null until onActivitySetup has run, so results arriving before that are
		// not forwarded.
		if (mActiveCallView != null) {
			mActiveCallView.onActivityResult(requestCode, resultCode, data);
			mCallsListView.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onDestroy() {
		// Same guard as in onActivityResult: destroy is forwarded only to views that exist.
		if (mActiveCallView != null) {
			mActiveCallView.onDestroy();
			mCallsListView.onDestroy();
		}
		super.onDestroy();
	}
}
