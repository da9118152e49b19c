/*
 * Describes each HTTP request the application makes: its method, its url, an optional form body,
 * and how the response text becomes an HttpActionResponse. setUrl and setRequestBody store into
 * mUrl and mRequestBody, and getUrl and getRequestBody read them back, so a value stays on the
 * constant until it is set again. Constants override only the steps that differ: Balance and
 * CallThru build their url themselves, CheckRate formats it, and GET_PROVIDER_WITH_LICENCE adds a
 * form body and a refusal check.
 */
package cl.renvetor.http;

import cl.renvetor.VippieApplication;
import cl.renvetor.util.VersionManager;

import java.util.Arrays;

import org.apache.http.Consts;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;

/**
 * The HTTP actions of the application. Each constant is shared, so its url and body are set just
 * before a request; HttpRequestAsyncTask runs one request per constant at a time.
 */
public enum HttpAction implements IHttpAction {

	/** GET of the given url; the whole body (serial number or JSON) is results[0]. */
	COMMON_GET(HttpMethod.GET),

	/**
	 * POST of (imei, operator code, licence) to the given url. The body is the licence data:
	 * "-1" means the operator code was refused, an empty body is a failure.
	 */
	GET_PROVIDER_WITH_LICENCE(HttpMethod.POST) {
		@Override
		public void setRequestBody(String... values) {
			// values must hold at least three entries, in the order imei, operator code, iac;
			// fewer throws ArrayIndexOutOfBoundsException. The pairs are URL-encoded as UTF-8.
			mRequestBody = new UrlEncodedFormEntity(Arrays.asList(
					new BasicNameValuePair("imei", values[0]),
					new BasicNameValuePair("provider", values[1]),
					new BasicNameValuePair("iac", values[2])), Consts.UTF_8);
		}

		@Override
		public HttpActionResponse getActionResponse(String resp) {
			// Trimming first makes a body such as "-1\n" count as a refusal; the untrimmed body is
			// still kept as results[0].
			if ("-1".equals(resp.trim())) {
				return new HttpActionResponse(HttpActionResponse.Status.AUTH_FAIL, resp);
			}
			if ("".equals(resp.trim())) {
				return new HttpActionResponse(HttpActionResponse.Status.FAIL);
			}
			return new HttpActionResponse(HttpActionResponse.Status.OK, resp);
		}
	},

	/** GET of BALANCE_URL, formatted with the user name and password; the body is the balance. */
	Balance(HttpMethod.GET) {
		@Override
		public String getUrl() {
			// Built on every call from the current settings, so setUrl has no effect for this
			// constant.
			return String.format(VersionManager.BALANCE_URL,
					VippieApplication.getSettings().getUserName(),
					VippieApplication.getSettings().getPassword());
		}

		@Override
		public HttpActionResponse getActionResponse(String resp) {
			if ("".equals(resp.trim())) {
				return new HttpActionResponse(HttpActionResponse.Status.FAIL);
			}
			return new HttpActionResponse(HttpActionResponse.Status.OK, resp.trim());
		}
	},

	/** GET of CHECK_RATE_URL formatted with the number; the body is "destination;rate". */
	CheckRate(HttpMethod.GET) {
		@Override
		public void setUrl(String... params) {
			// Each param fills one format argument in order; the cast hands the array over as the
			// argument list rather than as a single argument.
			mUrl = String.format(VersionManager.CHECK_RATE_URL, (Object[]) params);
		}

		@Override
		public HttpActionResponse getActionResponse(String resp) {
			// Example: "Chile;0.05" gives results ["Chile", "0.05"]; fields after the second are
			// ignored, and a body without ';', an empty one included, gives FAIL.
			String[] parts = resp.trim().split(";");
			if (parts.length < 2) {
				return new HttpActionResponse(HttpActionResponse.Status.FAIL);
			}
			return new HttpActionResponse(HttpActionResponse.Status.OK, parts[0], parts[1]);
		}
	},

	/** GET of CALL_THROUGH_ACCESS_NUMS_URL; results[0] is the XML list of access numbers. */
	CallThru(HttpMethod.GET) {
		@Override
		public String getUrl() {
			// A fixed url, so setUrl has no effect for this constant.
			return VersionManager.CALL_THROUGH_ACCESS_NUMS_URL;
		}
	};

	private final HttpMethod mHttpMethod;

	/** Not private, so the constant bodies can set them. */
	String mUrl;
	StringEntity mRequestBody;

	private HttpAction(HttpMethod httpMethod) {
		mHttpMethod = httpMethod;
	}

	@Override
	public String getUrl() {
		return mUrl;
	}

	@Override
	public void setUrl(String... params) {
		// Only the first param is used; the others are ignored.
		mUrl = params[0];
	}

	@Override
	public HttpMethod getHttpMethod() {
		return mHttpMethod;
	}

	@Override
	public void setRequestBody(String... strValue) {
	}

	@Override
	public StringEntity getRequestBody() {
		return mRequestBody;
	}

	@Override
	public HttpActionResponse getActionResponse(String resp) {
		// Default: status OK with the body untrimmed, even when it is empty.
		return new HttpActionResponse(HttpActionResponse.Status.OK, resp);
	}
}
