/*
 * Dialer screen that takes a number from an intent extra or the keypad and places it as a SIP call
 * through the inherited makeCall or as a native "tel:" call. It also keeps a status bar current
 * with balance, price and a connection icon. onCreate looks up the views and registers the
 * activity and a balance listener. onResume registers the presence and SIP listeners, may reopen
 * the calling screen, loads any passed number and refreshes balance and icon. onPause only
 * detaches the dialpad listener, and onDestroy removes the registrations. Balance and
 * register-state callbacks go through mHandler, so status-bar writes happen inside handleMessage
 * rather than in the callback.
 */
package cl.renvetor.dialer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import cl.renvetor.R;
import cl.renvetor.VippieApplication;
import cl.renvetor.contacts.PresenceSubscriptions;
import cl.renvetor.dialer.widget.Dialpad;
import cl.renvetor.dialer.widget.StatusBar;
import cl.renvetor.dialer.widget.TopBar;
import cl.renvetor.features.balance.IBalanceHandler;
import cl.renvetor.settings.SettingsActivity;
import cl.renvetor.sip.SipCallsManager;
import cl.renvetor.sip.SipCallsManagerStateHolder;
import cl.renvetor.util.IImageRepository;
import cl.renvetor.util.NotificationHelper;
import cl.renvetor.util.StringUtils;
import cl.renvetor.widget.BottomBar;
import cl.renvetor.widget.Button;

import com.jalvatra.settings.Settings;
import com.jalvatra.sip.ISipCall;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.sip.ISipMwiManager;
import com.jalvatra.sip.ISipPresenceManager;
import com.jalvatra.sip.SipUri;

public class DialerActivity extends BaseDialerActivity implements BottomBar.BottomBarEventHandler,
		DialogInterface.OnDismissListener, View.OnLongClickListener, ISipManager.SipManagerListener {
	/**
	 * Intent extra key read in onResume. A non-empty value is placed on the dialpad and locks it
	 * until the call key is released.
	 */
	public static final String EXTRA_NUMBER = "extra_number";
	public static final String SIGN_OUT = "SignOut";
    

	/**
	 * Message code for mHandler; msg.obj must be the balance String passed to setBalance.
	 */
	private static final int MSG_SET_BALANCE = 5;



	/**
	 * Message code for mHandler; msg.obj is a status String that handleMessage passes to setPrice.
	 */
	private static final int MSG_UPDATE_STATUS_BAR = 8;




	private Dialpad mDialpad;

	private StatusBar mStatusBar;

	private Animation mShowAnim, mHideAnim;

	private boolean offlineMode = false;

	/**
	 * Second SIP listener, registered in registerListeners alongside the activity itself. Only a
	 * successful registration does anything here: it asks the balance handler for a check.
	 */
	private ISipManager.SipManagerListener mSipManagerListener = new ISipManager.SipManagerListener() {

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
		public void onRegistrationResult(ISipManager sipManager,
				int regCode, int regAction, String[] regCodeInfo) {

			// 200 is the only code that triggers a check, and the null test covers a features
			// manager that returned no balance handler.
			if (regCode == 200 && mBalanceHandler != null)
				mBalanceHandler.check(IBalanceHandler.OnAction.ON_REGISTRATION,regCodeInfo);
		}
	};


	/**
	 * Menu.FIRST is 1, so this is 7 and CUSTOM_MENU_ITEM_ID below is 10.
	 */
	protected static final int MENU_ITEM_FIRST = Menu.FIRST + 6;
	private static final int CUSTOM_MENU_ITEM_ID = MENU_ITEM_FIRST + 3;
	/**
	 * Index 0 (tip button) places a SIP call in bottomBarButtonPressed and index 1 (call button) a
	 * native call, so the order of these IDs matters.
	 */
	private static final int[] mBottomBarBbuttons = { R.id.btn_dialer_tip, R.id.btn_dialer_call };
	private AlertDialog mAlertDialog;
	/**
	 * Read by notifyDataSetChanged: while false, a non-forced request is only recorded in
	 * mDataSetChangedNotificationRequested.
	 */
	private boolean mDataSetChangedNotificationEnabled;
	private boolean mDataSetChangedNotificationRequested;
	private TopBar mTopBar;
	private BottomBar mBottomBar;
	/**
	 * Last number sent with the tip button, stored before any '+' rewrite; setLastCalledNumber
	 * puts it back on an empty dialpad.
	 */
	private String mSavedNumber;
	private IBalanceHandler mBalanceHandler;
	private AlertDialog mPresenceSubscriptionRequestDialog;
	private Button mButtonTip, mButtonCall, mButtonSms;


	/**
	 * Posts the balance to mHandler instead of touching the status bar inside the callback.
	 */
	private IBalanceHandler.IBalanceListener mBalanceListener = new IBalanceHandler.IBalanceListener() {

		@Override
		public void onBalance(String balanceMsg) {

			mHandler
					.sendMessage(mHandler.obtainMessage(MSG_SET_BALANCE, balanceMsg));
		}
	};


	/**
	 * Built without a Looper argument, so it is tied to the looper of the thread that constructs
	 * the activity. The obj cast to String in each case must match what the senders put in.
	 */
	private Handler mHandler = new Handler() {


		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case MSG_SET_BALANCE:
				mStatusBar.setBalance((String) msg.obj);
				break;


			case MSG_UPDATE_STATUS_BAR:
				mStatusBar.setPrice((String) msg.obj);
				break;


			
			}
		}
	};


	private NotificationHelper.INotificationHelperListener statusListener = new OnSipRegisterNotificationChangeListener();
	private final RegularContactImageReadyCallback mRegularContactImageReadyCallback = new RegularContactImageReadyCallback();
	private final ISipPresenceManager.ISipPresenceListener mSipPresenceListener = new SipPresenceListener();
	private DialpadListener mDialpadListener = new DialpadListener();
	boolean isMobileConnection = false;


	/**
	 * The status bar is looked up first because mDialpad.setStatusBar below hands it to the
	 * dialpad.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		 mStatusBar = (StatusBar) findViewById(R.id.dialpad_status_bar);
	
		// This registration drives the connection icon through onRegistrationResult and is undone
		// in onDestroy.
		VippieApplication.getSipManager().registerListener(this);

		mShowAnim = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		mHideAnim = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);

		 mDialpad= (Dialpad)
				findViewById(R.id.dialer_dialpad);


		 mTopBar = (TopBar)findViewById(R.id.dialpad_top_bar);
		 mTopBar.setTipNumber(VippieApplication.getSettings().getTipNumber());

		 mBottomBar = (BottomBar)findViewById(R.id.dialer_bottom_bar);
		 mBottomBar.setEventHandler(this);


		 mDialpad.setStatusBar(mStatusBar);

		// The handler may be absent; every later use is guarded by a null test.
		mBalanceHandler = VippieApplication.getFeaturesManager()
				.getBalanceHandler();
		if (mBalanceHandler != null)
			mBalanceHandler.registerListener(mBalanceListener);

		// If registration is already in progress when the screen is created, the start event is
		// replayed so the inherited state matches without waiting for the next event.
		if (getSipManager().isRegistering()) {
			onRegistrationStarted();
		}
	}




	/**
	 * A forced call or an enabled state clears the pending flag; anything else records that a
	 * refresh was asked for. For example, a presence change while disabled sets the flag to true,
	 * and the forced call in onResume resets it to false.
	 */
	private synchronized void notifyDataSetChanged(boolean force) {
		if (force || mDataSetChangedNotificationEnabled) {
			mDataSetChangedNotificationRequested = false;
		} else {
			mDataSetChangedNotificationRequested = true;
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void onResume() {
		super.onResume();
		// Listeners are added on every resume but only removed in onDestroy.
		registerListeners();
		restoreCallActivities();

		final Settings settings = VippieApplication.getSettings();
		 mDialpad.setVibration(settings.isButtonsVibrationEnabled());
		 mDialpad.setSounds(settings.isDialpadButtonsToneEnabled());
		// Shows the pending-request dialog when presence subscription requests are waiting.
		checkPresenceSubscriptionAllowanceRequests();

		notifyDataSetChanged(true);
		
		

		// The number arrives on the parent activity's intent, or on this one's when started outside
		// the tabs. It is removed after reading so a later resume does not load it again.
		Intent numberIntent = getParent() != null ? getParent().getIntent() : getIntent();
		String number = numberIntent.getStringExtra(EXTRA_NUMBER);
		Log.d("TEST", "Received number: "+number);
		numberIntent.removeExtra(EXTRA_NUMBER);


		// Reattached here because onPause sets the listener to null.
		mDialpad.setListener(mDialpadListener);
		if (!StringUtils.isNullOrEmpty(number)) {
			mDialpad.setNumber(number);
			mDialpad.setLocked(true);
		} else
			mDialpad.setLocked(false);


		// A fresh balance is requested in both branches. A cached balance, when present, is shown
		// right away while the new check runs. Without a balance handler nothing is shown.
		if (mBalanceHandler != null) {
			String balance = mBalanceHandler.getCurrentBalance();
			if (StringUtils.isNullOrEmpty(balance)) {
				mBalanceHandler.check(IBalanceHandler.OnAction.ON_FINISH_CALL);
			} else{
				mBalanceHandler.check(IBalanceHandler.OnAction.ON_FINISH_CALL);

				mStatusBar.setBalance(balance);
			}
		}
		
		// Icon codes: 0 not registered, 1 registered without a connected mobile network, 2
		// registered on a connected mobile network. onRegistrationResult uses the same mapping.
		if(getSipManager().isRegistered()) {
			if(getConnectionType() == 2) {			
				mStatusBar.setConnectionStatusIcon(2);
			} else {
				mStatusBar.setConnectionStatusIcon(1);
			}
		} else {
			mStatusBar.setConnectionStatusIcon(0);
		}

	}



	/**
	 * mIsCallRestoringDisabled is a one-shot skip: it is consumed and reset here, so only the next
	 * resume goes without a restore. Any exception from the restore is logged and dropped so the
	 * rest of onResume still runs.
	 */
	private void restoreCallActivities() {
		if(mIsCallRestoringDisabled) {

			com.jalvatra.util.Log.d("DialerActivity: restoring call in progress dissabled leave");
			mIsCallRestoringDisabled=false;
		} else {
			try
			{
				com.jalvatra.util.Log.d("DialerActivity: restoring call in progress ");
				new CallingActivityRestoreHandler().refresh();
			}
			catch (Exception e)
			{
				com.jalvatra.util.Log.w("DialerActivity restoreCallingActivity error: " + e);
			}
		}

	}



	/**
	 * Starts whatever intent SipCallsManager supplies as the default calling screen.
	 */
	private void startCallingActivity(ISipCall[] activeCalls, ISipCall currentCall)
	{

		final Intent actionIntent = SipCallsManager
				.getDefaultCallingActivityStartIntent();




		startActivity(actionIntent);
	}


	private void registerListeners() {
		final ISipManager sipManager = VippieApplication.getSipManager();
		sipManager.getPresenceManager().addPresenceListener(
				mSipPresenceListener);
		sipManager.registerListener(mSipManagerListener);
	}

	/**
	 * With a count of 0 nothing is shown.
	 */
	private void checkPresenceSubscriptionAllowanceRequests() {
		final int count = VippieApplication.getSipManager()
				.getPresenceManager()
				.getPendingPresenceSubscriptionRequestCount();
		if (count > 0) {
			showPresenceSubscriptionAllowanceRequestDialog(count);
		}
	}
	
	/** Returns 2 when the mobile network is connected, 1 otherwise. */
	private int getConnectionType(){
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo mMobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	    
	    if (mMobile != null && mMobile.getState() == NetworkInfo.State.CONNECTED) {	        
	        return 2;
	    } else {	       
	    	return 1;
	    }
	}

	/** {@inheritDoc} */
	@Override
	protected void onPause() {
		super.onPause();
		 // Dialpad events during the pause no longer reach DialpadListener until onResume
		 // reattaches it.
		 mDialpad.setListener(null);
		 mDialpad.cancelAllButtons();

	}

	private void unregisterListeners() {
		final ISipManager sipManager = VippieApplication.getSipManager();
		sipManager.getPresenceManager().removePresenceListener(
				mSipPresenceListener);
		sipManager.unregisterListener(mSipManagerListener);
	}

	/**
	 * At most one request dialog exists at a time. It is built only while the field is null, under
	 * the activity's monitor, which onDismiss also takes to clear the field so a later request can
	 * show a new dialog.
	 */
	private void showPresenceSubscriptionAllowanceRequestDialog(int count) {
		synchronized (this) {
			if (mPresenceSubscriptionRequestDialog == null) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(
						this);

				builder.setTitle(R.string.presence_subscriptions);
				builder.setMessage(R.string.presence_subscriptions_subscription_request_question);

				builder.setPositiveButton(
						R.string.button_display,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								showPendingPresenceSubscribeRequestsActivity();
							}
						});

				// A null listener means the close button just dismisses, which still reaches
				// onDismiss.
				builder.setNegativeButton(R.string.button_close, null);

				mPresenceSubscriptionRequestDialog = builder.create();
				mPresenceSubscriptionRequestDialog.setOnDismissListener(this);

				mPresenceSubscriptionRequestDialog.show();
			}
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// The outer test skips the lock for other dialogs; the inner test repeats it under the
		// lock before clearing the field.
		if (dialog == mPresenceSubscriptionRequestDialog) {
			synchronized (this) {
				if (mPresenceSubscriptionRequestDialog == dialog) {
					mPresenceSubscriptionRequestDialog = null;
				}
			}
		}
	}

	private void showPendingPresenceSubscribeRequestsActivity() {
		final Intent intent = new Intent(this, PresenceSubscriptions.class);
		startActivity(intent);
	}

	/** {@inheritDoc} */
	@Override
	protected void onDestroy() {


		// Both SIP registrations and the balance listener are removed before super.onDestroy.
		unregisterListeners();
		VippieApplication.getSipManager().unregisterListener(this);

		if (mBalanceHandler != null) {
			mBalanceHandler.unregisterListener(mBalanceListener);
			mBalanceHandler = null;
		}

		mDialpadListener = null;

		
		// Sets the callback's flag so image results arriving after destruction are ignored.
		mRegularContactImageReadyCallback.destroy();
		

		super.onDestroy();
	}

	/** {@inheritDoc} */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Storing the new intent lets the following onResume read its extra when there is no
		// parent activity. The old number is cleared first.
		setIntent(intent);
		 mDialpad.clearNumber();
	}

	/** {@inheritDoc} */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_CALL:
			// Dials whatever is on the dialpad and releases the lock set when a number was passed
			// in.
			makeCall(mDialpad.getNumber());
			mDialpad.setLocked(false);
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	/** {@inheritDoc} */
	@Override
	protected boolean isKeyHandled(int keyCode) {
		// Reports the call key as handled, matching onKeyUp; all other keys defer to the base
		// class.
		switch (keyCode) {
		case KeyEvent.KEYCODE_CALL:
			return true;
		}
		return super.isKeyHandled(keyCode);
	}

	/** {@inheritDoc} */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.dialer, menu);

		return true;
	}

	/** {@inheritDoc} */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case R.id.dialer_menu_quit:




			// Asks for confirmation. Yes exits the application and finishes this screen unless it
			// is already finishing; No only dismisses.
			new AlertDialog.Builder(this)
					.setMessage(getText(R.string.exit_confirm))
					.setPositiveButton(R.string.button_yes,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									VippieApplication.exitApp();

									if (!isFinishing()) {
										finish();
									}
								}
							})
					.setNegativeButton(R.string.button_no,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).show();




			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private void customMenuItemAction() 
	{
		Intent i = new Intent(Intent.ACTION_VIEW);
		Uri u = Uri.parse("");
		i.setData(u);
		startActivity(i);
	}

	protected void settings() {
		startActivity(new Intent(this, SettingsActivity.class));
	}

	/** {@inheritDoc} */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		final AdapterView.AdapterContextMenuInfo contextMenuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		if (contextMenuInfo == null) {
			return super.onMenuItemSelected(featureId, item);
		}

		return super.onMenuItemSelected(featureId, item);
	}

	/**
	 * Turns register-state changes into MSG_UPDATE_STATUS_BAR messages carrying the status string.
	 */
	private class OnSipRegisterNotificationChangeListener implements
	NotificationHelper.INotificationHelperListener {
		/** {@inheritDoc} */
		@Override
		public void onRegisterStateChanged(String status, String message) {

			Message msg = mHandler.obtainMessage(MSG_UPDATE_STATUS_BAR, status);
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Presence changes ask for a non-forced refresh. Permission changes recount pending requests,
	 * relying on the single-dialog guard to avoid duplicates.
	 */
	private class SipPresenceListener implements ISipPresenceManager.ISipPresenceListener {
		/** {@inheritDoc} */
		@Override
		public void onPresenceChanged(SipUri sipUri, int presenceStatus,
				String presenceMessage) {
			notifyDataSetChanged(false);
		}

		/** {@inheritDoc} */
		@Override
		public void onPresenceSubscriptionRequestPermissionChanged(
				SipUri sipUri, int permission) {
			final int count = VippieApplication.getSipManager()
					.getPresenceManager()
					.getPendingPresenceSubscriptionRequestCount();
			if (count > 0) {
				showPresenceSubscriptionAllowanceRequestDialog(count);
			}
		}
	}

	/**
	 * mDestroyed is set from onDestroy; after that onImageReady does nothing.
	 */
	private class RegularContactImageReadyCallback implements
	IImageRepository.IImageRepositoryCallback<Long> {
		private boolean mDestroyed;

		/** {@inheritDoc} */
		@Override
		public void onImageReady(Long key, Bitmap value) {
			if (!mDestroyed) {
				notifyDataSetChanged(false);
			}
		}

		public void destroy() {
			mDestroyed = true;
		}
	}

	/**
	 * The superclass runs first so the holder keeps its own state. The calling screen is opened
	 * only when at least one call is active, and activeCalls must not be null for the length test.
	 */
	private class CallingActivityRestoreHandler extends SipCallsManagerStateHolder
	{
		@Override
		protected void onInitialCallsUpdated(ISipCall[] activeCalls, ISipCall current)
		{
			super.onInitialCallsUpdated(activeCalls, current);
			if (activeCalls.length > 0)
			{

				com.jalvatra.util.Log.d("DialerTabsActivity detected active calls: " + current);

				startCallingActivity(activeCalls, current);
			}

		}

	}

	protected void exit() {
		// Clears the mobile-connection flag before the application exit and finish.
		isMobileConnection = false;
		VippieApplication.exitApp();
		finish();
	}

	protected void checkRate(String prefix) {

		final Intent intent = new Intent(this, CheckrateActivity.class);
		// The prefix extra is added only for a non-null, non-empty prefix; otherwise the rate
		// screen starts with no "EXTRA_PREFIX".
		if (prefix != null && prefix.length() > 0) {
			intent.putExtra("EXTRA_PREFIX", prefix);
		}
		startActivity(intent);

	}
	
	private void more() {

	}

	protected void callVoiceMail() {
		String number = VippieApplication.getSettings().getVoiceMailNumber();
		// An empty voicemail setting shows an error toast instead of dialing. A non-empty one is
		// shown on the dialpad and called.
		if (number.length() == 0) {
			Toast.makeText(this, R.string.empty_voice_number_error,
					Toast.LENGTH_LONG).show();
		} else {
			 mDialpad.setNumber(number);
			makeCall(number);
		}	
	}

	/**
	 * Any previous voice-message dialog is cancelled so only one is open. Yes calls voicemail and
	 * clears the field. Cancel sets the MWI cancel flag, which onMwiOpen checks before showing the
	 * dialog again. The count fills the format string, e.g. 3 new messages.
	 */
	private void showVoiceMessagesDialog(int newMessagesCount) {
		if (mAlertDialog != null) {
			mAlertDialog.cancel();
		}

		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.new_messages_title);
		builder.setMessage(String.format(
				getString(R.string.new_messages_voice_msg), newMessagesCount));
		builder.setPositiveButton(R.string.new_messages_voice_btn,
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				callVoiceMail();
				mAlertDialog = null;
			}
		});

		builder.setNegativeButton(R.string.button_cancel,
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				ISipMwiManager mwiManager = VippieApplication
						.getSipManager().getMwiManager();
				if (mwiManager != null) {
					mwiManager.setCancel(true);
				}
			}
		});
		mAlertDialog = builder.create();
		mAlertDialog.show();
	}

	/**
	 * Plain message dialog whose OK button only dismisses it.
	 */
	private void showAlertDialog(String dialogMessage) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(dialogMessage);
		builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {

			}
		});
		final AlertDialog alerta = builder.create();
		alerta.show();
	}

	@Override
	public boolean onLongClick(View v) {
		// Pastes clipboard text into a text view and consumes the long click even when the
		// clipboard is empty. Other views return false.
		if (v instanceof TextView) {
			TextView tv = (TextView) v;
			final ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			if (cm.hasText()) {
				tv.setText(cm.getText());
			}
			return true;
		}
		return false;
	}

	@Override
	public int getBottomBarLayoutId() {
		return R.layout.bottom_bar_dialer;
	}

	@Override
	public int[] getBottomBarButtonsId() {
		return mBottomBarBbuttons;
	}

	@Override
	public void onSetupBottomBar(BottomBar bottomBar) {

	}

	@Override
	protected void onSipManagerOpen() {
		super.onSipManagerOpen();
	}

	@Override
	protected void onSipManagerClose() {
	}

	@Override
	protected void onRegistrationStarted() {
		super.onRegistrationStarted();
	}

	@Override
	protected void onRegistrationResult(int regCode, int regAction, String[] regCodeInfo) {
		super.onRegistrationResult(regCode, regAction, regCodeInfo);
		// Only codes of 400 and above produce an error message, after the base class has handled
		// the result.
		if (regCode >= 400) {
			VippieApplication.showRegistrationErrorMessage(this, regCode);
		}
	}

	@Override
	protected void onNewVoiceMessages(int newCount, int oldCount) {
		super.onNewVoiceMessages(newCount, oldCount);
		showVoiceMessagesDialog(newCount);
	}

	@Override
	protected void onMwiOpen(ISipMwiManager mwiManager) {
		super.onMwiOpen(mwiManager);
		final int count = mwiManager.getNewVoiceMessagesCount();
		// The dialog appears only when there are new messages and the user has not cancelled MWI
		// prompts.
		if (count > 0 && !mwiManager.isCanceled()) {
			showVoiceMessagesDialog(count);
		}
	}

	@Override
	protected void onMwiClose() {
		super.onMwiClose();
		// The dialog is cancelled but the field keeps its reference until showVoiceMessagesDialog
		// replaces it.
		if (mAlertDialog != null) {
			mAlertDialog.cancel();
		}
	}


	@Override
	public void bottomBarButtonPressed(Button button) {

		// Tip button on an empty dialpad refills the last saved number and places no call.
		// Otherwise the tip button saves the number, rewrites a leading '+' as "00" (e.g.
		// "+4812345" becomes "004812345"), calls over SIP and clears the dialpad.
		if(StringUtils.isNullOrEmpty(mDialpad.getNumber()) && button.getId() == mBottomBarBbuttons[0]) {
			setLastCalledNumber();
		} else {


			if (button.getId() == mBottomBarBbuttons[0]) {
				String number = mDialpad.getNumber();
				mSavedNumber = number;
				Log.d("TEST", "dialed number: "+number);
				if(number.startsWith("+")) {
					number ="00"+number.substring(1);
				}
				makeCall(number);
				clearDialpad();

			}

			if (button.getId() == mBottomBarBbuttons[1]) {
				 // The call button prefixes "tel:". The "settings_screen_native_popup" setting
				 // chooses between a confirmation dialog and an immediate native call followed by
				 // clearing the dialpad.
				 String number = "tel:" + mDialpad.getNumber();
		         boolean isPopUpActive = VippieApplication.getSettings().getEditor().get("settings_screen_native_popup").getValueBoolean();
		         if (isPopUpActive) {
		      	   popUpNativeCall(number);  
		         } else{
		    	   makeNativeCall(number);
		    	   clearDialpad();
		         }
			}
		}

	}


	/**
	 * The dialog cannot be cancelled with back, so only its buttons close it. Yes calls and
	 * clears; Cancel leaves the number on the dialpad.
	 */
	private void popUpNativeCall(final String number)
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder
		.setMessage(getString(R.string.message_type_dialog_native_call))
		
		.setCancelable(false)
		.setPositiveButton(getString(R.string.button_yes),new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,int id) {
				makeNativeCall(number);
				clearDialpad();
			}
		  })
		
		.setNegativeButton(getString(R.string.button_cancel),new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,int id) {
				dialog.cancel();
			}
		});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
	
	private void setLastCalledNumber() {
		// With no saved number the dialpad is left unchanged.
		if (!StringUtils.isNullOrEmpty(mSavedNumber))
			mDialpad.setNumber(mSavedNumber);


	}

	private void clearDialpad() {
		mDialpad.clearName();
		mDialpad.clearNumber();
	}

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
	public void onRegistrationResult(ISipManager sipManager, int regCode,
			int regAction, String[] regCodeInfo) {
		Log.d("TEST", "registrationresult");
		// Code 200 sets icon 1 or 2 from the network type, 503 and 403 set 0, and any other code
		// leaves the icon as it was.
		switch(regCode) {
		case 200: {
			if(getConnectionType() == 2) {
				mStatusBar.setConnectionStatusIcon(2);
			} else {
				mStatusBar.setConnectionStatusIcon(1);
			}
			break;
		}
		case 503:{
			mStatusBar.setConnectionStatusIcon(0);
			break;
		}
		case 403:{
			mStatusBar.setConnectionStatusIcon(0);
			break;
		}
		}
	
	}

	

	private class DialpadListener implements Dialpad.DialpadListener {

		@Override
		public void onNumberChanged(String number, int action) {
			final String name = VippieApplication.getDisplayName(number);
			if (!name.equals(mDialpad.getNumber())) {
				mDialpad.setName(name);
			} else if (number.length() == 0) {
				mDialpad.clearName();
			} else {
				mDialpad.setName(getResources().getString(R.string.dialpad_contact_unsaved));
			}
			 mDialpad.checkRate(number);
			
		}

		@Override
		public void onVoiceMail() {
			 callVoiceMail();
			
		}

		@Override
		public void onHideDialpad() {
			
		}
	}

}
