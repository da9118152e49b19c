/*
 * Drives the launcher entry through AndroidHost in two states. With no stored account, it checks
 * which screen each of the three first-run buttons starts. With an account committed through the
 * SettingsEditor from AndroidHost.rememberAccount, it checks the tab screen, its selected tab and
 * SIP registration. tearDown calls AndroidHost.reset after every test, so neither test sees what
 * the other left behind.
 */
package cl.renvetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.widget.TabHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cl.renvetor.dialer.DialerActivity;
import cl.renvetor.settings.SettingsEditor;

/**
 * The two starts of the launcher: first run, and with remembered credentials.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * The launcher intent both tests send to Main: MAIN action with the LAUNCHER category, as a
	 * home-screen start sends it.
	 */
	private static final Intent LAUNCH = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);

	@After
	public void tearDown() {
		AndroidHost.reset();
	}

	@Test
	public void firstRunOffersSignUpLogInAndActivation() {
		AndroidHost host = new AndroidHost();
		Activity register = host.launch(Main.class, LAUNCH);
		assertEquals(RegisterScreen.class, register.getClass());

		// buttons and screens are parallel arrays: index i pairs a button with the class its click
		// must start, so both need the same length and order.
		int[] buttons = { R.id.register_register, R.id.register_login, R.id.register_activation };
		Class<?>[] screens = { UserRegisterScreen.class, LoginScreen.class, UserActivationScreen.class };
		for (int i = 0; i < buttons.length; i++) {
			register.findViewById(buttons[i]).performClick();
			// getNextStartedActivity removes the intent it returns, so each pass of the loop sees
			// only the intent its own click started.
			Intent next = shadowOf(register).getNextStartedActivity();
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
		}
	}

	@Test
	public void rememberedCredentialsOpenTheKeypadRegistered() {
		SettingsEditor editor = AndroidHost.rememberAccount();
		// The commit must come before launch so the stored account is there when Main starts;
		// without it Main shows RegisterScreen, as in the first test.
		editor.commit();

		Activity tabs = new AndroidHost().launch(Main.class, LAUNCH);

		assertEquals(DialerTabsActivity.class, tabs.getClass());
		TabHost tabHost = ((TabActivity) tabs).getTabHost();
		assertEquals(5, tabHost.getTabWidget().getTabCount());
		// Of the five tabs, index 2 is selected, and the next line checks that its activity is the
		// DialerActivity keypad.
		assertEquals(2, tabHost.getCurrentTab());
		assertTrue(((TabActivity) tabs).getCurrentActivity() instanceof DialerActivity);
		assertTrue(VippieApplication.getSipManager().isRegistered());
	}
}
