package cl.renvetor.contacts;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cl.renvetor.R;
import cl.renvetor.VippieApplication;
import cl.renvetor.widget.Button;

import com.jalvatra.contacts.Contact;
import com.jalvatra.util.Log;

/**
 * Contacts list widget.
 */
public class ContactsList extends LinearLayout
{
    public ContactsList(Context context)
    {
        super(context);
        init(context);
    }

    public ContactsList(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    private Button mAddContactBtn;
    private TextView mMessage;
    private ListView mList;
    private ContactsListAdapter mListAdapter;

    /**
     * Inflates the layout into this view itself, so the findViewById calls below see its children.
     */
    private void init(Context context)
    {
        Log.v("ContactsView.init()");

        LayoutInflater li = LayoutInflater.from(context);
        li.inflate(R.layout.contacts_list, this);

        mMessage = (TextView)findViewById(R.id.contacts_message);
        mAddContactBtn = (Button)findViewById(R.id.btn_contacts_add);
        mList = (ListView)findViewById(R.id.contacts_list_contacts);

        mAddContactBtn.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Pre-fills the new contact with the current filter text. This is null when no
                // filter is set.
                addContact(mListAdapter.getFilter());
            }
        });

        // The adapter gets the application context, not this view's context. Only
        // RegularContactEntry is registered, so any other entry class makes the adapter throw when
        // asked for the view type.
        mListAdapter = new ContactsListAdapter(VippieApplication.getContext());
        mListAdapter.registerContactEntryClass(RegularContactEntry.class);

        // By default a click goes to the entry's own handler. setOnListItemClickListener replaces
        // this.
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id)
            {
                ContactEntry entry = (ContactEntry)mListAdapter.getItem(position);
                entry.getClickHandler().onContactEntryClick(entry);
            }
        });

        mList.setAdapter(mListAdapter);
    }

    /**
     * Replaces the default handler installed in init.
     */
    public void setOnListItemClickListener(AdapterView.OnItemClickListener listener)
    {
        mList.setOnItemClickListener(listener);
    }

    /**
     * Interface must be implemented by class that wants to listen for click on a contact.
     */
    public interface OnContactClickListener
    {

        /**
         * Called when contact icon is clicked.
         * @param contact The contact that was clicked.
         */
        void onContactClick(Contact contact);

        /**
         * Called when button icon is clicked.
         * @param contact The contact that was clicked.
         */
        void onButtonContactClick(Contact contact);

        /**
         * Called to get the icon for the button.
         * @param contact The contact shown.
         * @return The icon resource id.
         */
        int getIconButtonIconForContact(Contact contact);

        /**
         * Called to get the icon for the contact.
         * @param contact The contact shown.
         * @return The icon resource id.
         */
        int getIconForContact(Contact contact);

    }

    public void addContact(String filter)
    {
        // The intent is built with the application context but started from this view's context.
        Intent intent = new Intent(VippieApplication.getContext(), ContactInfoActivity.class);
        intent.setAction(Intent.ACTION_EDIT);
        intent.putExtra("EXTRA_CONTACT_SIP_URI", filter);
        getContext().startActivity(intent);
    }

    public interface IContactEntryVisitor
    {

        /**
         * Must be implemented by class that wants to visit items in the list.
         * @param entry The visited entry.
         * @return true to stop visiting further entries.
         */
        boolean onEntryVisited(ContactEntry entry);
    }

    /**
     * Set the list of contacts to be displayed in the list.
     * @param contacts
     */
    public void setContacts(ContactEntry[] contacts)
    {
        // The adapter is null after the view is detached from the window. Calls made after that
        // are ignored.
        if (mListAdapter != null)
        {
            mListAdapter.setContacts(contacts);
        }
    }

    /**
     * Sends a visitor to visit the contacts inside the list adapter.
     * @param visitor
     */
    public void sendVisitor(IContactEntryVisitor visitor)
    {
        if (mListAdapter != null)
        {
            mListAdapter.sendVisitor(visitor);
        }
    }

    public void setOnScrollListener(AbsListView.OnScrollListener scrollListener)
    {
        mList.setOnScrollListener(scrollListener);
    }

    /**
     * Sets a filter to filter by when listing the contacts.
     * @param filter The filter to filter the list by.
     */
    public void setFilter(String filter)
    {
        if (mListAdapter != null)
        {
            mListAdapter.setFilter(filter);

            // The add button shows only when nothing matches and the list is not in FAVORITES
            // mode. With an empty filter, the count is the full contact count.
            if (ContactNumbers.FAVORITES != mListAdapter.getNumberTypesFilter() && mListAdapter.getCount() == 0)
            {
                mAddContactBtn.setVisibility(VISIBLE);
            }
            else
            {
                mAddContactBtn.setVisibility(GONE);
            }
        }
    }

    /**
     * Sets a message to display in the list.
     * @param message The message to display.
     */
    public void setMessage(String message)
    {
        // A null message hides the view. setText(null) still runs, so the old text is cleared.
        if (message == null)
        {
            mMessage.setVisibility(GONE);
        }
        else
        {
            mMessage.setVisibility(VISIBLE);
        }
        mMessage.setText(message);
    }

    public void setMessage(int textResId)
    {
        if (textResId == 0)
        {
            mMessage.setVisibility(GONE);
        }
        else
        {
            mMessage.setVisibility(VISIBLE);
        }

        mMessage.setText(textResId == 0 ? null : getContext().getText(textResId));
    }

    public ListAdapter getListAdapter()
    {
        return mListAdapter;
    }

    public ListView getList()
    {
        return mList;
    }

    public void notifyDataSetChanged()
    {
        //
        // Check if we have null only to check if it was destroyed.
        //
        if (mListAdapter != null)
        {
            mListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Unlike the other setters, this has no null check. It must only be called before the view is
     * detached.
     */
    public void setNumberTypesFilter(int numberTypesFilter)
    {
        mListAdapter.setNumberTypesFilter(numberTypesFilter);
    }

    // //////////////////////////////////////////////////////////////
    // View methods
    @Override
    protected void onDetachedFromWindow()
    {
        // Drops the listeners, the list and the adapter. The view cannot be reused after this:
        // getList returns null, and the guarded methods do nothing.
        super.onDetachedFromWindow();
        mAddContactBtn.setOnClickListener(null);
        mList.setOnItemClickListener(null);
        mList.setOnScrollListener(null);

        mList = null;

        mListAdapter.destroy();
        mListAdapter = null;
    }
}
