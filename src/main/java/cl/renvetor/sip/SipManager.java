/*
 * Holds the process-wide SIP entry point, which joins the calls, codecs, audio, messages, siplink,
 * MWI and presence managers to a remote ISipService. open() opens the sub-managers and starts the
 * service. When the service broadcasts, SipServiceReceiver passes the action to
 * mServiceBindHandler, which binds. The connection callback then stores the binder in the static
 * mService and runs onOpen before onReady. register and unregister go through that binder. close
 * tears things down in this order: sub-managers, unregistration, the receiver, the binding, a
 * timed deinit broadcast and finally onClose.
 */
package cl.renvetor.sip;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import cl.renvetor.VippieApplication;
import cl.renvetor.service.ISipService;
import cl.renvetor.service.SipService;

import com.jalvatra.sip.AbstractSipManager;
import com.jalvatra.sip.ISipAudioManager;
import com.jalvatra.sip.ISipCallsManager;
import com.jalvatra.sip.ISipCodecsManager;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.sip.ISipMessagesManager;
import com.jalvatra.sip.ISipMwiManager;
import com.jalvatra.sip.ISipPresenceManager;
import com.jalvatra.sip.ISiplinkManager;
import com.jalvatra.sip.SipProfile;
import com.jalvatra.util.Log;

public class SipManager extends AbstractSipManager {

	private static SipManager sInstance;
	/**
	 * Static so that SipMessagesManager can reach the binder through getService(). It is null
	 * until onServiceConnected runs and again after stopSipService, so callers test it first.
	 */
	private static ISipService mService;

	protected final Context mContext;
	
	/**
	 * Each message carries the action string of one service broadcast, as relayed by
	 * SipServiceReceiver.
	 */
	private Handler mServiceBindHandler = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
	        super.handleMessage(msg);
	        // bindToService throws IllegalStateException when a connection has already completed.
	        // A repeated service broadcast is then reported to listeners directly instead of
	        // binding a second time.
	        try {
	            bindToService();
	        } catch (IllegalStateException e) {
	            Log.w("SipManager bind interrupted: " + e);
	            String action = (String) msg.obj;
	            notifyServiceReady(action);
	        } catch (Exception e) {
				Log.e("SipManager bind error: " + e);
			}
	    }
	};
	
	/**
	 * Only the SERVICE_INITED action re-runs onOpen, which registers the registration-state
	 * receiver. Any other action only signals onReady, which keeps the onOpen-before-onReady order
	 * of onServiceConnected.
	 */
	private void notifyServiceReady(String action) {
        if ("cl.renvetor.SERVICE_INITED".equals(action)) {
            onOpen();
        }
        onReady();
    }

	
	private SipCallsManager mCallsManager;
	private SipCodecsManager mCodecsManager;
	private SipAudioManager mAudioManager;
	private SipMessagesManager mMessagesManager;
	private SiplinkManager mSiplinkManager;
	private SipMwiManager mMwiManager;
	private ISipPresenceManager mPresenceManager;


	/**
	 * Creates every sub-manager but opens none of them; the presence stub is also registered as a
	 * listener here.
	 */
	public SipManager(Context context) {
		Log.i("SipManager.create()");
		mContext = context;
		mCallsManager = new SipCallsManager(mContext);
		mCodecsManager = new SipCodecsManager(mContext);
		mAudioManager = new SipAudioManager(mContext);
		mMessagesManager = new SipMessagesManager();
		mSiplinkManager = new SiplinkManager();
		mMwiManager = new SipMwiManager(mContext);
		mPresenceManager = new SipPresenceManagerStub();
		registerListener(mPresenceManager);
	}

	/**
	 * Lazy singleton built on first call from the application context; the class lock stops two
	 * threads from creating two instances.
	 */
	public static ISipManager getInstance() {
		synchronized (SipManager.class) {
			if (sInstance == null) {
				sInstance = new SipManager(VippieApplication.getContext());
			}
		}
		return sInstance;
	}

	public static ISipService getService() {
		return mService;
	}
	
	@Override
	public synchronized void open() {
		// Without connectivity nothing is opened and the service is not started, so no ready
		// callback will follow.
		if (VippieApplication.internetConnectionAvailable()) {
			Log.d("SipManager opening...");
			initSipManagerComponents();
			startSipService();
        } else {
        	Log.d("SipManager: opening skipped. Internet connection is not available.");
        }
	}

	/**
	 * The MWI manager is left out on purpose: register opens it, and unregister closes it.
	 */
	private void initSipManagerComponents() {
		mCallsManager.open(this);
		mCodecsManager.open(this);
		mAudioManager.open(this);
		mMessagesManager.open(this);
		mSiplinkManager.open(this);
		mPresenceManager.open(this);
	}

	/**
	 * Each close has its own try block, so one failing sub-manager still lets the rest close. MWI
	 * is closed here too, in case unregister did not close it.
	 */
	private void destroySipManagerComponents() {
		try {
			mCallsManager.close();
		} catch (Exception e) {
			Log.e(e);
		}
		try {
			mCodecsManager.close();
		} catch (Exception e) {
			Log.e(e);
		}		
		try {
			mAudioManager.close();
		} catch (Exception e) {
			Log.e(e);
		}		
		try {
			mMessagesManager.close();
		} catch (Exception e) {
			Log.e(e);
		}		
		try {
			mSiplinkManager.close();
		} catch (Exception e) {
			Log.e(e);
		}		
		try {
			mPresenceManager.close();
		} catch (Exception e) {
			Log.e(e);
		}		
		try {
			mMwiManager.close();
		} catch (Exception e) {
			Log.e(e);
		}
	}
	
	private void registerSipManagerReceivers() {
		try {
			mContext.registerReceiver(mRegStateReceiver, new IntentFilter("cl.renvetor.REGSTATE_CHANGED"));
		} catch (Exception e) {
			Log.w("SipManager regStateReceiver registration error: " + e);
		}
	}
	
	
	/**
	 * Android throws IllegalArgumentException for a receiver that was never registered, for
	 * example when the service never reported init; that case is only logged.
	 */
	private void unregisterSipManagerReceivers() {
		try {
			mContext.unregisterReceiver(mRegStateReceiver);
		} catch (IllegalArgumentException e) {
			Log.d("Reciver was not registered");
		} catch (Exception e) {
			Log.e(e);
		}
	}

	private BroadcastReceiver mRegStateReceiver = new BroadcastReceiver() {
		 @Override
		 public void onReceive(Context context, Intent intent) {
             // Expects the intent to carry extras; the state int and info array are passed
             // unchanged to onRegistrationResult.
             int regstate = intent.getExtras().getInt("EXTRA_REGSTATE");
             String[] regstateInfo = intent.getExtras().getStringArray("EXTRA_REGSTATE_INFO");
             onRegistrationResult(regstate, regstateInfo);
		 }
	};

	private void startSipService() {
		String packageName = SipService.class.getName();
		// The handler is published before the service starts, so the service's init broadcast can
		// reach bindToService through SipServiceReceiver.
		SipServiceReceiver.handler = mServiceBindHandler;
		try {
			Log.d("SipManager starting service...");
			mContext.startService(new Intent(packageName));
		} catch (Exception e) {
			Log.e(e);
		}
	}

	
	private synchronized void bindToService() {

		Log.i("SipManager service initialized, binding to service...");
		
		// This check only sees a connection that has already completed, because mService is set
		// later, in onServiceConnected.
		if (mService != null)
			throw new IllegalStateException("SipManager already bound");
		mContext.bindService(new Intent(SipService.class.getName()), mServiceConnection,
				Context.BIND_AUTO_CREATE);
	}

	private void unbindFromService() {
		try {
			mContext.unbindService(mServiceConnection);
		} catch (IllegalArgumentException e) {
			Log.d("SipManager Unbinding is not possible");
		} catch (Exception e) {
			Log.e(e);
		}
	}

	private void stopSipService() {
		// The receiver and the binding are dropped first. The service is then told by broadcast to
		// deinitialise after 1000 ms, and mService is cleared last so later calls see no service.
		unregisterSipManagerReceivers();
		unbindFromService();
		int timeout = 1000;
		Log.d(String.format("SipManager deinit service in %d ms", timeout));
		
		Intent serviceDeinitIntent = SipService.createDeinitIntent(timeout);
		mContext.sendBroadcast(serviceDeinitIntent);
		mService = null;
	}

	@Override
	public void close() {
		Log.d("SipManager closing");
		destroySipManagerComponents();
		// An unregister failure is only logged, so the service is still stopped and onClose still
		// runs.
		try {
			unregister();
		} catch (SipManagerException e) {
			Log.d("SipManager error while unregistering: " + e);
		}
		stopSipService();
		onClose();
		super.close();
	}

	@Override
	public void register(SipProfile sipProfile) throws SipManagerException {
		// The registering flag is set under the lock so that a concurrent second call returns
		// early; the remote call itself runs outside the lock.
		synchronized (this) {
			if (isRegistering()) {
				Log.w("SipManager - register call ignored, already registering");
				return;
			}
			if (isRegistered()) {
				Log.w("SipManager - register call ignored, already registered");
				return;
			}
			setRegistering(true);
		}
		try {
			super.register(sipProfile);
			// Any failure here, including a service that is not yet connected, is wrapped in
			// SipManagerException.
			mService.register(sipProfile.userName, sipProfile.password,
					sipProfile.proxy, sipProfile.port, sipProfile.authName,
					sipProfile.displayName, sipProfile.allowContactRewrite,
					sipProfile.allowViaRewrite);

			// The MWI receiver is attached only once the service has accepted the registration
			// request.
			mMwiManager.open(this);
			
		} catch (Exception e) {
			throw new SipManagerException(e);
		}
	}

	
	@Override
	public synchronized void unregister() throws SipManagerException {
		if (isRegistered() || isRegistering()) {
			Log.d("SipManager - unregistering...");
			try {
				if (mService != null) {
					mService.unregister();
				}
				super.unregister();
				Log.d("SipManager - unregistered");

				mMwiManager.close();

			} catch (Exception e) {
				throw new SipManagerException(e);
			}
		}
	}

	@Override
	public ISipCallsManager getCallManager() {
		return mCallsManager;
	}

	@Override
	public ISipCodecsManager getCodecsManager() {
		return mCodecsManager;
	}

	@Override
	public ISipAudioManager getAudioManager() {
		return mAudioManager;
	}

	@Override
	public ISipMessagesManager getMassagesManager() {
		return mMessagesManager;
	}

	@Override
	public ISiplinkManager getSiplinkManager() {
		return mSiplinkManager;
	}
	
	@Override
	public ISipMwiManager getMwiManager() {
		return mMwiManager;
	}

	@Override
	public ISipPresenceManager getPresenceManager() {
		return mPresenceManager;
	}

	@Override
	protected void onOpen() {
		Log.d("SipManager onOpen");
		registerSipManagerReceivers();
		super.onOpen();
	}
	
	
	/**
	 * Static nested, so the system can create it without a SipManager. If no handler is set yet,
	 * the broadcast is only logged and dropped.
	 */
	public static class SipServiceReceiver extends BroadcastReceiver {

		public static Handler handler;

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("SipManager service broadcast received: " + intent);
			if (handler != null) {
				// The what code 0 is ignored by handleMessage; obj carries the action that
				// notifyServiceReady checks.
				Message msg = handler.obtainMessage(0, intent.getAction());
				handler.sendMessage(msg);
			} else {
				Log.w("SipManager: no bind handler set");
			}
		}
	}
	
	
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName className) {
			Log.w("ISipService: Disconnected");
			// Losing the service tears down the whole manager, including the unregister attempt
			// and the deinit broadcast.
			close();
		}

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			Log.i("ISipService: Connected");
			mService = ISipService.Stub.asInterface(service);
			
			/*
			 * note: the onOpen method 
			 * should be called before onReady
			 */
			onOpen();
			onReady();
		}
	};

}
