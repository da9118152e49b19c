/*
 * Entry activity that routes the user and always finishes itself, even if a step throws. The steps
 * run in order: activation, then login, then the main screen. Each returns true once it has
 * started an activity, and the first true ends the chain.
 */
package cl.renvetor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cl.renvetor.activation.IActivationHandler;

public class Main extends Activity {

	private IActivationHandler mActivationHandler;
	private String mNumber = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			if (activationSection() == true) {
			} else if (loginSection() == true) {
			} else if (mainSection() == true) {
			}
		} finally {
			this.finish();
		}
	}

	protected boolean activationSection() {
		boolean result = false;
		if (mActivationHandler == null) {
			mActivationHandler = VippieApplication.getFeaturesManager().getActivationHandler();
		}
		// Sends the user to serial input when not activated, or when the app is not running and
		// activation on start fails.
		if (mActivationHandler.isActivated() == false
				|| (VippieApplication.isApplicationRunning() == false && mActivationHandler.activate(IActivationHandler.Action.ON_APP_START) == false)) {
			Intent activationInput = new Intent(Main.this, SerialInput.class);
			startActivity(activationInput);
			result = true;
		}
		return result;
	}

	protected boolean loginSection() {
		boolean result = false;
		Log.d("TEST",
				"Remember creditionals: "
						+ VippieApplication.getSettings().getEditor().get("settings_key_remember_creditionals")
								.getValueBoolean());
		// The remember flag is set by a successful login and cleared by a failed one. Without it,
		// the user goes to the register screen.
		if (!VippieApplication.getSettings().getEditor().get("settings_key_remember_creditionals").getValueBoolean()) {
			Intent intent = new Intent(this, RegisterScreen.class);
			startActivity(intent);
			result = true;
		}
		return result;
	}

	protected boolean mainSection() {
		Intent intent = new Intent(Main.this, DialerTabsActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// A phone number in the launch intent is passed to the dialer as "extra_number", but only
		// when non-empty.
		String number = getIntent().getStringExtra(Intent.EXTRA_PHONE_NUMBER);
		if (number != null) {
			mNumber = number;
		}
		intent.setAction("ACTION_NO_SPLASH");
		if(!mNumber.equals("")){
			intent.putExtra("extra_number", mNumber);
		}
		startActivity(intent);
		return true;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Resets the number to "" when the new intent carries none.
		mNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER) != null ? intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER) : "";
		Log.d("TEST", "new number" + mNumber);
	}
}
