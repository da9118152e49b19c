package cl.renvetor.http;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import cl.renvetor.util.StringUtils;

import com.jalvatra.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Provides an asynchronous mechanism to establish simple Http GET connections.
 * It may be used only for quick and non-intensive http GET requests.
 */
public class SimpleHttpConnectionAsync extends AsyncTask<URL, Void, List<String>> {

	/**
	 * The Handler is bound to the looper of the thread that builds this task, so that thread must
	 * have one.
	 */
	private static final int MSG_STOP = 1;

	private static final int CONNECTION_TIMEOUT = 30000;

	/* Used to control the routine execution time. It should not last too much. */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_STOP:
				if (!isCancelled()) {
					// cancel(true) interrupts the worker thread; onPostExecute is then not called
					// with the list.
					cancel(true);
				}
				break;
			default:
				break;
			}

			super.handleMessage(msg);
		}
	};

	/* (non-Javadoc)
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected List<String> doInBackground(URL... params) {
		// One timer covers the whole loop. With three URLs, all three must finish within 30 s, or
		// the task is cancelled.
		mHandler.sendEmptyMessageDelayed(MSG_STOP, CONNECTION_TIMEOUT);
		List<String> rArray = new ArrayList<String>();// Return value
		for (URL url : params) {
			InputStream is = null;
			try {
				// Connect and read timeouts bound each blocking call; the handler's timer limits
				// the total run time.
				URLConnection conn = url.openConnection();
				conn.setConnectTimeout(CONNECTION_TIMEOUT);
				conn.setReadTimeout(CONNECTION_TIMEOUT);
				is = conn.getInputStream();
				String imgXml = StringUtils.convertStreamToString(is);
				// URLs that fail are skipped, so the list can be shorter than params and its
				// positions need not match them.
				rArray.add(imgXml);
				Log.d("Response correclty parsed from URL: " + url.toString());

			} catch (IOException e) {
				Log.e("responseBodyList: Problems with Http connection to URL: " + url, e);
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						Log.e(e);
					}
				}
			}
		}
		return rArray;
	}
}
