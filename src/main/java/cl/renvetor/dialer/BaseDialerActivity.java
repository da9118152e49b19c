/*
 * Base dialer screen that shows the dialer layout, binds to the application-wide SIP manager and
 * forwards its events and MWI events to empty protected hooks for subclasses. The SIP listener
 * lives from onCreate to onDestroy, while the MWI listener is attached only between onResume and
 * onPause, so MWI hooks fire only while the screen is resumed. Every incoming intent goes through
 * handleIntent, which may save credentials, enter number-request mode or open the splash screen.
 * makeCall then either hands the number to the application or, in number-request mode, sends it
 * back to NewCallingActivity.
 */
package cl.renvetor.dialer;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import cl.renvetor.R;
import cl.renvetor.VippieApplication;
import cl.renvetor.settings.SettingsEditor;
import cl.renvetor.settings.SettingsManagerImpl;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.sip.ISipMwiManager;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

/**
 * Activity that provides basic functionality to make calls and send messages.
 * Forwards {@link ISipManager} and {@link ISipMwiManager} events to overridable methods.
 */
public class BaseDialerActivity extends Activity {

    public static final String ACTION_NO_SPLASH = "ACTION_NO_SPLASH";

    public static final String ACTION_GET_NUMBER = "ACTION_GET_NUMBER";

    public static final String ACTION_ADD_CALL = "ACTION_ADD_CALL";

    public static final String ACTION_RESTORE = "ACTION_RESTORE";

    public static final String EXTRA_USER = "EXTRA_USER";

    public static final String EXTRA_PASS = "EXTRA_PASS";

    public static final String EXTRA_NUMBER = "extra_number";

    /**
     * Set only by ACTION_GET_NUMBER; while true, makeCall returns the chosen number instead of
     * dialing. It is cleared by returnNumber after one use and by every later intent that carries
     * an action.
     */
    private boolean mRequestNumber;

    /**
     * Set to true by ACTION_GET_NUMBER or ACTION_ADD_CALL and cleared on every onPause, so it
     * lasts only until the screen next leaves the foreground.
     */
    protected boolean mIsCallRestoringDisabled;

    /**
     * {@link BaseDialerActivity} implementation of {@link ISipManager.SipManagerListener}
     * methods.<br>
     * Forwards SipManagerListener events to methods without the manager argument<br>
     * for {@link BaseDialerActivity} inheritors.
     */
    private ISipManager.SipManagerListener mSipManagerListener = new ISipManager.SipManagerListener() {

        @Override
        public void onRegistrationResult(ISipManager sipManager, final int state,
            final int lastState, String[] info) {
            BaseDialerActivity.this.onRegistrationResult(state, lastState, info);
        }

        @Override
        public void onRegistrationStarted(ISipManager sipManager) {
            BaseDialerActivity.this.onRegistrationStarted();
        }

        @Override
        public void onClose(ISipManager sipManager) {
            BaseDialerActivity.this.onSipManagerClose();
        }

        // Ready events are not forwarded; no hook exists for them.
        @Override
        public void onReady(ISipManager sipManger) {

        }

        @Override
        public void onOpen(ISipManager sipManager) {
            BaseDialerActivity.this.onSipManagerOpen();
        }

    };

    /**
     * Forwards MWI events unchanged to the overridable hooks; attached in onResume and detached in
     * onPause.
     */
    private ISipMwiManager.MwiManagerListener mSipMwiManagerListener = new ISipMwiManager.MwiManagerListener() {
        @Override
        public void onNewVoiceMessages(int count, int oldCount) {
            BaseDialerActivity.this.onNewVoiceMessages(count, oldCount);
        }

        @Override
        public void onMwiOpen(ISipMwiManager mwiManager) {
            BaseDialerActivity.this.onMwiOpen(mwiManager);
        }

        @Override
        public void onMwiClose() {
            BaseDialerActivity.this.onMwiClose();
        };
    };

    /**
     * Application's sip manager reference
     */
    private ISipManager mSipManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.dialer);
        
        // The manager is fetched once and kept for the activity's life; the listener registered
        // here is removed again in onDestroy.
        mSipManager = VippieApplication.getSipManager();
        mSipManager.registerListener(mSipManagerListener);
        // The launching intent is handled only after the listener is in place; later intents for
        // the same instance arrive through onNewIntent.
        handleIntent(getIntent());
    }

    @Override
    protected void onStart() {
        Log.v("Dialer.onStart()");
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();     
        Log.d("Register triggered by DaseDialerActivity.onResume");
        // Registration is requested on every resume, not only at creation.
        VippieApplication.register();
        mSipManager.getMwiManager().registerListener(mSipMwiManagerListener);
    }

    @Override
    protected void onPause() {
        // Reset before leaving the foreground, so the flag set by an add-call or get-number intent
        // applies only to the visit that started it.
        mIsCallRestoringDisabled = false;
        super.onPause();
        mSipManager.getMwiManager().unregisterListener(mSipMwiManagerListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mSipManager.unregisterListener(mSipManagerListener);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        // Keys reported by isKeyHandled are consumed on key down; for MENU the matching key up
        // then opens the options menu in onKeyUp.
        if (isKeyHandled(keyCode))
            result = true;
        else
            result = super.onKeyDown(keyCode, event);

        return result;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean result = false;

        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                openOptionsMenu();
                result = true;
                break;
            default:
                result = super.onKeyUp(keyCode, event);
                break;
        }
        return result;
    }

    /**
     * Override point for subclasses to claim more keys on key down; by default only MENU is
     * claimed, and any other key returns false so the system keeps its default handling.
     */
    protected boolean isKeyHandled(int keyCode) {
        boolean result = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                result = true;
                break;
        }
        return result;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    /**
     * Intents with no action never match a mode, so they start SplashActivity and leave
     * mRequestNumber unchanged. Example: ACTION_ADD_CALL disables call restoring, clears
     * mRequestNumber and skips the splash; an unknown action clears mRequestNumber and shows the
     * splash.
     */
    protected void handleIntent(Intent intent) {
        boolean found = false;

        if (intent.getAction() != null) {
            String username = intent.getStringExtra(EXTRA_USER);
            String password = intent.getStringExtra(EXTRA_PASS);

            // Credentials are saved only when both extras are present; a lone user name or
            // password is ignored. Both values go out in a single commit.
            if (username != null && password != null) {
                SettingsEditor s = VippieApplication.getSettings()
                                          .getEditor();
                s.get("settings_key_user_name").setValue(username);
                s.get("settings_key_password").setValue(password);
                s.commit();
            }

            // Every action-bearing intent first clears number-request mode so an earlier request
            // does not carry over.
            mRequestNumber = false;
            if (intent.getAction().equals(ACTION_GET_NUMBER)) {
                Log.i("Dialer.onNewIntent: GetNumberMode = true");
                mRequestNumber = true;
                mIsCallRestoringDisabled = true;
                found = true;
            } else if (intent.getAction().equals(ACTION_ADD_CALL)) {
                Log.i("Dialer.onNewIntent: AddCallMode = true");
                mIsCallRestoringDisabled = true;
                found = true;
            } else if (intent.getAction().equals(ACTION_NO_SPLASH))
                found = true;
        }

        // Any action other than the three recognised ones, or no action at all, leads to the
        // splash screen.
        if (!found)
            startActivity(new Intent(this, SplashActivity.class));
        return;
    }

    protected final ISipManager getSipManager() {
        return mSipManager;
    }

    /**
     * Returns true if {@link BaseDialerActivity#getSipManager()} is registered
     */
    protected final boolean isRegistered() {
        return mSipManager.isRegistered();
    }

    /**
     * Returns true if {@link BaseDialerActivity#getSipManager()} is currently registering
     */
    protected final boolean isTryingToRegister() {
        return mSipManager.isRegistering();
    }

    /**
     * Calls with a number, or returns it when a number was requested.
     */
    protected final void makeCall(String number) {
    	
        Log.d("Call thru state: " + SettingsManagerImpl.getInstance()
                .isCallThruEnabled());

        // In number-request mode the raw string is returned unparsed; otherwise it is parsed into
        // a SipUri, passed with code 1 to the application and recycled right after, so the uri
        // must not be kept.
        if (!mRequestNumber) {
            SipUri uri = SipUri.parse(SipUri.isPhoneNumber(number) ? number + "" : number);
            VippieApplication.handleNumber(this,uri,1);
            uri.recycle();
        } else
            returnNumber(number);
    }
    
    /**
     * In number-request mode this returns the URI string of the contact's current phone; otherwise
     * the whole contact goes to the application with code 1.
     */
    protected final void makeCall(Contact c) {
    	
        if (!mRequestNumber)
            VippieApplication.handleContact(this, c, 1);
      else
            returnNumber(c.getCurrentPhone().getUri().getUriString());
    }
    
    /**
     * The string is parsed as given, so any scheme must already be part of it for ACTION_CALL.
     */
    protected final void makeNativeCall(String number) {
    	Intent intent= new Intent(android.content.Intent.ACTION_CALL, Uri.parse(number));
        startActivity(intent);
    }

    /**
     * Same path as makeCall but with code 2, and it always sends, even in number-request mode.
     */
    protected final void sendMessage(String number) {
        SipUri uri = SipUri.parse(number);
        VippieApplication.handleNumber(this,uri,2);
        uri.recycle();
    }

    /**
     * Contact form of sendMessage, code 2; it also ignores number-request mode.
     */
    protected final void sendMessage(Contact c) {
        VippieApplication.handleContact(this, c, 2);
    }

    /**
     * Called when the {@link ISipManager} is opened.
     */
    protected void onSipManagerOpen() {
    }

    /**
     * Called when the {@link ISipManager} is closed.
     */
    protected void onSipManagerClose() {
    }

    /**
     * Called when registration starts.
     */
    protected void onRegistrationStarted() {
    }

    /**
     * Called when a registration result is received from the {@link ISipManager}.
     * 
     * @param newState
     *            - new state received
     * @param lastState
     *            - last state received
     * @param info
     *            - registration state info
     */
    protected void onRegistrationResult(int newState, int lastState, String info[]) {
    }
    
    protected void onNewVoiceMessages(int count, int oldCount){
    	
    }
    
    protected void onMwiOpen(ISipMwiManager mwiManager) {
    
    }
   
    protected void onMwiClose() {
    	
    }    
    
    /**
     * Clears the request flag first so the next selection dials normally, then reopens
     * NewCallingActivity with ACTION_GET_NUMBER. The number extra is added only when non-empty, so
     * an empty selection arrives without EXTRA_NUMBER.
     */
    private void returnNumber(String number) {
        Log.i("DialerActivity: returnNumber: " + number);

        mRequestNumber = false;
        
        Intent intent = new Intent(this, NewCallingActivity.class);
        intent.setAction(ACTION_GET_NUMBER);
        if (number != null && number.length() > 0)
            intent.putExtra(EXTRA_NUMBER, number);
        intent.setFlags(0x00020000);
        startActivity(intent);
    }
    
    /**
     * Has the single View argument used by layout click handlers and does nothing.
     */
    public void nop(View v){
    	
    }

}
