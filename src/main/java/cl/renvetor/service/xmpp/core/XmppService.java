/*
 * Android Service whose lifetime brackets the XMPP manager: onCreate initializes the manager with
 * the application database, and onDestroy closes it. Binding is not offered, since onBind returns
 * null, so the service is driven only by start and stop.
 */
package cl.renvetor.service.xmpp.core;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.preference.PreferenceManager;

import cl.renvetor.VippieApplication;
import cl.renvetor.VippieDatabase;

import com.jalvatra.util.Log;

public class XmppService extends Service {
	@Override
	public void onCreate() {
		super.onCreate();
		Log.d("XMPP service - started");

		// The returned preferences object is discarded.
		PreferenceManager
				.getDefaultSharedPreferences(this);
		VippieApplication.getXmppManager().init(VippieDatabase.getDatabase());
	}

	@Override
	public void onDestroy() {
		VippieApplication.getXmppManager().close();
		Log.d("XMPP service - stopped");

		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
}
