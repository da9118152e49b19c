/*
 * Runs as a test only to start the app from the launcher intent with the provisioning server up.
 * It then prints the class of the activity it lands on and that activity's visible texts in layout
 * order.
 */
package cl.renvetor;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import example.provisioning.SoapProvisioningServer;

/**
 * The start command (README): launches the launcher activity with the real application, the
 * provisioning stand-in up, and prints where the app lands.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		SoapProvisioningServer.start();
		try {
			Activity top = new AndroidHost().launch(Main.class,
					new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
			// null when no launched activity stayed unfinished.
			System.out.println("Landed on: " + (top == null ? "nothing" : top.getClass().getName()));
			if (top != null) {
				for (String text : AndroidHost.texts(top)) {
					System.out.println("  " + text);
				}
			}
		} finally {
			// Runs even when the launch throws, so neither the server nor static state outlives
			// the run.
			SoapProvisioningServer.stop();
			AndroidHost.reset();
		}
	}
}
