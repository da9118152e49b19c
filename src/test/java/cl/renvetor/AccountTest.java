/*
 * Drives the account screens end to end under Robolectric against the SOAP provisioning server,
 * which is started before each test and stopped after it. The tests are built from helpers: signUp
 * submits the registration form from the first-run screen, activate types the server's code, and
 * logIn chains both and continues into the dialer tabs. Every click that sends a request is
 * followed by awaitSoap. It drains AsyncTask's serial executor, then lets AndroidHost run the main
 * looper and follow activity starts, so each assertion sees the screen the server's answer
 * produced. AndroidHost.reset in tearDown clears static app state so the next test starts like a
 * new process.
 */
package cl.renvetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import cl.renvetor.dialer.DialerActivity;
import example.provisioning.SoapProvisioningServer;

/**
 * The account jobs, from the first-run screen through the provisioning stand-in server: sign-up,
 * activation (typed and by SMS), log-in with the balance and the live rate on the keypad, password
 * recovery, and the errors those screens report.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	private static final String MAIL = "ana@mail.example";
	private static final String PASS = "secret1";

	/**
	 * Holds the top activity that click, type and text read from, so each helper acts on whatever
	 * screen the previous step left on top.
	 */
	private final AndroidHost mHost = new AndroidHost();

	@Before
	public void setUp() throws Exception {
		SoapProvisioningServer.start();
	}

	@After
	public void tearDown() {
		SoapProvisioningServer.stop();
		// Runs after the server stops and clears the services and static managers this test
		// created; without it the next test would inherit them.
		AndroidHost.reset();
	}

	@Test
	public void signUpActivateAndLogInShowsTheBalance() throws Exception {
		// A freshly signed-up account, so the balance is zero.
		DialerActivity dialer = logIn();
		assertEquals("0.00 USD", text(dialer, R.id.status_saldo));

		// a recharge, then a log-in again while SIP is still registered
		SoapProvisioningServer.recharge(MAIL, new BigDecimal("5"));
		// The second log-in must fetch the balance again: it shows the recharge of 5, not the
		// value kept from the first log-in.
		Activity login = openLogin();
		type(login, R.id.login_username, MAIL);
		type(login, R.id.login_password, PASS);
		Activity tabs = click(R.id.login_button_continue);
		assertEquals(DialerTabsActivity.class, tabs.getClass());
		// The tabs activity hosts the dialer as its current embedded activity, and the status
		// field is read from that child.
		assertEquals("5.00 USD", text(((TabActivity) tabs).getCurrentActivity(), R.id.status_saldo));
	}

	@Test
	public void activationCodeBySmsActivatesTheAccount() throws Exception {
		Activity activation = signUp(PASS, PASS);
		// The code is read back from the server, so the test needs no knowledge of how codes are
		// made.
		String code = SoapProvisioningServer.activationCode(MAIL);
		// No code is typed here: the app's receiver must take the code from the message body and
		// submit it itself. That is why awaitSoap runs before the field and the success dialog are
		// checked.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
				.putExtra("pdus", new Object[] { smsDeliverPdu("56987654321", "Codigo Tipwifi: " + code) })
				.putExtra("format", "3gpp"));
		awaitSoap();
		assertEquals(code, text(activation, R.id.user_code));
		assertEquals(activation.getString(R.string.callback_message_activation_successful), dialogMessage());
	}

	@Test
	public void typingANumberShowsItsRatePerMinute() throws Exception {
		DialerActivity dialer = logIn();
		int[] keys = { R.id.dialpad_btn_0, R.id.dialpad_btn_1, R.id.dialpad_btn_2, R.id.dialpad_btn_3, R.id.dialpad_btn_4,
				R.id.dialpad_btn_5, R.id.dialpad_btn_6, R.id.dialpad_btn_7, R.id.dialpad_btn_8, R.id.dialpad_btn_9 };
		for (char digit : "912345678".toCharArray()) {
			// digit - '0' turns the character into its key index, e.g. '9' selects keys[9].
			press(dialer.findViewById(keys[digit - '0']));
		}
		// Advances the main looper's clock so that work the dialer posted with a delay after the
		// last key runs before awaitSoap collects its request.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		awaitSoap();
		// a national mobile number in Chile (56): the rate of prefix 569 in Chile's plan, 2
		assertEquals("0.038 USD/min", text(dialer, R.id.status_price));

		// deleting the number leaves the placeholder, with no rate asked for what is left
		for (int i = 0; i < 9; i++) {
			// Nine presses, one for each digit typed above.
			press(dialer.findViewById(R.id.dialpad_btn_bckspace));
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		awaitSoap();
		assertEquals("--/min", text(dialer, R.id.status_price));
	}

	@Test
	public void passwordRecoveryAnswersForAKnownMail() throws Exception {
		signUp(PASS, PASS);
		// Recovery is asked for an account that has been activated, so the mail is known to the
		// server.
		activate();
		Activity recovery = openRecovery();
		type(recovery, R.id.recovery_email, MAIL);
		click(R.id.recovery_button);
		assertEquals(recovery.getString(R.string.callback_message_recovery_successful), dialogMessage());
	}

	@Test
	public void signUpRefusesShortOrMismatchedPasswordsAndAKnownMail() throws Exception {
		// Five characters are refused on the form itself; dialogMessage reads the most recent
		// dialog.
		signUp("12345", "12345");
		assertEquals(string(R.string.short_password_error), dialogMessage());
		signUp(PASS, PASS + "x");
		assertEquals(string(R.string.mismatch_password_error), dialogMessage());
		// The first sign-up with MAIL is accepted; repeating it with the same mail gets the
		// server's "exists" answer.
		signUp(PASS, PASS);
		signUp(PASS, PASS);
		assertEquals(string(R.string.callback_message_registration_exist), dialogMessage());
	}

	@Test
	public void wrongCodeWrongPasswordAndUnknownMailAreRefused() throws Exception {
		signUp(PASS, PASS);
		// After signUp the activation screen is on top, and "x" cannot be the code the server
		// sent.
		type(mHost.getTop(), R.id.user_code, "x");
		click(R.id.activate_user);
		assertEquals(string(R.string.toast_serial_incorrect), dialogMessage());

		activate();
		Activity login = mHost.getTop();
		// As in logIn, the user name is not typed; only a wrong password is entered on the screen
		// activate left on top.
		type(login, R.id.login_password, PASS + "x");
		click(R.id.login_button_continue);
		assertEquals(LoginScreen.class, mHost.getTop().getClass());
		assertEquals(string(R.string.regstate_authentification_error), dialogMessage());

		Activity recovery = openRecovery();
		type(recovery, R.id.recovery_email, "nobody@mail.example");
		click(R.id.recovery_button);
		assertEquals(string(R.string.callback_message_recovery_failed), dialogMessage());
	}

	/** Signs up from the first-run screen; lands on the activation screen when the server takes it. */
	private Activity signUp(String pass, String verify) throws Exception {
		// Every call launches the launcher activity again, so repeated sign-ups in one test each
		// start from the first-run screen.
		Activity register = mHost.launch(Main.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		register.findViewById(R.id.register_register).performClick();
		Activity form = mHost.settle();
		type(form, R.id.user_mail, MAIL);
		type(form, R.id.user_password, pass);
		type(form, R.id.user_verify_password, verify);
		// The phone number goes in three parts: 56, 9 and 87654321.
		type(form, R.id.user_code_1, "56");
		type(form, R.id.user_code_2, "9");
		type(form, R.id.user_number, "87654321");
		((CheckBox) form.findViewById(R.id.contract_remember)).setChecked(true);
		// Returns the top activity once the server has answered: the activation screen on success,
		// otherwise the form with its error dialog.
		return click(R.id.register_user);
	}

	/** Types the code the server sent into the activation screen; lands on the log-in screen. */
	private void activate() throws Exception {
		type(mHost.getTop(), R.id.user_code, SoapProvisioningServer.activationCode(MAIL));
		click(R.id.activate_user);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Follows the start that the success dialog's positive button causes, which leads to the
		// log-in screen.
		mHost.settle();
	}

	private DialerActivity logIn() throws Exception {
		signUp(PASS, PASS);
		activate();
		Activity tabs = click(R.id.login_button_continue);
		assertEquals(DialerTabsActivity.class, tabs.getClass());
		return (DialerActivity) ((TabActivity) tabs).getCurrentActivity();
	}

	private Activity openLogin() {
		Activity register = mHost.launch(Main.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		register.findViewById(R.id.register_login).performClick();
		return mHost.settle();
	}

	private Activity openRecovery() throws Exception {
		// Recovery is reached only through the log-in screen, so openLogin runs first.
		openLogin().findViewById(R.id.login_recover_password).performClick();
		return mHost.settle();
	}

	/** Clicks a view of the top activity and waits for the SOAP request it makes. */
	private Activity click(int id) throws Exception {
		mHost.getTop().findViewById(id).performClick();
		awaitSoap();
		// Returns whatever is on top after the request and the starts it caused.
		return mHost.getTop();
	}

	/** Lets the SOAP requests queued on AsyncTask's serial executor finish, then runs their results. */
	private void awaitSoap() throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs tasks one at a time in order, so this latch task runs only after
		// every request queued before it has finished.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		// Ten seconds bounds a hung request, and the test then fails rather than waiting forever.
		assertTrue(done.await(10, TimeUnit.SECONDS));
		// Runs the requests' results on the main looper and follows any screen they open.
		mHost.settle();
	}

	private static void press(android.view.View key) {
		// A down event then an up event make a full touch for keys that react to touches rather
		// than to clicks.
		key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	/** A 3GPP SMS-DELIVER PDU as the radio hands it over: no SMSC, international sender, UCS-2 text. */
	private static byte[] smsDeliverPdu(String sender, String text) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(0x00);
		pdu.write(0x04);
		// The address length counts digits, not bytes: 11 for "56987654321".
		pdu.write(sender.length());
		pdu.write(0x91);
		// An odd number of digits is padded with F to fill the last byte, e.g. "56987654321"
		// becomes "56987654321F".
		String digits = sender.length() % 2 == 0 ? sender : sender + "F";
		for (int i = 0; i < digits.length(); i += 2) {
			// Each pair is written with the second digit in the high nibble: "56" gives 0x65, and
			// the padded "1F" gives 0xF1.
			pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
		}
		pdu.write(0x00);
		pdu.write(0x08);
		pdu.write(new byte[] { 0x52, 0x21, 0x51, 0x21, 0x00, 0x00, 0x00 }, 0, 7);
		byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
		// The length counts UTF-16BE bytes, two per character here. write keeps only the low 8
		// bits, so the text must stay under 128 characters.
		pdu.write(body.length);
		pdu.write(body, 0, body.length);
		return pdu.toByteArray();
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private static String dialogMessage() {
		// Reads the latest dialog of any screen, so it returns an older message if the step under
		// test showed none.
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
	}
}
