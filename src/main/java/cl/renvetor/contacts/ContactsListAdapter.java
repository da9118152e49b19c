/*
 * Feeds a ListView from an array of ContactEntry objects, optionally narrowed by a text filter.
 * Each entry decides for itself whether it matches the filter and builds its own row view. The
 * adapter keeps a second array of the matches plus a count whose value -1 means the full array is
 * shown. View types are the registered entry classes, so every entry's class must be registered
 * before the list asks for its type.
 */
package cl.renvetor.contacts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class ContactsListAdapter extends BaseAdapter
{

    private ContactEntry[] mContacts;
    /**
     * Holds the matches in its first mFilteredSize slots; setContacts sizes it to the contact
     * count and every filter pass reuses it.
     */
    private ContactEntry[] mFiltered;
    /**
     * -1 means no filter is active and positions index mContacts directly; 0 or more counts the
     * leading valid entries of mFiltered.
     */
    private int mFilteredSize;

    private Context mContext;
    private LayoutInflater mLayoutInflater;

    /**
     * An index in this list is the view type number given to the ListView, so registration order
     * fixes each class's type id; registering a class twice changes nothing.
     */
    private final List<Class<? extends ContactEntry>> mViewTypes = new ArrayList<Class<? extends ContactEntry>>(10);

    public ContactsListAdapter(Context context)
    {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
    }

    public void registerContactEntryClass(Class<? extends ContactEntry> type)
    {
        if (mViewTypes.contains(type) == false)
        {
            mViewTypes.add(type);
        }
    }

    @Override
    public int getCount()
    {
        return mFilteredSize >= 0
            ? mFilteredSize
            : (mContacts != null ? mContacts.length : 0);
    }

    @Override
    public Object getItem(int position)
    {
        return getEntry(position);
    }

    private ContactEntry getEntry(int position)
    {
        return mFilteredSize >= 0
            ? mFiltered[position]
            : (mContacts != null ? mContacts[position] : null);
    }

    @Override
    public long getItemId(int position)
    {
        return 0;
    }

    @Override
    public int getViewTypeCount()
    {
        return mViewTypes.size();
    }

    @Override
    public int getItemViewType(int positon)
    {
        int index = -1;

        ContactEntry entry = getEntry(positon);

        // Matching uses the exact runtime class, so an instance of a subclass of a registered
        // class is not found and causes the exception below.
        index = mViewTypes.indexOf(entry.getClass());

        if (index < 0)
        {
            throw new IllegalStateException(String.format("Type not registered! %s", entry.getClass()));
        }

        return index;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        final ContactEntry contactEntry = (ContactEntry)getItem(position);

        // The current number-type filter goes to the entry so each row can choose which numbers to
        // show.
        return contactEntry.getView(mContext, mLayoutInflater, convertView, mNumberTypesFilter);
    }

    private int mNumberTypesFilter = ContactNumbers.ALL;

    public void setNumberTypesFilter(int numberTypesFilter)
    {
        mNumberTypesFilter = numberTypesFilter;
    }

    public int getNumberTypesFilter()
    {
        return mNumberTypesFilter;
    }

    public void setContacts(ContactEntry[] contacts)
    {
        // A fresh array drops earlier matches and the count returns to -1, but mFilter keeps its
        // old text, so getFilter still returns it until setFilter runs again.
        mFiltered = new ContactEntry[contacts != null ? contacts.length : 0];
        mFilteredSize = -1;
        mContacts = contacts;
        notifyDataSetChanged();
    }

    public void setFilter(String filter)
    {
        if (isEmptyOrNull(filter) == true)
        {
            mFilteredSize = -1;
            mFilter = null;
            if (mFiltered != null)
            {
                // Clearing passes the empty or null filter only to entries from the last match
                // set; contacts outside it are not reached here.
                for (ContactEntry contact : mFiltered)
                {
                    if (contact != null)
                    {
                        contact.setFilter(filter);
                    }
                }
            }
        }
        else
        {
            ContactEntry[] entries;
            int size = 0;
            // Narrowing an existing filter only searches the previously filtered entries
            if (mFilter != null &&
                mFilteredSize >= 0 &&
                mFilter.length() < filter.length() &&
                filter.startsWith(mFilter))
            {
                // Typing "ann" after "an" matched 5 of 40 contacts scans only those 5 entries
                // instead of all 40.
                entries = mFiltered;
                size = mFilteredSize;
            }
            else if (mContacts != null)
            {
                entries = mContacts;
                size = mContacts.length;
            }
            else
            {
                // With no contacts set there is nothing to scan, and the method returns without
                // notifying the list.
                return;
            }

            mFilter = filter;

            mFilteredSize = 0;
            for (int i = 0; i < size; i++)
            {
                // Every scanned entry gets setFilter, so each also updates its own match state,
                // and the return value decides whether it is kept.
                if (entries[i].setFilter(filter))
                {
                    // Matches are written from index 0; when entries is mFiltered itself the write
                    // index never passes the read index, so compacting in place overwrites only
                    // slots already read.
                    mFiltered[mFilteredSize++] = entries[i];
                }
            }
        }

        notifyDataSetChanged();
    }

    public String getFilter()
    {
        return mFilter;
    }

    private String mFilter;

    private static boolean isEmptyOrNull(String str)
    {
        return str == null || str.length() == 0;
    }

    public void sendVisitor(ContactsList.IContactEntryVisitor visitor)
    {
        // Walks the full contact array in order, ignoring any active filter, and stops at the
        // first visit that returns true.
        ContactEntry[] entries = mContacts;

        if (entries != null)
        {
            for (ContactEntry entry : entries)
            {
                if (visitor.onEntryVisited(entry))
                {
                    break;
                }
            }
        }
    }

    /**
     * ContactsList calls this from onDetachedFromWindow and then drops its own reference to the
     * adapter.
     */
    public void destroy()
    {
        mContext = null;
        mLayoutInflater = null;
    }
}
