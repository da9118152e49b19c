/*
 * Shows an editable dialog for one XMPP account and writes the edits back into that same account
 * object. onCreate inflates the layout chosen by the account's type, sets a title and copies
 * account fields into the widgets. The save button copies widget values back and reports the
 * result to the save listener. Widgets missing from a layout are skipped in both directions,
 * except the presence status field and presence spinner, which every layout must contain.
 */
package cl.renvetor.settings.social;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import cl.renvetor.R;
import cl.renvetor.service.xmpp.XmppAccount;

public class AccountDetailsDialog extends AlertDialog {
	
	class DialogClickListener implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int button) {
			// Both buttons share this listener, but only the submit button stores anything; cancel
			// just lets the dialog close.
			if (button == BUTTON_SUBMIT && mListener != null) {
				// update account object
				try {
					storeSettingsToAccount();
					// Modify mode reports an edited existing account; otherwise the account is
					// reported as newly saved.
					if (mModifyMode) {
						mSaveListener.onAccountChanged(mAccount);
					} else {
						mSaveListener.onAccountSaved(mAccount);
					}
				} catch (Exception e) {
					mSaveListener.onSaveFailed(mAccount, e);
				}
			}
		}
	}
	
	private final DialogInterface.OnClickListener mListener = new DialogClickListener();

	private XmppAccount mAccount;
	private View mView;
	/**
	 * Same value as AlertDialog's BUTTON_POSITIVE.
	 */
	static final int BUTTON_SUBMIT = -1;

	private IAccountSaveListener mSaveListener;
	private boolean mModifyMode = false;
	
	public AccountDetailsDialog(final Context context,
			XmppAccount account,
			boolean isModify,
			IAccountSaveListener saveListener) {
		super(context);
		this.mAccount = account;
		this.mModifyMode = isModify;
		this.mSaveListener = saveListener;
	}
	
	public AccountDetailsDialog(final Context context,
			XmppAccount account,
			IAccountSaveListener saveListener) {
		// Defaults to create mode, so saving calls onAccountSaved.
		this(context, account, false, saveListener);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (mAccount != null) {
			mView = getLayoutInflater().inflate(mAccount.getType().getAccountDetailsDialogLayoutId(), null);
			// The title prefers the account name, then the type's title when the login is an empty
			// string, and otherwise the login.
			if (mAccount.getName() != null) {
				setTitle(mAccount.getName());
			} else if ("".equals(mAccount.getLogin())) {
				setTitle(mAccount.getType().getTitleId());
			} else {
				setTitle(mAccount.getLogin());
			}
				
			readSettingsFromAccountData();
		}
		setView(mView);
		setInverseBackgroundForced(true);
		// The view and buttons are set before super.onCreate, which builds the dialog content from
		// them.
		setButton(BUTTON_SUBMIT, getContext().getString(R.string.settings_key_accountdetails_save), mListener);
		setButton(BUTTON_NEGATIVE, getContext().getString(R.string.settings_key_accountdetails_cancel), mListener);
		super.onCreate(savedInstanceState);
	}

	private void readSettingsFromAccountData() {
		EditText presenceStatus = (EditText)mView.findViewById(R.id.account_presence_status);
		presenceStatus.setText(mAccount.getPresenceStatus());
		
		// The stored presence is an int, mapped to a spinner position through the type-specific
		// values array.
		int position = findSpinnerItem(mAccount.getPresence());
		Spinner spinner = (Spinner)mView.findViewById(R.id.account_presence);
		spinner.setSelection(position);
		
		EditText loginName = (EditText)mView.findViewById(R.id.account_username);
		if (loginName != null) {
			loginName.setText(mAccount.getLogin());
		}
		
		EditText password = (EditText)mView.findViewById(R.id.account_password);
		if (password != null) {
			password.setText(mAccount.getPassword());
		}
		
		EditText host = (EditText)mView.findViewById(R.id.account_host);
		if (host != null) {
			host.setText(mAccount.getHost());
		}
		
		EditText port = (EditText)mView.findViewById(R.id.account_port);
		// A port of zero or less leaves the field empty.
		if (port != null && mAccount.getPort() > 0) {
			port.setText(Integer.toString(mAccount.getPort()));
		}
		
		CheckBox ssl = (CheckBox)mView.findViewById(R.id.account_ssl);
		if (ssl != null) {
			ssl.setChecked(mAccount.isSslEnabled());
		}
		
		EditText serviceName = (EditText)mView.findViewById(R.id.account_service);
		if (serviceName != null) {
			serviceName.setText(mAccount.getServiceName());
		}	
	}
	
	/**
	 * Returns the index of the first entry equal to the decimal text of presence, or 0 when none
	 * matches; for values {"0","3","5"} and presence 3 the result is 1.
	 */
	private int findSpinnerItem(int presence) {
		String[] values;
		
		int selection = 0;
		// load values
		if (mAccount.getType() == XmppAccount.XmppAccountType.FACEBOOK) {
			values = getContext().getResources().getStringArray(R.array.xmpp_presence_values_fb);
		} else {
			values = getContext().getResources().getStringArray(R.array.xmpp_presence_values);
		}
		
		// search value in list
		for(int i=0; i<values.length; i++) {
			if (values[i].equals(String.valueOf(presence))) {
				selection = i;
				break;
			}
		}
		return selection;
	}
	
	private XmppAccount storeSettingsToAccount() {
		EditText presenceStatus = (EditText)mView.findViewById(R.id.account_presence_status);
		mAccount.setPresenceStatus(presenceStatus.getText().toString());
		
		Spinner spinner = (Spinner)mView.findViewById(R.id.account_presence);
		// This must be the same array findSpinnerItem used, so positions map back to the same
		// values.
		String[] values = getContext().getResources().getStringArray(
				mAccount.getType() == XmppAccount.XmppAccountType.FACEBOOK
						? R.array.xmpp_presence_values_fb : R.array.xmpp_presence_values);
		// Integer.valueOf throws if the selected entry is not a number.
		mAccount.setPresence(Integer.valueOf(values[spinner.getSelectedItemPosition()]));
		
		EditText loginName = (EditText)mView.findViewById(R.id.account_username);
		if (loginName != null) {
			mAccount.setLogin(loginName.getText().toString());
		}
		
		EditText password = (EditText)mView.findViewById(R.id.account_password);
		if (password != null) {
			mAccount.setPassword(password.getText().toString());
		}
		
		EditText host = (EditText)mView.findViewById(R.id.account_host);
		if (host != null) {
			mAccount.setHost(host.getText().toString());
		}
		
		EditText port = (EditText)mView.findViewById(R.id.account_port);
		if (port != null) {
			// An empty or non-numeric port makes parseInt throw, which stops storing here and goes
			// to onSaveFailed.
			mAccount.setPort(Integer.parseInt(port.getText().toString()));
		}
		
		EditText serviceName = (EditText)mView.findViewById(R.id.account_service);
		if (serviceName != null) {
			mAccount.setServiceName(serviceName.getText().toString());
		}	
		
		CheckBox ssl = (CheckBox)mView.findViewById(R.id.account_ssl);
		if (ssl != null) {
			mAccount.setSsl(ssl.isChecked());
		}		
		
		// The account passed to the constructor is changed in place and returned.
		return mAccount;
	}

}
