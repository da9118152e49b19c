/*
 * setCall stores the call, reloads the avatar only when a different non-null call arrives, and
 * then calls update, which rebuilds the timer from the call's confirm time. The avatar retriever
 * is created lazily and destroyed, together with the stored call, when the view leaves the window.
 */
package cl.renvetor.dialer.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.Chronometer;
import android.widget.ImageView;

import cl.renvetor.R;
import cl.renvetor.contacts.ContactAvatarRetriever;

import com.jalvatra.sip.ISipCall;

/**
 * Calling content for audio calls: the caller's avatar (the conference image for a conference)
 * and the call timer, which runs from the moment the call was confirmed.
 */
public class AudioContent extends CallingContent {

	private ISipCall mCall;

	private ContactAvatarRetriever mAvatarRetriever;

	public AudioContent(Context context) {
		super(context);
	}

	public AudioContent(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AudioContent(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected int getContentLayout() {
		return R.layout.calling_audio_view;
	}

	/**
	 * The avatar is loaded again only when the call changes; the timer follows every update.
	 */
	@Override
	public void setCall(ISipCall call) {
		// Comparing references means that the same call object, updated again, keeps its loaded
		// avatar.
		if (call != null && call != mCall) {
			updateAvatar(call);
		}
		mCall = call;
		update();
	}

	private void updateAvatar(ISipCall call) {
		ImageView image = (ImageView) findViewById(R.id.calling_image);
		if (call.isConferenceCall()) {
			image.setImageResource(R.drawable.calling_conference_image);
		} else {
			// The unknown image stays when the contact has no photo.
			image.setImageResource(R.drawable.calling_unknown_image);
			String user = call.getUri().getDisplayName();
			// The display name is preferred; the user part is used when the URI has none.
			if (user == null) {
				user = call.getUri().getUser();
			}
			if (mAvatarRetriever == null) {
				mAvatarRetriever = new ContactAvatarRetriever();
			}
			// The view's context must be an Activity, since it is cast to one for loadAvatar.
			mAvatarRetriever.loadAvatar(user, null, image, (Activity) getContext(), new Handler());
		}
	}

	@Override
	public void update() {
		Chronometer timer = (Chronometer) findViewById(R.id.calling_timer);
		// Stopped first so each update starts from a known state; a null call leaves the timer
		// stopped.
		timer.stop();
		if (mCall == null) {
			return;
		}
		if (mCall.isConfirmed()) {
			// The confirm time is wall-clock time; the Chronometer base is elapsed realtime.
			timer.setBase(mCall.getConfirmTime() - (System.currentTimeMillis() - SystemClock.elapsedRealtime()));
			timer.start();
		} else {
			// A base equal to now shows 0:00, and it stays there because the timer is not started.
			timer.setBase(SystemClock.elapsedRealtime());
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (mAvatarRetriever != null) {
			mAvatarRetriever.destroy();
			mAvatarRetriever = null;
		}
		// Cleared so that a later setCall with the same call reloads the avatar.
		mCall = null;
	}
}
