/*
 * Takes an e-mail address, sends a password recovery SOAP request and shows a dialog chosen by the
 * integer code in the reply. The success dialog closes the screen when confirmed, the failure
 * dialog only dismisses itself, and connection errors get their own message.
 */
package cl.renvetor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cl.renvetor.service.wsdl.SoapRequestAsyncTask;
import cl.renvetor.service.wsdl.actions.RecoveryPasswordSoapAction;
import cl.renvetor.service.wsdl.actions.SoapAction;
import cl.renvetor.service.wsdl.actions.SoapActionResponse;
import cl.renvetor.util.StringUtils;

import java.io.IOException;

import org.ksoap2.serialization.SoapPrimitive;

public class RecoveryScreen extends Activity {
	/**
	 * Reply codes from the recovery service. USER_NOT_EXIST and RECOVERY_FAIL show the same
	 * failure dialog. Any other code shows nothing.
	 */
	private static final int RECOVERY_FAIL = -1; 
	private static final int RECOVERY_SUCCESS = 1;
	private static final int USER_NOT_EXIST = -3;
	private Context mContext;
	private EditText mRecoveryMail;
	private Button mRecovery;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.recovery_screen);
		mRecovery = (Button) findViewById(R.id.recovery_button);
		mRecovery.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// mRecoveryMail is assigned later in onCreate, but no click can arrive before
				// onCreate returns. Blank input sends no request.
				String mail = mRecoveryMail.getText().toString().trim();
				if(!StringUtils.isNullOrEmptyWhenTrimmed(mail)){
					RecoveryPasswordTask recoveryTask = new RecoveryPasswordTask(new RecoveryPasswordSoapAction(mail), mContext, true); 
					recoveryTask.execute();
				}
			}
		});
		mRecoveryMail = (EditText) findViewById(R.id.recovery_email);
	}
	
	/**
	 * Like showPopUpDialog, but pressing the button finishes the activity and returns to the login
	 * screen below it.
	 */
	private void showSuccesDialog(int titleId, int messageTextId, String messageText, int positiveTextId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(titleId);
		if(messageTextId != 0){
			builder.setMessage(messageTextId);
		} else {
			builder.setMessage(messageText);
		}
		builder.setPositiveButton(positiveTextId, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		builder.create().show();
	}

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
	
	private class RecoveryPasswordTask extends SoapRequestAsyncTask {
		public RecoveryPasswordTask(SoapAction action, Context context, boolean showProgressDialog) {
			super(action, context, showProgressDialog);
		}
		
		@Override
		protected void onResult(SoapActionResponse result) {
			if(result.getStatus() == SoapActionResponse.RESPONSE_CODE_OK){
				SoapPrimitive primitive = (SoapPrimitive)result.getResponse();
				// The reply must be integer text. Otherwise parseInt throws NumberFormatException,
				// which is not caught here. A non-OK status shows nothing.
				int code = Integer.parseInt(primitive.toString());
				switch (code) {
					case USER_NOT_EXIST:
					case RECOVERY_FAIL:
						showPopUpDialog(R.string.recovery_error_title, R.string.callback_message_recovery_failed, null, R.string.button_ok);
						break;
					case RECOVERY_SUCCESS:
						showSuccesDialog(R.string.recovery_title, R.string.callback_message_recovery_successful, null, R.string.button_ok);
						break;
					default:
						break;
				}
			}
		}
		
		@Override
		protected void onError(SoapActionResponse error) {
			// Only IOException failures show the connection error dialog. Other errors leave the
			// screen unchanged.
			Exception e = error.getException();
			if(e instanceof IOException){
				showPopUpDialog(	R.string.http_connection_failed,
									R.string.regstate_connection_error,
									null,
									R.string.button_ok);
			}
		}
	}
}
