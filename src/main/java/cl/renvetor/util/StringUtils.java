/*
 * Static string helpers: null and empty tests, URL escaping, and reading a stream as UTF-8 text.
 */
package cl.renvetor.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;

/**
 * String helpers.
 */
public final class StringUtils {

	private StringUtils() {
	}

	public static boolean isNullOrEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isNullOrEmptyWhenTrimmed(String s) {
		return s == null || s.trim().length() == 0;
	}

	/**
	 * Escapes the characters that may not stand in an URL (spaces, for example).
	 */
	public static String urlEscapingIllegalCharacters(String url) throws Exception {
		URL parsed = new URL(url);
		URI uri = new URI(parsed.getProtocol(), parsed.getUserInfo(), parsed.getHost(), parsed.getPort(),
				parsed.getPath(), parsed.getQuery(), parsed.getRef());
		return uri.toASCIIString();
	}

	public static String convertStreamToString(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int read;
		// Reads to the end of the stream and leaves the stream open. The bytes are decoded only
		// once at the end, so multi-byte characters split across buffer reads still decode
		// correctly.
		while ((read = is.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
		return out.toString("UTF-8");
	}
}
