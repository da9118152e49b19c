package org.ksoap2.transport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * Stands for ksoap2's HttpTransportSE: posts a SOAP 1.1 request over HttpURLConnection and reads
 * the reply into the envelope.
 */
public class HttpTransportSE {
	private final String url;
	/** When set, call keeps the reply text in responseDump. */
	public boolean debug;
	/**
	 * Only the reply is kept here; ksoap2 also keeps the sent request text in requestDump when
	 * debug is set.
	 */
	public String responseDump;

	public HttpTransportSE(String url) {
		this.url = url;
	}

	/**
	 * A SOAP fault comes with HTTP status 500 and is read like a reply; any other status but 200
	 * is an IOException.
	 */
	public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		ByteArrayOutputStream request = new ByteArrayOutputStream();
		XmlSerializer writer = factory.newSerializer();
		writer.setOutput(request, "UTF-8");
		envelope.write(writer);
		writer.flush();

		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
		// A null soapAction is passed on as is here, where ksoap2 sends an empty quoted string
		// instead.
		connection.setRequestProperty("SOAPAction", soapAction);
		OutputStream os = connection.getOutputStream();
		os.write(request.toByteArray());
		os.close();

		int status = connection.getResponseCode();
		if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_INTERNAL_ERROR) {
			throw new IOException("HTTP " + status + " from " + url);
		}
		InputStream is = status == HttpURLConnection.HTTP_OK ? connection.getInputStream() : connection.getErrorStream();
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = is.read(buffer)) != -1;) {
			reply.write(buffer, 0, n);
		}
		is.close();
		if (debug) {
			responseDump = reply.toString("UTF-8");
		}

		XmlPullParser parser = factory.newPullParser();
		parser.setInput(new ByteArrayInputStream(reply.toByteArray()), null);
		envelope.parse(parser);
	}
}
