/*
 * Collects a username and password, runs a SOAP exchange that fetches or confirms the account
 * configuration, then registers with the SIP manager and opens the dialer on success. If the typed
 * credentials equal the stored ones and "remember" is set, a check request runs first and asks for
 * fresh provisioning unless the server answers "false". Otherwise provisioning runs at once.
 * Provisioning writes the server, codecs, SIP credentials and related values to the settings and
 * then starts registration. The registration result arrives through a listener attached only
 * between onResume and onPause, which leads either to the success path or to an error dialog
 * posted via the handler.
 */
package cl.renvetor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import cl.renvetor.service.wsdl.SoapRequestAsyncTask;
import cl.renvetor.service.wsdl.actions.AprovisionaSoapAction;
import cl.renvetor.service.wsdl.actions.CheckRegisteredConfigSoapAction;
import cl.renvetor.service.wsdl.actions.SoapAction;
import cl.renvetor.service.wsdl.actions.SoapActionResponse;
import cl.renvetor.settings.SettingsEditor;
import cl.renvetor.util.LogCollector;
import cl.renvetor.util.StringUtils;
import cl.renvetor.util.VersionManager;

import com.jalvatra.sip.ISipManager;
import com.jalvatra.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.Vector;

import org.ksoap2.serialization.SoapObject;

public class LoginScreen extends Activity{
	/**
	 * Intent extra keys. The fields are filled from them only when both are present, and then they
	 * override any remembered credentials.
	 */
	public static final String EXTRA_NAME = "EXTRA_NAME";
	public static final String EXTRA_PASS = "EXTRA_PASS";
	/**
	 * Message codes for mHandler. doLoginFailed also sends the raw value 403 as a message code.
	 */
	private static final int MSG_START_APROVISIONING = 0;
	private static final int MSG_SIP_ERROR_RESPONSE = 1;
	private EditText mUsernameEdit;
	private EditText mPasswordEdit;
	private TextView mRecoverPassword;
	private Button mLoginButton;
	private CheckBox mRememeberBox;
	private Context mContext;
	private Bundle mBundle;
	/**
	 * Shown by doSIPLogin while registration runs and dismissed when the registration result
	 * arrives.
	 */
	private ProgressDialog prograssDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.login_screen);
		
		mBundle = getIntent().getExtras();
		initViews();
		initButtons();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The listener is attached only while the screen is resumed, so a registration result that
		// arrives while paused is not delivered here.
		VippieApplication.getSipManager().registerListener(mListener);
	}

	@Override
	protected void onPause() {
		super.onPause();
		VippieApplication.getSipManager().unregisterListener(mListener);
	}

	private void initViews(){
		mUsernameEdit = (EditText) findViewById(R.id.login_username);
		mPasswordEdit = (EditText) findViewById(R.id.login_password);
		mRecoverPassword = (TextView) findViewById(R.id.login_recover_password);
		mRememeberBox = (CheckBox) findViewById(R.id.login_remember_creditionals);
		final SettingsEditor se = VippieApplication.getSettings().getEditor();
		
		// The saved username and password are used to fill the fields only when the remember flag
		// is set.
		boolean isCreditionalsRemember = se.get("settings_key_remember_creditionals").getValueBoolean();
		mRememeberBox.setChecked(isCreditionalsRemember);
		if(isCreditionalsRemember){
			mUsernameEdit.setText(se.get("settings_key_wsdl_username").getValue());
			mPasswordEdit.setText(se.get("settings_key_wsdl_password").getValue());
		}
		
		mPasswordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				
				// Any editor action on the password field hides the keyboard and starts the login.
				// Returning false leaves the event unconsumed.
				final InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				in.hideSoftInputFromWindow(mPasswordEdit.getWindowToken(), 0);
				doWsdlLogin();
				return false;
			}
		});
		
		mRecoverPassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginScreen.this, RecoveryScreen.class);
				startActivity(intent);
			}
		});

		// This runs after the remembered values are set, so extras passed by the caller take
		// priority.
		if(mBundle != null){
			if(mBundle.containsKey(EXTRA_NAME) && mBundle.containsKey(EXTRA_PASS)){
				mUsernameEdit.setText(mBundle.getString(EXTRA_NAME));
				mPasswordEdit.setText(mBundle.getString(EXTRA_PASS));
			}
		}
		
		String custom_login_info = "";
		if(!"".equals(custom_login_info)){
			TextView mDesc = (TextView) findViewById(R.id.login_desc);
			mDesc.setText(Html.fromHtml(custom_login_info), TextView.BufferType.SPANNABLE);
			mDesc.setVisibility(View.VISIBLE);
		}
	}
	
	private void initButtons(){
		mLoginButton = (Button) findViewById(R.id.login_button_continue);
		mLoginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doWsdlLogin();
			}
		});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.login, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.menu_send_log:
				collectAndSendLogs();
				break;
			
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		
		return handled;
	}
	
	private void collectAndSendLogs(){
		LogCollector.handleSystemLog(this);
	}
	
	/**
	 * Both trimmed fields must be non-empty, or the method returns without any feedback. A
	 * remembered, unchanged login is only re-checked. Any other login is provisioned again.
	 */
	private void doWsdlLogin(){
		
		Log.d("Login Screen - doWsdlLogin start");
		String username = mUsernameEdit.getText().toString().trim();
		String passwd = mPasswordEdit.getText().toString().trim();
		if(StringUtils.isNullOrEmpty(username)){
			return;
		}
		if(StringUtils.isNullOrEmpty(passwd)){
			return;
		}

		final SettingsEditor se = VippieApplication.getSettings().getEditor();
		boolean isCreditionalsRemember = se.get("settings_key_remember_creditionals").getValueBoolean();
		// areCreditionalsEqual runs before the flag test and may save the new credentials, so it
		// always executes. For example, typing a new user with remember off saves that user and
		// goes to provisioning.
		if(areCreditionalsEqual(se) && isCreditionalsRemember){
			CheckRegisteredTask checkRegis = new CheckRegisteredTask(new CheckRegisteredConfigSoapAction(username, passwd), mContext, true); 
			checkRegis.execute();
		} else {
			AprovisionaTask approvisiona = new AprovisionaTask(new AprovisionaSoapAction(username, passwd), mContext, true); 
			approvisiona.execute();
		}
	}
	
	/**
	 * Compares trimmed field text with the stored WSDL credentials. On any mismatch it overwrites
	 * both stored values with the present ones and commits before returning false.
	 */
	private boolean areCreditionalsEqual(SettingsEditor se) {
		final String previousUser = se.get("settings_key_wsdl_username").getValue();
		final String prevoiusPassword = se.get("settings_key_wsdl_password").getValue();
		
		final String presentUser = mUsernameEdit.getText().toString().trim();
		final String presentPassword = mPasswordEdit.getText().toString().trim();
		
		if(previousUser.equals(presentUser) && prevoiusPassword.equals(presentPassword)){
			return true;
		}
		
		se.get("settings_key_wsdl_username").setValue(presentUser);
		se.get("settings_key_wsdl_password").setValue(presentPassword);
		se.commit();
		
		return false;
	}

	/**
	 * The checkbox state is saved only after a successful registration, which decides whether the
	 * next launch skips the login.
	 */
	private void doLoginSuccess(){
		Log.d("Login Screen - doLoginSuccess start");
		SettingsEditor editor = VippieApplication.getSettings().getEditor();
		editor.get("settings_key_remember_creditionals").setValue(mRememeberBox.isChecked());
		editor.commit();
		
		Intent intent = new Intent(this, DialerTabsActivity.class);
		// The dialer is brought up with CLEAR_TOP and the no-splash action, and this screen
		// finishes so back does not return to it.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setAction("ACTION_NO_SPLASH");
		startActivity(intent);
		finish();
	}
	
	/**
	 * Clears the remember flag, so the next launch goes to the register screen and not straight to
	 * the dialer.
	 */
	private void doLoginFailed(int status){
		SettingsEditor editor = VippieApplication.getSettings().getEditor();
		editor.get("settings_key_remember_creditionals").setValue(false);
		editor.commit();
		
		// A 403 switches the message code to 403 so the handler's 403 case shows it. Other
		// statuses keep MSG_SIP_ERROR_RESPONSE. For example, 486 gives "SIP server error. Error
		// code is 486."
		Message msg = Message.obtain(mHandler, MSG_SIP_ERROR_RESPONSE);
		switch(status){
			case 403:
				msg.what = 403;
				msg.obj = getResources().getString(R.string.regstate_authentification_error);
				mHandler.sendMessage(msg);
				break;
			case 408:
				msg.obj = "Server timeout.";
				mHandler.sendMessage(msg);
				break;
			case 480:
				msg.obj = "Server is temporarily unavailable.";
				mHandler.sendMessage(msg);
				break;
			default:
				msg.obj = "SIP server error. Error code is " + status + ".";
				mHandler.sendMessage(msg);
				break;
		}
	}
	
	/**
	 * Back always leads to the register screen, not to whatever was below this activity.
	 */
	@Override
	public void onBackPressed() {
		Intent intent = new Intent(this, RegisterScreen.class);
		startActivity(intent);
		finish();
	}

	/**
	 * A non-zero messageTextId takes priority over messageText. The positive button has no
	 * listener, so it only dismisses the dialog.
	 */
	private void showPopUpDialog(int titleId, int messageTextId, String messageText, int positiveTextId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(titleId);
		if(messageTextId != 0){
			builder.setMessage(messageTextId);
		} else {
			builder.setMessage(messageText);
		}
		builder.setPositiveButton(positiveTextId, null);
		builder.create().show();
	}
	
	private void showPopUpDialog(String title, int messageTextId, String messageText, int positiveTextId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		if(messageTextId != 0){
			builder.setMessage(messageTextId);
		} else {
			builder.setMessage(messageText);
		}
		builder.setPositiveButton(positiveTextId, null);
		builder.create().show();
	}
	
	/**
	 * Built when the activity is constructed, so its messages run on the UI thread. SOAP callbacks
	 * use it to show dialogs or start tasks there.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			boolean isHandled = true;
			switch (msg.what) {
			// Reads the fields again when the message is handled, not when the message was posted.
			case MSG_START_APROVISIONING:
				String username = mUsernameEdit.getText().toString().trim();
				String passwd = mPasswordEdit.getText().toString().trim();
				AprovisionaTask aprTask = new AprovisionaTask(new AprovisionaSoapAction(username, passwd), mContext, true);
				aprTask.execute();
				break;
			// msg.obj carries the text prepared by doLoginFailed.
			case MSG_SIP_ERROR_RESPONSE:
				showPopUpDialog("", 0, (String) msg.obj, R.string.button_ok);
				break;
			case 403:
				showPopUpDialog("", 0, (String) msg.obj, R.string.button_ok);
				// falls through: the message is reported as not handled
			default:
				isHandled = false;
				break;
			}
			return isHandled;
		}
	});
	
	private final ISipManager.SipManagerListener mListener = new ISipManager.SipManagerListener() {

		@Override
		public void onRegistrationStarted(ISipManager sipManager) {
		}

		@Override
		public void onRegistrationResult(ISipManager sipManager, int status, int lastStatus, String[] regStateInfo) {
			// The progress dialog is closed whatever the outcome. Only status 200 counts as
			// success, and every other code goes to doLoginFailed.
			Log.d("xxxA onRegistrationResult status = " + status);
			if(prograssDialog != null && prograssDialog.isShowing()){
				prograssDialog.dismiss();
			}
			if(status == 200){
				doLoginSuccess();
			} else {
				doLoginFailed(status);
			}
		}

		@Override
		public void onReady(ISipManager sipManger) {
		}

		@Override
		public void onOpen(ISipManager sipManager) {
		}

		@Override
		public void onClose(ISipManager sipManager) {
		}
	};
	
	/**
	 * Handles the provisioning reply. Results whose status is not OK are ignored, and transport
	 * errors are reported in onError.
	 */
	private class AprovisionaTask extends SoapRequestAsyncTask {

		public AprovisionaTask(SoapAction action, Context context, boolean showProgressDialog) {
			super(action, context, showProgressDialog);
		}
		
		@Override
		protected void onResult(SoapActionResponse result) {

			Log.d("Login Screen - AprovisionaTask onResult start");
			if(result.getStatus() == SoapActionResponse.RESPONSE_CODE_OK){
				Log.d("xxxA w Ifie");
				String authUsername = getValueFromWSDL("Auth_Username", result);
				String server = getValueFromWSDL("Server", result);
				String testNumber = getValueFromWSDL("IVR_Test_Number", result);
				String pref1 = getValueFromWSDL("Prefix1", result);
				String pref2 = getValueFromWSDL("Prefix2", result);
				String recharge = getValueFromWSDL("URI_ChargeMoney", result);
				String wifiURI = getValueFromWSDL("URI_FreeWiFiSpot", result);
				// A recharge URL from the server replaces the static value for the rest of the
				// process.
				if(recharge != null){
					VersionManager.VOISSNET_RECHARGE_URL = recharge;
				}
				// Both prefixes must be present. They are then kept in memory and in the
				// "SETTINGS" preferences.
				if(pref1 != null & pref2 != null){
					VippieApplication.PREFIX_1 = pref1;
					VippieApplication.PREFIX_2 = pref2;
					getSharedPreferences("SETTINGS", MODE_PRIVATE).edit().putString("PREFIX_1", pref1)
							.putString("PREFIX_2", pref2).commit();
				}
				
				// The test number and the WiFi URI are each stored only when they are non-blank.
				if(!StringUtils.isNullOrEmptyWhenTrimmed(testNumber)){
					getSharedPreferences("SETTINGS", MODE_PRIVATE).edit().putString("TEST_NUMBER", testNumber).commit();
					android.util.Log.d("TEST", "saving test number: " + testNumber);
				}
				if(!StringUtils.isNullOrEmptyWhenTrimmed(wifiURI)){
					getSharedPreferences("SETTINGS", MODE_PRIVATE).edit().putString("WIFI_ZONES", wifiURI).commit();
					android.util.Log.d("TEST", "saving test number: " + testNumber);
				}
				// A reply without a server is reported as an authentication failure (403).
				if(StringUtils.isNullOrEmpty(server)){
					doLoginFailed(403);
				} else {
					String passwordWSDL = mPasswordEdit.getText().toString();
					String usernameSIP = getValueFromWSDL("UsernameSIP", result);
					String passwordSIP = getValueFromWSDL("PasswordSIP", result);
					
					// The SIP password arrives Base64-encoded and is decoded as UTF-8. If it is
					// null or not valid Base64, the RuntimeException is logged and the value is
					// kept as received.
					try {
						byte[] data = passwordSIP.getBytes("UTF-8");
						data = Base64.decode(data, Base64.DEFAULT);
						passwordSIP = new String(data, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						Log.e(e);
					} catch (RuntimeException e) {
						Log.e(e);
					}
					
					String name = getValueFromWSDL("Name", result);
					String tipNumber = getValueFromWSDL("TIPNumber", result);
					String pricing_id = getValueFromWSDL("Pricing_ID", result);
					String useOutbound = getValueFromWSDL("UseOutboundProxy", result);
					String portOutbound = getValueFromWSDL("Port_Outbound", result);
					String sendDTMF = getValueFromWSDL("SendDTMF", result);
					String voiceMailNumber = getValueFromWSDL("VoiceMailNumber", result);
					String chatSettings = getValueFromWSDL("ChatSettings", result);
					// Takes the value after "=" in each of the first two ";" parts. For example,
					// "a=host;b=pfx" gives chatServer "host" and chatPrefix "pfx". With fewer than
					// two parts, both stay null.
					String[] chatSettingParts = chatSettings != null ? chatSettings.split(";") : new String[0];
					String chatServer = null;
					String chatPrefix = null;
					if(chatSettingParts.length > 1){
						String[] split = chatSettingParts[0].split("=");
						if(split.length > 1){
							chatServer = split[1];
						}
						split = chatSettingParts[1].split("=");
						if(split.length > 1){
							chatPrefix = chatSettingParts[1].split("=")[1];
						}
					}
					
					
					
					String g729 = getValueFromWSDL("G729", result);
					String g711a = getValueFromWSDL("G711a", result);
					String g711u = getValueFromWSDL("G711u", result);
					String gsm = getValueFromWSDL("GSM", result);
					String g722 = getValueFromWSDL("G722", result);
					String amrNB = getValueFromWSDL("AMR-NB", result);
					String amrWB = getValueFromWSDL("AMR-WB", result);
					
					SettingsEditor se = VippieApplication.getSettings().getEditor();
					// Only the path component of the parsed server URI is stored.
					se.setSetting("settings_key_sip_server", URI.create(server).getPath());
					
					// A codec is enabled unless the server sends exactly "false", so a missing
					// value enables it.
					se.setSetting("settings_key_GSM_8000", !"false".equals(gsm));
					se.setSetting("settings_key_G729", !"false".equals(g729));
					se.setSetting("settings_key_G722_16000", !"false".equals(g722));
					se.setSetting("settings_key_AMR_8000_1", !"false".equals(amrNB));
					se.setSetting("settings_key_AMR_WB_16000_1", !"false".equals(amrWB));
					se.setSetting("settings_key_PCMU_8000", !"false".equals(g711u));
					se.setSetting("settings_key_PCMA_8000", !"false".equals(g711a));
					
					se.setSetting("settings_screen_name", name);
					se.setSetting("settings_screen_tipnumber", tipNumber);
					// A missing or non-numeric pricing id is logged and the stored value is left
					// unchanged.
					try {
						se.setSetting("settings_key_pricing_id", Integer.parseInt(pricing_id));
					} catch (NumberFormatException e) {
						Log.e(e);
					}
					se.setSetting("settings_key_wsdl_password", passwordWSDL);
					se.setSetting("settings_key_user_name", usernameSIP);
					se.setSetting("settings_key_password", passwordSIP);
					se.get("settings_key_auth_user_name").setValue(authUsername);
					
					// All provisioned values are committed before registration starts.
					se.commit();
					doSIPLogin();
				}
			}
		}
		
		/**
		 * Treats the response as a Vector of SoapObjects and returns the first property matching
		 * the key. Returns null when no object has the key.
		 */
		private String getValueFromWSDL(String key, SoapActionResponse result){
			Vector v = (Vector) result.getResponse();
			for (int i = 0; i < v.size(); i++) {
				SoapObject so = (SoapObject) v.get(i);
				if (so.hasProperty(key)) {
					return so.getPropertyAsString(key);
				}
			}
			return null;
		}

		@Override
		protected void onError(SoapActionResponse error) {
			Exception e = error.getException();
			if(e instanceof IOException){
				showPopUpDialog(	R.string.http_connection_failed,
									0,
									"Error while connecting to our server. Please try again later",
									R.string.button_ok);
			}
		}
		
	}
	
	/**
	 * Decides whether the remembered configuration can be reused. Only the exact text "false"
	 * skips provisioning, and the result status is not examined.
	 */
	private class CheckRegisteredTask extends SoapRequestAsyncTask {

		public CheckRegisteredTask(SoapAction action, Context context, boolean showProgressDialog) {
			super(action, context, showProgressDialog);
		}
		
		@Override
		protected void onResult(SoapActionResponse result) {

			Log.d("Login Screen - CheckRegisteredTask onResult start");
			boolean isReDownloadNeeded = (result.getResponse().toString().equals("false")) ? false : true;
			Log.d("Login Screen - CheckRegisteredTask result = " + isReDownloadNeeded);
			if(isReDownloadNeeded){
				// Provisioning is started through the handler, which creates the new
				// AprovisionaTask on the UI thread.
				Message msg = Message.obtain(mHandler, MSG_START_APROVISIONING);
				msg.sendToTarget();
			} else {
				doSIPLogin();
			}
		}
		
		@Override
		protected void onError(SoapActionResponse error) {}
	}
	
	/**
	 * Starts the login and shows a progress dialog that onRegistrationResult closes. Every path
	 * ends with registration.
	 */
	private void doSIPLogin(){
		// A registered account ignores register, so it is unregistered first to get a result.
		VippieApplication.unregister();
		VippieApplication.register();
		prograssDialog = ProgressDialog.show(mContext, null, mContext.getString(R.string.callback_status_connecting));
	}
}
