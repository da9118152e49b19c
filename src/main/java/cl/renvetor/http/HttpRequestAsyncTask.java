package cl.renvetor.http;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import cl.renvetor.R;
import cl.renvetor.util.StringUtils;

import com.jalvatra.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * Implements Async connection using default Apache HttpClient Lib.
 */
public abstract class HttpRequestAsyncTask extends AsyncTask<Void, Void, HttpActionResponse> {

	private boolean mShowProgressDialog = false;

	private ProgressDialog mProgressDialog = null;

	private final Context mContext;

	/**
	 * Without a context the dialog stays disabled, so onPreExecute never touches the null
	 * mContext.
	 */
	public HttpRequestAsyncTask() {
		mContext = null;
	}

	public HttpRequestAsyncTask(boolean showProgressDialog, Context context) {
		mShowProgressDialog = showProgressDialog;
		mContext = context;
	}

	@Override
	protected void onPreExecute() {
		if (mShowProgressDialog) {
			// If progress dialog was NOT created then create it.
			if (mProgressDialog == null) {
				// Only reached when a context was given; ProgressDialog.show needs it to build the
				// dialog.
				mProgressDialog =
						ProgressDialog.show(this.mContext,
								null,
								mContext.getResources().getText(R.string.callback_status_connecting));
			}
			mProgressDialog.show();
		}
	}

	@Override
	protected HttpActionResponse doInBackground(Void... params) {
		// Get action to perform
		IHttpAction action = getAction();
		// Requests that share one action object run one at a time. getAction() must not return
		// null, or this line throws.
		synchronized (action) {

			// Built outside the try so the catch blocks can use its URI. An IllegalStateException
			// from building is not turned into a FAIL response and leaves doInBackground.
			HttpRequestBase httpRequest = buildHttpRequest(action);

			// Execute http request on SyncMode
			HttpActionResponse ret;
			try {
				DefaultHttpClient client = getClient();
				HttpResponse response = client.execute(httpRequest);
				StatusLine status = response.getStatusLine();
				int code = status.getStatusCode();
				String responseBody = getBodyResponse(response);

				// The cast expects every action to be an HttpAction. Any other IHttpAction ends in
				// the generic Exception catch and gives FAIL.
				Log.v(String.format("Action:%s|Url:%s|Status:%s|Response:%s",
						((HttpAction)action).name(),
						httpRequest.getURI(),
						code,
						responseBody));

				// Only 200 reaches the action's parser. Every other status, including 201 or 204,
				// gives the generic FAIL string, and the body read above is dropped.
				switch (code) {
				case 200:
					// Call action to set up response
					ret = action.getActionResponse(responseBody);
					break;
				default:
					ret = new HttpActionResponse(
							HttpActionResponse.Status.FAIL,
							R.string.http_connection_failed, null);
					break;
				}
			} catch (IllegalStateException e) {
				Log.w("Http: Problem with Http connection:" + httpRequest.getURI(), e);
				ret = new HttpActionResponse(HttpActionResponse.Status.FAIL,
						"Problems with connection to server:" + httpRequest.getURI(), e);
			} catch (ClientProtocolException e) {
				// ClientProtocolException is a subclass of IOException, so this catch must stay
				// before the IOException one.
				Log.w("Http: Problem with Http connection:" + httpRequest.getURI(), e);
				ret = new HttpActionResponse(HttpActionResponse.Status.FAIL,
						"Problems with connection to server:" + httpRequest.getURI(), e);
			} catch (IOException e) {
				Log.w("Http: Problem with parsing IOStreams:" + httpRequest.getURI(), e);
				ret = new HttpActionResponse(HttpActionResponse.Status.FAIL,
						"Problems with connection to server:" + httpRequest.getURI(), e);
			} catch (Exception e) {
				Log.e("Http: Unknow error:" + httpRequest.getURI(), e);
				ret = new HttpActionResponse(HttpActionResponse.Status.FAIL,
						"Unknown error:" + httpRequest.getURI(), e);
			}
			return ret;
		}
	}

	/*
	 * Should execute connection in sync mode (use this only if it is really needed)
	 */
	public HttpActionResponse runInSyncMode(Void... params) {
		// Runs on the caller's thread and skips onPreExecute and onPostExecute. No dialog is shown
		// and onResponseResult is not called; the result is only returned.
		return doInBackground(params);
	}

	/**
	 * Crate HttpBase request to call filled in the action passed as parameter.
	 */
	private HttpRequestBase buildHttpRequest(IHttpAction action) {
		try {
			HttpRequestBase httpRequest = null;
			// Create Request according to Http method
			// and set up request body if it is needed (generally, only POST request has payload)
			switch (action.getHttpMethod()) {
			case GET:
				httpRequest = new HttpGet(StringUtils.urlEscapingIllegalCharacters(action.getUrl()));
				break;
			case POST:
				httpRequest = new HttpPost(StringUtils.urlEscapingIllegalCharacters(action.getUrl()));
				// A null body sends the POST with no entity.
				if (action.getRequestBody() != null) {
					((HttpPost) httpRequest).setEntity(action.getRequestBody());
				}
				break;

			default:
				break;
			}
			return httpRequest;
		} catch (Exception e) {
			// IMPORTANT: This exception makes the app crashes at this moment,
			// if they are necessary other path we can raise non-checked
			// exception!!! THIS SHOULD NOT HAPPEN
			Log.w("HttpRequestAsyncTask Cannot parse url", e);
			// Unchecked, so it passes through doInBackground without a declaration.
			throw new IllegalStateException(e);
		}
	}

	@Override
	protected void onPostExecute(HttpActionResponse response) {
		// It is enough dismiss dialog only
		if (mShowProgressDialog && (mProgressDialog != null)) {
			// The dialog is dismissed before the callback, so the callback may show its own UI.
			mProgressDialog.dismiss();
		}
		// send async response
		onResponseResult(response);
	}

	/**
	 * Implements the way how the action should be replied.
	 */
	public abstract void onResponseResult(HttpActionResponse resp);

	// ||||||||||||||||||||||||||||||||||||||||||||
	// |||||||||||||||||||||||||||||||||||||||||||| AUX METHODS
	// ||||||||||||||||||||||||||||||||||||||||||||
	private String getBodyResponse(HttpResponse response) throws IOException {
		// Get content from response
		HttpEntity entity = response.getEntity();
		// A response without an entity throws here, and doInBackground turns that into an Unknown
		// error FAIL.
		InputStream inputStr = entity.getContent();
		StringBuffer buffer = new StringBuffer();
		// Decoded with the platform default charset, not the charset of the response.
		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStr));
		String line = null;
		while ((line = reader.readLine()) != null) {
			// readLine drops line terminators, so "a\nb" comes back as "ab".
			buffer.append(line);
		}
		return buffer.toString();
	}

	/**
	 * A new connection manager is built for every request, so connections are not reused between
	 * calls.
	 */
	private DefaultHttpClient getClient() throws Exception {
		HttpParams params = new BasicHttpParams();
		// Set the timeout in milliseconds until a connection is established.
		HttpConnectionParams.setConnectionTimeout(params, 8000);
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "utf-8");

		// Set the default socket timeout (SO_TIMEOUT)
		// in milliseconds which is the timeout for waiting for data.
		int SOCKET_TIMEOUT = 8000;
		// Each limit applies on its own: up to 8 s to connect and up to 8 s between reads, so a
		// whole request can take longer than 8 s.
		HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT);

		// Disable uncessary Expects stantard http-header, if wee not expect to continue
		params.setBooleanParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);

		// Without this, the client would wait for a 100 Continue before sending a POST body.
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
		// load(null, null) sets up an empty key store; an unloaded store cannot be used.
		trustStore.load(null, null);
		MySSLSocketFactory sf = new MySSLSocketFactory(trustStore);
		// Checked in the layered createSocket below; a mismatch throws an SSLException, which
		// reaches doInBackground as an IOException.
		sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
		schemeRegistry.register(new Scheme("https", sf, 443));

		ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, schemeRegistry);
		return new DefaultHttpClient(ccm, params);
	}

	/**
	 * SSL socket factory backed by its own TLS context, which uses the
	 * platform's default trust managers and verifies the host name of
	 * every layered socket.
	 */
	public class MySSLSocketFactory extends org.apache.http.conn.ssl.SSLSocketFactory {
		SSLContext sslContext = SSLContext.getInstance("TLS");

		public MySSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException,
				KeyManagementException,
				KeyStoreException,
				UnrecoverableKeyException {
			// The sockets returned by the overrides below come from sslContext, not from the trust
			// store given to super.
			super(truststore);
			// Null trust managers select the platform's default certificate validation
			sslContext.init(null, null, null);
		}

		@Override
		public Socket createSocket(Socket socket,
				String host,
				int port,
				boolean autoClose) throws IOException, UnknownHostException {
			SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
			getHostnameVerifier().verify(host, sslSocket);
			return sslSocket;
		}

		@Override
		public Socket createSocket() throws IOException {
			return sslContext.getSocketFactory().createSocket();
		}
	}

	/**
	 * Called on the background thread from doInBackground.
	 */
	public abstract IHttpAction getAction();
}
