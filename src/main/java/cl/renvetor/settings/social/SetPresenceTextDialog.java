/*
 * Lets the user edit an account's presence status text in a dialog with save and cancel buttons.
 * The text field starts filled with the account's current status. On save, a new XmppPresence with
 * the account's JID, its unchanged availability and the typed text goes to the listener. The
 * cancel button is given the same click listener, which only acts on the save button.
 */
package cl.renvetor.settings.social;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import cl.renvetor.R;
import cl.renvetor.service.xmpp.XmppAccount;
import cl.renvetor.service.xmpp.XmppPresence;

public class SetPresenceTextDialog extends AlertDialog {

    /**
     * Alias for the positive button id, used both to install the save button and to recognise it
     * in DialogClickListener.
     */
    static final int BUTTON_SUBMIT = DialogInterface.BUTTON_POSITIVE;

    private XmppAccount mAccount;
    private View mView;
    private IPresenceChangedDialogListener mPresenceListener;
    private final OnClickListener mListener = new DialogClickListener();


    public SetPresenceTextDialog(
            Context context,
            XmppAccount account,
            IPresenceChangedDialogListener listener) {
        super(context);
        mAccount = account;
        mPresenceListener = listener;
    }


    /**
     * @see android.app.AlertDialog#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // With no account no view is inflated, so the dialog has no text field and the save branch
        // does nothing.
        if (mAccount != null) {
            mView = getLayoutInflater().inflate(R.layout.sh_set_presence_text_dialog, null);
            EditText presenceStatusText = (EditText) mView.findViewById(R.id.account_presence_status);
            presenceStatusText.setText(mAccount.getPresenceStatus());
        }

        setTitle("Set presence text");
        setView(mView);
        setInverseBackgroundForced(true);

        setButton(
                BUTTON_SUBMIT,
                getContext().getString(R.string.settings_key_accountdetails_save),
                mListener);

        setButton(
                BUTTON_NEGATIVE,
                getContext().getString(R.string.settings_key_accountdetails_cancel),
                mListener);

        // The view and the buttons are set before super.onCreate because AlertDialog builds its
        // layout from them during that call.
        super.onCreate(savedInstanceState);
    }

    class DialogClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int button) {
            switch (button) {
                case BUTTON_SUBMIT:
                    // mView stays null when the dialog was created without an account.
                    if (mView == null) {
                        break;
                    }
                    EditText editText = (EditText) mView.findViewById(R.id.account_presence_status);
                    String presenceText = editText.getText().toString();
                    // Without a listener the typed text is not passed on.
                    if (mPresenceListener != null) {
                        XmppPresence presence = new XmppPresence(
                                mAccount.getJid(),
                                mAccount.getPresence(),
                                presenceText);
                        mPresenceListener.onPresenceChanged(mAccount, presence);
                    }
            }

        }

    }

    interface IPresenceChangedDialogListener {

        void onPresenceChanged(XmppAccount account, XmppPresence presence);
    }

}
