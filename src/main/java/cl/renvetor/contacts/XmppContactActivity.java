/*
 * Screen for viewing, adding or editing an XMPP contact, with the mode taken from the request-code
 * extra. onCreate reads the intent (mode, optional contact, and account unless choose-account mode
 * is set), then offers an account picker when no account came in. Setting the bottom bar up calls
 * setupViews, which shows or hides the edit fields for that mode. The left button returns the
 * edited contact and its account as the result for add or edit; the right button finishes without
 * a result.
 */
package cl.renvetor.contacts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import cl.renvetor.R;
import cl.renvetor.service.social.AccountProvider;
import cl.renvetor.service.xmpp.IXmppManager;
import cl.renvetor.service.xmpp.XmppAccount;
import cl.renvetor.service.xmpp.XmppContact;
import cl.renvetor.service.xmpp.XmppUri;
import cl.renvetor.service.xmpp.core.XmppManager;
import cl.renvetor.widget.BottomBar;
import cl.renvetor.widget.Button;

import com.jalvatra.util.Log;

import java.util.List;

public class XmppContactActivity extends Activity implements BottomBar.BottomBarEventHandler {
	public static final String KEY_CONTACT = "contact";

	public static final String KEY_JID = "jid";

	public static final String KEY_ACCOUNT = "account";

	public static final String KEY_REQUEST_CODE = "request_code";

	public static final String KEY_CHOOSE_ACCOUNT_MODE = "choose.account";

	// contact info activity codes
	public static final int REQUEST_CODE_ADD = 101;
	public static final int REQUEST_CODE_EDIT = 102;
	public static final int REQUEST_CODE_VIEW = 103;


	private static final int[] mBottomBarButtons = {R.id.btn_left, R.id.btn_right};

	private BottomBar mBottomBar;
	private Button mLeftButton, mRightButton;
	private TextView mName;
	private TableLayout mEditView;
	private EditText mJidEditText, mNameEditText;
	private Spinner mAccounts;

	private XmppAccount mAccount;

	private List<XmppAccount> mList;
	/**
	 * Defaults to view mode when the start intent carries no request code.
	 */
	private int mRequestCode = REQUEST_CODE_VIEW;

	public static void setupStartIntent(final Intent intent, final int requestCode) {
		intent.putExtra(KEY_REQUEST_CODE, requestCode);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.xmpp_contact_info);
		
		mName = (TextView)findViewById(R.id.contact_info_name);
		mEditView = (TableLayout)findViewById(R.id.contact_info_edit);
		mJidEditText= (EditText)findViewById(R.id.jid_edt);
		mNameEditText = (EditText) findViewById(R.id.name_edt);
		mBottomBar = (BottomBar)findViewById(R.id.contact_info_bottom_bar);
		
		// Must precede setupAccountSpinner, because an account passed in the intent skips the
		// spinner entirely.
		handleStartIntent();
		
		setupAccountSpinner();
	
		mBottomBar.setEventHandler(this);
	}

	/**
	 * With exactly one account it is chosen silently. Otherwise the row is shown and mAccount
	 * follows the spinner selection. With zero accounts the spinner is empty and mAccount stays
	 * null, so the left button in add or edit mode then behaves like cancel.
	 */
	private void setupAccountSpinner() {
		if (mAccount == null) {
			final View row = findViewById(R.id.account_row);
			mAccounts = (Spinner) findViewById(R.id.xmpp_account);
			if(mAccounts == null) {
				return;
			}

			final AccountProvider accountProvider = new AccountProvider();
			mList = accountProvider.getAllAccounts();
			if (mList.size() == 1) {
				mAccount = mList.get(0);				
			} else {
				String[] accountNames = prepareSpinnerItems(mList);

				row.setVisibility(View.VISIBLE);
				final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
						android.R.layout.simple_spinner_item,
						accountNames);
				
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				mAccounts.setAdapter(adapter);
				mAccounts.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(final AdapterView<?> parent, final View view, final int position,
							final long id) {
						mAccount = mList.get(position);						
					}

					@Override
					public void onNothingSelected(final AdapterView<?> parent) {
					}
				});
			}
			
			accountProvider.release();
		}
	}

	private String[] prepareSpinnerItems(final List<XmppAccount> list) {
		String[] accountNames = new String[list.size()];
		for(int i = 0; i < list.size(); i++) {
			
			XmppAccount account = list.get(i);
			accountNames[i] = prepareName(account);
			
		}
		return accountNames;
	}
	
	/**
	 * Uses the login when the account has no name. For example, name null, login "alice" and host
	 * "example.org" give "alice - example.org".
	 */
	String prepareName(XmppAccount account) {		
		return String.format("%s - %s", 
				(account.getName() == null)? account.getLogin() : account.getName(), 
						account.getHost());
	}

	private void handleStartIntent() {
		final Intent intent = getIntent();

		mRequestCode = intent.getIntExtra(KEY_REQUEST_CODE, REQUEST_CODE_VIEW);
		
		//jeżeli istnieje kontakt to od razu jest ustawiane imię
		XmppContact contact = getContactFromIntent();
		if(contact != null) {
			mName.setText(contact.getName());
		}
		
		// In choose-account mode any account extra is ignored, so the user must pick one from the
		// spinner.
		final boolean chooseAccount = intent.getBooleanExtra(KEY_CHOOSE_ACCOUNT_MODE, false);
		if (!chooseAccount) {
			mAccount = (XmppAccount)intent.getSerializableExtra(KEY_ACCOUNT);
		}
		Log.v(String.format("Activity start in mode: %d", mRequestCode));
	}

	@Override
	public void bottomBarButtonPressed(final Button button) {
		switch (button.getId()) {
		case R.id.btn_left:
			handleLeftButtonPressed();
			break;
		case R.id.btn_right:
			handleRightButtonPressed();
			break;
		}
	}

	private void handleLeftButtonPressed() {
		// Without an account no domain can be resolved for the new JID, so add and edit fall back
		// to cancelling. View mode still returns RESULT_OK, with an intent that carries no extras.
		if (mAccount == null && (mRequestCode == REQUEST_CODE_ADD || mRequestCode == REQUEST_CODE_EDIT)) {
			// No account to attach the contact to, so nothing can be returned.
			handleRightButtonPressed();
			return;
		}
		final Intent intent = new Intent();
		putContactIntoIntent(intent);

		setResult(RESULT_OK, intent);
		finish();
	}

	private void putContactIntoIntent(final Intent intent) {
		// Only add and edit put extras in the result; view mode leaves the intent empty.
		switch (mRequestCode) {
		case REQUEST_CODE_ADD:
		case REQUEST_CODE_EDIT:
		
			// Keeps only the local part of the typed JID; the domain always comes from the chosen
			// account.
			String jid = fixJID(mJidEditText.getText().toString());
			
			IXmppManager manager = XmppManager.getInstance();
			String domain = manager.getXmppAccountDomain(mAccount.getId());
			
			XmppUri uri = new XmppUri(jid, domain);
			String name = mNameEditText.getText().toString();
			XmppContact contact = new XmppContact(uri, name);
			
            intent.putExtra(KEY_CONTACT, contact);
            intent.putExtra(KEY_ACCOUNT, mAccount);
			break;
		}
	}
	
	/**
	 * Cuts at the first '@': "bob@host" becomes "bob", and "a@b@c" becomes "a".
	 */
	private String fixJID(String jid) {
		if(jid.contains("@")) {
			jid = jid.substring(0, jid.indexOf("@"));
		}
		return jid;
	}

	private void handleRightButtonPressed() {
		finish();
	}

	@Override
	public int[] getBottomBarButtonsId() {
		return mBottomBarButtons;
	}

	@Override
	public int getBottomBarLayoutId() {
		return R.layout.bottom_bar_left_right;
	}

	@Override
	public void onSetupBottomBar(final BottomBar bottomBar) {
		// The button references are needed by setEditMode, so they must be set before setupViews
		// runs.
		mLeftButton = (Button)mBottomBar.findViewById(R.id.btn_left);
		mRightButton = (Button)mBottomBar.findViewById(R.id.btn_right);
		
		setupViews(mRequestCode);
	}
	
	private void setupViews(final int mode) {
		Log.v(String.format("Setting views for: %d", mRequestCode));
		switch (mode) {
		case REQUEST_CODE_ADD:
			setEditMode(true);
			mJidEditText.setEnabled(true);
			break;
		// Editing keeps the JID field read-only, so only the name can change.
		case REQUEST_CODE_EDIT:
			setEditMode(true);
			mJidEditText.setEnabled(false);
			break;
		case REQUEST_CODE_VIEW:
			setEditMode(false);
			break;
		}
	}
	
	 private XmppContact getContactFromIntent() {
			return (XmppContact)getIntent().getParcelableExtra(KEY_CONTACT);
	}

	 private String getJidFromIntent() {
		 Intent intent = getIntent();
		 return intent.getStringExtra(KEY_JID);		 

	 }
	    
	/**
	 * Prefills from the contact extra when present, or else from the bare JID extra. The button
	 * labels are OK and Cancel in every mode.
	 */
	private void setEditMode(final boolean mode) {
		if(mode) {
			XmppContact contact = getContactFromIntent();
			if(contact != null) {
				mNameEditText.setText(contact.getName());
				mJidEditText.setText(contact.getUri().getUriString());
			} else {
				String jid = getJidFromIntent();
				mJidEditText.setText(jid);
			}
			mEditView.setVisibility(View.VISIBLE);
		} else {
			mEditView.setVisibility(View.GONE);
		}
		mLeftButton.setText(R.string.button_ok);
		mRightButton.setText(R.string.button_cancel);
	}
	
}
