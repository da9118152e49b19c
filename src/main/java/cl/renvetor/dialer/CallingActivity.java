/*
 * Runs the in-call screen. It shows the current calls in a list, a bottom bar with accept and end
 * buttons, an optional dialpad, a calling menu, and either an audio or a video view of the active
 * call. Call events arrive through the overridden base-class callbacks. Most of them post a
 * Runnable to mHandler, which does nothing once the activity is finishing; otherwise it refreshes
 * the list, the buttons (updateLayout) and the content (updateCallingContent). mHandler also
 * carries delayed messages that drop ended calls from the list and hide the video controls.
 * Removing the last list entry finishes the activity.
 */
package cl.renvetor.dialer;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import cl.renvetor.R;
import cl.renvetor.VippieApplication;
import cl.renvetor.dialer.widget.AudioContent;
import cl.renvetor.dialer.widget.CallingMenu;
import cl.renvetor.dialer.widget.CallsList;
import cl.renvetor.dialer.widget.Dialpad;
import cl.renvetor.dialer.widget.VideoContent;
import cl.renvetor.features.balance.IBalanceHandler;
import cl.renvetor.messages.MessagesActivity;
import cl.renvetor.util.NotificationHelper;
import cl.renvetor.widget.BottomBar;
import cl.renvetor.widget.Button;

import com.jalvatra.settings.Settings;
import com.jalvatra.sip.ConferenceCall;
import com.jalvatra.sip.ISipAudioManager;
import com.jalvatra.sip.ISipCall;
import com.jalvatra.sip.ISipCallsManager;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import java.util.List;

public class CallingActivity extends BaseCallingActivity implements BottomBar.BottomBarEventHandler {

	/**
	 * True between onResume and onPause; read by isVisible() and by hideAllForVideoCall, which
	 * does nothing while it is false.
	 */
	private static boolean sVisible = false;

	/**
	 * Returned by getBottomBarButtonsId; these are the same three ids that onSetupBottomBar looks
	 * up in the bar.
	 */
	private static final int[] mBottomBarBbuttons = {
			R.id.btn_calling_accept,
			R.id.btn_calling_accept_video,
			R.id.btn_calling_endcall
	};
	
	private CallsList mCallsList;
	private CallingMenu mCallingMenu;
	private AlertDialog mVideoOfferDialog;
	private AudioContent mCallingContent;
	private VideoContent mCallingContentVideo;
	private BottomBar mBottomBar;
	private Dialpad mDialpad;
	private Button mButtonEndCall;
	private Button mButtonAccept;
	private Button mButtonAcceptVideo;
	/**
	 * Disabled in onSetupViews and re-enabled in onDestroy, so the lock screen stays off while
	 * this screen is alive.
	 */
	private KeyguardManager.KeyguardLock mKeyguardLock;
	
	//Animations 
	private Animation mFadeIn;
    private Animation mFadeOut;
	
	// Handler
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

        	if (isFinishing()) {
        		return;
        	}

			switch (msg.what) {
			case MSG_REMOVE_CALL_FORM_LIST:
				// The call object is attached as msg.obj by removeCallDelayed.
				ISipCall call = (ISipCall)msg.obj; 
				removeCallFromList(call);
				break;
			case MSG_SHOW_MENU:
				showMenu();
				break;
			case MSG_SHOW_ALL_FOR_VIDEO:
				showAllForVideoCall();				
				break;
			case MSG_HIDE_ALL_FOR_VIDEO:
				// The hide message fires after a delay; by then the active call may have dropped
				// video, so the controls are hidden only if it is still a confirmed video call.
				if (isVideoCallActive()){
					hideAllForVideoCall();
				}
				break;
			default:
				break;
			}
        }
    };
    
    // Listeners
	private DialpadListener mDialpadListener = new DialpadListener();
	private CallClickListener mCallClickListener = new CallClickListener();
	/**
	 * Set true by showAllForVideoCall and false by hideAllForVideoCall; the video-view tap
	 * listener reads it to decide whether a tap shows or hides the controls.
	 */
	private boolean mIsVideoMenuShown;
	/**
	 * Milliseconds a tap on the video view keeps the controls visible before they hide again.
	 */
	private static final int DEFAULT_HIDE_ALL_VIDEO_TIME = 5000;
	private static final int MSG_HIDE_ALL_FOR_VIDEO = 6;
	private static final int MSG_SHOW_ALL_FOR_VIDEO = 5;
	private static final int MSG_SHOW_MENU = 4;
	private static final int MSG_REMOVE_CALL_FORM_LIST = 1;
	/**
	 * Milliseconds an ended call stays in the list, showing its ended state, before it is removed.
	 */
	private static final int DEFAULT_SHOW_DISCONNECT_TIME = 3000;
    
	public CallingActivity() {
		mIsVideoMenuShown=false;
    }
	
    
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("CallingActivity: onCreate() ");
		super.onCreate(savedInstanceState);	
		// The layout holds a ViewStub, and onInflateViews replaces it with the real calling views.
		setContentView(R.layout.calling_stub);
	}

	@Override
	protected void onInflateViews() {		
		// After the first inflate the stub is no longer in the view tree, so a later lookup
		// returns null and inflation is skipped.
		ViewStub mainViewStub = (ViewStub)findViewById(R.id.calling_stub);
		if (mainViewStub != null) {
			mainViewStub.inflate();
		}		
	}
	
	@Override
	protected void onSetupViews() {
		
		//---Inflate Animations---
		mFadeIn = AnimationUtils.loadAnimation(this, R.anim.dialpad_animation2);
		mFadeOut = AnimationUtils.loadAnimation(this, R.anim.dialpad_animation);
	
		//---Bottom Bar---
		mBottomBar = (BottomBar)findViewById(R.id.calling_bottom_bar);		
		mBottomBar.setEventHandler(this);		
		
		//--- Dialpad---
		mDialpad = (Dialpad)findViewById(R.id.calling_dialpad);
		// Only digits are accepted, because DialpadListener sends each new character to the active
		// call as DTMF.
		mDialpad.setOnlyDigits(true);
		mDialpad.setListener(mDialpadListener);
		mDialpad.setUpCallingDialpad();
				
		//--- Calls List---
		mCallsList = (CallsList)findViewById(R.id.calling_callslist);
		mCallsList.setListener(mCallClickListener);
			
		//--- Content Audio---
		mCallingContent = (AudioContent)findViewById(R.id.calling_content);
		
		//--- Content Video---
		mCallingContentVideo = (VideoContent) findViewById(R.id.calling_content_video);
		mCallingContentVideo.setListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// With the controls shown, a tap hides them at once. Otherwise the controls are
				// shown and a hide is queued for 5000 ms later, so a single tap reveals them for
				// five seconds.
				if (mIsVideoMenuShown || mHandler==null){
					mHandler.sendEmptyMessage(MSG_HIDE_ALL_FOR_VIDEO);
				} else {
					mHandler.sendEmptyMessageDelayed(MSG_HIDE_ALL_FOR_VIDEO, DEFAULT_HIDE_ALL_VIDEO_TIME);
					mHandler.sendEmptyMessage(MSG_SHOW_ALL_FOR_VIDEO);
				}
			}
		});
		
		//--- Calling Menu---
		mCallingMenu = (CallingMenu)findViewById(R.id.calling_menu_widget);
		mCallingMenu.setCallingMenuListener(new CallingMenuItemsListenerImpl());
									
		// ---- Keyguard lock ---
		KeyguardManager keyguardManager = (KeyguardManager)getSystemService(KEYGUARD_SERVICE);	
		mKeyguardLock = keyguardManager.newKeyguardLock("CallingActivity");
		// Lets the calling screen be used without unlocking the device.
		mKeyguardLock.disableKeyguard();
		
		// Show the call notification
    	NotificationHelper.showCallNotification(getApplicationContext());		
	}

	@Override
	protected void onInitialCallsUpdated(ISipCall[] calls,
			ISipCall activeCall) {
		super.onInitialCallsUpdated(calls, activeCall);
		
		// Used only in the log line below; the loop uses the array that was passed in.
		int callsCount = getCallsCount();
		ISipCall[] currentCalls = calls;
		
		Log.d("Calling Activity found "+callsCount + "calls");
		
		// Each call known at start gets its own entry; updateActivityContent then sets the buttons
		// and content from the active call.
		for (ISipCall currentCall : currentCalls) {
			mCallsList.addCall(currentCall);
		}

		updateActivityContent();
		mBottomBar.initButtons();
	}
	
	@Override
	protected void onActivitySetup() {
		super.onActivitySetup();
		updateActivityContent();
	}

	/**
	 * Sets the buttons first, then refreshes the list, then the content. The content step can also
	 * show or hide the menu and switch the speaker and proximity sensor.
	 */
	private void updateActivityContent() {
		updateLayout();
		
		updateCallsList();
				
		// Update Call content (audio/video view etc.)
		updateCallingContent(getActiveCall());
		
	}

	
	@Override
	protected void onResume() {
		Log.d("CallingActivity: onResume()");
		super.onResume();
		sVisible  = true;
	}
		
	@Override
	protected void onPause() {
		sVisible = false; 
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		Log.d("CallingActivity onDestroy");		
		
		// Drops all pending messages and posted runnables so they cannot fire after destroy,
		// including when the activity is destroyed without finishing.
		mHandler.removeCallbacksAndMessages(null);
		// onCallEnded checks for null and posts nothing after this point.
		mHandler=null;
		
		// Call List
		mCallsList.setListener(null);
		mCallsList = null;
		// Listeners
		mCallClickListener = null;
		mDialpadListener=null;		
		
		//Bottom Bar
		mBottomBar.setEventHandler(null);
		mBottomBar =null;
		
		//Animations
		mFadeIn = null;
		mFadeOut = null;
		
		//Menu
		mCallingMenu.setCallingMenuListener(null);
		mCallingMenu=null;
		
		//Content
		mCallingContent = null;
		mCallingContentVideo = null;
		
		//Buttons
		buttonsCleanup();
		
			
		// Balances the disableKeyguard call in onSetupViews.
		mKeyguardLock.reenableKeyguard();
		super.onDestroy();
		
			//Check Balance
			IBalanceHandler balanceHandler = VippieApplication.getFeaturesManager().getBalanceHandler();			
			// The balance check runs only when the features manager provides a handler.
			if (balanceHandler != null) {
				balanceHandler.check(IBalanceHandler.OnAction.ON_FINISH_CALL);
			}
			
		Log.d("CallingActivity: onDestroy finished");
		
	}

	private void buttonsCleanup() {
		mButtonAccept = null;
		mButtonAcceptVideo = null;
		mButtonEndCall = null;		
	}


	@Override
	public void onSetupBottomBar(BottomBar bottomBar) {
		mButtonAccept = (Button)bottomBar.findViewById(R.id.btn_calling_accept);
		mButtonAcceptVideo = (Button)bottomBar.findViewById(R.id.btn_calling_accept_video);
		mButtonEndCall = (Button)bottomBar.findViewById(R.id.btn_calling_endcall);
	}

	@Override
	public void bottomBarButtonPressed(Button button) {
		// Dispatches bottom-bar presses; every action targets the active call.
		switch (button.getId()) {
		case R.id.btn_calling_dialpad:
			dialpad(true);
			break;
		case R.id.btn_calling_accept:
			acceptCall(getActiveCall(), false);
			break;
		case R.id.btn_calling_accept_video:
			acceptCall(getActiveCall(), true);
			break;			
		case R.id.btn_calling_endcall:
			endCall(getActiveCall());
			// Ending a call also closes the dialpad, without animation.
			hideDialpad(false);
			break;
		default:
			break;
		}
	}


	@Override
	public int getBottomBarLayoutId() {
		return R.layout.bottom_bar_calling;
	}


	@Override
	public int[] getBottomBarButtonsId() {
		return mBottomBarBbuttons;
	}
	
	
	@Override
	protected void onOutgoingCall(final ISipCall call) {
		
		//post it in the activity handler to process 
		//the call in the UI Thread simulating message 
		super.onOutgoingCall(call);
		// The callback may come from another thread, so the list and layout are changed inside the
		// posted Runnable. The content is redrawn only if the new call is the active one.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (isFinishing()) {
					return;
				}

				addCallToList(call);
				updateLayout();

				if (getActiveCall() == call) {
					updateCallingContent(call);
				}
			}
		});
		
		
	}


	@Override
	protected void onIncomingCall(final ISipCall call) {
		super.onIncomingCall(call);
		
		mHandler.post(new Runnable() {			
			@Override
			public void run() {				
				if (isFinishing()) {
					return;
				}
				
				addCallToList(call);																				
				updateLayout();
				
				if (getActiveCall() == call){
					updateCallingContent(call);					
				}							
			}
		});		
	}


	@Override
	protected void onCallRinging(final ISipCall call) {
		super.onCallRinging(call);
				
		//post it in the activity handler to process 
		//the call in the UI Thread simulating message 		
		mHandler.post(new Runnable() {			
			@Override
			public void run() {
				if (isFinishing()) {
					return;
				}
				// A ringing call is already in the list, so only its state display is refreshed.
				updateCallsList();
				updateLayout();											
			}
		});
		
	}

	@Override
	protected void onCallConfirmed(final ISipCall call) {
		super.onCallConfirmed(call);
		
		//post it in the activity handler simulating message
		//do really needed things in the UI Thread
		mHandler.post(new Runnable() {			
			@Override
			public void run() {								
				if (isFinishing()) {
					return;
				}
				
				updateCallsList();
				updateLayout();
				
				if (getActiveCall() == call){
					updateCallingContent(call);					
				}
			}
		});
	}
	
	@Override
	protected void onCallEnded(final ISipCall call) {
		super.onCallEnded(call);

		// mHandler is cleared in onDestroy, so events after that are ignored.
		if (mHandler == null) {
			return;
		}
		
		//post it in the activity handler to process 
		//the call in the UI Thread simulating message 
		mHandler.post(new Runnable() {			
			@Override
			public void run() {								
				if (isFinishing()) {
					return;
				}
				// onConferenceStart took the member calls out of the list, so an ended member is
				// added back to show its ended state.
				if (call.inConference()){
					//The ended call is a call inside the conference
					//so in the UI add it again
					mCallsList.addCall(call);
				}
								
				// A conference with zero member calls is removed at once. Any other ended call
				// stays visible and is removed after getDisconnectShowTime(), which is 3000 ms by
				// default.
				if (call.isConferenceCall() && ((ConferenceCall) call).getCallsCount() == 0){
					//The conference has no children left, so it is empty and ended: dont show it.
					removeCallFromList(call);					
				} else {
					//All others situations just display the call with END state for getDisconnectShowTime()
					removeCallDelayed(call);
				}				
				
				updateCallsList();
				updateLayout();
				hideMenu();
				
				//If the ended call is not the active one and there are still calls
				if (getActiveCall() != call && getCallsCount() != 0) {					
					
					if (getCallsCount() > 2) {
						//MORE CALLS we are NOT SHOWING THE MENU !							
					} else {
						//LESS THAN 3!! We are showing the menu!!
						showMenu();
					}
				} else {
				  	//ELSE clean the view of the ended call
						hideVideoOfferDialog();
						hideMenu();
						// Shows the ended call one last time, which also resets the speaker and
						// proximity sensor. The two setCall(null) lines then detach the call from
						// both content widgets while keeping the chosen visibility.
						updateCallingContent(call);	
						mCallingContent.setCall(null);
						mCallingContentVideo.setCall(null);
				}											
			}
		});
		
	}
	

	private boolean isMenuVisible() {
		// Null-safe because onDestroy clears mCallingMenu.
		return mCallingMenu!=null && mCallingMenu.getVisibility() == View.VISIBLE;
	}
	
	private void showMenu() {		
		// Made visible before updateMenu, because updateMenu only refreshes a visible menu.
		mCallingMenu.setVisibility(View.VISIBLE);
		updateMenu();
		mCallingMenu.requestFocus();
	}
	
	private void hideMenu(){
		mCallingMenu.setVisibility(View.GONE);
	}
	
	private void updateMenu() {
		// A hidden menu is not refreshed here; showMenu refreshes it when it appears.
		if (isMenuVisible()) {
			mCallingMenu.updateMenu(mCallsList, getActiveCall());
		}
	}
	
	private void toggleMenu() {
		// Hides the menu only when it is visible and there are more than two calls. With two or
		// fewer calls this re-shows and refreshes the menu instead, so the menu stays up.
		if (isMenuVisible() && mCallsList.getCallsCount() > 2) {
			hideMenu();
		} else {
			showMenu();
		}
	}
	
	@Override
	protected void onAudioMediaStateChanged(final ISipCall call, final int mediaState) {
		super.onAudioMediaStateChanged(call, mediaState);
		
		//post it in the activity handler to process 
		//the call in the UI Thread simulating message 		
		mHandler.post(new Runnable() {			
			@Override
			public void run() {
				if (isFinishing()) {
					return;
				}
				
				updateCallsList();
				
				if (getActiveCall() == call){
					updateCallingContent(call);					
				}
			}
		});
	}
	@Override
	protected void onCallMute(ISipCall call, boolean muted) {
		super.onCallMute(call, muted);		
	}
	@Override
	protected void onCallDTMF(ISipCall call, String digitsBuffer) {
		super.onCallDTMF(call, digitsBuffer);		
	}

	@Override
	protected void onCallVideoMediaState(final ISipCall call, int videoMediaState) {		
		super.onCallVideoMediaState(call, videoMediaState);
		
		// Only changes to the active call are shown; the check is done on the calling thread,
		// before posting.
		if (call == getActiveCall()){
			//post it in the activity handler simulating message
			//do really needed things in the UI Thread
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (isFinishing()) {
						return;
					}				
					updateCallingContent(call);					
				}
			});
		}		
	}
	
	@Override
	protected void onCallRemoteVideoOffer(final ISipCall call) {
		super.onCallRemoteVideoOffer(call);
		
		if (call == getActiveCall()){	
			//post it in the activity handler simulating message
			//do really needed things in the UI Thread
			mHandler.post(new Runnable() {			
				@Override
				public void run() {
					if (isFinishing()) {
						return;
					}				
					showRemoteVideoOfferDialog();					
				}
			});
		}		
	}
	
	private void showRemoteVideoOfferDialog() {		

		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		// Inflates the dialog's own layout; the root is looked up among the activity's views.
		View layout = inflater.inflate(R.layout.calling_video_offer_dialog, (ViewGroup)findViewById(R.id.calling_video_offer_layout_root));

		Button acceptButton = (Button)layout.findViewById(R.id.calling_video_offer_dialog_accept);
		acceptButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Accepting toggles the video stream of the active call and then closes the
				// dialog.
				toogleVideo();
				hideVideoOfferDialog();
			}
		});

		Button rejectButton = (Button)layout.findViewById(R.id.calling_video_offer_dialog_reject);
		rejectButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hideVideoOfferDialog();
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout);
		// Kept in a field so hideVideoOfferDialog can dismiss it from other events.
		mVideoOfferDialog = builder.create();

		ISipAudioManager audioManager = getAudioManager();
		// Plays the notification sound just before the dialog appears.
		audioManager.playNotification();

		// Show video offer dialog
		mVideoOfferDialog.show();
	}
	
	private void hideVideoOfferDialog() {
		// Can be called repeatedly; after the first dismiss the field is null and later calls do
		// nothing.
		if (mVideoOfferDialog != null) {
			mVideoOfferDialog.dismiss();
			mVideoOfferDialog = null;
		}
	}
	
	@Override
	protected void onActiveCallChanged(final ISipCall activeCall) {
		super.onActiveCallChanged(activeCall);
		
		//post it in the activity handler to process 
		//the call in the UI Thread simulating message 
		mHandler.post(new Runnable() {			
			@Override
			public void run() {
				if (isFinishing()) {
					return;
				}											
				// Update Content of the call
				updateCallingContent(activeCall);
				// Any open video offer belonged to the previous active call.
				hideVideoOfferDialog();
			}
		});
	}

	@Override
	protected void onCallTransfer(final ISipCall call, SipUri destination) {
		super.onCallTransfer(call, destination);

		try {			
			// After a transfer to a URI, the local call is ended; a failure is only logged.
			getCallsManager().endCall(call);
		} catch (Exception e) {
			Log.e(e);
		}

	}

	@Override
	protected void onCallTransfer(final ISipCall call, final ISipCall destination) {
		super.onCallTransfer(call, destination);
	}
		
	@Override
	protected void onConferenceStart(final ConferenceCall conference) {
		super.onConferenceStart(conference);
		mHandler.post(new Runnable(){			
			@Override
			public void run() {
				if (isFinishing()) {
					return;
				}						
				// The member calls lose their own entries, and the conference takes their place as
				// one entry.
				int callsCount = conference.getCallsCount();
				
				for (int i = 0; i < callsCount; i++) {
					ISipCall call = conference.getCall(i);
					mCallsList.removeCall(call);
				}
				
				mCallsList.addCall(conference);
				mCallsList.update();
				updateMenu();
			}			
		});
	}
	
	@Override
	protected void onConferenceEnd(final ConferenceCall conference) {
		super.onConferenceEnd(conference);
		// The members are read now: the calls manager takes them out of the conference right after.
		final ISipCall[] members = new ISipCall[conference.getCallsCount()];
		for (int i = 0; i < members.length; i++) {
			members[i] = conference.getCall(i);
		}
		
		//post it in the activity handler to process 
		//the call in the UI Thread simulating message 
		mHandler.post(new Runnable(){			
			@Override
			public void run() {
				if (isFinishing()) {
					return;
				}												
				// The conference entry is replaced by each member call as its own entry.
				mCallsList.removeCall(conference);				
				for (ISipCall call : members) {
					mCallsList.addCall(call);
				}				
				mCallsList.update();
				updateMenu();
			}			
		});
	}
	
	@Override
	protected void onError(ISipCall call) {
		super.onError(call);
	}

	public boolean isDialpadVisible() {
		// Visibility is the only state used to tell whether the dialpad is open.
		return mDialpad.getVisibility() == View.VISIBLE;
	}

	public void showDialpad(boolean animation) {
		if (!isDialpadVisible()) {
			mDialpad.setVisibility(View.VISIBLE);
			// Vibration and key tones are read from Settings each time the dialpad opens, and
			// hideDialpad turns both off.
			if (animation) mDialpad.startAnimation(mFadeIn);
			Settings settings = VippieApplication.getSettings();
			mDialpad.setVibration(settings.isButtonsVibrationEnabled());
			mDialpad.setSounds(settings.isDialpadButtonsToneEnabled());
		}
	}
	
	public void hideDialpad(boolean animation) {
		if (isDialpadVisible()) {
			mDialpad.setVibration(false);
			mDialpad.setSounds(false);	
			if (animation) mDialpad.startAnimation(mFadeOut);
			mDialpad.setVisibility(View.GONE);
		}
	}

	private void dialpad(boolean animation) {
		if (isDialpadVisible()) {
			hideDialpad(animation);
		} else {
			showDialpad(animation);
		}
	}


	/**
	 * With more than one call, a tap makes the tapped call active; with a single call, a tap
	 * toggles its local hold. Errors from the calls manager are logged and the buttons are left as
	 * they were.
	 */
	protected void onCallClicked(ISipCall call) {
		try {
			ISipCallsManager callsManager = getCallsManager();
			
			if (getCallsCount() > 1) {
				callsManager.setActiveCall(call);
			} else {
				callsManager.setCallHold(call, !call.isLocalHeld());
			}
			
			updateLayout();
		} catch (Exception e) {
			Log.e(e);
		}
	}
	

	/**
	 * Empty hook for checkbox changes in the calls list; CallClickListener forwards them here.
	 */
	protected void onCheckedCallChecked(ISipCall call, boolean isChecked) {
	}
	
	/**
	 * Both content widgets always receive the call. A confirmed video call shows the video view
	 * with the controls hidden; every other call shows the audio view with the controls visible.
	 * The speaker and proximity sensor change only once a call is confirmed: speaker on and sensor
	 * off for video, the reverse for audio. With no call, the audio view, bar and list are shown.
	 */
	protected void updateCallingContent(ISipCall call) {
		mCallingContent.setCall(call);
		mCallingContentVideo.setCall(call);

		if (call != null) {
			if (call.isConfirmed() && call.isVideoActive()) {
				hideAudioContent();
				showVideoContent();
				hideAllForVideoCall();
			} else {
				hideVideoContent();
				showAudioContent();
				showAllForVideoCall();
			}
			
			if (call.isConfirmed()) {
				if (call.isVideoActive()) {
					setSpeakerEnabled(true);
					disableProximitySensor();					
				} else {
					setSpeakerEnabled(false);					
					enableProximitySensor();
				}
			}
		} else {
			hideVideoContent();
			showAudioContent();		
			
			mBottomBar.setVisibility(View.VISIBLE);
			mCallsList.setVisibility(View.VISIBLE);			
			// With no active call, the menu is shown when two or fewer entries remain in the list.
			if (mCallsList.getCallsCount() <=2) {
				showMenu();
			} else {
				hideMenu();
			}
			
			
			setSpeakerEnabled(false);
			enableProximitySensor();
		}
	}

	protected void hideAllForVideoCall() {
		if (sVisible){
			// Acts only while the screen is visible and an active call with video exists; any
			// queued auto-hide is cancelled, since the hide happens now.
			if ((getActiveCall()!=null) && (getActiveCall()==null || getActiveCall().isVideoActive())) {
				mHandler.removeMessages(MSG_HIDE_ALL_FOR_VIDEO);			
				// The bottom bar stays visible if the dialpad is open, so the dialpad keeps its
				// surrounding controls.
				mBottomBar.setVisibility(isDialpadVisible() ? View.VISIBLE : View.GONE);
				mCallsList.setVisibility(View.GONE);
				hideMenu();
				mIsVideoMenuShown=false;
			}
		}		
	}
	
	protected void showAllForVideoCall() {
		mBottomBar.setVisibility(View.VISIBLE);
		mCallsList.setVisibility(View.VISIBLE);
		showMenu();
		mIsVideoMenuShown=true;
	}
	
	private void hideVideoContent() {
		// Only VISIBLE switches to GONE; an INVISIBLE view is left unchanged, and the show methods
		// likewise act only on GONE.
		if (mCallingContentVideo.getVisibility() == View.VISIBLE) {
			mCallingContentVideo.setVisibility(View.GONE);
		}
	}
	
	private void showVideoContent() {
		if (mCallingContentVideo.getVisibility() == View.GONE) {
			mCallingContentVideo.setVisibility(View.VISIBLE);
		}
	}

	private void hideAudioContent() {
		if (mCallingContent.getVisibility() == View.VISIBLE) {
			mCallingContent.setVisibility(View.GONE);
		}
	}
	
	private void showAudioContent() {
		if (mCallingContent.getVisibility() == View.GONE) {
			mCallingContent.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Picks the bottom-bar buttons for the active call. An incoming call that is neither confirmed
	 * nor ended gets accept buttons; any other call gets only the end button.
	 */
	protected void updateLayout() {

		ISipCall call = getActiveCall();
		
		if (call != null) {
			Log.d("CallingActivity updateLayout call: "+call);
			if (call.isIncomingCall() && !call.isConfirmed() && !call.isEnded()) {
				setupButtonsIncomingCall(call.isVideoRequested());
			} else {
				boolean buttonsEnabled = true;
				int callsCount = getCallsCount();
				
				// State 5: the only call has ended
				if (callsCount == 1 && call.getState() == ISipCall.State.ENDED) {
					buttonsEnabled = false;
				}

				setupButtonsCall(buttonsEnabled);
			}
		} else {			
			setupButtonsCall(true);
		}		
	}

	@Override
	protected void onCallsUpdated(ISipCall[] calls, ISipCall active) {
		super.onCallsUpdated(calls, active);
		// The active call is known only from here on, so the menu follows it (merge/split).
		updateMenu();
	}

	private void setupButtonsIncomingCall(boolean isVideoRequested) {
		mButtonAccept.setVisibility(View.VISIBLE);
		// The video accept button appears only when the caller requested video.
		mButtonAcceptVideo.setVisibility(isVideoRequested ? View.VISIBLE : View.GONE);
		mButtonEndCall.setVisibility(View.VISIBLE);

		mButtonEndCall.setEnabled(true);
	}
	
	private void setupButtonsCall(boolean enableEndCallButton) {
		mButtonAccept.setVisibility(View.GONE);
		mButtonAcceptVideo.setVisibility(View.GONE);
		mButtonEndCall.setVisibility(View.VISIBLE);
		
		mButtonEndCall.setEnabled(enableEndCallButton);
	}
	
	protected final void updateCallsList() {
		mCallsList.update();
	}
		
	private void addCallToList(ISipCall call){
		// The list is nulled in onDestroy, so a late call here does nothing.
		if (mCallsList != null){
			mCallsList.addCall(call);
			mCallsList.update();
		}
	}
	
	private void removeCallFromList(ISipCall call) {		
		if (mCallsList != null) {
			mCallsList.removeCall(call);
			mCallsList.update();

			// The last removal closes the screen. Example: a single call ends, and 3000 ms later
			// MSG_REMOVE_CALL_FORM_LIST removes it, leaving zero entries and finishing the
			// activity.
			if (mCallsList.getCallsCount() == 0) {
				finish();
			}
		}
	}

	private void removeCallDelayed(ISipCall call) {
		// The call travels as the message object, and the delay comes from getDisconnectShowTime
		// so a subclass can change it.
		mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_REMOVE_CALL_FORM_LIST, call), getDisconnectShowTime());
	}
	
	/**
	 * Overridable delay, in milliseconds, that removeCallDelayed uses for ended calls.
	 */
	protected int getDisconnectShowTime() {
		return DEFAULT_SHOW_DISCONNECT_TIME;
	}

	protected final void toogleSpeaker() {
		ISipAudioManager audioManager = getAudioManager();
		// Reads the current speaker state and sets its opposite, then refreshes the menu so its
		// state display follows.
		audioManager.setSpeakerEnable(!audioManager.isSpeakerEnable());
		updateMenu();
	}
	
	protected final void setSpeakerEnabled(boolean state) {
		ISipAudioManager audioManager = getAudioManager();
		audioManager.setSpeakerEnable(state);
		updateMenu();
	}

	protected final void toogleMute() {
		ISipAudioManager audioManager = getAudioManager();
		audioManager.setMicrophoneMute(!audioManager.isMicrophoneMuted());
		updateMenu();
	}
	
	protected final void toogleHold() {
		try {
			ISipCallsManager callsManager = getCallsManager();
			ISipCall call = getActiveCall();
			// Inverts the local hold state of the active call; errors from the calls manager are
			// logged.
			callsManager.setCallHold(call, !call.isLocalHeld());
			updateMenu();
		} catch (Exception e) {
			Log.e(e);
		}
	}
		
	protected final void toogleVideo(){
		try {
			ISipCallsManager callsManager = getCallsManager();
			ISipCall call = getActiveCall();
			callsManager.toggleVideoStream(call);
			updateMenu();
		} catch (Exception e) {
			Log.e(e);
		}
	}
	
	
	/**
	 * If the active call is a conference, it is split. Otherwise the selected confirmed calls are
	 * merged when more than one is selected, and with one or none the argument-less makeConference
	 * is used.
	 */
	protected final void conference() {
		try {
			ISipCall call = getActiveCall();
			
			if (call.isConferenceCall()) {
				getCallsManager().endConference((ConferenceCall) call);
			} else {
				if (mCallsList.getSelectedConfirmedCallsCount() > 1) {
					getCallsManager().makeConference(mCallsList.getSelectedConfirmedCalls());
				} else {
					getCallsManager().makeConference();
				}
			}
		} catch (Exception e) {
			Log.e(e);
		}
	}
	
	protected final void transferCall() {
		try {
			List<ISipCall> list = mCallsList.getSelectedCalls();			
			
			// Two selected calls are transferred to each other. With one selected, the number
			// comes from the dialer. If nothing is reported as selected, the active call is
			// transferred to a dialed number.
			if (list.size() == 2) {
				ISipCall call1 = list.get(0);
				ISipCall call2 = list.get(1);
				
				Log.w("CallingActivity: transfering calls: " + call1.getUri() + " and " + call2.getUri());
				getCallsManager().transferCall(call1, call2);
				
			} else if (list.size() == 1) {
				ISipCall call = list.get(0);
				getNumberFromDialerAndTransferCall(call);
			} else {
				if (mCallsList.getSelectedCallsCount() == 0) {
					getNumberFromDialerAndTransferCall(getActiveCall());
				}
			}
			updateMenu();
			
		} catch (Exception e) {
			Log.e(e);
		}
	}

	protected final void chat() {
		Intent intent = new Intent(this, MessagesActivity.class);
		// Opens the messages screen addressed to the active call's URI, passed as the
		// EXTRA_ADDRESS string.
		intent.putExtra("EXTRA_ADDRESS", getActiveCall().getUri().toString());
		startActivity(intent);
	}
	
	private class CallClickListener implements CallsList.OnCallClickListener {

		@Override
		public void onCallClick(ISipCall call, int statusFlags, int callsCount) {
			onCallClicked(call);
		}

		@Override
		public void onCheckedCallChecked(ISipCall call, boolean isChecked) {
			CallingActivity.this.onCheckedCallChecked(call, isChecked);
		}
	}
	
	private class DialpadListener implements Dialpad.DialpadListener {

		@Override
		public void onNumberChanged(String inputNumber, int removedChars) {
			// removedChars of zero means a character was added, and only the last one is sent as
			// DTMF: going from "12" to "123" sends "3". Deletions send nothing.
			if (removedChars == 0) {
				try {
					int len = inputNumber.length();
					getCallsManager().sendDTMF(getActiveCall(), inputNumber.substring(len-1, len));
				} catch (ISipCallsManager.SipCallsManagerException e) {
					Log.e(e);
				}
			}
		}

		@Override
		public void onVoiceMail() {
		}

		@Override
		public void onHideDialpad() {
			// The dialpad is open here, so dialpad() closes it; then an audio call gets the menu
			// back and a video call hides its controls.
			dialpad(false);
			if (!isVideoCallActive()){
				showMenu();
			} else {
				hideAllForVideoCall();				
			}
		}
	}
	
	private boolean isVideoCallActive() {
		// True only for a confirmed active call with video, the same test updateCallingContent
		// uses to choose the video view.
		return getActiveCall()!=null && getActiveCall().isConfirmed() && getActiveCall().isVideoActive();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean keyHandled = true;
		// During a video call, the Menu key hides all controls if the menu is visible and shows
		// them otherwise. Without video it toggles just the menu. The key is reported as handled,
		// and other keys go to the superclass.
		switch (keyCode) {
			case KeyEvent.KEYCODE_MENU:
				if (isMenuVisible()) {
					if (isVideoCallActive()){
						hideAllForVideoCall();
					} else {
						toggleMenu();
					}
				} else {
					if (isVideoCallActive()){
						showAllForVideoCall();
					} else {
						toggleMenu();
					}					
				}								
				break;
		default:
			keyHandled = super.onKeyUp(keyCode, event);
			break;
		}
		return keyHandled;
	}

	public static boolean isVisible() {
		// Reports whether an instance is currently between onResume and onPause.
		return sVisible;
	}

	/**
	 * Forwards each menu item to the matching action on the activity; the record and
	 * attended-transfer items do nothing.
	 */
	private class CallingMenuItemsListenerImpl implements CallingMenu.CallingMenuItemsListener {
		@Override
		public void onSpeakerToggle() {
			toogleSpeaker();				
		}
		@Override
		public void onHoldToggle() {
			toogleHold();				
		}
		@Override
		public void onMuteToggle() {
			toogleMute();
		}
		@Override
		public void onConferenceToggle() {
			conference();
		}
		
		@Override
		public void onKeyPadShow() {			
			hideMenu();
			// The menu is hidden before the dialpad opens, so the two are not shown together.
			dialpad(true);
		}
		
		@Override
		public void onVideoToggle() {
			toogleVideo();
		}
		@Override
		public void onAddCall() {
			addCallFromDialer();
		}
		@Override
		public void onRecordToggle() {
		}
		@Override
		public void onSendMessage() {
			chat();
		}
		@Override
		public void onBlindTransferCall() {
			transferCall();	
		}
		@Override
		public void onAttendedTransferCall() {			
		}		
	}
    
}// END OF CLASS
