/*
 * Checks behaviour that spans launches and processes: the welcome dialog on the tabs, registration
 * after boot depending on the auto-start setting, and logging an uncaught exception before the
 * earlier default handler runs. Each test seeds a remembered account, drives the app through
 * AndroidHost instances and resets static state afterwards.
 */
package cl.renvetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import cl.renvetor.settings.SettingsEditor;
import cl.renvetor.sip.SipManager;

/**
 * The welcome dialog on the tabs, the start after boot, and the crash log.
 */
@RunWith(RobolectricTestRunner.class)
public class AppServicesTest {

	private static final Intent LAUNCH = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);

	/** What the system's own handler received, and the app's log at that moment. */
	private static Throwable sCrash;
	/**
	 * Written on the crashing thread and read after it is joined.
	 */
	private static String sLogAtCrash;

	/** Stands for the handler Android installs before the application starts. */
	@BeforeClass
	public static void systemCrashHandler() {
		// Installed once before the tests, so a handler the app installs later sees it as the
		// earlier default; the log read here shows what was written before this handler ran.
		Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
			try {
				sLogAtCrash = new String(Files.readAllBytes(
						new File(RuntimeEnvironment.getApplication().getFilesDir(), "app_log.txt").toPath()));
			} catch (Exception e) {
				// A failed read is stored as text, so the assertion message shows why the log is
				// missing.
				sLogAtCrash = e.toString();
			}
			sCrash = throwable;
		});
	}

	@After
	public void tearDown() {
		AndroidHost.reset();
	}

	private static void rememberAccount(boolean autoStart) {
		SettingsEditor editor = AndroidHost.rememberAccount();
		editor.setSetting("settings_key_service_auto_start", autoStart);
		editor.commit();
	}

	@Test
	public void welcomeDialogShowsOnTheTabsUntilHidden() {
		rememberAccount(true);
		// With a remembered account and auto-start on, the launch reaches the tabs, where the
		// welcome dialog appears.
		new AndroidHost().launch(Main.class, LAUNCH);
		AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(welcome.isShowing());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.welcome_dialog),
				shadowOf(welcome).getMessage().toString());

		welcome.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		new AndroidHost().settle();
		// After the positive button a second launch must show no new dialog, so the latest dialog
		// stays the same object.
		new AndroidHost().launch(Main.class, LAUNCH);

		assertSame(welcome, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void bootRegistersOnlyWhenAutostartIsOn() {
		AndroidHost host = new AndroidHost();
		rememberAccount(false);
		// With auto-start off, the boot broadcast must not start the SIP service.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		host.settle();
		assertEquals(null, SipManager.getService());
		assertFalse(VippieApplication.getSipManager().isRegistered());

		// With the setting on, the same broadcast starts the service and registers.
		rememberAccount(true);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		host.settle();
		assertNotNull(SipManager.getService());
		assertTrue(VippieApplication.getSipManager().isRegistered());
		assertTrue(VippieApplication.isApplicationRunning());
	}

	@Test
	public void crashIsLoggedBeforeTheSystemHandlerRuns() throws Exception {
		// The worker has no handler of its own, so its exception goes to the default handler. join
		// makes the fields that handler wrote visible here.
		Thread worker = new Thread(() -> {
			throw new IllegalStateException("worker broke");
		});
		worker.start();
		worker.join();

		assertEquals("worker broke", sCrash.getMessage());
		// The log is the assertion message, so a failure shows what was written.
		assertTrue(sLogAtCrash, sLogAtCrash.contains("UNCAUGHT EXCEPTION!"));
		assertTrue(sLogAtCrash, sLogAtCrash.contains("worker broke"));
	}
}
