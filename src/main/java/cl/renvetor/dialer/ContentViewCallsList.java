/*
 * Shows the current SIP calls inside an activity: a dedicated single-call view when there is one
 * call, and a ListView driven by CallsAdapter when there are two or more. Both paths fill their
 * views through ViewUpdater, which sets status text, a display name resolved from contacts, an
 * avatar and one group of action buttons chosen by CallOperationsHolder from the call's state.
 * Button clicks go straight to the calls or audio manager. View lookups are deferred to the first
 * onShow. Updates run on show and on every calls update while visible, and the chosen calls view
 * is animated in on show and out on hide.
 */
package cl.renvetor.dialer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cl.renvetor.R;
import cl.renvetor.contacts.ContactAvatarHolder;
import cl.renvetor.contacts.ContactAvatarRetriever;
import cl.renvetor.contacts.ContactsRepositoryImpl;
import cl.renvetor.ui.AnimationHelper;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.ISipAudioManager;
import com.jalvatra.sip.ISipCall;
import com.jalvatra.sip.ISipCallsManager;
import com.jalvatra.util.Log;

import java.util.ArrayList;

public class ContentViewCallsList extends ContentView {
	/**
	 * Set once by init() and never cleared, so hiding and showing again reuses the views found the
	 * first time.
	 */
	private boolean mInited;
	/**
	 * Whichever of the single-call view or the list update() last showed. It stays null until an
	 * update sees at least one call, and setCallsViewVisible does nothing while it is null.
	 */
	private View mCallsView;
	private View mSingleCall;
	private ListView mCallsList;
	private CallsAdapter mCallsAdapter;
	private SingleCallViewUpdater mSingleCallViewUpdater;
	private cl.renvetor.dialer.widget.IncomingCallOperations mIncomingCallOperations;
	private Activity mActivity;

	private ContactAvatarRetriever mAvatarRetriever;
	private Handler mMainThreadHandler;

	private static final int ERROR_400 = 400;
	private static final int ERROR_403 = 403;
	private static final int ERROR_404 = 404;
	private static final int ERROR_408 = 408;
	private static final int ERROR_480 = 480;
	private static final int ERROR_484 = 484;
	private static final int ERROR_486 = 486;
	private static final int ERROR_500 = 500;
	private static final int ERROR_603 = 603;

	/**
	 * Caches the row's child views and its button groups so each view is looked up once per row
	 * view. ViewUpdater fills the fields lazily on first use.
	 */
	private static class ViewHolder {
		public TextView callUri;
		public TextView callState;
		public ImageView callAvatar;
		public CallOperationsHolder operationsHolder;
	}

	/**
	 * Drives the single-call view. It keeps one ViewHolder for the life of this object because
	 * that view is never swapped.
	 */
	private class SingleCallViewUpdater extends ViewUpdater {
		private ViewHolder mViewHolder;

		public SingleCallViewUpdater(final Context context, final ISipCallsManager callsManager, final ISipAudioManager audioManager) {
			super(context, callsManager, audioManager, null);
			mViewHolder = new ViewHolder();
		}

		public void update(ISipCall call, View view) {
			super.updateView(call, view, mViewHolder);
		}

		/**
		 * The base class receives no avatar holder here, so this override skips the holder lookup
		 * and loads straight into the avatar view through the retriever. Any failure is only
		 * logged.
		 */
		@Override
		protected void onAvatarUpdate(String uri, ViewHolder viewHolder) {
			try {
				mAvatarRetriever.loadAvatar(uri, new UriValidator(uri), viewHolder.callAvatar, mActivity, mMainThreadHandler);
			} catch (Exception e) {
				Log.w("ContentViewCallsList error loading avatar: " + e);
			}
		}
	}

	/**
	 * Passed to the retriever with each single-call avatar load; isUriValid answers true for any
	 * uri.
	 */
	private class UriValidator implements ContactAvatarRetriever.IUriValidator {
		private String mUri;

		public UriValidator(String uri) {
			mUri = uri;
		}

		@Override
		public boolean isUriValid(String uri) {
			return true;
		}
	}

	/**
	 * Fills one call's row or view. Each update step finds its child view on first use and caches
	 * it in the supplied ViewHolder, so a holder must stay tied to a single view.
	 */
	private static class ViewUpdater {
		private ContactAvatarHolder mAvatarHolder;
		private Context mContext;
		private ISipCallsManager mCallsManager;
		private ISipAudioManager mAudioManager;

		public ViewUpdater(final Context context, final ISipCallsManager callsManager, final ISipAudioManager audioManager, final ContactAvatarHolder avatarHolder) {
			mContext = context;
			mAvatarHolder = avatarHolder;
			mCallsManager = callsManager;
			mAudioManager = audioManager;
		}

		/**
		 * Status, name, avatar, then the button groups; each step reads the call afresh, so a
		 * recycled row is fully overwritten.
		 */
		public void updateView(ISipCall call, View convertView, ViewHolder viewHolder) {
			updateCallStatus(call, convertView, viewHolder);
			updateCallUri(call, convertView, viewHolder);
			updateCallAvatar(call, convertView, viewHolder);
			updateCallOperations(call, convertView, viewHolder);
		}

		public void updateCallStatus(ISipCall call, View convertView, ViewHolder viewHolder) {
			if (viewHolder.callState == null) {
				viewHolder.callState = (TextView) convertView.findViewById(R.id.call_status);
			}

			// Handles states 1, 2, 3 and 5 only. Any other state is logged and clears the text, so
			// no earlier status, possibly from another call on a recycled row, stays in place.
			switch (call.getState()) {
			case ISipCall.State.INCOMING:
				viewHolder.callState.setText(R.string.call_state_incoming);
				break;
			case ISipCall.State.DIALING:
				viewHolder.callState.setText(R.string.call_state_dialing);
				break;
			case ISipCall.State.RINGING:
				viewHolder.callState.setText(R.string.call_state_ringing);
				break;
			case ISipCall.State.ENDED:
				// A positive last error selects a code-specific message; zero or a negative value
				// shows the plain disconnected text.
				if (call.getLastError() > 0) {
					handleError(call.getLastError(), viewHolder);
				} else {
					viewHolder.callState.setText(R.string.call_state_disconnected);
				}
				break;
			default:
				Log.w("ContentViewCallsList updateCallStatus: unsupported status: " + call);
				viewHolder.callState.setText("");
				break;
			}
		}

		/**
		 * Only the nine listed codes have their own string; any other positive code, for example
		 * 487, falls to code_default.
		 */
		private void handleError(int error, ViewHolder viewHolder) {
			switch (error) {
			case ERROR_400: viewHolder.callState.setText(R.string.code_400); break;
			case ERROR_403: viewHolder.callState.setText(R.string.code_403); break;
			case ERROR_404: viewHolder.callState.setText(R.string.code_404); break;
			case ERROR_408: viewHolder.callState.setText(R.string.code_408); break;
			case ERROR_480: viewHolder.callState.setText(R.string.code_480); break;
			case ERROR_484: viewHolder.callState.setText(R.string.code_484); break;
			case ERROR_486: viewHolder.callState.setText(R.string.code_486); break;
			case ERROR_500: viewHolder.callState.setText(R.string.code_500); break;
			case ERROR_603: viewHolder.callState.setText(R.string.code_603); break;
			default: viewHolder.callState.setText(R.string.code_default); break;
			}
		}

		public void updateCallUri(ISipCall call, View convertView, ViewHolder viewHolder) {
			if (viewHolder.callUri == null) {
				viewHolder.callUri = (TextView) convertView.findViewById(R.id.call_uri);
			}
			viewHolder.callUri.setText(getName(call));
		}

		/**
		 * The avatar key prefers the uri display name and falls back to the user part. This
		 * differs from getName, which uses the user part for outgoing calls when looking up a
		 * contact.
		 */
		public void updateCallAvatar(ISipCall call, View convertView, ViewHolder viewHolder) {
			if (viewHolder.callAvatar == null) {
				viewHolder.callAvatar = (ImageView) convertView.findViewById(R.id.call_avatar);
			}

			String number = call.getUri().getDisplayName();
			if (number == null) {
				number = call.getUri().getUser();
			}
			onAvatarUpdate(number, viewHolder);
		}

		/**
		 * Resolves the text shown for a call. The contact lookup key is the user part for outgoing
		 * calls and the display name for incoming ones. Without a matching contact it falls back
		 * to the uri display name, then the user part, then an empty string.
		 */
		private String getName(ISipCall call) {
			String user = call.getUri().getUser();
			if (call.isIncoming()) {
				user =  call.getUri().getDisplayName();
			}

			Contact contact = ContactsRepositoryImpl.getInstance().fetch(user, true);
			String name = null;

			// Only a contact with a non-negative id counts as found; otherwise its name is ignored
			// and the uri fallbacks are used.
			if (contact != null && contact.getId() >= 0) {
				name = contact.getDisplayName();
			}

			if (name == null) {
				name = call.getUri().getDisplayName();
				// Incoming fallbacks get a leading "+". For example, display name "4412" becomes
				// "+4412", while "+4412" is left unchanged.
				if (call.isIncoming() && name != null && !name.startsWith("+")) {
					name = "+" + name;
				}
			}

			if (name == null) {
				name = call.getUri().getUser();
				if (call.isIncoming() && name != null && !name.startsWith("+")) {
					name = "+" + name;
				}
			}

			if (name == null) {
				name = "";
			}

			// Runs after the incoming "+" step. An outgoing user "0049123" with no contact becomes
			// "+49123", but an incoming "0049123" was already turned into "+0049123" and no longer
			// starts with "00".
			if (name.startsWith("00")) {
				name = "+" + name.substring(2);
			}

			return name;
		}

		/**
		 * Resets to the placeholder first so a recycled row never keeps the previous call's
		 * avatar. The holder's bitmap replaces it only when one is available.
		 */
		protected void onAvatarUpdate(String uri, ViewHolder viewHolder) {
			viewHolder.callAvatar.setImageResource(R.drawable.calling_unknown_image);
			final Bitmap avatar = mAvatarHolder.getAvatar(uri);
			if (avatar != null) {
				viewHolder.callAvatar.setImageBitmap(avatar);
			}
		}

		/**
		 * The holder is built once per view with that view as parent, then re-evaluated for
		 * whichever call the view shows now.
		 */
		public void updateCallOperations(ISipCall call, View convertView, ViewHolder viewHolder) {
			if (viewHolder.operationsHolder == null) {
				viewHolder.operationsHolder = new CallOperationsHolder(convertView, mCallsManager, mAudioManager);
			}
			viewHolder.operationsHolder.update(call);
		}
	}

	/**
	 * Owns the four button groups of one row or view and shows exactly one of them per update.
	 */
	private static class CallOperationsHolder {
		private final ArrayList<CallOperations> mOperations = new ArrayList<CallOperations>();

		public CallOperationsHolder(View parent, final ISipCallsManager callsManager, final ISipAudioManager audioManager) {
			registerCallOperations(parent, callsManager, audioManager);
		}

		/**
		 * The first matching group in registration order wins. Every other group is hidden
		 * before the chosen one is shown. Several groups look up the same view ids, so the chosen
		 * group's buttons must be made visible last, or hiding another group could hide them
		 * again.
		 */
		public void update(ISipCall call) {
			CallOperations currentOperations = null;
			for (CallOperations operations : mOperations) {
				if (currentOperations == null && operations.supportsCallState(call)) {
					currentOperations = operations;
				} else {
					operations.setVisibility(View.GONE);
				}
			}
			if (currentOperations != null) {
				Log.v("ContentViewCallsList current operations: " + currentOperations);
				currentOperations.setVisibility(View.VISIBLE);
				currentOperations.setCall(call);
			}
		}

		/**
		 * Order sets priority, and the last group accepts every call, so update always finds a
		 * match. The failed-outgoing retry button uses the same view id as the incoming accept
		 * button, and the outgoing and default groups share the end button id.
		 */
		private void registerCallOperations(View parent, final ISipCallsManager callsManager, final ISipAudioManager audioManager) {
			mOperations.add(new IncomingCallOperations(parent, callsManager, audioManager));
			mOperations.add(new OutgoingFailedCallOperations(parent, callsManager, audioManager));
			mOperations.add(new OutgoingCallOperations(parent, callsManager, audioManager));
			mOperations.add(new DefaultCallOperations(parent, callsManager, audioManager));
		}
	}

	/**
	 * One group of buttons for a call state. The subclass finds its views in onInit, decides
	 * applicability in supportsCallState, and wires clicks in onCall.
	 */
	private static abstract class CallOperations {
		private View[] mViews;
		private ISipCallsManager mCallsManager;
		private ISipAudioManager mAudioManager;

		public CallOperations(final ISipCallsManager callsManager, final ISipAudioManager audioManager) {
			mCallsManager = callsManager;
			mAudioManager = audioManager;
		}

		/**
		 * init must precede onCall because onCall uses the button fields that onInit assigns.
		 * Listeners are replaced on each call so they act on the call currently shown.
		 */
		public void setCall(ISipCall call) {
			init();
			onCall(call);
		}

		protected abstract void onCall(ISipCall call);

		public ISipCallsManager getCallsManager() {
			return mCallsManager;
		}

		public ISipAudioManager getAudioManager() {
			return mAudioManager;
		}

		/**
		 * Also triggers the lazy view lookup, so a group that is only ever hidden still resolves
		 * its views once.
		 */
		public void setVisibility(int visibility) {
			init();
			for (View v : mViews) {
				v.setVisibility(visibility);
			}
		}

		private void init() {
			if (mViews == null) {
				mViews = onInit();
			}
		}

		protected abstract View[] onInit();

		protected abstract boolean supportsCallState(ISipCall call);
	}

	/**
	 * Shown for any call that reports itself as an incoming call, with accept, accept-with-video
	 * and reject buttons.
	 */
	private static class IncomingCallOperations extends CallOperations {
		private View mParent;
		private ImageButton mAcceptCall;
		private ImageButton mAcceptCallVideo;
		private ImageButton mRejectCall;

		public IncomingCallOperations(final View parent, final ISipCallsManager callsManager, final ISipAudioManager audioManager) {
			super(callsManager, audioManager);
			mParent = parent;
		}

		@Override
		protected View[] onInit() {
			View parent = mParent;

			mAcceptCall = (ImageButton) parent.findViewById(R.id.call_incoming_accept);
			mAcceptCallVideo = (ImageButton) parent.findViewById(R.id.call_incoming_accept_video);
			mRejectCall = (ImageButton) parent.findViewById(R.id.call_incoming_reject);

			return new View[] { mAcceptCall, mAcceptCallVideo, mRejectCall };
		}

		@Override
		protected boolean supportsCallState(ISipCall call) {
			return call.isIncomingCall();
		}

		@Override
		protected void onCall(final ISipCall call) {
			mAcceptCall.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						getCallsManager().acceptCall(call, false);
					} catch (Exception e) {
						Log.w("ContentViewCallsList error accepting call: " + e);
					}
				}
			});

			// Runs after the holder made the group visible. Without a video request the button
			// becomes INVISIBLE rather than GONE, so it keeps its layout space.
			mAcceptCallVideo.setVisibility(call.isVideoRequested() ? View.VISIBLE : View.INVISIBLE);
			mAcceptCallVideo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						getCallsManager().acceptCall(call, true);
					} catch (Exception e) {
						Log.w("ContentViewCallsList error accepting video call: " + e);
					}
				}
			});

			// Rejecting ends the call through the same endCall used for hanging up.
			mRejectCall.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						getCallsManager().endCall(call);
					} catch (Exception e) {
						Log.w("ContentViewCallsList error accepting call: " + e);
					}
				}
			});
		}
	}

	/**
	 * Chosen for an outgoing call with a positive last error, whatever its state; it offers retry
	 * and close.
	 */
	private static class OutgoingFailedCallOperations extends CallOperations {
		private View mParent;
		private ImageButton mRetryCall;
		private ImageButton mCloseCall;

		public OutgoingFailedCallOperations(final View parent, final ISipCallsManager callsManager, final ISipAudioManager audioManager) {
			super(callsManager, audioManager);
			mParent = parent;
		}

		@Override
		protected View[] onInit() {
			View parent = mParent;

			// Reuses the incoming accept button id as the retry button, so this group and
			// IncomingCallOperations drive the same view.
			mRetryCall = (ImageButton) parent.findViewById(R.id.call_incoming_accept);
			mCloseCall = (ImageButton) parent.findViewById(R.id.call_outgoing_close);

			return new View[] { mRetryCall, mCloseCall };
		}

		@Override
		protected boolean supportsCallState(ISipCall call) {
			return call.isOutgoingCall() && call.getLastError() > 0;
		}

		@Override
		protected void onCall(final ISipCall call) {
			mRetryCall.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// Retry first ends the failed call, then dials the same uri with the same
						// video flag. If endCall throws, the new call is not attempted.
						getCallsManager().endCall(call);
						getCallsManager().makeCall(call.getUri(), call.isVideoRequested());
					} catch (Exception e) {
						Log.w("ContentViewCallsList error retrying call: " + e);
					}
				}
			});
			
			mCloseCall.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						getCallsManager().endCall(call);
					} catch (Exception e) {
						Log.w("ContentViewCallsList error closing call: " + e);
					}
				}
			});
		}
	}
	
	/**
	 * Chosen for outgoing calls that have not ended and carry no positive error, because the
	 * failed group is checked first. It offers mic, speaker and end buttons.
	 */
	private static class OutgoingCallOperations extends CallOperations {
		private View mParent;
		private ImageButton mToggleMic;
		private ImageButton mToggleSpeaker;
		private ImageButton mEndCall;

		public OutgoingCallOperations(final View parent, final ISipCallsManager callsManager, final ISipAudioManager audioManager) {
			super(callsManager, audioManager);
			mParent = parent;
		}

		@Override
		protected View[] onInit() {
			View parent = mParent;

			mToggleMic = (ImageButton) parent.findViewById(R.id.call_outgoing_toggle_mic);
			mToggleSpeaker = (ImageButton) parent.findViewById(R.id.call_outgoing_toggle_speaker);
			mEndCall = (ImageButton) parent.findViewById(R.id.call_outgoing_end);

			// Icons are set from the audio manager's current state when the buttons are first
			// found; after that they change only from the toggle clicks below.
			updateActiveCallMicButton();
			updateActiveCallSpeakerButton();

			return new View[] { mToggleMic, mToggleSpeaker, mEndCall };
		}

		@Override
		protected boolean supportsCallState(ISipCall call) {
			// state 5 is disconnected
			return call.isOutgoingCall() && call.getState() != ISipCall.State.ENDED;
		}

		@Override
		protected void onCall(final ISipCall call) {
			mToggleMic.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						ISipAudioManager audioManager = getAudioManager();
						audioManager.setMicrophoneMute(!audioManager.isMicrophoneMuted());
						updateActiveCallMicButton();
					} catch (Exception e) {
						Log.w("ContentViewCallsList error toggling mic mute: " + e);
					}
				}
			});
			
			mToggleSpeaker.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						ISipAudioManager audioManager = getAudioManager();
						boolean isSpeakerEnabled = audioManager.isSpeakerEnable();
						audioManager.setSpeakerEnable(!isSpeakerEnabled);
						updateActiveCallSpeakerButton();
					} catch (Exception e) {
						Log.w("ContentViewCallsList error toggling speaker: " + e);
					}
				}
			});
			
			mEndCall.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						getCallsManager().endCall(call);
					} catch (Exception e) {
						Log.w("ContentViewCallsList error ending call: " + e);
					}
				}
			});
		}

		/**
		 * Reads the mute state back from the audio manager after a toggle instead of assuming the
		 * click flipped it. Unmuted shows button_calling_toggle_mic_off and muted shows
		 * button_calling_toggle_mic.
		 */
		private void updateActiveCallMicButton() {
			boolean isMicEnabled = getAudioManager().isMicrophoneMuted() == false;
			int resourceId = isMicEnabled ? R.drawable.button_calling_toggle_mic_off : R.drawable.button_calling_toggle_mic;
			mToggleMic.setImageResource(resourceId);
		}

		private void updateActiveCallSpeakerButton() {
			boolean isSpeakerEnabled = getAudioManager().isSpeakerEnable();
			int resourceId = isSpeakerEnabled ? R.drawable.button_calling_toggle_speaker_off : R.drawable.button_calling_toggle_speaker;
			mToggleSpeaker.setImageResource(resourceId);
		}
	}

	/**
	 * Catch-all group, registered last, that only offers ending the call. Example: an outgoing
	 * call that ended with no error matches neither outgoing group and lands here.
	 */
	private static class DefaultCallOperations extends CallOperations {
		private View mParent;
		private ImageButton mEndCall;

		public DefaultCallOperations(final View parent, final ISipCallsManager callsManager, final ISipAudioManager audioManager) {
			super(callsManager, audioManager);
			mParent = parent;
		}

		@Override
		protected View[] onInit() {
			View parent = mParent;

			mEndCall = (ImageButton) parent.findViewById(R.id.call_outgoing_end);

			return new View[] { mEndCall };
		}

		@Override
		protected boolean supportsCallState(ISipCall call) {
			return true;
		}

		@Override
		protected void onCall(final ISipCall call) {
			mEndCall.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						getCallsManager().endCall(call);
					} catch (Exception e) {
						Log.w("ContentViewCallsList error retrying call: " + e);
					}
				}
			});
		}
	}

	/**
	 * Builds the adapter and the single-call updater immediately, but no activity view is looked
	 * up until the first onShow.
	 */
	public ContentViewCallsList(final Activity activity, final ISipCallsManager callsManager, final ISipAudioManager audioManager, final ContactAvatarRetriever avatarRetriever, final Handler mainThreadHandler) {
		mActivity = activity;
		mAvatarRetriever = avatarRetriever;
		mMainThreadHandler = mainThreadHandler;
		mCallsAdapter = new CallsAdapter(activity, callsManager, audioManager, avatarRetriever, activity, mainThreadHandler);
		mSingleCallViewUpdater = new SingleCallViewUpdater(activity, callsManager, audioManager);
	}

	/**
	 * Order matters: init finds the views, update picks mCallsView, and only then can
	 * setCallsViewVisible animate it. On a first show with no calls nothing is animated.
	 */
	@Override
	public void onShow() {
		if (!isVisible()) {
			Log.d("ContentViewCallsList onShow");
			super.onShow();
			init();
			update();
			setCallsViewVisible(true);
		}
	}

	/**
	 * Finds both calls views and the screen-lock incoming operations widget in the activity, and
	 * attaches the adapter to the list.
	 */
	private void init() {
		if (!mInited) {
			mInited = true;
			mSingleCall = mActivity.findViewById(R.id.single_call);
			mCallsList = (ListView) mActivity.findViewById(R.id.calls_list);
			mCallsList.setAdapter(mCallsAdapter);
			mIncomingCallOperations = (cl.renvetor.dialer.widget.IncomingCallOperations) mActivity.findViewById(R.id.active_call_screenlock_incoming_call_operations);
		}
	}

	/**
	 * Only animates the calls view out; the views and mInited stay so the next onShow reuses them.
	 */
	@Override
	public void onHide() {
		if (isVisible()) {
			Log.d("ContentViewCallsList onHide");
			super.onHide();
			setCallsViewVisible(false);
		}
	}

	/**
	 * Skipped before init or while no update has chosen a view. Showing grows from the top to
	 * VISIBLE, and hiding shrinks to the top and ends at GONE.
	 */
	private void setCallsViewVisible(boolean visible) {
		if (inited() && mCallsView != null) {
			int visibility = visible ? View.VISIBLE : View.GONE;
			int animation = visible ? R.anim.grow_from_top : R.anim.shrink_to_top;
			Animation anim = AnimationUtils.loadAnimation(mActivity, animation);
			AnimationHelper.setVisibilityWithAnim(mCallsView, visibility, anim);
		}
	}

	private boolean inited() {
		return mInited;
	}

	/**
	 * super runs first, and update then reads getCalls(). While hidden the refresh is skipped, and
	 * onShow runs it on the next show.
	 */
	@Override
	public void onCallsUpdated(ISipCall[] calls, ISipCall activeCall) {
		super.onCallsUpdated(calls, activeCall);
		if (isVisible()) {
			update();
		}
	}

	/**
	 * More than one call shows the list, and exactly one shows the single view. With no calls both
	 * views and mCallsView keep their last state; only the incoming operations widget is hidden.
	 */
	private void update() {
		ISipCall[] calls = getCalls();
		if (calls.length > 1) {
			mCallsAdapter.setEntries(getCalls());
			mCallsAdapter.notifyDataSetChanged();
			mSingleCall.setVisibility(View.GONE);
			mCallsList.setVisibility(View.VISIBLE);
			mCallsView = mCallsList;
		} else if (calls.length > 0){
			mSingleCall.setVisibility(View.VISIBLE);
			mCallsList.setVisibility(View.GONE);
			mSingleCallViewUpdater.update(calls[0], mSingleCall);
			mCallsView = mSingleCall;
		}
		// Hides the screen-lock incoming operations widget on every update once init has found it.
		if (mIncomingCallOperations != null) {
			mIncomingCallOperations.setVisibility(View.GONE);
		}
	}

	/**
	 * Feeds the list of calls and shares one ViewUpdater across all rows, with a holder that loads
	 * avatars on demand.
	 */
	private static class CallsAdapter extends BaseAdapter {
		private ISipCall[] mCalls;
		private final CallsContactAvatarHolder mAvatarHolder = new CallsContactAvatarHolder();
		private LayoutInflater mInflater;
		private ISipCallsManager mCallsManager;
		private ISipAudioManager mAudioManager;
		private final ViewUpdater mViewUpdater;
		private ContactAvatarRetriever mAvatarRetriever;
		private Activity mActivity;
		private Handler mHandler;

		/**
		 * When the holder asks for a bitmap, onBitmapRequest starts a load through the retriever
		 * with this holder as the target. When onAvatar delivers it, the adapter is notified, so
		 * rows redraw and reach the holder again.
		 */
		private class CallsContactAvatarHolder extends ContactAvatarHolder {
			@Override
			public synchronized void onAvatar(String uri, Bitmap bitmap) {
				super.onAvatar(uri, bitmap);
				notifyDataSetChanged();
			}

			@Override
			protected void onBitmapRequest(String uri) {
				super.onBitmapRequest(uri);
				mAvatarRetriever.loadAvatar(uri, null, this, mActivity, mHandler);
			}
		}

		public CallsAdapter(final Context context, final ISipCallsManager callsManager, final ISipAudioManager audioManager, 
				final ContactAvatarRetriever avatarRetriever, Activity activity, Handler mainThreadHandler) {
			mInflater = LayoutInflater.from(context);
			mCallsManager = callsManager;
			mAudioManager = audioManager;
			mAvatarRetriever = avatarRetriever;
			mActivity = activity;
			mHandler = mainThreadHandler;
			mViewUpdater = new ViewUpdater(context, callsManager, audioManager, mAvatarHolder);
		}

		/**
		 * Stores the array as given; the caller must call notifyDataSetChanged afterwards, as
		 * update() does.
		 */
		public void setEntries(ISipCall[] callsList) {
			mCalls = callsList;
		}

		@Override
		public int getCount() {
			// Zero until setEntries has been called, so an empty list shows before the first
			// multi-call update.
			return mCalls != null ? mCalls.length : 0;
		}

		@Override
		public Object getItem(int position) {
			return mCalls[position];
		}

		/**
		 * Returns 0 for every position, so rows carry no distinct ids.
		 */
		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * A recycled row keeps its tagged ViewHolder and button groups, and they are simply
		 * refilled for the call at this position. A new row is inflated without a parent and
		 * tagged with a fresh holder.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.new_calling_calls_list_entry, null);
				viewHolder = new ViewHolder();
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			ISipCall call = mCalls[position];
			mViewUpdater.updateView(call, convertView, viewHolder);

			return convertView;
		}
	}
}
