/*
 * Runs one SoapAction off the UI thread. onPreExecute can show a progress dialog; doInBackground
 * wraps the action's request in a SOAP 1.1 envelope and posts it to the action's URL under the
 * action's SOAPAction name; onPostExecute dismisses the dialog and passes the wrapped result to
 * the subclass's onResult or onError. IOException and XmlPullParserException are caught and turned
 * into a failed SoapActionResponse carrying the exception. A static helper separately replaces the
 * process-wide default HTTPS socket factory.
 */
package cl.renvetor.service.wsdl;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import cl.renvetor.R;
import cl.renvetor.service.wsdl.actions.SoapAction;
import cl.renvetor.service.wsdl.actions.SoapActionResponse;

import com.jalvatra.util.Log;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public abstract class SoapRequestAsyncTask extends
		AsyncTask<Void, Void, SoapActionResponse> {
	/**
	 * Used only in onPreExecute, to show the dialog and load its text.
	 */
	private Context mContext;
	private boolean mHasShowProgressDialog;
	/**
	 * Stays null when no dialog was asked for, which onPostExecute checks before dismissing.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Protected, so subclasses can read the action from their onResult and onError.
	 */
	protected SoapAction soapAction;

	public SoapRequestAsyncTask(SoapAction action, Context context,
			boolean showProgressDialog) {
		mContext = context;
		mHasShowProgressDialog = showProgressDialog;
		soapAction = action;
	}

	@Override
	protected void onPreExecute() {
		if (mHasShowProgressDialog) {
			progressDialog = ProgressDialog.show(mContext, null,
					mContext.getString(R.string.callback_status_connecting));
		}
	}

	@Override
	protected SoapActionResponse doInBackground(Void... params) {

		SoapObject request = soapAction.getRequest();

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		// With implicitTypes, ksoap2 leaves out xsi:type attributes, and turning off adornments
		// drops its id and root attributes from the serialized request.
		envelope.implicitTypes = true;
		envelope.setAddAdornments(false);

		envelope.setOutputSoapObject(request);
		HttpTransportSE httpTransportSE = new HttpTransportSE(
				soapAction.getUrl());
		// With debug on, the transport keeps the raw response in responseDump, which
		// showDumpLogsFromHttpTransport reads; otherwise it stays null.
		httpTransportSE.debug = true;

		SoapActionResponse ret;
		try {
			// A SOAP fault from the server is thrown as ksoap2's SoapFault, which extends
			// IOException, so it ends up in the IOException branch as a failed response.
			httpTransportSE.call(soapAction.getAction(), envelope);
			Object resultsRequestSOAP = envelope.getResponse();

			showDumpLogsFromHttpTransport(httpTransportSE);

			ret = new SoapActionResponse(SoapActionResponse.RESPONSE_CODE_OK,
					resultsRequestSOAP, null);
		} catch (IOException ioe) {
			Log.w("IOStream problem with connection to remote server ", ioe);
			showDumpLogsFromHttpTransport(httpTransportSE);
			ret = new SoapActionResponse(
					SoapActionResponse.RESPONSE_CODE_FAILED, null, ioe);
		} catch (XmlPullParserException e) {

			showDumpLogsFromHttpTransport(httpTransportSE);
			Log.w("XmlPullParserException problem with connection to remote server: ", e);
			ret = new SoapActionResponse(
					SoapActionResponse.RESPONSE_CODE_FAILED, null, e);
		}

		return ret;
	}

	/**
	 * Logs the endpoint and the raw response text at debug level. The dump can be null if the call
	 * failed before a response was read.
	 */
	private void showDumpLogsFromHttpTransport(HttpTransportSE httpTransportSE) {
		Log.d("xxxA Address: " + soapAction.getUrl());
		Log.d("xxxA Response: " + httpTransportSE.responseDump);
	}

	@Override
	protected void onPostExecute(SoapActionResponse result) {
		if (progressDialog != null)
			progressDialog.dismiss();

		// A status that is neither OK nor FAILED reaches neither callback.
		if (result.getStatus() == SoapActionResponse.RESPONSE_CODE_OK) {
			onResult(result);
		} else if (result.getStatus() == SoapActionResponse.RESPONSE_CODE_FAILED) {
			onError(result);
		}
	}

	protected abstract void onResult(SoapActionResponse result);

	protected abstract void onError(SoapActionResponse result);

	/**
	 * Filled once by allowAllSSL and reused on later calls for the rest of the process.
	 */
	private static TrustManager[] trustManagers;

	public static class _FakeX509TrustManager implements X509TrustManager {
		private static final X509Certificate[] _AcceptedIssuers = new X509Certificate[] {};

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType)
				throws CertificateException {
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType)
				throws CertificateException {
		}

		public boolean isClientTrusted(X509Certificate[] chain) {
			return (true);
		}

		public boolean isServerTrusted(X509Certificate[] chain) {
			return (true);
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return (_AcceptedIssuers);
		}
	}

	/**
	 * Initializes the platform's default TrustManagerFactory with a null KeyStore, so it uses the
	 * system trust store. It builds a TLS context from those managers and installs its socket
	 * factory as the default for every HttpsURLConnection opened afterwards.
	 */
	public static void allowAllSSL() {
		SSLContext context = null;

		try {
			if (trustManagers == null) {
				TrustManagerFactory factory = TrustManagerFactory
						.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				factory.init((KeyStore) null);
				trustManagers = factory.getTrustManagers();
			}
			context = SSLContext.getInstance("TLS");
			context.init(null, trustManagers, new SecureRandom());
		} catch (NoSuchAlgorithmException e) {
			Log.e(e.toString());
		} catch (KeyStoreException e) {
			Log.e(e.toString());
		} catch (KeyManagementException e) {
			Log.e(e.toString());
		}

		HttpsURLConnection.setDefaultSSLSocketFactory(context
				.getSocketFactory());
	}
}
