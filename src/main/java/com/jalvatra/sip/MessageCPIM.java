/*
 * Builds and unwraps message/cpim bodies. generate wraps text in CPIM headers for sending.
 * handleContent removes the header blocks from a received body and passes the remaining text on as
 * text/plain.
 */
package com.jalvatra.sip;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Messages in the Common Presence and Instant Messaging format (RFC 3862) wrapping a text/plain
 * body: message headers, a blank line, the MIME headers, a blank line, the text.
 */
public class MessageCPIM implements ContentType {

	private static final String CONTENT_TYPE = "message/cpim";

	/**
	 * Wraps the text in a CPIM body addressed to "to".
	 * 
	 * @param from sender, or null for an anonymous one
	 */
	public ISipMessagesManager.Message generate(SipUri to, SipUri from, Date date, String body) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		// The pattern ends in a literal 'Z', so the time must really be formatted in UTC.
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Lines end in CRLF, and the two empty CRLF lines separate the message headers, the MIME
		// headers and the text.
		String cpim = "From: " + (from != null ? address(from) : "<im:anonymous@anonymous.invalid>") + "\r\n"
				+ "To: " + address(to) + "\r\n"
				+ "DateTime: " + format.format(date) + "\r\n"
				+ "\r\n"
				+ "Content-Type: text/plain\r\n"
				+ "\r\n"
				+ body;
		return new ISipMessagesManager.Message(CONTENT_TYPE, to, null, cpim);
	}

	private static String address(SipUri uri) {
		String name = uri.getDisplayName();
		// Example: display name Bob gives "Bob" in quotes, a space, then the URI in angle
		// brackets. Without a name only the bracketed URI remains.
		return (name != null ? "\"" + name + "\" " : "") + "<" + uri.getUriStringWithScheme() + ">";
	}

	/**
	 * Delivers the wrapped text as a text/plain message from the same sender.
	 */
	@Override
	public void handleContent(ISipManager sipManager, ISipMessagesManager.Message message) {
		// Message headers, MIME headers, content; the content may hold blank lines itself.
		String[] parts = message.getBody().split("\r?\n\r?\n", 3);
		// With limit 3, blank lines inside the text stay in the last part. Example:
		// "H\r\n\r\nM\r\n\r\nhi\n\nyo" gives "hi\n\nyo". A body with no blank line is passed on
		// whole.
		ISipMessagesManager.Message text = new ISipMessagesManager.Message("text/plain", message.getUri(),
				message.getId(), parts[parts.length - 1], message.getDate());
		new MessageTextPlain().handleContent(sipManager, text);
	}

	@Override
	public String getContentType() {
		return CONTENT_TYPE;
	}
}
