/*
 * Shows a dialog-style screen that asks for a sender email and a problem description, then passes
 * both to LogCollector, which gathers and sends the log. The email field is filled in from the
 * stored settings. A valid submission saves the email back, so the next launch shows it again. If
 * either field is empty, only a toast appears and the screen stays open.
 */
package cl.renvetor.util;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cl.renvetor.R;
import cl.renvetor.VippieApplication;
import cl.renvetor.service.xmpp.Util;

import com.jalvatra.util.Log;

public class LogCollectorInputActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window setup has to run before setContentView, because requestWindowFeature is only
		// accepted before any content is set; the platform throws if it is called afterwards.
		setupWindow();
		
        setContentView(R.layout.log_input_dialog);
        
        final EditText emailInput = (EditText) findViewById(R.id.email);
		final
		String savedEmail = getLogSenderEmail();
		
		Log.v("Saved sender: " + savedEmail);
		
		// If no email has been saved yet, the field simply shows whatever the settings return.
		emailInput.setText(savedEmail);
		
		final EditText descriptionInput = (EditText) findViewById(R.id.description);
		Button sendButton = (Button) findViewById(R.id.send_btn);
                
		sendButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				final
				String email = emailInput.getText().toString();
				final 
				String message = descriptionInput.getText().toString();

				// Both fields must be non-empty to continue; otherwise the error toast appears and
				// the user can correct the input in place.
				if (Util.isNullOrEmpty(email) || Util.isNullOrEmpty(message)) {
					Toast.makeText(LogCollectorInputActivity.this, R.string.log_input_error_msg,
							Toast.LENGTH_LONG).show();
				} else {
					// finish only schedules the close, so the rest of this handler still runs: the
					// email is saved first, and then log collection starts with the typed email
					// and description.
					LogCollectorInputActivity.this.finish();
					saveLogSenderEmail(email);
					
					LogCollector logCollector = new LogCollector();
					logCollector.collectAndSendLog(email, message);
				}
			}
		});
	}

	/**
	 * Versteckt die Bildschirmtastatur (bei LDPI-Geraeten zusaetzlich mit Pan)
	 * und blendet die Titelleiste aus.
	 */
	private void setupWindow() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		if (metrics.densityDpi == DisplayMetrics.DENSITY_LOW) {
			getWindow()
					.setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
							| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		} else {
			getWindow()
					.setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
	
	private static String getLogSenderEmail() {
		return VippieApplication.getSettings().getLogSenderEmail();
	}

	private static void saveLogSenderEmail(String email) {
		VippieApplication.getSettings().saveLogSenderEmail(email);
	}
}
