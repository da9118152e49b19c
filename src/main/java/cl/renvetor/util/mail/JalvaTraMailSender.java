/*
 * Collects mail settings through chained setters that each return this. send then builds a
 * multipart message with one text part for the body and one part per attached file, and sends it
 * using the stored username and password. Host, sender, recipients and credentials must be set
 * before send. Any exception while building or sending is logged and reported as false.
 */
package cl.renvetor.util.mail;

import cl.renvetor.util.LogCollector;
import cl.renvetor.util.VersionManager;

import com.jalvatra.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Sends the log mail over SMTP with SSL (port LOG_SMTP_PORT) and login. The server certificate
 * is checked against the JVM's default trust store.
 */
public class JalvaTraMailSender implements LogCollector.IMailSender {

	private String mHost;
	private String mUsername;
	private String mPassword;
	private String mFrom;
	private String[] mTo;
	/**
	 * Starts empty, so a mail sent without setBody still gets a text part.
	 */
	private String mBody = "";
	private String mSenderEmail;
	private final List<File> mAttachments = new ArrayList<File>();

	public JalvaTraMailSender setHost(String host) {
		mHost = host;
		return this;
	}

	public JalvaTraMailSender setUsername(String username) {
		mUsername = username;
		return this;
	}

	public JalvaTraMailSender setPassword(String password) {
		mPassword = password;
		return this;
	}

	public JalvaTraMailSender setFrom(String from) {
		mFrom = from;
		return this;
	}

	public JalvaTraMailSender setTo(String... to) {
		mTo = to;
		return this;
	}

	@Override
	public JalvaTraMailSender setBody(String message) {
		mBody = message;
		return this;
	}

	@Override
	public JalvaTraMailSender addAttachment(File file) throws Exception {
		// Files are only recorded here and are read when send attaches them, so they must still
		// exist at that point.
		mAttachments.add(file);
		return this;
	}

	/** The user's address becomes the Reply-To; From stays the account that logs in. */
	@Override
	public JalvaTraMailSender setSenderEmail(String email) {
		mSenderEmail = email;
		return this;
	}

	/**
	 * @param acknoledge asks the recipient for a read receipt (Disposition-Notification-To)
	 * @return true when the server accepted the message
	 */
	@Override
	public boolean send(boolean acknoledge) {
		Properties props = new Properties();
		// Session properties: SMTP over SSL from the moment of connection, on the fixed
		// LOG_SMTP_PORT, with authentication.
		props.put("mail.smtp.host", mHost);
		props.put("mail.smtp.port", String.valueOf(VersionManager.LOG_SMTP_PORT));
		props.put("mail.smtp.auth", "true");
		props.put("mail.smtp.ssl.enable", "true");
		try {
			// A new session is created on every call, so settings don't carry over between sends.
			MimeMessage message = new MimeMessage(Session.getInstance(props));
			message.setFrom(new InternetAddress(mFrom));
			for (String to : mTo) {
				message.addRecipient(Message.RecipientType.TO, new InternetAddress(to));
			}
			if (mSenderEmail != null) {
				// InternetAddress.parse accepts a comma-separated list, so one string can give
				// several reply addresses.
				message.setReplyTo(InternetAddress.parse(mSenderEmail));
			}
			if (acknoledge) {
				// The read receipt is requested back to the From account, not to the Reply-To
				// address.
				message.setHeader("Disposition-Notification-To", mFrom);
			}
			message.setSubject(VersionManager.LOG_SMTP_SUBJECT);

			MimeMultipart content = new MimeMultipart();
			MimeBodyPart text = new MimeBodyPart();
			// UTF-8 lets the body carry non-ASCII log text.
			text.setText(mBody, "UTF-8");
			content.addBodyPart(text);
			for (File file : mAttachments) {
				MimeBodyPart attachment = new MimeBodyPart();
				attachment.attachFile(file);
				content.addBodyPart(attachment);
			}
			message.setContent(content);

			// This overload logs in with the given credentials when it connects.
			Transport.send(message, mUsername, mPassword);
			return true;
		} catch (Exception e) {
			Log.w("JalvaTraMailSender: sending to " + mHost + " failed", e);
			return false;
		}
	}
}
