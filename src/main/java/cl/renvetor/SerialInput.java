/*
 * Collects an activation code (and, in some builds, an operator code) and submits it through the
 * application's activation handler, with a 15-minute lockout after five wrong codes. When an SMS
 * sender is configured, onResume fills in a stored SMS code once and registers a receiver so a
 * code arriving by broadcast fills the field; onPause unregisters it and removes the activation
 * listener. The button checks the lockout, attaches an ActivationListener and disables itself. The
 * listener either opens Main and finishes, or re-enables the button and reports the failure,
 * counting wrong codes in persisted settings.
 */
package cl.renvetor;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cl.renvetor.activation.ActivationCodeFromSms;
import cl.renvetor.activation.ActivationCodeFromSmsBroadcastReceiver;
import cl.renvetor.activation.IActivationHandler;
import cl.renvetor.http.HttpActionResponse;
import cl.renvetor.settings.SettingsEditor;
import cl.renvetor.util.VersionManager;

import com.jalvatra.util.Log;

public class SerialInput extends Activity {

	public static final int CODE_OK = 0;
	public static final int CODE_CANCEL = 1;

	private static final int MSG_UNLOCK_BUTTON = 1;
	/**
	 * Compared in isNextTryingPossible against the stored lock timestamp, both in milliseconds.
	 */
	public static final int TRYING_LOCK_PERIOD = 900000; // 15 min

	/**
	 * Remembers whether the SMS-delivered code has been consumed, so the stored code is copied
	 * into the field only once.
	 */
	private ActivationCodeFromSms mActivationCodeFromSms = new ActivationCodeFromSms();

	private Button mContinueButton;
	private EditText mActivationCode;
	private EditText mOperatorCode;

	private ActivationCodeReceiver mActivationCodeReceiver;

	/**
	 * Bound to the creating thread's looper; after a failed attempt it restores the button's
	 * enabled state and label when the delayed MSG_UNLOCK_BUTTON arrives.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_UNLOCK_BUTTON:
					mContinueButton.setEnabled(true);
					mContinueButton.setText(R.string.serial_input_button);
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.serial_input);

		// initViews must run first because initButton attaches its listener to mContinueButton,
		// which initViews looks up.
		initViews();
		initButton();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// check if activation code was received via SMS
		if (!"".equals(VersionManager.SMS_ACTIVATION_CODE_SENDER)) {
			readActivationCodeFromSmsStore();
			registerActivationCodeReceiver();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (!"".equals(VersionManager.SMS_ACTIVATION_CODE_SENDER)) {
			unRegisterActivationCodeReceiver();
		}

		IActivationHandler activationHandler = VippieApplication.getFeaturesManager().getActivationHandler();
		// Runs on every pause, whether or not SMS handling is enabled.
		activationHandler.removeListener();
	}

	private void readActivationCodeFromSmsStore() {
		// Both this method and the live receiver call markAsRead, so a later resume does not
		// overwrite the field with the stored copy.
		if (mActivationCodeFromSms.isRead() == false) {
			mActivationCode.setText(mActivationCodeFromSms.loadSmsActivationCode());
			mActivationCodeFromSms.markAsRead();

			Toast toast = Toast.makeText(this, getResources().getText(R.string.activation_sms_from_inbox), Toast.LENGTH_SHORT);
			toast.show();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The call key is consumed and does nothing on this screen; other keys get the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_CALL) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void initViews() {
		mActivationCode = (EditText) findViewById(R.id.serial_activation_code);
		mOperatorCode = (EditText) findViewById(R.id.seria_operator_code);
		TextView description = (TextView) findViewById(R.id.serial_input_desc);
		// registration variant is fixed at build time; variants 4 and 6 use the operator code field
		switch (0) {
			case 4:
				mActivationCode.setVisibility(View.GONE);
			case 6:
				mOperatorCode.setVisibility(View.VISIBLE);
				description.setText(R.string.serial_input_label_op);
				break;
		}

		mContinueButton = (Button) findViewById(R.id.serial_input_button);
	}

	private void initButton() {
		mContinueButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				verifyActivationCode();
			}
		});
	}

	private void verifyActivationCode() {
		final String activationCode = mActivationCode.getText().toString();
		final String operatorCode = mOperatorCode.getText().toString();

		// When a try is allowed, the button stays disabled with a connecting label until the
		// listener re-enables it or the activity finishes.
		if (isNextTryingPossible()) {
			IActivationHandler activationHandler = VippieApplication.getFeaturesManager().getActivationHandler();
			activationHandler.setListener(new ActivationListener());
			activationHandler.activate(IActivationHandler.Action.ACTIVATION_PAGE, activationCode, operatorCode);
			mContinueButton.setEnabled(false);
			mContinueButton.setText(R.string.callback_status_connecting);
		} else {
			Toast.makeText(SerialInput.this, R.string.toast_serial_limit_reached, Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Returns true when another attempt is allowed, despite the variable's name. Once the lock
	 * period has passed since the stored timestamp, fewer than five counted failures allow the
	 * try. At five or more, the timestamp becomes now and the count resets to 0, so calls return
	 * false for the next 900000 ms. Example: locked at T, a call at T+600000 returns false; at
	 * T+900001, with the count now 0, it returns true.
	 */
	private boolean isNextTryingPossible() {
		boolean isLockOut = false;

		SettingsEditor editor = VippieApplication.getSettings().getEditor();
		long lastLockedTime = Long.parseLong(editor.get("settings_key_activation_lock_timestamp")
			.getValue());

		if (lastLockedTime + TRYING_LOCK_PERIOD < System.currentTimeMillis()) {
			if (editor.get("settings_key_activation_try_count").getValueInt() < 5) {
				isLockOut = true;
			} else {
				// lock application...
				editor.get("settings_key_activation_lock_timestamp").setValue(Long.toString(System.currentTimeMillis()));
				editor.setSetting("settings_key_activation_try_count", 0);
				editor.commit();
			}
		}

		return isLockOut;
	}

	/**
	 * Called only for OK or AUTH_FAIL statuses, so a FAIL status does not count toward the
	 * lockout.
	 */
	private void increaseTryCount() {
		SettingsEditor editor = VippieApplication.getSettings().getEditor();

		int tryCount = editor.get("settings_key_activation_try_count").getValueInt() + 1;
		editor.setSetting("settings_key_activation_try_count", tryCount);
		editor.commit();
	}

	class ActivationCodeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String activationCode = intent.getStringExtra(ActivationCodeFromSmsBroadcastReceiver.ACTIVATION_CODE);
			if (activationCode != null && !"".equals(activationCode)) {
				mActivationCode.setText(activationCode);
				mActivationCodeFromSms.markAsRead();

				Toast toast = Toast.makeText(SerialInput.this, getResources().getText(R.string.activation_sms_received),
					Toast.LENGTH_SHORT);
				toast.show();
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
			Log.w("SerialInput: Error registering ActivationCode request receiver");
		}
	}

	private void unRegisterActivationCodeReceiver() {
		try {
			unregisterReceiver(mActivationCodeReceiver);
			mActivationCodeReceiver = null;
		} catch (Exception e) {
			Log.w("SerialInput: Error unregistering ActivationCode request receiver");
		}
	}

	private class ActivationListener implements IActivationHandler.IActivationListener {

		@Override
		public void onActivationResult(boolean isOk, HttpActionResponse response) {
			if (isOk == true) {
				startActivity(new Intent(SerialInput.this, Main.class));
				finish();
			} else {
				// The button is restored 500 ms later for every failure status, including FAIL.
				mHandler.sendEmptyMessageDelayed(MSG_UNLOCK_BUTTON, 500L);

				switch (response.getStatus()) {
					// OK with isOk false is treated like AUTH_FAIL: the attempt is counted as a
					// wrong code.
					case OK:
					case AUTH_FAIL:
						increaseTryCount();
						switch (0) {
							case 4:
							case 6:
								Toast.makeText(SerialInput.this, R.string.toast_serial_incorrect_op, Toast.LENGTH_SHORT).show();
								break;
							default:
								Toast.makeText(SerialInput.this, R.string.toast_serial_incorrect, Toast.LENGTH_SHORT).show();
								break;
						}

						break;

					case FAIL:
						Toast.makeText(SerialInput.this, R.string.regstate_server_error, Toast.LENGTH_SHORT).show();
						break;
				}
			}
		}
	}

}
