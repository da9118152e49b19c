/*
 * Renders a cursor of hub contacts as two kinds of rows: contact rows and account label rows that
 * mark where one account's contacts end and the next begin. Each row's kind comes from the
 * HubContact decoded at that cursor position. newView inflates the matching layout and stores a
 * holder in the view's tag, and bindView reads that holder back to fill the row. Label rows also
 * ask the SocialHubProvider for the account's connection state and turn it into a localized string
 * through the Context kept at construction.
 */
package cl.renvetor.settings.social;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cl.renvetor.R;
import cl.renvetor.service.social.HubContact;
import cl.renvetor.service.social.SocialHubProvider;
import cl.renvetor.service.social.database.HubContactDAO;
import cl.renvetor.service.xmpp.XmppAccount;
import cl.renvetor.service.xmpp.XmppPresence;
import cl.renvetor.service.xmpp.core.XmppManager;

/**
 * Provides readonly access to the social Hubs client's contact list. Contacts are grouped by the account
 * separator.
 * 
 * The contact list consists of two different entities:
 * <ul>
 * <li>Entry - that represent account's contact</li>
 * <li>Label - used to mark accounts contacts border</li>
 * </ul>
 * 
 */
public class SocialHubAdapter extends CursorAdapter {

    /**
     * View type ids returned by getItemViewType; list recycling needs them to stay in the range 0
     * to VIEW_TYPE_COUNT - 1.
     */
    private static final int VIEW_TYPE_CONTACT = 0;

    private static final int VIEW_TYPE_LABEL = 1;

    /**
     * Must equal the number of distinct ids above, here two, or recycled views could be handed to
     * rows of the wrong kind.
     */
    private static final int VIEW_TYPE_COUNT = 2;

    private LayoutInflater mInflater;

    /**
     * Queried on every label bind for the connection state of that label's account.
     */
    private SocialHubProvider mProvider;
    
    /**
     * Kept only so getLoginState can resolve the connection-state string resources.
     */
    private Context mContext; 

    public SocialHubAdapter(Context context, Cursor c, SocialHubProvider provider) {
        super(context, c);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mProvider = provider;
        mContext = context; 
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // A row whose contact type is LABEL gets the separator layout, and every other row gets
        // the contact layout.
        int type = getItemViewType(cursor.getPosition());
        View view;
        switch (type) {
        case VIEW_TYPE_CONTACT:
            view = newContactView();
            break;
        case VIEW_TYPE_LABEL:
            view = newLabelView();
            break;
        default:
            // getItemViewType only returns the two ids above, so this branch is reached only if a
            // new id is added without a layout for it.
            throw new IllegalStateException("Unsupported type");
        }
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Decoded once before dispatch because both row kinds read their data from the same
        // HubContact.
        HubContact contact = HubContactDAO.fromCursor(cursor);
        int type = getItemViewType(cursor.getPosition());
        switch (type) {
        case VIEW_TYPE_CONTACT:
            // The holder was attached by newContactView, and the list only passes back a view
            // created for the same type, so this cast matches.
            ViewHolder holder = (ViewHolder) view.getTag();
            bindContactView(holder, contact);
            break;
        case VIEW_TYPE_LABEL:
            bindLabelView(view, contact);
            break;
        default:
            throw new IllegalStateException("Unsupported type");
        }
    }

    private void bindContactView(ViewHolder holder, HubContact contact) {
        String name;
        // A contact with no stored name is shown by its JID.
        if (contact.getName() != null) {
            name = contact.getName();
        } else {
            name = contact.getJid(); 
        }
        holder.getName().setText(name);
        holder.getPresenceText().setText(contact.getPresenceText());
        holder.getPresence().setImageResource(getPresenceStatusIcon(contact.getPresence()));
        // Avatar bytes are decoded again on every bind; a contact without avatar bytes gets the
        // default unknown-caller image.
        if (contact.getAvatar() != null) {
            holder.getAvatar().setImageBitmap(createBitmap(contact.getAvatar()));
        } else {
            holder.getAvatar().setImageResource(R.drawable.calling_unknown_image);    
        }
        // A count of 3 shows "3"; zero or a negative count hides the badge with INVISIBLE, which
        // keeps its space so the row layout does not shift.
        if (contact.getUnreadMessagesCount() > 0) {
            holder.getUnreadMessages().setVisibility(View.VISIBLE);
            holder.getUnreadMessages().setText(String.valueOf(contact.getUnreadMessagesCount()));    
        } else {
            holder.getUnreadMessages().setVisibility(View.INVISIBLE);
        }
    }

    /**
     * BitmapFactory returns null for bytes it cannot decode, which leaves the avatar view empty
     * instead of showing the default image.
     */
    private Bitmap createBitmap(byte[] avatar) {        
        return BitmapFactory.decodeByteArray(avatar, 0, avatar.length);
    }

    private void bindLabelView(View view, HubContact contact) {
        SeparatorViewHolder holder = (SeparatorViewHolder) view.getTag();
        TextView separator = holder.getSeparator();
        // The predefined account's label shows no name, while every other account shows its
        // separator string; the separator must be non-null because equals is called on it.
        if (contact.getAccountSeparator().equals(XmppAccount.XmppAccountType.PREDEFINED.name())) {
            separator.setText("");
        } else {
            separator.setText(contact.getAccountSeparator());
        }
        
        // set login status
        TextView conState = holder.getConnectionState();        
        // The state is read when the label is bound, so the text only changes when the list
        // rebinds this row.
        XmppManager.XmppLoginState loginState = mProvider.getConnectionState(contact.getAccountId());
        String state = getLoginState(loginState);        
        conState.setText(state);
    }

    private View newContactView() {
        View view = mInflater.inflate(R.layout.sh_hub_contact, null);

        ViewHolder holder = new ViewHolder();
        holder.setAvatar((ImageView) view.findViewById(R.id.sh_contact_avatar));
        holder.setName((TextView) view.findViewById(R.id.sh_contact_name));
        holder.setPresenceText((TextView) view.findViewById(R.id.sh_contact_presence_text));
        holder.setPresence((ImageView) view.findViewById(R.id.sh_contact_presence_icon));
        holder.setUnreadMessages((TextView) view.findViewById(R.id.sh_unread_messages));
        view.setTag(holder);
        return view;
    }

    private View newLabelView() {
        View view = mInflater.inflate(R.layout.sh_account_separator, null, false);
        TextView separator = (TextView) view.findViewById(R.id.main_text);
        TextView connState = (TextView) view.findViewById(R.id.additional_text);

        SeparatorViewHolder holder = new SeparatorViewHolder();
        holder.setSeparator(separator);
        holder.setConnectionState(connState);
        view.setTag(holder);
        return view;
    }

    @Override
    public final int getItemViewType(int position) {
        // Moves the adapter's own cursor; inside newView and bindView that is harmless because the
        // cursor is already at this position.
        Cursor cursor = getCursor();
        cursor.moveToPosition(position);
        HubContact contact = HubContactDAO.fromCursor(cursor);
        // Any element type other than LABEL is treated as a contact.
        return contact.getType() == HubContact.ElementType.LABEL ? VIEW_TYPE_LABEL : VIEW_TYPE_CONTACT;
    }

    @Override
    public final int getViewTypeCount() {
        return VIEW_TYPE_COUNT;
    }

    private int getPresenceStatusIcon(int presence) {
        return XmppPresence.getIconForPresence(presence);  
    }
    
    /**
     * Maps the login state to a string; a state not listed keeps the DISCONNECTED text, and
     * CONNECTING, for example, gives xmpp_connecting.
     */
    private String getLoginState(XmppManager.XmppLoginState loginState) {
        Resources res = mContext.getResources();
        int resId = R.string.xmpp_disconnected;  
        switch (loginState) {
        case CONNECTING:
            resId = R.string.xmpp_connecting;
            break;
        case CONNECTED:
            resId = R.string.xmpp_connected;
            break;
        case DISCONNECTED:
            resId = R.string.xmpp_disconnected;
            break;
        case CONNECTION_ERROR:
            resId = R.string.xmpp_connection_error;
            break;
        default:
            break;
        }
        
        return res.getString(resId);
    }
    
    /**
     * Keeps references to account separator view's children.
     */
    private static class SeparatorViewHolder {

        /**
         * Shows the account separator name, or an empty string for the predefined account.
         */
        private TextView mSeparator;

        /**
         * Shows the localized connection state of the label's account.
         */
        private TextView mState;

        public void setSeparator(TextView separator) {
            mSeparator = separator;
        }

        public TextView getSeparator() {
            return mSeparator;
        }

        public TextView getConnectionState() {
            return mState;
        }

        public void setConnectionState(TextView connState) {
            mState = connState;
        }
    }

    /**
     * Keeps references to account contact view's children.
     */
    private static class ViewHolder {

        /**
         * Each field is filled once in newContactView and then reused by every bind of that
         * recycled row.
         */
        private ImageView mAvatar;

        private TextView mName;

        private TextView mPresenceText;

        private ImageView mPresence;

        private TextView mUnreadMessages;

        public ImageView getAvatar() {
            return mAvatar;
        }

        public void setAvatar(ImageView avatar) {
            mAvatar = avatar;
        }

        public TextView getPresenceText() {
            return mPresenceText;
        }

        public void setPresenceText(TextView presenceText) {
            mPresenceText = presenceText;
        }

        public TextView getName() {
            return mName;
        }

        public void setName(TextView name) {
            mName = name;
        }

        public ImageView getPresence() {
            return mPresence;
        }

        public void setPresence(ImageView presence) {
            mPresence = presence;
        }

        public TextView getUnreadMessages() {
            return mUnreadMessages;
        }

        public void setUnreadMessages(TextView unreadMessages) {
            mUnreadMessages = unreadMessages;
        }
    }
}
