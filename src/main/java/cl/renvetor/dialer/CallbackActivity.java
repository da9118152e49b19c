/*
 * Callback-call screen: the user enters or picks a source and a destination number and a
 * connection type, and the application's callback handler places the call. mCallbackListener does
 * no UI work itself; it posts messages to mHandler, whose handleMessage applies them to the views
 * on the thread that created the activity. The bottom bar supplies the call and hang-up buttons in
 * onSetupBottomBar, and setupView switches between the idle state, with editors and call enabled,
 * and the active state, where only hang-up is. Without a callback handler the activity closes in
 * onCreate.
 */
package cl.renvetor.dialer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import cl.renvetor.R;
import cl.renvetor.VippieApplication;
import cl.renvetor.contacts.ContactsActivity;
import cl.renvetor.features.callback.ICallbackHandler;
import cl.renvetor.settings.AndroidSettings;
import cl.renvetor.widget.BottomBar;
import cl.renvetor.widget.Button;

import com.jalvatra.util.Log;
import com.jalvatra.util.Uri;

public class CallbackActivity extends Activity implements BottomBar.BottomBarEventHandler {

    /**
     * Message codes posted by mCallbackListener and dispatched in mHandler; the values must stay
     * distinct.
     */
    protected static final int MSG_STATUS_CHANGED = 1;

    protected static final int MSG_CALL_ERROR = 5;

    protected static final int MSG_CALL_END = 4;

    protected static final int MSG_CALL_HANGUP = 3;

    protected static final int MSG_CALL_STARTED = 2;

    /**
     * Request codes passed to the contact picker; onActivityResult uses them to choose which field
     * receives the picked number.
     */
    private static final int REQUEST_CODE_PICK_CONTACT_SRC = 1;

    private static final int REQUEST_CODE_PICK_CONTACT_DST = 2;

    private TextView mStatusText;

    private EditText mSrcNumberEdit;

    private EditText mDstNumberEdit;

    private Button mButtonPickupSrcNumber;

    private Button mButtonPickupDstNumber;

    private Spinner mTypeSelect;

    private BottomBar mBottomBar;

    private Button mButtonCall;

    private Button mButtonHangup;

    /**
     * Ids of the bottom bar buttons, handed to BottomBar through getBottomBarButtonsId.
     */
    private static final int mBottomBarBbuttons[] = {R.id.btn_callback_accept,
                                                     R.id.btn_callback_endcall};

    private ICallbackHandler mCallbackHandler;

    /**
     * Created without a looper argument, so it is bound to the thread that creates the activity
     * and runs handleMessage there.
     */
    private Handler mHandler = new Handler() {

        public void handleMessage(Message msg) {

            switch (msg.what) {
                case MSG_STATUS_CHANGED: {
                    String statusMsg = (String) msg.obj;
                    mStatusText.setText(statusMsg);
                    break;
                }

                case MSG_CALL_HANGUP:
                    setStatus(R.string.callback_status_hang_up);
                    break;
                // A null error text keeps the current status; either way the screen returns to
                // idle so a new call can be started.
                case MSG_CALL_ERROR: {
                    String errMsg = (String) msg.obj;
                    if (errMsg != null) {
                        setStatus(errMsg);
                    }

                    setupView(true);
                    break;
                }
                // Call end only restores the idle layout; the status text stays as last set.
                case MSG_CALL_END:
                    setupView(true);
                    break;
                case MSG_CALL_STARTED:
                    setStatus(R.string.callback_status_connected);
                    break;
            }
        }
    };

    /**
     * Turns each callback into a message with its code and, for status and error, the text in
     * msg.obj.
     */
    private ICallbackHandler.ICallbackListener mCallbackListener = new ICallbackHandler.ICallbackListener() {

        @Override
        public void onStatusChanged(int status, String statusMsg) {
            mHandler.sendMessage(mHandler.obtainMessage(MSG_STATUS_CHANGED, statusMsg));
        }

        @Override
        public void onCallStarted() {
            mHandler.sendEmptyMessage(MSG_CALL_STARTED);
        }

        @Override
        public void onCallHangUp() {
            mHandler.sendEmptyMessage(MSG_CALL_HANGUP);
        }

        @Override
        public void onCallEnd() {
            mHandler.sendEmptyMessage(MSG_CALL_END);
        }

        @Override
        public void onCallError(String errorMsg) {
            mHandler.sendMessage(mHandler.obtainMessage(MSG_CALL_ERROR, errorMsg));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mCallbackHandler = VippieApplication.getFeaturesManager().getCallbackHandler();
        // With no callback handler the layout is never set and none of the setup below runs.
        if (mCallbackHandler == null) {
            finish();
        } else {
            setContentView(R.layout.callback);
            setTitle(R.string.callback_title);

            // references to view parts
            mStatusText = (TextView) findViewById(R.id.callback_status_text);
            mSrcNumberEdit = (EditText) findViewById(R.id.callback_edit_number_src);
            mDstNumberEdit = (EditText) findViewById(R.id.callback_edit_number_dst);
            mButtonPickupSrcNumber = (Button) findViewById(R.id.callback_btn_number_src);
            mButtonPickupDstNumber = (Button) findViewById(R.id.callback_btn_number_dst);
            mTypeSelect = (Spinner) findViewById(R.id.callback_type_select);

            // Create an ArrayAdapter using the string array and a default
            // spinner layout
            ArrayAdapter<CharSequence> adapter;
            adapter = ArrayAdapter.createFromResource(this,
                R.array.callback_connection_type_array, android.R.layout.simple_spinner_item);

            // Specify the layout to use when the list of choices appears
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            // Apply the adapter to the spinner
            mTypeSelect.setAdapter(adapter);

            // Bottom bar
            mBottomBar = (BottomBar) findViewById(R.id.callback_bottom_bar);
            mBottomBar.setEventHandler(this);

            // Listeners
            mButtonPickupSrcNumber.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    startPickContactActivity(REQUEST_CODE_PICK_CONTACT_SRC);
                }
            });

            mButtonPickupDstNumber.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    startPickContactActivity(REQUEST_CODE_PICK_CONTACT_DST);
                }
            });

            // Registration is the last step, after every view exists, because mHandler writes to
            // these views; onDestroy undoes it.
            mCallbackHandler.registerListener(mCallbackListener);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // If still logged in, the call is hung up and, after a 100 ms pause, ended, the same
        // sequence as hangup(); then the listener is removed and the reference dropped so a second
        // pass does nothing.
        if (mCallbackHandler != null) {
            if (mCallbackHandler.isLogedin()) {
                mCallbackHandler.hangUp();

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Log.e(e);
                }

                mCallbackHandler.end();
            }
            mCallbackHandler.unregisterListener(mCallbackListener);
            mCallbackHandler = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;

        switch (keyCode) {
            // The call key is always consumed; it clicks the call button only while that button is
            // enabled, so during an active call it does nothing.
            case KeyEvent.KEYCODE_CALL:
                result = true;
                if (mButtonCall.isEnabled()) {
                    mButtonCall.performClick();
                }
                break;
            default:
                // then super
                result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful picks with a known request code are handled here; cancelled or unknown
        // results go to the superclass.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_PICK_CONTACT_SRC: {
                    handleContactPicked(mSrcNumberEdit, data);
                    return;
                }

                case REQUEST_CODE_PICK_CONTACT_DST: {
                    handleContactPicked(mDstNumberEdit, data);
                    return;
                }

                default:
                    break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void startPickContactActivity(int request) {
        Intent intent = new Intent(this, ContactsActivity.class);

        // The picker opens in phone-number mode; its result comes back in onActivityResult with
        // the given request code.
        ContactsActivity.setMode(ContactsActivity.Mode.PICK_PHONE_NUMBER, intent);
        startActivityForResult(intent, request);
    }

    private void handleContactPicked(EditText edit, Intent data) {
        // The picked number is read from the "uri" extra as the library Uri type; if it is
        // missing, a warning is logged and the field keeps its text.
        Uri uri = (Uri) data.getParcelableExtra("uri");

        if (uri != null) {
            edit.setText(uri.getUriString());
        } else {
            Log.w("No contact in activity result!");
        }
    }

    private void hideSoftKeyboard(EditText edit) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
    }

    @Override
    public void onSetupBottomBar(BottomBar bottomBar) {
        mButtonCall = (Button) bottomBar.findViewById(R.id.btn_callback_accept);
        mButtonHangup = (Button) bottomBar.findViewById(R.id.btn_callback_endcall);
        // Hang-up starts disabled to match the idle state; setupView later toggles both buttons as
        // a pair.
        mButtonHangup.setEnabled(false);
    }

    @Override
    public void bottomBarButtonPressed(Button button) {
        switch (button.getId()) {
            case R.id.btn_callback_accept:
                call();
                break;
            case R.id.btn_callback_endcall:
                hangup();
                break;
        }
    }

    @Override
    public int getBottomBarLayoutId() {
        return R.layout.bottom_bar_callback;
    }

    @Override
    public int[] getBottomBarButtonsId() {
        return mBottomBarBbuttons;
    }

    private void call() {
        setupView(false);
        setStatus(R.string.callback_status_connecting);

        String fromNumber;
        String toNumber;
        int type;

        // Both numbers are taken as typed, with hyphens removed by formatNumber.
        fromNumber = formatNumber(mSrcNumberEdit.getText().toString());
        toNumber = formatNumber(mDstNumberEdit.getText().toString());
        // Account credentials come from the stored settings, not from this screen.
        AndroidSettings s = VippieApplication.getSettings();
        String account = s.getUserName();
        String password = s.getPassword();
        // Spinner positions are zero-based while the handler type starts at 1, so the first entry
        // sends 1 and the second sends 2.
        type = mTypeSelect.getSelectedItemPosition() + 1;
        mCallbackHandler.call(account, password, fromNumber, toNumber, type);
    }

    private void hangup() {
        // The screen returns to idle and the status clears before the handler is told to hang up;
        // end follows after a 100 ms pause.
        setupView(true);
        setStatus(null);
        mCallbackHandler.hangUp();

        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            Log.e(e);
        }
        mCallbackHandler.end();
    }

    private void setStatus(String s) {
        mStatusText.setText(s);
    }

    private void setStatus(int id) {
        mStatusText.setText(id);
    }

    /**
     * Passing true gives the idle state (call and editors on, hang-up off); false gives the active
     * state and also hides the soft keyboard for both number fields.
     */
    private void setupView(boolean enabledEditors) {
        mButtonCall.setEnabled(enabledEditors);
        mButtonHangup.setEnabled(!enabledEditors);
        if (!enabledEditors) {
            hideSoftKeyboard(mSrcNumberEdit);
            hideSoftKeyboard(mDstNumberEdit);
        }
        mButtonPickupSrcNumber.setEnabled(enabledEditors);
        mButtonPickupDstNumber.setEnabled(enabledEditors);
        mTypeSelect.setEnabled(enabledEditors);
        mSrcNumberEdit.setEnabled(enabledEditors);
        mDstNumberEdit.setEnabled(enabledEditors);
    }

    /**
     * Removes hyphens only, so "555-01-23" becomes "5550123" while spaces and brackets stay.
     */
    public static String formatNumber(String number) {
        number = number.replaceAll("-", "");
        return number;
    }
}
