/*
 * Shows one row per XMPP account wrapper in a list, with avatar, provider icon, status icon,
 * connection-state text and presence text, and lets the user change the account's presence from
 * the row. getView inflates a row once, caches its child views in a ViewHolder, tags the clickable
 * views with the wrapper now shown, and calls bindData. bindData fills the row and then lets
 * handleLoginState and handleError overwrite the status icon and the presence text. Clicking the
 * avatar or the status icon opens a list dialog of availability choices, and clicking the presence
 * text opens SetPresenceTextDialog. Both dialogs pass the new XmppPresence to the IAccountProvider
 * given at construction.
 */
package cl.renvetor.settings.social;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cl.renvetor.R;
import cl.renvetor.service.social.IAccountProvider;
import cl.renvetor.service.xmpp.XmppAccount;
import cl.renvetor.service.xmpp.XmppError;
import cl.renvetor.service.xmpp.XmppPresence;
import cl.renvetor.service.xmpp.core.XmppManager;

import com.jalvatra.util.Log;

class AccountsAdapter extends ArrayAdapter<XmppAccountWrapper> {


    private LayoutInflater mInflater;
    /**
     * Row layout inflated for each new row; it must contain the sh_account_* and
     * sh_connection_state views that getView looks up.
     */
    private int mLayoutId;
    /**
     * Receives every presence change made from a row, whether a new availability or a new status
     * text.
     */
    private IAccountProvider mProvider;

    public AccountsAdapter(Context context, IAccountProvider provider, int layoutId) {
        // Resource id 0 is passed because getView inflates mLayoutId itself and never uses
        // ArrayAdapter's default row inflation.
        super(context, 0);
        mProvider = provider;
        mLayoutId = layoutId;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        XmppAccountWrapper data = getItem(position);

        // A recycled row already carries its ViewHolder in its tag, so views are looked up and
        // listeners attached only when a row is first inflated.
        if (convertView == null) {
            convertView = mInflater.inflate(mLayoutId, null);

            holder = new ViewHolder();
            // get controls
            final ImageView avatar = (ImageView) convertView.findViewById(R.id.sh_account_avatar);
            // Listeners are attached once per row view, so they read the account from the view's
            // tag at click time instead of capturing data, which changes when the row is reused
            // for another position.
            avatar.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    handleStatusOnClickEvent(v);
                }
            });
            final ImageView provider = ((ImageView) convertView.findViewById(R.id.sh_account_provider));
            final ImageView status = ((ImageView) convertView.findViewById(R.id.sh_account_status));
            status.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    handleStatusOnClickEvent(v);
                }
            });
            final TextView connectionState = ((TextView) convertView.findViewById(R.id.sh_connection_state));
            final TextView presence = ((TextView) convertView.findViewById(R.id.sh_account_presence_text));
            presence.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The tag holds the wrapper currently shown in this row, set on every getView
                    // call.
                    XmppAccountWrapper wrapper = (XmppAccountWrapper) v.getTag();
                    showEditPresenceTextDialog(wrapper.getAccount(), new SetPresenceTextDialog.IPresenceChangedDialogListener() {

                        @Override
                        public void onPresenceChanged(XmppAccount account, XmppPresence presence) {
                            mProvider.setPresence(account, presence);
                        }
                    });
                }
            });
            final TextView login = ((TextView) convertView.findViewById(R.id.sh_account_name));

            // set controls
            holder.setAvatar(avatar);
            holder.setProvider(provider);
            holder.setStatus(status);
            holder.setConnectionState(connectionState);
            holder.setPresence(presence);
            holder.setLogin(login);

            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Tags are refreshed on every call, including recycled rows, so the click listeners act on
        // the account at this position and not on the one the row first showed.
        holder.mAvatar.setTag(data);
        holder.mStatus.setTag(data);
        holder.mPresence.setTag(data);

        bindData(data, holder);

        return convertView;
    }


    /**
     * Shared by the avatar and status icons; both open the same availability chooser for the
     * account stored in the clicked view's tag.
     */
    private void handleStatusOnClickEvent(View v) {
        final XmppAccountWrapper a = (XmppAccountWrapper) v.getTag();
        showPresenceDialog(a.getAccount());
    }


    /**
     * Steps run in a fixed order and later ones overwrite earlier ones: the presence text set here
     * is replaced by handleError, and the status icon may be replaced by handleLoginState.
     */
    private void bindData(XmppAccountWrapper wrapper, ViewHolder holder) {
        final XmppAccount account = wrapper.getAccount();
        // Falls back to the login when the account has no display name.
        holder.mLogin.setText(account.getName() == null
                ? account.getLogin()
                : account.getName());

        holder.mPresence.setText(account.getPresenceStatus());
        byte[] avatar = account.getAvatar();
        // Without avatar bytes the row shows a generic image, so a recycled row does not keep the
        // previous account's picture.
        if (avatar != null) {
            Bitmap bmp = BitmapFactory.decodeByteArray(avatar, 0, avatar.length);
            holder.mAvatar.setImageBitmap(bmp);
        }
        else {
            holder.mAvatar.setImageResource(R.drawable.calling_unknown_image);
        }

        holder.mStatus.setImageResource(getStatusIcon(account.getPresence()));

        // getAccountIcon returns 0 for types it does not list, and a background resource of 0
        // removes the background, so such rows show no provider icon.
        holder.mProvider.setBackgroundResource(getAccountIcon(account.getType()));

        handleLoginState(holder, wrapper);

        handleError(holder, wrapper);
    }


    /**
     * Uses the enum's declaration order: any login state whose ordinal is at most CONNECTING's
     * gets the away icon in place of the presence icon, while states declared after CONNECTING
     * keep the icon chosen from the account's presence.
     */
    private void handleLoginState(ViewHolder holder, XmppAccountWrapper wrapper) {
        XmppManager.XmppLoginState state = wrapper.getLoginState();

        holder.mConectionState.setText(getLoginState(state));
        if (state.ordinal() <= XmppManager.XmppLoginState.CONNECTING.ordinal()) {
            holder.mStatus.setImageResource(R.drawable.ic_list_contact_away);
        }
    }


    /**
     * DISCONNECTED and every state not listed in the switch both show the disconnected text.
     */
    private String getLoginState(XmppManager.XmppLoginState loginState) {
        final int stateId;

        Resources res = getContext().getResources();
        switch (loginState) {
            case CONNECTING:
                stateId = R.string.xmpp_connecting;
                break;
            case CONNECTED:
                stateId = R.string.xmpp_connected;
                break;
            case DISCONNECTED:
                stateId = R.string.xmpp_disconnected;
                break;
            case CONNECTION_ERROR:
                stateId = R.string.xmpp_connection_error;
                break;
            default:
                stateId = R.string.xmpp_disconnected;
                break;
        }

        return res.getString(stateId);
    }


    /**
     * Sets the row's final presence text: an error with a known message shows that message, an
     * error without one leaves the text empty, and with no error the account's status text is
     * shown, or an empty string if it is null.
     */
    private void handleError(ViewHolder holder, XmppAccountWrapper wrapper) {

        // Starting from an empty string clears text left over from a recycled row when no other
        // case applies.
        String presence = "";

        Log.d(String.format("account [%s] -> error: %s", wrapper.getAccount(), wrapper.getError()));

        Resources res = getContext().getResources();

        XmppError error = wrapper.getError();
        if (error != null) {
            int id = getErrorId(error);
            if (id != 0) {
                presence = res.getString(id);
            }
        }
        else {
            if (wrapper.getAccount().getPresenceStatus() != null) {
                presence = wrapper.getAccount().getPresenceStatus();
            }
        }

        holder.mPresence.setText(presence);
    }


    /**
     * Any error code other than invalid credentials yields 0, which handleError treats as having
     * no message.
     */
    private int getErrorId(XmppError error) {
        int id = 0;
        switch (error.getErrorCode()) {
            case XmppError.ERROR_INVALID_CREDENTIALS:
                id = R.string.xmpp_error_invalid_credentials;
        }

        return id;
    }


    private int getAccountIcon(XmppAccount.XmppAccountType type) {
        final int id;

        switch (type) {
            case GOOGLE:
                id = R.drawable.google_icon;
                break;
            case FACEBOOK:
                id = R.drawable.facebook_icon;
                break;

            case CUSTOM:
                id = R.drawable.ic_message_type_xmpp;
                break;

            default:
                id = 0;
                break;
        }

        return id;
    }


    private int getStatusIcon(int presence) {
        return XmppPresence.getIconForPresence(presence);
    }


    /**
     * Builds the chooser from two parallel string arrays picked by account type: labels to show
     * and numeric presence values. Both arrays must have the same length and order, because the
     * clicked index selects the value; a click on the third label, for example, parses the third
     * value string.
     */
    private void showPresenceDialog(final XmppAccount account) {


        final Resources res = getContext().getResources();
        String[] items = getPresence(res, account.getType());

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setItems(items, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                String[] values = getPresenceValue(res, account.getType());
                // Integer.valueOf throws NumberFormatException if the chosen value string is not a
                // decimal integer.
                int presence = Integer.valueOf(values[which]);


                // Only the availability changes; the account's current status text is carried into
                // the new presence unchanged.
                mProvider.setPresence(account, new XmppPresence(account.getJid(), presence, account.getPresenceStatus()));
            }
        });

        builder.create().show();
    }


    /**
     * FACEBOOK has its own label set; GOOGLE and every other type share the default one.
     */
    private String[] getPresence(Resources res, XmppAccount.XmppAccountType type) {
        final String[] items;

        switch (type) {
            case GOOGLE:
                items = res.getStringArray(R.array.xmpp_presence);
                break;

            case FACEBOOK:
                items = res.getStringArray(R.array.xmpp_presence_fb);
                break;

            default:
                items = res.getStringArray(R.array.xmpp_presence);
                break;
        }

        return items;
    }


    /**
     * Must choose arrays type by type exactly as getPresence does, so labels and values stay
     * aligned.
     */
    private String[] getPresenceValue(Resources res, XmppAccount.XmppAccountType type) {
        final String[] items;

        switch (type) {
            case GOOGLE:
                items = res.getStringArray(R.array.xmpp_presence_values);
                break;

            case FACEBOOK:
                items = res.getStringArray(R.array.xmpp_presence_values_fb);
                break;

            default:
                items = res.getStringArray(R.array.xmpp_presence_values);
                break;
        }

        return items;
    }


    private void showEditPresenceTextDialog(
            XmppAccount account,
            SetPresenceTextDialog.IPresenceChangedDialogListener l) {
        new SetPresenceTextDialog(getContext(), account, l).show();
    }

    /**
     * Caches a row's child views so recycled rows skip findViewById; getView and bindData read the
     * fields directly.
     */
    private static class ViewHolder {

        private ImageView mAvatar;
        private TextView mConectionState;
        private TextView mLogin;
        private TextView mPresence;
        private ImageView mStatus;
        private ImageView mProvider;


        public ViewHolder() {
            super();
        }


        public void setAvatar(ImageView avatar) {
            mAvatar = avatar;
        }


        public void setConnectionState(TextView connectionState) {
            mConectionState = connectionState;
        }


        public void setLogin(TextView login) {
            mLogin = login;
        }


        public void setPresence(TextView presence) {
            mPresence = presence;
        }


        public void setStatus(ImageView status) {
            mStatus = status;
        }


        public void setProvider(ImageView provider) {
            mProvider = provider;
        }

    }

}
