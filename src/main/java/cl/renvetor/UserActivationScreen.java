/*
 * Activates a registered account by sending email, password and code, plus the device's Wi-Fi IP
 * address, to a SOAP service. Extras from registration prefill email and password and show a
 * success pop-up. The code can be typed, or arrive by an SMS broadcast that fills the field and
 * submits at once. ActivationAccountTask turns the numeric reply into an error pop-up or a success
 * dialog that opens LoginScreen with the credentials, while both back paths return to
 * RegisterScreen.
 */
package cl.renvetor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cl.renvetor.activation.ActivationCodeFromSmsBroadcastReceiver;
import cl.renvetor.service.wsdl.SoapRequestAsyncTask;
import cl.renvetor.service.wsdl.actions.ActivationAccountSoapAction;
import cl.renvetor.service.wsdl.actions.SoapAction;
import cl.renvetor.service.wsdl.actions.SoapActionResponse;
import cl.renvetor.util.StringUtils;

import com.jalvatra.util.Log;

import java.io.IOException;

import org.ksoap2.serialization.SoapPrimitive;

public class UserActivationScreen extends Activity {
	/**
	 * Integer replies that onResult recognizes; any other value leaves the screen unchanged.
	 */
	private static final int USER_INVALID_CODE = -3;
	private static final int USER_NOT_EXIST = -1;
	private static final int USER_ACTIVE = 1;

	private Bundle mBundle;

	private EditText mEmail;
	private EditText mPassword;
	private EditText mCode;
	private Button mActivate;
	private Button mBack;
	/**
	 * The activity itself, used for the system service lookup and as the SOAP task's context.
	 */
	private Context mContext;

	public static final String EXTRA_NAME = "EXTRA_NAME";
	public static final String EXTRA_PASS = "EXTRA_PASS";
	
	private ActivationCodeReceiver mActivationCodeReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mContext = this;
		setContentView(R.layout.user_activate_screen);

		// May be null when started without extras; initViews checks this before reading keys.
		mBundle = getIntent().getExtras();

		initViews();
		initButtons();
	}

	private void initButtons() {
		mActivate = (Button) findViewById(R.id.activate_user);
		mActivate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String mail = mEmail.getText().toString().trim();
				String pass = mPassword.getText().toString().trim();
				String code = mCode.getText().toString().trim();
				String ip = getDeviceIP();

				// The request is sent only when all three trimmed values are non-empty; otherwise
				// the click does nothing.
				if (!StringUtils.isNullOrEmptyWhenTrimmed(mail) && !StringUtils.isNullOrEmptyWhenTrimmed(pass)
						&& !StringUtils.isNullOrEmptyWhenTrimmed(code)) {

					// True is passed as the task's showProgress argument.
					ActivationAccountTask activationTask = new ActivationAccountTask(new ActivationAccountSoapAction(mail, pass,
							code, ip), mContext, true);
					activationTask.execute();
				}
			}
		});

		mBack = (Button) findViewById(R.id.activate_back);
		mBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Matches onBackPressed: go to RegisterScreen and finish this activity.
				Intent intent = new Intent(UserActivationScreen.this, RegisterScreen.class);
				startActivity(intent);
				finish();
			}
		});

	}

	private void initViews() {
		mEmail = (EditText) findViewById(R.id.user_activation_mail);
		mPassword = (EditText) findViewById(R.id.user_activation_password);
		mCode = (EditText) findViewById(R.id.user_code);

		if (mBundle != null) {
			// The registration-success pop-up appears only when both extras are present.
			if (mBundle.containsKey(EXTRA_NAME) && mBundle.containsKey(EXTRA_PASS)) {
				mEmail.setText(mBundle.getString(EXTRA_NAME));
				mPassword.setText(mBundle.getString(EXTRA_PASS));

				showPopUpDialog(R.string.callback_message_registered_successful, R.string.user_register_succes, null,
						R.string.button_ok);
			}
		}
	}

	/**
	 * Unpacks the IPv4 int from WifiInfo, least significant byte first, into dotted form. Example:
	 * 0x0100A8C0 gives bytes C0=192, A8=168, 00=0 and 01=1, so the result is 192.168.0.1.
	 */
	private String getDeviceIP() {
		WifiManager wifiMan = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInf = wifiMan.getConnectionInfo();
		int ipAddress = wifiInf.getIpAddress();
		String ip = String.format("%d.%d.%d.%d", (ipAddress & 0xff), (ipAddress >> 8 & 0xff), (ipAddress >> 16 & 0xff),
				(ipAddress >> 24 & 0xff));

		return ip;
	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent(this, RegisterScreen.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Uses the same message rule as showPopUpDialog. Its positive button opens LoginScreen with
	 * FLAG_ACTIVITY_CLEAR_TOP, passes the trimmed email and password under the same extra keys,
	 * then finishes.
	 */
	private void showSuccesDialog(int title, int message, String messageStr, int positiveTextID) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		// A message resource id of 0 selects messageStr instead.
		if (message != 0) {
			builder.setMessage(message);
		} else {
			builder.setMessage(messageStr);
		}
		builder.setPositiveButton(positiveTextID, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(UserActivationScreen.this, LoginScreen.class)
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra(EXTRA_NAME, mEmail.getText().toString().trim());
				intent.putExtra(EXTRA_PASS, mPassword.getText().toString().trim());
				startActivity(intent);

				finish();
			}
		});
		builder.create().show();
	}

	private void showPopUpDialog(int title, int message, String messageStr, int positiveTextID) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		if (message != 0) {
			builder.setMessage(message);
		} else {
			builder.setMessage(messageStr);
		}
		// With a null listener the button only dismisses the dialog.
		builder.setPositiveButton(positiveTextID, null);
		builder.create().show();
	}
	
	/**
	 * Applies the same checks as the Activate button, but the code comes from the SMS broadcast
	 * rather than the field.
	 */
	private void activateCode(String code) {
		String mail = mEmail.getText().toString().trim();
		String pass = mPassword.getText().toString().trim();
		String ip = getDeviceIP();
		
		if (!StringUtils.isNullOrEmptyWhenTrimmed(mail) && !StringUtils.isNullOrEmptyWhenTrimmed(pass)
				&& !StringUtils.isNullOrEmptyWhenTrimmed(code)) {

			ActivationAccountTask activationTask = new ActivationAccountTask(new ActivationAccountSoapAction(mail, pass,
					code, ip), mContext, true);
			activationTask.execute();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The receiver exists only between onResume and onPause, so SMS codes are handled only
		// while this screen is in the foreground.
		unRegisterActivationCodeReceiver();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		registerActivationCodeReceiver();
	}
	
	/**
	 * A non-empty code fills the field and starts activation without a button press.
	 */
	class ActivationCodeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			android.util.Log.d("TEST", "on sms receive");
			String activationCode = intent.getStringExtra(ActivationCodeFromSmsBroadcastReceiver.ACTIVATION_CODE);
			if (activationCode != null && !"".equals(activationCode)) {
				mCode.setText(activationCode);
				activateCode(activationCode);
			}
		}

	}
	
	private void registerActivationCodeReceiver() {
		try {
			IntentFilter filter = new IntentFilter(ActivationCodeFromSmsBroadcastReceiver.ACTIVATION_CODE_ACTION);
			mActivationCodeReceiver = new ActivationCodeReceiver();
			// From API 33 the receiver is registered as not exported, so other apps cannot deliver
			// this action to it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				registerReceiver(mActivationCodeReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				registerReceiver(mActivationCodeReceiver, filter);
			}
		} catch (Exception e) {
			Log.w("HFProxyActivationCodeInputActivity: Error registering ActivationCode request receiver");
		}
	}

	private void unRegisterActivationCodeReceiver() {
		try {
			// If unregistering throws, the field keeps its old receiver and the failure is only
			// logged.
			unregisterReceiver(mActivationCodeReceiver);
			mActivationCodeReceiver = null;
		} catch (Exception e) {
			Log.w("HFProxyActivationCodeInputActivity: Error unregistering ActivationCode request receiver");
		}
	}

	private class ActivationAccountTask extends SoapRequestAsyncTask {

		public ActivationAccountTask(SoapAction action, Context context, boolean showProgress) {
			super(action, context, showProgress);
		}

		@Override
		protected void onResult(SoapActionResponse result) {
			// On success, the SOAP primitive's string form is parsed as an integer and matched
			// against the three known codes.
			if (result.getStatus() == SoapActionResponse.RESPONSE_CODE_OK) {
				SoapPrimitive response = (SoapPrimitive) result.getResponse();
				int activationCode = Integer.parseInt(response.toString());

				if (activationCode == USER_INVALID_CODE) {
					showPopUpDialog(R.string.activate_error_title, R.string.toast_serial_incorrect, null, R.string.button_ok);
				} else if (activationCode == USER_NOT_EXIST) {
					showPopUpDialog(R.string.activate_error_title, R.string.callback_message_activation_not_exist, null,
							R.string.button_ok);
				} else if (activationCode == USER_ACTIVE) {
					showSuccesDialog(R.string.user_activation_title, R.string.callback_message_activation_successful, null,
							R.string.button_ok);
				} 
			}
		}

		@Override
		protected void onError(SoapActionResponse error) {
			Exception e = error.getException();
			// Only IOException failures show a connection-error pop-up; other errors show nothing
			// here.
			if (e instanceof IOException) {
				showPopUpDialog(R.string.http_connection_failed, R.string.regstate_connection_error, null, R.string.button_ok);
			}
		}
	}

}
