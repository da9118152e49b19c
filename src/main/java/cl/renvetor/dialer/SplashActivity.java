/*
 * Shows the splash layout; its go button finishes the activity and reveals the screen beneath.
 */
package cl.renvetor.dialer;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import cl.renvetor.R;

/**
 * Start screen shown over the dialer; "go" closes it.
 */
public class SplashActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_screen);
		findViewById(R.id.splash_go).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
