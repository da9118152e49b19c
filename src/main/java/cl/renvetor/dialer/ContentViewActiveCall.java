/*
 * Drives the in-call screen of a dialer. The first time it is shown it inflates the active-call
 * layout from a ViewStub, and after that each calls update refreshes the calls strip, caller name,
 * avatar, call timer and toggle buttons from the current active call. Button listeners are bound
 * again on every refresh and pass speaker, mic, hold, record, video, accept and end actions to the
 * calls and audio managers. While confirmed video is active the other controls are hidden, and a
 * tap on the video shows them for three seconds through a delayed Handler message. A popup from
 * the "more" button offers add-call, transfer, dialpad, camera-switch and conference actions, and
 * the dialpad sends each new digit as DTMF.
 */
package cl.renvetor.dialer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cl.renvetor.R;
import cl.renvetor.VippieApplication;
import cl.renvetor.contacts.ContactAvatarRetriever;
import cl.renvetor.contacts.ContactsActivity;
import cl.renvetor.contacts.ContactsRepositoryImpl;
import cl.renvetor.dialer.widget.Dialpad;
import cl.renvetor.dialer.widget.IncomingCallOperations;
import cl.renvetor.dialer.widget.VideoContent;
import cl.renvetor.messages.MessagesActivity;
import cl.renvetor.ui.HorizontalListView;
import cl.renvetor.widget.BetterPopupWindow;

import com.jalvatra.contacts.Contact;
import com.jalvatra.settings.Settings;
import com.jalvatra.sip.ConferenceCall;
import com.jalvatra.sip.ISipAudioManager;
import com.jalvatra.sip.ISipCall;
import com.jalvatra.sip.ISipCallsManager;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class ContentViewActiveCall extends ContentView {
	/**
	 * Request codes for picker sub-activities. finishAllSubactivities closes both when the view
	 * hides, is destroyed or the active call changes, but onActivityResult acts only on the
	 * transfer code.
	 */
	private static final int REQUEST_CODE_PICK_CONTACT_TO_ADD = 99998;
	private static final int REQUEST_CODE_PICK_CONTACT_TO_TRANSFER = 99999;
	private Activity mActivity;
	/**
	 * Set once by init. It guards the one-time ViewStub inflation, and inited() checks it so that
	 * visibility helpers do nothing before the view fields exist.
	 */
	private boolean mInited;
	private HorizontalListView mCallsList;
	private ImageView mActiveCallAvatar;
	private RelativeLayout mActiveCallAvatarContainer;
	private View mActiveCallInfoPanel;
	private TextView mActiveCallUriTextView;
	private Chronometer mActiveCallTime;
	private View mCallOperationsPanel;
	private ImageView mBackground;

	private ImageButton mEndCallButton;
	private ImageButton mAcceptCallButton;
	private ImageButton mAcceptVideoCallButton;
	private ImageButton mToggleSpeakerButton;
	private ImageButton mToggleMicButton;
	private ImageButton mHoldCallButton;

	private ImageButton mChatButton;
	private ImageButton mSendAttachmentButton;
	private ImageButton mEnableVideoButton;
	private ImageButton mRecordButton;
	private ImageButton mMoreButton;
	private View mBottomBar;
	/**
	 * The active call from the last onCallsUpdated. It is kept so the next update can tell whether
	 * the active call changed, and the transfer option stores it for the calling activity.
	 */
	private ISipCall mActiveCall;
	private ISipCallsManager mCallsManager;
	private ISipAudioManager mAudioManager;

	private ContactAvatarRetriever mAvatarRetriever;
	private VideoContent mVideoContent;
	private ContentViewActiveCallCallsAdapter mCallsAdapter;
	/**
	 * A no-argument Handler binds to the Looper of the thread that constructs this view, so the
	 * delayed visibility changes run on that thread.
	 */
	private ActiveCallViewHandler mHandler = new ActiveCallViewHandler();

	private DialpadListener mDialpadListener = new DialpadListener();
	private ImageButton mHideDialpad;

	private Dialpad mDialpad;
	private boolean mStartedInScreenLock;
	private ActiveCallOptionsPopupWindow mMorePopup;
	private IncomingCallOperations mIncomingCallOperations;
	private ImageButton mDialpadButton;
	private ImageButton mCotactsButton;

	/**
	 * Only the managers and the calls adapter are set up here; no views are looked up until init
	 * runs from the first onShow.
	 */
	public ContentViewActiveCall(Activity activity,
			ISipCallsManager callsManager, ISipAudioManager audioManager,
			ContactAvatarRetriever avatarRetriever) {
		mActivity = activity;
		mAvatarRetriever = avatarRetriever;
		mCallsAdapter = new ContentViewActiveCallCallsAdapter(activity,
				callsManager, audioManager, avatarRetriever, mActivity,
				mHandler);
		mCallsManager = callsManager;
		mAudioManager = audioManager;
	}

	@Override
	public void onShow() {
		// The visibility guard makes repeated onShow calls no-ops. init must come before update
		// because update writes to the views that init looks up.
		if (!isVisible()) {
			Log.d("ContentViewActiveCall onShow");
			super.onShow();
			init();
			update();
			showViews(true);
		}
	}

	/**
	 * Resets the screen to a known state. It cancels any pending auto-hide, shows all controls and
	 * the background, and then lets the video and incoming-call rules hide some of them again.
	 */
	private void showViews(boolean useAnimations) {
		Log.v("ContentViewActiveCall updateVisibleViews onShow:"
				+ useAnimations);
		mHandler.unscheduleViewsVisibilityChange();
		setViewsVisible(true);
		setBackgroundVisible(true);

		boolean needHideViews = isVideoEnabledForActiveCall();

		// When video is active this hides the controls that were just shown (controlViews is
		// false). Otherwise it only hides the video surface and leaves the controls alone.
		setVideoContentVisible(needHideViews, false);
		// Video turns speakerphone on if it is off, and the speaker icon is refreshed so it
		// matches the new audio route.
		if (needHideViews && !mAudioManager.isSpeakerEnable()) {
			mAudioManager.setSpeakerEnable(true);
			updateSpeakerButton();
		}

		ISipCall activeCall = getActiveCall();
		if (activeCall != null) {
			// This runs after the generic visibility pass so that the incoming-call layout can
			// override it, for example by hiding the end button.
			showAnswerCallButtonsIfIncomingCall(activeCall);
		}
		// Animations run only on the first show from onShow and never while video fills the
		// screen; call updates pass false.
		if (useAnimations) {
			if (!needHideViews) {
				startShowAnimation();
			}
		}
	}

	/**
	 * True only for an answered (confirmed) active call with video running, so a ringing video
	 * call still shows the normal controls.
	 */
	private boolean isVideoEnabledForActiveCall() {
		ISipCall active = getActiveCall();
		return (active != null && active.isConfirmed() && active
				.isVideoActive());
	}

	private void init() {
		if (!mInited) {
			mInited = true;

			ViewStub vs = (ViewStub) mActivity
					.findViewById(R.id.active_call_stub);
			// A ViewStub can be inflated only once, which is why the mInited flag makes this whole
			// block run a single time.
			vs.inflate();
			mCallsList = (HorizontalListView) mActivity
					.findViewById(R.id.top_calls_list);
			mCallsList.setAdapter(mCallsAdapter);
			mCallsList.setOnItemClickListener(mCallClickListener);
			mActiveCallInfoPanel = mActivity
					.findViewById(R.id.active_call_info_panel);
			mActiveCallAvatar = (ImageView) mActivity
					.findViewById(R.id.active_call_avatar);
			mActiveCallAvatarContainer = (RelativeLayout) mActivity
					.findViewById(R.id.active_call_avatar_container);
			mActiveCallUriTextView = (TextView) mActivity
					.findViewById(R.id.active_call_uri);
			mActiveCallTime = (Chronometer) mActivity
					.findViewById(R.id.active_call_time);
			mCallOperationsPanel = mActivity
					.findViewById(R.id.active_call_operations);
			mToggleSpeakerButton = (ImageButton) mActivity
					.findViewById(R.id.active_call_toggle_speaker);
			mToggleMicButton = (ImageButton) mActivity
					.findViewById(R.id.active_call_toggle_mic);
			mHoldCallButton = (ImageButton) mActivity
					.findViewById(R.id.active_call_toggle_hold);

			mRecordButton = (ImageButton) mActivity
					.findViewById(R.id.active_call_record_off);
			mChatButton = (ImageButton) mActivity
					.findViewById(R.id.active_call_chat);

			mEnableVideoButton = (ImageButton) mActivity
					.findViewById(R.id.active_call_enable_video);
			mMoreButton = (ImageButton) mActivity
					.findViewById(R.id.active_call_more);

			mBottomBar = mActivity.findViewById(R.id.active_call_bottom_panel);

			mDialpadButton = (ImageButton) mActivity
					.findViewById(R.id.active_call_toggle_dialpad);

			mCotactsButton = (ImageButton) mActivity
					.findViewById(R.id.active_call_toggle_contacts_list);

			mVideoContent = (VideoContent) mActivity
					.findViewById(R.id.active_call_video_content);
			// A tap on the video cancels any pending hide, shows the controls and schedules hiding
			// after 3000 ms. Each new tap therefore restarts the three-second window instead of
			// adding a second pending hide.
			mVideoContent.setListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					mHandler.unscheduleViewsVisibilityChange();
					setViewsVisible(true);
					mHandler.scheduleViewsVisibilityChange(false,
							TimeUnit.SECONDS.toMillis(3));
				}
			});
			mBackground = (ImageView) mActivity
					.findViewById(R.id.active_call_background);

			mEndCallButton = (ImageButton) mActivity
					.findViewById(R.id.active_call_end);
			mAcceptCallButton = (ImageButton) mActivity
					.findViewById(R.id.active_call_accept);
			// Both accept buttons start hidden, and showAnswerCallButtonsIfIncomingCall decides
			// later whether answer controls appear.
			mAcceptCallButton.setVisibility(View.INVISIBLE);
			mAcceptVideoCallButton = (ImageButton) mActivity
					.findViewById(R.id.active_call_accept_video);
			mAcceptVideoCallButton.setVisibility(View.INVISIBLE);
			mIncomingCallOperations = (IncomingCallOperations) mActivity
					.findViewById(R.id.active_call_screenlock_incoming_call_operations);
			mIncomingCallOperations.setVisibility(View.INVISIBLE);
			mDialpad = (Dialpad) mActivity.findViewById(R.id.calling_dialpad);
			// The calling dialpad accepts digits only, and its listener forwards each one as DTMF
			// to the active call.
			mDialpad.setOnlyDigits(true);
			mDialpad.setListener(mDialpadListener);
			mDialpad.setUpCallingDialpad();
		}
	}

	/**
	 * This reads mDialpad, which stays null until init has run.
	 */
	public boolean isDialpadVisible() {
		return mDialpad.getVisibility() == View.VISIBLE;
	}

	private class DialpadListener implements Dialpad.DialpadListener {

		@Override
		public void onVoiceMail() {

		}

		@Override
		public void onHideDialpad() {
			dialpad(false);
		}

		@Override
		public void onNumberChanged(String number, int action) {

			// Only action 0 sends a tone; any other action is ignored. The number must be
			// non-empty here, because the substring takes its final character.
			if (action == 0) {
				try {
					// Example: for "12#" the length is 3, so substring(2, 3) sends "#". The catch
					// covers only calls-manager exceptions.
					int length = number.length();
					// send the last entered digit as DTMF
					mCallsManager.sendDTMF(getActiveCall(),
							number.substring(length - 1, length));
				} catch (ISipCallsManager.SipCallsManagerException e) {
					Log.e(e);
				}
			}

		}
	}

	/**
	 * Makes the tapped call in the top strip the active call. Any failure, including a failed cast
	 * of the item, is logged and the selection is left unchanged.
	 */
	private class CallClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parentView, View view,
				int position, long id) {
			try {
				ISipCall call = (ISipCall) parentView
						.getItemAtPosition(position);
				Log.d("ContentViewActiveCall setting active call: " + call);
				mCallsManager.setActiveCall(call);
			} catch (Exception e) {
				Log.w("ContentViewActiveCall set active call error: " + e);
			}
		}
	}

	private AdapterView.OnItemClickListener mCallClickListener = new CallClickListener();

	/**
	 * Binds every button again on each update. The end and accept actions capture the call passed
	 * in, while hold, chat, video and record look up getActiveCall() at the moment of the click.
	 */
	private void updateActiveCall(final ISipCall call) {
		if (!inited()) {
			return;
		}
		mDialpadButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialpad(true);
			}
		});
		mEndCallButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				endCall(call);
			}
		});
		mAcceptCallButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				acceptCall(call, false);
			}
		});
		mAcceptVideoCallButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				acceptCall(call, true);
			}
		});
		// Maps the incoming-call widget's operation ids to accepting with audio, accepting with
		// video, or rejecting the captured call.
		mIncomingCallOperations
				.setCallOperationSelectListener(new IncomingCallOperations.ICallOperationSelectListener() {

					@Override
					public void onCallOperationSelectListener(
							View callOperation) {
						switch (callOperation.getId()) {
						case R.id.call_operation_answer_audio:
							acceptCall(call, false);
							break;
						case R.id.call_operation_answer_video:
							acceptCall(call, true);
							break;
						case R.id.call_operation_reject:
							endCall(call);
							break;
						}
					}
				});
		// Video answer operation should be visible only if call is video
		boolean isVideoCall = call.isVideoRequested();
		Log.v("ContentViewActiveCall isVideoCall: " + isVideoCall);
		// The answer-video option and the answering arrows are shown only when the caller
		// requested video.
		mIncomingCallOperations.setOperationVisible(
				R.id.call_operation_answer_video, isVideoCall);
		mIncomingCallOperations.setCallOperationsVisible();
		mIncomingCallOperations.setAnsweringArrowsVisible(isVideoCall);
		mToggleSpeakerButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isSpeakerEnabled = mAudioManager.isSpeakerEnable();
				mAudioManager.setSpeakerEnable(!isSpeakerEnabled);
				updateSpeakerButton();
			}
		});
		mToggleMicButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Inverts the current mute state, so a muted mic is unmuted, and then refreshes
				// the icon.
				boolean muteMic = mAudioManager.isMicrophoneMuted() ? false
						: true;
				mAudioManager.setMicrophoneMute(muteMic);
				updateMicButton();
			}
		});
		mHoldCallButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Asks for the opposite of the current local hold state. The hold icon is not
				// refreshed here; it changes on the next update through updateHoldButton.
				ISipCall activeCall = getActiveCall();
				boolean isHeld = activeCall.isLocalHeld();
				try {
					mCallsManager.setCallHold(activeCall, !isHeld);
				} catch (Exception e) {
					Log.w("ContentViewActiveCall error call hold: " + e);
				}
			}
		});

		mChatButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(mActivity, MessagesActivity.class);
				// Opens the messages screen for the active call's remote address, passed as a
				// string extra.
				i.putExtra("EXTRA_ADDRESS",
						getActiveCall().getUri().toString());
				mActivity.startActivity(i);
			}
		});
		mEnableVideoButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					mCallsManager.toggleVideoStream(getActiveCall());
				} catch (Exception e) {
					Log.w("ContentViewActiveCall error enabling video: " + e);
				}
			}
		});
		mMoreButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Only one popup is open at a time. The dismiss listener clears the field, so the
				// next tap builds a new popup.
				if (mMorePopup == null) {
					mMorePopup = new ActiveCallOptionsPopupWindow(mMoreButton);
					mMorePopup
							.setOnDismissListener(new PopupWindow.OnDismissListener() {
								@Override
								public void onDismiss() {
									mMorePopup = null;
								}
							});
					int x = -mMoreButton.getMeasuredWidth() / 2;
					int y = -mMoreButton.getMeasuredHeight() / 2;
					// The popup is offset upward by half the button height, with no horizontal
					// offset.
					mMorePopup.showLikeQuickAction(0, y);
				}
			}
		});
		
		mCotactsButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mActivity, ContactsActivity.class);
				// This extra tells the contacts screen that it was opened during a call.
				intent.putExtra("from_calling_activity", true);
				mActivity.startActivity(intent);
			}
		});
		
		mRecordButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Requests the recording toggle and then redraws the icon from the call's current
				// isRecording state.
				recordCall();
				updateRecordButton();
			}
		});
	}
 
	/**
	 * Failures are only logged, so a rejected accept leaves the screen as it was until the next
	 * calls update.
	 */
	private void acceptCall(ISipCall call, boolean video) {
		try {
			mCallsManager.acceptCall(call, video);
		} catch (Exception e) {
			Log.e(String
					.format("ContentViewActiveCall error accepting active call (video:%b) - e:%s",
							video, e));
		}
	}

	private void endCall(ISipCall call) {
		try {
			mCallsManager.endCall(call);
		} catch (Exception e) {
			Log.w("ContentViewActiveCall error ending active call: " + e);
		}
	}
	
	/**
	 * Flips recording on the active call. It does nothing when there is no active call, and errors
	 * from the manager are logged.
	 */
	private void recordCall() {
		final ISipCall activeCall = getActiveCall();
		if (activeCall != null) {
			if (activeCall.isRecording()) {
				try {
					mCallsManager.setCallRecord(activeCall, false);
				} catch (Exception e) {
					Log.w("ContentViewActiveCall error call hold: " + e);
				}
			} else {
				try {
					mCallsManager.setCallRecord(activeCall, true);
				} catch (Exception e) {
					Log.w("ContentViewActiveCall error call hold: " + e);
				}
			}
		}
	}

	/**
	 * Dismissing fires the listener set in the more button, which resets mMorePopup to null.
	 */
	private void hideActiveCallOptionsPopup() {
		if (mMorePopup != null) {
			mMorePopup.dismiss();
		}
	}

	/**
	 * Refreshes the open popup's options so they match the latest call state.
	 */
	private void updateActiveCallOptions() {
		if (mMorePopup != null) {
			mMorePopup.update();
		}
	}

	/**
	 * Uses the "_off" drawable while the speaker is on and the plain drawable while it is off; the
	 * mic and hold buttons follow the same pattern.
	 */
	private void updateSpeakerButton() {
		boolean isSpeakerEnabled = mAudioManager.isSpeakerEnable();
		int resId = isSpeakerEnabled ? R.drawable.button_calling_toggle_speaker_off
				: R.drawable.button_calling_toggle_speaker;
		mToggleSpeakerButton.setImageResource(resId);
	}

	private void updateMicButton() {
		boolean isMicEnabled = !mAudioManager.isMicrophoneMuted();
		int resId = isMicEnabled ? R.drawable.button_calling_toggle_mic_off
				: R.drawable.button_calling_toggle_mic;
		mToggleMicButton.setImageResource(resId);
	}

	/**
	 * Needs a non-null active call, which update guarantees before it calls this.
	 */
	private void updateHoldButton() {
		boolean isHeld = getActiveCall().isLocalHeld();
		int resId = isHeld ? R.drawable.button_calling_toggle_hold_off
				: R.drawable.button_calling_toggle_hold;
		mHoldCallButton.setImageResource(resId);
	}

	private void updateChatButton(ISipCall activeCall) {
	}

	private void updateAttachmentButton(ISipCall activeCall) {
	}

	private void updateVideoButton(ISipCall activeCall) {
		// the video button is always kept hidden and disabled
		int visibility = View.INVISIBLE;
		boolean enabled = false;
		// The background still tracks the video state, so the icon is correct whenever visibility
		// changes.
		if (activeCall.isVideoActive()) {
			mEnableVideoButton
					.setBackgroundResource(R.drawable.button_calling_stop_video);
		} else {
			mEnableVideoButton
					.setBackgroundResource(R.drawable.button_calling_start_video);
		}
		mEnableVideoButton.setVisibility(visibility);
		mEnableVideoButton.setEnabled(enabled);
	}

	private void updateMoreButton(ISipCall activeCall) {
		// Extra options are offered only after the call has been answered.
		mMoreButton.setVisibility(activeCall.isConfirmed() ? View.VISIBLE
				: View.INVISIBLE);
	}
	
	private void updateRecordButton() {
		boolean record = getActiveCall().isRecording();
		int resId = record? R.drawable.ic_calling_record_stop : R.drawable.ic_calling_record_start ;
		mRecordButton.setImageResource(resId);
	}

	private void updateMainActionButton(ISipCall activeCall) {
		mEndCallButton.setVisibility(View.VISIBLE);
	}

	/**
	 * For an incoming call that is neither answered nor ended, the bottom bar, operations panel
	 * and end button are replaced by the incoming-call operations widget. In any other state every
	 * answer control is hidden.
	 */
	private void showAnswerCallButtonsIfIncomingCall(ISipCall activeCall) {
		if (activeCall.isIncomingCall() && !activeCall.isConfirmed()
				&& !activeCall.isEnded()) {
			if (showScreenLockAnswerCallButtons()) {
				mBottomBar.setVisibility(View.GONE);
				mCallOperationsPanel.setVisibility(View.GONE);
				mEndCallButton.setVisibility(View.GONE);
				mIncomingCallOperations.setVisibility(View.VISIBLE);
			} else {
				mAcceptCallButton.setVisibility(View.VISIBLE);
			}
		} else {
			mAcceptCallButton.setVisibility(View.GONE);
			mAcceptVideoCallButton.setVisibility(View.GONE);
			mIncomingCallOperations.setVisibility(View.GONE);
		}
	}

	private boolean showScreenLockAnswerCallButtons() {
		return true;
	}

	/**
	 * True if any listed call has video running, whether confirmed or not. An empty call list
	 * gives false.
	 */
	private boolean isVideoEnabledForAnyCall() {
		for (ISipCall call : getCalls()) {
			if (call.isVideoActive()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The calls strip slides in and the background fades in. The same fade animation is reused for
	 * the video surface only if it is visible.
	 */
	private void startShowAnimation() {
		Animation anim = AnimationUtils.loadAnimation(mActivity,
				R.anim.enter_from_left);
		mCallsList.startAnimation(anim);
		anim = AnimationUtils.loadAnimation(mActivity, R.anim.fade_in);
		mBackground.startAnimation(anim);
		if (mVideoContent.getVisibility() == View.VISIBLE) {
			mVideoContent.startAnimation(anim);
		}
		startCenterViewsAnimation();
	}

	/**
	 * A single animation instance is shared so the avatar, info panel and operations panel move
	 * together.
	 */
	private void startCenterViewsAnimation() {
		Animation anim = AnimationUtils.loadAnimation(mActivity,
				R.anim.enter_from_left);
		mActiveCallAvatarContainer.startAnimation(anim);
		mActiveCallInfoPanel.startAnimation(anim);
		mCallOperationsPanel.startAnimation(anim);
	}

	@Override
	public void onHide() {
		// Mirrors onShow. It hides the controls and background and closes any picker so none
		// outlives the call screen.
		if (isVisible()) {
			Log.d("ContentViewActiveCall onHide");
			super.onHide();
			setViewsVisible(false);
			setBackgroundVisible(false);
			finishAllSubactivities();
		}
	}

	@Override
	public void onDestroy() {
		// The avatar retriever is destroyed first, then the pickers are closed, and only then does
		// the base teardown run.
		mAvatarRetriever.destroy();
		finishAllSubactivities();
		super.onDestroy();
	}

	private void finishAllSubactivities() {
		mActivity.finishActivity(REQUEST_CODE_PICK_CONTACT_TO_ADD);
		mActivity.finishActivity(REQUEST_CODE_PICK_CONTACT_TO_TRANSFER);
	}

	private void setViewsVisible(boolean visible) {
		if (inited()) {
			Log.v("ContentViewActiveCall setViewsVisible: " + visible);
			// Controls use GONE, while setBackgroundVisible uses INVISIBLE so the background keeps
			// its layout space.
			int v = visible ? View.VISIBLE : View.GONE;
			mCallsList.setVisibility(v);
			mActiveCallAvatar.setVisibility(v);
			mActiveCallAvatarContainer.setVisibility(v);
			mActiveCallInfoPanel.setVisibility(v);
			mCallOperationsPanel.setVisibility(v);
			mEndCallButton.setVisibility(v);
			mBottomBar.setVisibility(v);
		}
	}

	private void setBackgroundVisible(boolean visible) {
		if (inited()) {
			Log.v("ContentViewActiveCall setBackgroundVisible: " + visible);
			int v = visible ? View.VISIBLE : View.INVISIBLE;
			mBackground.setVisibility(v);
		}
	}

	private boolean inited() {
		return mInited;
	}

	@Override
	public void onCallsUpdated(ISipCall[] calls, ISipCall active) {
		// This must be computed before mActiveCall is overwritten. Example: with A active before
		// and B now, it is true; with no previous call, isEqualToCurrentActiveCall returns false,
		// so the first update also counts as a change.
		boolean activeChanged = !isEqualToCurrentActiveCall(active);
		mActiveCall = active;
		super.onCallsUpdated(calls, active);
		if (isVisible()) {
			Log.d(String
					.format("ContentViewActiveCall onCallsUpdated \ncalls:%s \nactive:%s",
							Arrays.toString(calls), active));
			update();
			updateActiveCallOptions();
			// Pickers and the options popup were opened for the previous call, so they are closed
			// when the active call changes.
			if (activeChanged) {
				finishAllSubactivities();
				hideActiveCallOptionsPopup();
			}
			// Updates re-apply visibility without animation, so the screen does not replay the
			// entrance effect on every call event.
			showViews(false);
		}
	}

	/**
	 * Returns false when there was no previous active call, and otherwise relies on
	 * ISipCall.equals.
	 */
	private boolean isEqualToCurrentActiveCall(ISipCall call) {
		return mActiveCall != null && mActiveCall.equals(call);
	}

	/**
	 * Does nothing when there is no active call, so every view keeps its last state.
	 */
	private void update() {
		ISipCall activeCall = getActiveCall();
		if (activeCall != null) {
			mCallsAdapter.setEntries(getCalls(), activeCall);
			mCallsAdapter.notifyDataSetChanged();

			boolean needShowVideo = isVideoEnabledForActiveCall();

			// The video surface gets the call only while answered video is running; otherwise it
			// is given null.
			ISipCall call = needShowVideo ? activeCall : null;
			mVideoContent.setCall(call);
			updateActiveCall(activeCall);
			updateUri(activeCall);
			updateAvatar(activeCall);
			updateCallTime(activeCall);
			updateSpeakerButton();
			updateMicButton();
			updateHoldButton();
			updateChatButton(activeCall);
			updateAttachmentButton(activeCall);
			updateVideoButton(activeCall);
			updateRecordButton();
			updateMainActionButton(activeCall);
		}
	}

	/**
	 * controlViews is applied only when the video is shown. Hiding the video leaves the controls
	 * as they are.
	 */
	private void setVideoContentVisible(boolean visible, boolean controlViews) {
		mVideoContent.setVisibility(visible ? View.VISIBLE : View.GONE);
		if (visible) {
			setViewsVisible(controlViews);
		}
	}

	private void updateUri(ISipCall activeCall) {
		if (activeCall.isConferenceCall()) {
			mActiveCallUriTextView.setText(R.string.call_state_conference);
		} else {
			mActiveCallUriTextView.setText(getName(activeCall));
		}
	}

	/**
	 * The avatar is keyed by the URI display name, or by the user part if the display name is
	 * null. Conference calls get a fixed image instead.
	 */
	private void updateAvatar(ISipCall activeCall) {
		Log.v("ContentViewActiveCall updating avatar for call: " + activeCall);
		if (activeCall != null) {
			if (activeCall.isConferenceCall()) {
				mActiveCallAvatar
						.setImageResource(R.drawable.calling_conference_image);
			} else {
				try {
					String user = null;
					user = activeCall.getUri().getDisplayName();
					if (user == null) {
						user = activeCall.getUri().getUser();
					}
					mAvatarRetriever.loadAvatar(user, null, mActiveCallAvatar,
							mActivity, mHandler);
				} catch (Exception e) {
					Log.w("ContentViewActiveCall error loading avatar: " + e);
				}
			}
		}
	}

	private String getName(ISipCall call) {
		// The contact lookup key is the user part for outgoing calls and the display name for
		// incoming calls.
		String user = call.getUri().getUser();
		if (call.isIncoming()) {
			user = call.getUri().getDisplayName();
		}

		Contact contact = ContactsRepositoryImpl.getInstance().fetch(user,
				true);
		String name = null;
		boolean isFound = false;
		// A contact counts as found only when it is non-null and has a non-negative id; otherwise
		// the name is built from the URI.
		if (contact != null && contact.getId() >= 0) {
			isFound = true;
			name = contact.getDisplayName();
		}
		if (!isFound) {
			if (!isFound) {
				name = call.getUri().getDisplayName();
				// For incoming calls a "+" is added to a non-null name that lacks one. Example:
				// "56912345" becomes "+56912345".
				if (call.isIncoming()) {
					if (name != null && !name.startsWith("+")) {
						name = "+" + name;
					}
				}
			}
			if (name == null) {
				name = call.getUri().getUser();
				if (call.isIncoming()) {
					if (name != null && !name.startsWith("+")) {
						name = "+" + name;
					}
				}
			}
			// An empty string is used when the URI has neither a display name nor a user part.
			if (name == null) {
				name = "";
			}
			// An international "00" prefix becomes "+". Example: outgoing "0044123" becomes
			// "+44123". Incoming names already start with "+" by this point, so this check does
			// not change them.
			if (name.startsWith("00")) {
				name = "+" + name.substring(2);
			}
		}
		return name;
	}

	private void updateCallTime(ISipCall activeCall) {
		Chronometer timer = mActiveCallTime;
		// The timer is stopped and restarted with a new base on every update. An unanswered call
		// hides it.
		if (activeCall.isConfirmed()) {
			timer.stop();
			// convert the wall-clock confirm time to the elapsed-realtime base
			long diff = Calendar.getInstance().getTimeInMillis()
					- SystemClock.elapsedRealtime();
			// Example: wall clock 1,000,000 and elapsed 400,000 give diff 600,000. A confirm time
			// of 940,000 then gives base 340,000, which is 60 s before now, so the timer shows
			// 01:00.
			long startTime = activeCall.getConfirmTime() - diff;
			timer.setBase(startTime);
			timer.start();
			timer.setVisibility(View.VISIBLE);
		} else {
			timer.stop();
			timer.setVisibility(View.GONE);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("ContentViewActiveCall onActivityResult:" + data);
		// Only successful transfer picks are handled. A null "uri" extra is ignored, and any
		// exception, including one from null data, is logged.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CODE_PICK_CONTACT_TO_TRANSFER: {
				try {
					SipUri uri = data.getParcelableExtra("uri");
					Log.d("ContentViewActiveCall transferring call to uri: "
							+ uri);
					if (uri != null) {
						mCallsManager.transferCall(getActiveCall(), uri);
					}
				} catch (Exception e) {
					Log.e("ContentViewActiveCall error transferring call" + e);
				}
				break;
			}
			}
		}
	}

	/**
	 * Handles a single message type. arg1 of 0 means show the controls, and any other value means
	 * hide them.
	 */
	private class ActiveCallViewHandler extends Handler {
		private static final int MSG_SET_VIEWS_VISIBILITY = 1;

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_SET_VIEWS_VISIBILITY: {
				boolean visible = msg.arg1 == 0;
				setViewsVisible(visible);
				break;
			}
			}
		}

		/**
		 * Example: visible false puts View.GONE, a non-zero value, in arg1, which handleMessage
		 * reads as hidden.
		 */
		public void scheduleViewsVisibilityChange(boolean visible, long delay) {
			sendMessageDelayed(
					obtainMessage(MSG_SET_VIEWS_VISIBILITY,
							visible ? 0 : View.GONE, 0), delay);
		}

		/**
		 * Removes every pending visibility message, so a later hide cannot override a show that
		 * happened in the meantime.
		 */
		public void unscheduleViewsVisibilityChange() {
			removeMessages(MSG_SET_VIEWS_VISIBILITY);
		}
	}

	public void showDialpad(boolean animation) {
		if (!isDialpadVisible()) {
			mDialpad.setVisibility(View.VISIBLE);
			if (animation) {

				Animation animationFadeOut = AnimationUtils.loadAnimation(
						mActivity, R.anim.dialpad_animation2);
				mDialpad.startAnimation(animationFadeOut);
			}
			// Vibration and key tones are read from settings each time the dialpad opens, and
			// hideDialpad switches both off.
			Settings settings = VippieApplication.getSettings();
			mDialpad.setVibration(settings.isButtonsVibrationEnabled());
			mDialpad.setSounds(settings.isDialpadButtonsToneEnabled());
		}
	}

	public void hideDialpad(boolean animation) {
		if (isDialpadVisible()) {
			mDialpad.setVibration(false);
			mDialpad.setSounds(false);

			if (animation) {

				Animation animationFadeOut = AnimationUtils.loadAnimation(
						mActivity, R.anim.dialpad_animation);
				mDialpad.startAnimation(animationFadeOut);
			}
			// The view is set to GONE right after the exit animation starts.
			mDialpad.setVisibility(View.GONE);

		}
	}

	/**
	 * The popup's buttons are looked up in onCreate, which ends by calling update. update must not
	 * run before onCreate has set those fields.
	 */
	private class ActiveCallOptionsPopupWindow extends BetterPopupWindow {
		private ImageButton mTransferCallButton;
		private ImageButton mRecordCallButton;
		private ImageButton mSwitchCameraCallButton;
		private ImageButton mDialpadButton;
		private ImageButton mConferenceButton;
		private ImageButton mAddCallButton;

		public ActiveCallOptionsPopupWindow(View anchor) {
			super(anchor);
		}

		public void update() {
			updateTransferCallOption();
			updateRecordCallOption();
			updateSwitchCameraOption();
			updateConferenceOption();
		}

		private void updateRecordCallOption() {
		}

		/**
		 * Transfer is enabled only for an answered call that is not a conference.
		 */
		private void updateTransferCallOption() {
			ISipCall active = getActiveCall();
			boolean enabled = false;
			if (active != null) {
				enabled = !active.isConferenceCall() && active.isConfirmed();
			}
			mTransferCallButton.setEnabled(enabled);
		}

		/**
		 * Camera switching is offered only while video runs and the video surface reports that a
		 * second camera is available.
		 */
		private void updateSwitchCameraOption() {
			ISipCall active = getActiveCall();
			int visibility = View.GONE;
			if (active != null && active.isVideoActive() && mVideoContent.isCameraSwitchAvailable()) {
				visibility = View.VISIBLE; 
			}
			mSwitchCameraCallButton.setVisibility(visibility);
		}

		private void updateConferenceOption() {
			// Visibility and enabled state are reset on each pass because an earlier pass may have
			// disabled the button.
			mConferenceButton.setVisibility(View.VISIBLE);
			mConferenceButton.setEnabled(true);
			ISipCall call = getActiveCall();
			if (call != null && call.isConferenceCall()) {
				mConferenceButton
						.setImageResource(R.drawable.ic_calling_split_conference);
				mConferenceButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							mCallsManager
									.endConference((ConferenceCall) getActiveCall());
						} catch (ISipCallsManager.SipCallsManagerException e) {
							Log.w("ContentViewActiveCall ending conference error: "
									+ e);
						}
						dismiss();
					}
				});
			} else {
				// When merging is not possible the button is disabled, so a listener left over
				// from an earlier pass cannot fire.
				if (canMakeConference()) {
					mConferenceButton
							.setImageResource(R.drawable.ic_calling_join_conference);
					mConferenceButton.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							try {
								mCallsManager.makeConference();
							} catch (ISipCallsManager.SipCallsManagerException e) {
								Log.w("ContentViewActiveCall make conference error: "
										+ e);
							}
							dismiss();
						}
					});
				} else {
					mConferenceButton
							.setImageResource(R.drawable.ic_calling_join_conference_disabled);
					mConferenceButton.setEnabled(false);
				}
			}
		}

		@SuppressLint("InflateParams")
		@Override
		protected void onCreate() {
			// Inflating with a null parent is what the InflateParams suppression covers, because
			// the popup has no parent view.
			ViewGroup root = (ViewGroup) mActivity.getLayoutInflater()
					.inflate(R.layout.new_calling_active_call_options, null);
			setContentView(root);
			setAnimationStyle(R.style.Animations_PopWindowFromBottomRight);
			initAddCallOption(root);
			initTransferOption(root);
			initDialpadOption(root);
			initSwitchCameraOption(root);
			initConferenceOption(root);
			update();
		}

		private void initConferenceOption(ViewGroup root) {
			mConferenceButton = (ImageButton) root
					.findViewById(R.id.active_call_conference);
		}

		private void initRecordCallOption(ViewGroup root) {
			mRecordCallButton = (ImageButton) root
					.findViewById(R.id.active_call_record);
			mRecordCallButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Toast.makeText(mActivity, "Not yet implemented",
									Toast.LENGTH_LONG).show();
					dismiss();
				}
			});
		}
		
		private void initSwitchCameraOption(ViewGroup root) {
			mSwitchCameraCallButton = (ImageButton) root
					.findViewById(R.id.active_call_switch_camera);
			mSwitchCameraCallButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					switchCamera();
					dismiss();
				}
			});
		}

		private void initDialpadOption(ViewGroup root) {
			mDialpadButton = (ImageButton) root
					.findViewById(R.id.active_call_dialpad);
			mDialpadButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialpad(true);
					dismiss();
				}
			});
		}

		private void initTransferOption(ViewGroup root) {
			mTransferCallButton = (ImageButton) root
					.findViewById(R.id.active_call_transfer_call);
			mTransferCallButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					// The host activity must be a NewCallingActivity, or this cast throws. The
					// last call from onCallsUpdated is stored in a static field for the transfer
					// flow.
					BaseCallingActivity.sCallToTransfer = mActiveCall;
					Activity activity = mActivity;
					((NewCallingActivity) activity)
							.getNumberFromDialerAndTransferCall(getActiveCall());
					activity.overridePendingTransition(R.anim.grow_from_bottom, R.anim.shrink_from_bottom);
					dismiss();
				}

			});

		}

		private void initAddCallOption(ViewGroup root) {
			mAddCallButton = (ImageButton) root
					.findViewById(R.id.active_call_add_call);
			mAddCallButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// CLEAR_TOP reuses an existing dialer in the task and closes the activities
					// above it, and the action tells the dialer that a call is being added.
					Intent intent = new Intent(mActivity, DialerActivity.class)
							.setAction("ACTION_ADD_CALL")
							.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					mActivity.startActivity(intent);
					mActivity.overridePendingTransition(
							R.anim.grow_from_bottom, R.anim.shrink_from_bottom);
					dismiss();
				}
			});
		}

		private boolean canMakeConference() {
			// Example: two confirmed calls and one ringing call give a count of 2, so a conference
			// is allowed.
			int confirmedCallsCount = 0;
			for (ISipCall call : getCalls()) {
				if (call.isConfirmed()) {
					confirmedCallsCount++;
				}
			}
			boolean canMakeConference = confirmedCallsCount >= 2;
			return canMakeConference;
		}
	}

	private void switchCamera() {
		mVideoContent.switchCamera();
	}

	/**
	 * Shows or hides the dialpad depending on its current visibility.
	 */
	private void dialpad(boolean animation) {
		if (isDialpadVisible()) {
			hideDialpad(animation);
		} else {
			showDialpad(animation);
		}
	}

	public void setStartedInScreenLock(boolean started) {
		this.mStartedInScreenLock = started;
	}	
}
