/*
 * Tests the HTTP actions against an in-process loopback server, and also tests their reply parsing
 * directly. requestLicence sets mCode and mBody before each request. The server handler records
 * the method and body in mRequests and answers with those values, and runInSyncMode returns the
 * parsed HttpActionResponse itself, so the callback stays empty. The other tests pass reply
 * strings straight to getActionResponse and to the XML parser.
 */
package cl.renvetor.http;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import cl.renvetor.AndroidHost;
import cl.renvetor.http.HttpActionResponse.Status;
import cl.renvetor.http.HttpResponseBodyFromXmlParser.CallThruNumberArray;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The HTTP actions' replies turned into statuses and results as HttpRequestAsyncTask hands them to
 * their callers, and the call-through number list as SettingsActivity reads it.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpActionTest {

	/**
	 * Created only in the licence test, so it is null elsewhere, which is why tearDown checks it.
	 */
	private HttpServer mServer;
	/**
	 * Each request is kept as the method, a space, then the raw body; index 0 holds the first
	 * licence request.
	 */
	private final List<String> mRequests = new ArrayList<String>();
	/**
	 * The handler reads these two fields when a request arrives, so requestLicence must set them
	 * before the request runs.
	 */
	private int mCode;
	private String mBody;

	@After
	public void tearDown() {
		if (mServer != null) {
			// A delay of 0 stops at once; this catches a test that failed before it stopped the
			// server itself.
			mServer.stop(0);
		}
		AndroidHost.reset();
	}

	@Test
	public void licenceReplyGivesStatusByBodyAndHttpCode() throws Exception {
		// Port 0 lets the system pick a free port, which is read back from getAddress to build the
		// url.
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.createContext("/", exchange -> {
			mRequests.add(exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes(), UTF_8));
			byte[] out = mBody.getBytes(UTF_8);
			// For HttpServer, -1 means no body and 0 means a chunked body, so an empty mBody is
			// sent as a reply with no content.
			exchange.sendResponseHeaders(mCode, out.length == 0 ? -1 : out.length);
			exchange.getResponseBody().write(out);
			exchange.close();
		});
		mServer.start();
		String url = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
				+ mServer.getAddress().getPort() + "/licence";

		HttpActionResponse licence = requestLicence(url, 200, "LIC-42\n");
		assertEquals(Status.OK, licence.getStatus());
		assertArrayEquals(new String[] { "LIC-42" }, licence.getResults());
		// The three setRequestBody arguments arrive as a POST form body under these keys, in this
		// order.
		assertEquals("POST imei=356938035643809&provider=OP1&iac=IAC1", mRequests.get(0));
		// OperatorCodeActivationHandler gives up on AUTH_FAIL and tries other pages on FAIL.
		assertEquals(Status.AUTH_FAIL, requestLicence(url, 200, "-1").getStatus());
		// An empty body under code 200 gives FAIL, not OK with no results.
		assertEquals(Status.FAIL, requestLicence(url, 200, "").getStatus());
		// The same body that gave AUTH_FAIL under 200 gives FAIL under 500, so the code outweighs
		// the body.
		assertEquals(Status.FAIL, requestLicence(url, 500, "-1").getStatus());
		mServer.stop(0);
		mServer = null;
		// With the server stopped the connection cannot be made; runInSyncMode still returns a
		// response, and its status is FAIL.
		assertEquals(Status.FAIL, requestLicence(url, 200, "LIC-42").getStatus());
	}

	@Test
	public void balanceAndRateRepliesGiveWhatTheirHandlersRead() {
		// The spaces around the value are trimmed from the single result.
		HttpActionResponse balance = HttpAction.Balance.getActionResponse(" 12.50 ");
		assertEquals(Status.OK, balance.getStatus());
		assertArrayEquals(new String[] { "12.50" }, balance.getResults());
		// A reply of only whitespace counts as no value and gives FAIL.
		assertEquals(Status.FAIL, HttpAction.Balance.getActionResponse(" ").getStatus());

		// HttpCheckRate reads the destination and the rate as results 0 and 1.
		HttpActionResponse rate = HttpAction.CheckRate.getActionResponse("Chile Mobile;0.120");
		assertEquals(Status.OK, rate.getStatus());
		assertArrayEquals(new String[] { "Chile Mobile", "0.120" }, rate.getResults());
		// A reply without the ';' separator has one field where two are needed, so it gives FAIL.
		assertEquals(Status.FAIL, HttpAction.CheckRate.getActionResponse("0.120").getStatus());
	}

	@Test
	public void callThroughListKeepsCountriesAndNumbersPaired() {
		HttpResponseBodyFromXmlParser parser = new HttpResponseBodyFromXmlParser();
		String chile = "<accessnumber><country>Chile</country><number>+5621234567</number></accessnumber>";
		CallThruNumberArray list = parser.parseCallThruNumbersFromXml("<accessnumbers>" + chile
				+ "<accessnumber><country>Peru</country><number>+5117654321</number></accessnumber></accessnumbers>");
		assertArrayEquals(new String[] { "Chile", "Peru" }, list.countries);
		assertArrayEquals(new String[] { "+5621234567", "+5117654321" }, list.numbers);

		// A cut reply keeps the complete pairs, so labels and values stay the same length.
		CallThruNumberArray cut = parser.parseCallThruNumbersFromXml("<accessnumbers>" + chile
				+ "<accessnumber><country>Peru</country>");
		// The Peru entry has no number, so it is dropped from both arrays instead of leaving a
		// country without a value.
		assertArrayEquals(new String[] { "Chile" }, cut.countries);
		assertArrayEquals(new String[] { "+5621234567" }, cut.numbers);
	}

	private HttpActionResponse requestLicence(final String url, int code, String body) {
		mCode = code;
		mBody = body;
		return new HttpRequestAsyncTask() {
			@Override
			public IHttpAction getAction() {
				// This is a static shared action, so the same object is set up again on each call
				// with the url and body for that request.
				IHttpAction action = HttpAction.GET_PROVIDER_WITH_LICENCE;
				action.setUrl(url);
				action.setRequestBody("356938035643809", "OP1", "IAC1");
				return action;
			}

			// Left empty because runInSyncMode hands the response back directly.
			@Override
			public void onResponseResult(HttpActionResponse resp) {
			}
		}.runInSyncMode();
	}
}
