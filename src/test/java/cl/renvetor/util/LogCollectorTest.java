/*
 * Drives the send-log flow from start to end. The log-in screen's menu item opens the input
 * screen, and the send button is pressed first without and then with an e-mail address. The mail
 * that reaches an in-process SMTPS server is then taken apart. The server and its mail store are
 * built anew in @Before and stopped in @After, so each test sees only the mails it caused.
 */
package cl.renvetor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.Window;
import android.widget.EditText;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;
import javax.net.ssl.SSLServerSocketFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.icegreen.greenmail.Managers;
import com.icegreen.greenmail.smtp.SmtpServer;
import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import cl.renvetor.AndroidHost;
import cl.renvetor.LoginScreen;
import cl.renvetor.R;

/**
 * Sending the log from the log-in screen's menu to the mail server.
 */
@RunWith(RobolectricTestRunner.class)
public class LogCollectorTest {

	/**
	 * JUnit makes a new instance for every test method, so every test gets a new Managers. It
	 * holds the SMTP user and the delivered mails that the assertions read.
	 */
	private final Managers mMail = new Managers();
	private SmtpServer mMailServer;

	/*
	 * GreenMail's SMTPS server stands for smtp.mail.example:465: the JVM settings in the pom map the
	 * name to 127.0.0.1 and give the key store of a certificate for it. The server takes its TLS from
	 * the JVM's default context (GreenMail's own adds anonymous cipher suites, which the Conscrypt
	 * provider that Robolectric installs, as Android has it, refuses).
	 */
	@Before
	public void startMailServer() throws Exception {
		// Creates the user the SMTP log-in is checked against. Its e-mail and its log-in name are
		// the same string.
		mMail.getUserManager().createUser("watchdog@mail.example", "watchdog@mail.example", "<SMTP_PASSWORD>");
		// Uses the app's VersionManager.LOG_SMTP_PORT, so the app reaches this server on the port
		// it already uses, bound to loopback only.
		ServerSetup smtps = new ServerSetup(VersionManager.LOG_SMTP_PORT, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS);
		// The anonymous subclass changes only how the listening socket is made. GreenMail still
		// accepts connections on it and speaks SMTP over it.
		mMailServer = new SmtpServer(smtps, mMail) {
			@Override
			protected ServerSocket openServerSocket() throws java.io.IOException {
				// The default SSL factory makes an unbound socket that uses the JVM's default
				// context and key store. It is then bound to the setup's address and port.
				ServerSocket socket = SSLServerSocketFactory.getDefault().createServerSocket();
				socket.bind(new InetSocketAddress(smtps.getBindAddress(), smtps.getPort()));
				return socket;
			}
		};
		// startService runs the server on its own thread. Waiting up to 5000 ms keeps the test
		// from sending before the port is open, and a timeout fails here with the real cause.
		mMailServer.startService();
		assertTrue(mMailServer.waitTillRunning(5000));
	}

	@After
	public void tearDown() {
		// Frees the fixed port that the next test's @Before binds again.
		mMailServer.stopService();
		AndroidHost.reset();
	}

	@Test
	public void sendLogMailsTheDescriptionWithTheLogFiles() throws Exception {
		AndroidHost host = new AndroidHost();
		Activity login = host.launch(LoginScreen.class, new Intent());
		// Acts as a tap on the options menu item. It returns true only when the activity handled
		// R.id.menu_send_log.
		assertTrue(login.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.menu_send_log, 0));
		// The activity that settle returns must be the input screen, which proves the menu item
		// started it.
		Activity input = host.settle();
		assertEquals(LogCollectorInputActivity.class, input.getClass());

		((EditText) input.findViewById(R.id.description)).setText("Calls drop after a minute");
		input.findViewById(R.id.send_btn).performClick();
		// A description without an e-mail address is refused: the error toast shows and the screen
		// stays open.
		assertEquals(input.getString(R.string.log_input_error_msg), ShadowToast.getTextOfLatestToast());
		assertFalse(input.isFinishing());

		((EditText) input.findViewById(R.id.email)).setText("user@mail.example");
		// With the address set, the send goes ahead. The toast count is already 1 from the
		// refusal, so the loop below waits for a count of 2.
		input.findViewById(R.id.send_btn).performClick();
		// The job ends with its toast; the server stores the mail before it accepts it.
		for (int i = 0; i < 50 && ShadowToast.shownToastCount() < 2; i++) {
			host.settle();
		}
		// The loop also ends after 50 rounds with no new toast, and this check catches that case
		// as well as a wrong message.
		assertEquals(input.getString(R.string.log_sent_message), ShadowToast.getTextOfLatestToast());

		// GreenMail's IMAP host manager holds everything the SMTP server delivered, and exactly
		// one mail is expected.
		List<StoredMessage> mails = mMail.getImapHostManager().getAllMessages();
		assertEquals(1, mails.size());
		MimeMessage mail = mails.get(0).getMimeMessage();
		// Reply-To must carry the address typed into the e-mail field, so replies go to the user.
		assertEquals("user@mail.example", mail.getReplyTo()[0].toString());
		Multipart parts = (Multipart) mail.getContent();
		// Body part 0 is the typed description. Parts 1 onward are attachments, collected by file
		// name.
		assertEquals("Calls drop after a minute", GreenMailUtil.getBody(parts.getBodyPart(0)));
		Map<String, String> files = new HashMap<>();
		for (int i = 1; i < parts.getCount(); i++) {
			Part file = parts.getBodyPart(i);
			files.put(file.getFileName(), GreenMailUtil.getBody(file));
		}
		// A duplicate file name would overwrite its map entry and lower this count below 2.
		assertEquals(2, files.size());
		// Only markers are checked because the log text varies: the device line in the system log,
		// and a verbose entry tagged Vippie in the app log.
		assertTrue(files.get("sys_log.txt").contains("Device: "));
		assertTrue(files.get("app_log.txt").contains("V/Vippie: Saved sender: "));
	}
}
