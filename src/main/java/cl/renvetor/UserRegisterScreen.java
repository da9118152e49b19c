/*
 * Runs the user sign-up screen: it reads the form fields, checks them, and sends a create-user
 * SOAP request through a background task. The email, the password typed twice, two code fields and
 * a number field must all be filled in, and the contract box must be ticked. The task's result
 * code decides what happens next. On success it opens the activation screen with the email and
 * password as extras; otherwise it shows a dialog. Cancel and back return to the register screen,
 * and the activate button jumps straight to activation.
 */
package cl.renvetor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import cl.renvetor.service.wsdl.SoapRequestAsyncTask;
import cl.renvetor.service.wsdl.actions.CreateUserSoapAction;
import cl.renvetor.service.wsdl.actions.SoapAction;
import cl.renvetor.service.wsdl.actions.SoapActionResponse;
import cl.renvetor.util.StringUtils;

import java.io.IOException;

import org.ksoap2.serialization.SoapPrimitive;

public class UserRegisterScreen extends Activity {

	private Button mCancel;
	private Button mRegister;
	private Context mContext;
	private EditText mNumber;
	private EditText mCode1;
	private EditText mCode2;
	private EditText mUserMail;
	private EditText mUserPassword;
	private EditText mUserVerifyPassword;
	private CheckBox mContractBox;
	private CheckBox mPromotionsBox;
	private TextView mUserContract;


	/**
	 * Fixed country id sent with every create-user request.
	 */
	private static final int COUNTRY_ID = 1;
	/**
	 * Result codes the server returns in the SOAP response, matched in CreateUserTask.onResult;
	 * any other code is ignored and nothing is shown.
	 */
	private static final int USER_EXIST = -1;
	private static final int USER_REGISTERED = 1;
	private static final int USER_FAILED = -7;

	/**
	 * The form has no name fields, so these fixed names go into every registration request.
	 */
	private static final String FIRST_NAME = "JOHN";
	private static final String LAST_NAME = "KOWALSKY";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept so the anonymous listeners and the inner task can pass this activity as a Context,
		// and getDeviceIP can reach the Wi-Fi service.
		mContext = this;
		setContentView(R.layout.user_register_screen);

		// The listeners read the field references only when clicked, and initViews has assigned
		// them by then, so this order is fine.
		initButtons();
		initViews();
	}

	private void initButtons() {
		Button activate = (Button) findViewById(R.id.register_activate);
		mRegister = (Button) findViewById(R.id.register_user);
		mCancel = (Button) findViewById(R.id.cancel_register);

		mRegister.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				String mail = mUserMail.getText().toString().trim();
				String pass = mUserPassword.getText().toString().trim();
				String verifyPass = mUserVerifyPassword.getText().toString().trim();
				String c1 = mCode1.getText().toString().trim();
				String c2 = mCode2.getText().toString().trim();
				String num = mNumber.getText().toString().trim();
				// The number sent is the plain concatenation of the three inputs, for example "2"
				// + "34" + "5678" gives "2345678", with no separator.
				String finalNumber = c1 + c2 + num;
				boolean subscript = mPromotionsBox.isChecked();
				String ip = getDeviceIP();

				// If any field is empty or the contract box is unticked, the click does nothing at
				// all and shows no dialog.
				if (!StringUtils.isNullOrEmpty(mail) && !StringUtils.isNullOrEmpty(pass) && !StringUtils.isNullOrEmpty(c1)
				        && !StringUtils.isNullOrEmpty(c2) && !StringUtils.isNullOrEmpty(num) && !StringUtils.isNullOrEmpty(verifyPass) && mContractBox.isChecked()) {
					// Both checks use the trimmed password. In the else branch length is tested
					// first, so a short password that also mismatches reports only the
					// short-password error.
					if (pass.equals(verifyPass) && pass.length() >= 6) {
						// The progress-dialog flag is true; the outcome arrives in
						// CreateUserTask.onResult or onError.
						CreateUserTask createUser = new CreateUserTask(new CreateUserSoapAction(FIRST_NAME, LAST_NAME, mail, pass, subscript, COUNTRY_ID, ip, finalNumber), mContext, true);
						createUser.execute();
					}
					else {
						if (pass.length() < 6) {
							showPopUpDialog(R.string.regstate_unknown_error, R.string.short_password_error, null, R.string.button_ok);
						}
						else {
							showPopUpDialog(R.string.regstate_unknown_error, R.string.mismatch_password_error, null, R.string.button_ok);
						}
					}
				}
			}
		});

		mCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// CLEAR_TOP together with finish() removes this screen from the back stack when
				// going back to registration.
				Intent intent = new Intent(UserRegisterScreen.this, RegisterScreen.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			}
		});

		activate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(UserRegisterScreen.this, UserActivationScreen.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			}

		});

	}

	private void initViews() {
		mUserMail = (EditText) findViewById(R.id.user_mail);
		mUserPassword = (EditText) findViewById(R.id.user_password);
		mUserVerifyPassword = (EditText) findViewById(R.id.user_verify_password);
		mPromotionsBox = (CheckBox) findViewById(R.id.promotion_remember);
		mContractBox = (CheckBox) findViewById(R.id.contract_remember);
		mCode1 = (EditText) findViewById(R.id.user_code_1);
		mCode2 = (EditText) findViewById(R.id.user_code_2);
		mNumber = (EditText) findViewById(R.id.user_number);
		mUserContract = (TextView) findViewById(R.id.user_contract_text);
		mUserContract.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the terms-and-conditions page in whatever app handles ACTION_VIEW for the
				// URI.
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.provider.example/index.php/terminos-y-condiciones"));
				startActivity(i);
			}
		});

	}

	private String getDeviceIP() {
		WifiManager wifiMan = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInf = wifiMan.getConnectionInfo();
		int ipAddress = wifiInf.getIpAddress();
		String ip = String.format("%d.%d.%d.%d", (ipAddress & 0xff), (ipAddress >> 8 & 0xff), (ipAddress >> 16 & 0xff), (ipAddress >> 24 & 0xff));

		return ip;

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == 1) {
			if (data.hasExtra("country_name") && data.hasExtra("country_id")) {

			}
		}
	}

	@Override
	public void onBackPressed() {
		// Unlike the cancel button, back starts the register screen without CLEAR_TOP.
		Intent intent = new Intent(this, RegisterScreen.class);
		startActivity(intent);
		finish();
	}

	/**
	 * A non-zero resource id takes priority over messageText, so messageText is only used when
	 * messageTextId is 0. The null listener means OK only dismisses the dialog.
	 */
	private void showPopUpDialog(int titleId, int messageTextId, String messageText, int positiveTextId) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(titleId);

		if (messageTextId != 0) {
			builder.setMessage(messageTextId);
		} else {
			builder.setMessage(messageText);
		}

		builder.setPositiveButton(positiveTextId, null);

		builder.create().show();
	}

	/**
	 * Pressing OK leaves this screen for the register screen; a zero messageTextId shows the title
	 * with no message.
	 */
	private void showFailedDialog(int titleId, int messageTextId, int positiveTextId) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(titleId);

		if (messageTextId != 0) {
			builder.setMessage(messageTextId);
		}

		builder.setPositiveButton(positiveTextId, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(UserRegisterScreen.this, RegisterScreen.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();

			}
		});

		AlertDialog dialog = builder.show();
		dialog.show();
	}

	/**
	 * Same navigation as a successful registration: OK opens activation with the email and
	 * password read again from the fields.
	 */
	private void showSuccesDialog(int titleId, int messageTextId, int positiveTextId) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(titleId);

		if (messageTextId != 0) {
			builder.setMessage(messageTextId);
		}

		builder.setPositiveButton(positiveTextId, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(UserRegisterScreen.this, UserActivationScreen.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("EXTRA_NAME", mUserMail.getText().toString().trim());
				intent.putExtra("EXTRA_PASS", mUserPassword.getText().toString().trim());
				startActivity(intent);
				finish();

			}
		});

		AlertDialog dialog = builder.show();

		// The message view exists only after the dialog is shown, so it is looked up after
		// builder.show() to centre its text.
		TextView textView = (TextView) dialog.findViewById(android.R.id.message);
		textView.setGravity(Gravity.CENTER);

		dialog.show();
	}

	/**
	 * Binds a CreateUserSoapAction to this screen's UI, turning the response code or connection
	 * failure into navigation or a dialog.
	 */
	private class CreateUserTask extends SoapRequestAsyncTask {

		public CreateUserTask(SoapAction action, Context context, boolean showProgressDialog) {
			super(action, context, showProgressDialog);
		}

		@Override
		protected void onResult(SoapActionResponse result) {
			// Only an OK status is examined. The response is cast to SoapPrimitive and its text
			// parsed as an int, so non-numeric text makes parseInt throw NumberFormatException.
			if (result.getStatus() == SoapActionResponse.RESPONSE_CODE_OK) {

				SoapPrimitive primitive = (SoapPrimitive) result.getResponse();
				int code = Integer.parseInt(primitive.toString());

				if (code == USER_REGISTERED) {
					Intent intent = new Intent(UserRegisterScreen.this, UserActivationScreen.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("EXTRA_NAME", mUserMail.getText().toString().trim());
					intent.putExtra("EXTRA_PASS", mUserPassword.getText().toString().trim());
					startActivity(intent);
					finish();
				}
				else if (code == USER_EXIST) {
					showPopUpDialog(R.string.regstate_unknown_error, R.string.callback_message_registration_exist, null, R.string.button_ok);
				}
				else if (code == USER_FAILED) {
					showPopUpDialog(R.string.regstate_unknown_error, R.string.callback_message_registration_failed, null, R.string.button_ok);
				}
			}
		}

		@Override
		protected void onError(SoapActionResponse error) {
			Exception e = error.getException();
			// Only IOException produces a connection-error dialog; other errors end silently.
			if (e instanceof IOException) {
				showPopUpDialog(R.string.http_connection_failed, R.string.regstate_connection_error, null, R.string.button_ok);
			}

		}

	}
}
