/*
 * Abstract list adapter that shows call-log entries in callslog_list_row rows; subclasses decide
 * what a button press does through onItemButtonClick(). setEntries() swaps the array, starts a
 * low-priority thread that fills each entry's tag with its contact, and refreshes the list.
 * getView() does the same lookup for any entry still missing one, under the same per-entry lock.
 * With showButton false, the call button is hidden, and a record icon appears for entries whose id
 * matches a file name in the app's files directory. Each row shows either the call duration or a
 * number rewritten with a leading "+".
 */
package cl.renvetor.callslog;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cl.renvetor.R;
import cl.renvetor.VippieApplication;

import com.jalvatra.callslog.CallsLogEntry;
import com.jalvatra.contacts.Contact;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public abstract class CallsLogListAdapter extends BaseAdapter
{
    private final Context mContext;
    
    private final LayoutInflater mLayoutInflater;
    
    private CallsLogEntry[] mEntries;
    
    private final boolean mShowButton;
    
private final boolean mShowDuration;
    
    private final DateFormat mDateFormatDay = new SimpleDateFormat("yyyy-MM-dd");

private final DateFormat mDateFormatTime = new SimpleDateFormat("HH:mm");

private final DateFormat mDurationFormat = new SimpleDateFormat("mm:ss");

/**
 * File names are listed once, in the constructor, and only when showButton is false. Files added
 * later are not seen, and when the array is null hasRecording() returns false.
 */
private String[] mRecords;
    
    public CallsLogListAdapter(Context context, boolean showButton, boolean showDuration)
    {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        mShowButton = showButton;
        mShowDuration = showDuration;
        if (!mShowButton)
        {
        	mRecords = context.getFilesDir().list();
   
        }
    	
         	
    }
    
    @Override
    public int getCount()
    {
        // Reports no rows until setEntries() has been given a non-null array.
        return mEntries != null ? mEntries.length : 0;
    }
    
    @Override
    public Object getItem(int pos)
    {
        return mEntries[pos];
    }
    
    @Override
    public long getItemId(int pos)
    {
        return mEntries[pos].getId();
    }
    
    @Override
    public View getView(int pos, View convertView, ViewGroup parent)
    {
        final CallsLogEntry entry = mEntries[pos];
        
        final ViewHolder holder;
        // New rows cache their child views in a ViewHolder tag, so recycled rows skip the
        // findViewById calls.
        if (convertView == null)
        {
        	
            convertView = mLayoutInflater.inflate(R.layout.callslog_list_row, null);
            holder = new ViewHolder();
            holder.icon = (ImageView)convertView.findViewById(R.id.calllog_row_icon);
            holder.name = (TextView)convertView.findViewById(R.id.calllog_row_name);
            holder.numberOrDuration = (TextView)convertView.findViewById(R.id.calllog_row_number);
            holder.date_day = (TextView)convertView.findViewById(R.id.calllog_row_date_day);
            holder.date_time = (TextView)convertView.findViewById(R.id.calllog_row_date_time);
            holder.button = (ImageView)convertView.findViewById(R.id.callog_row_button);
            holder.recordBtn = (ImageView)convertView.findViewById(R.id.callog_row_record_button);
            // The button is hidden once, at inflation. This works because every row this adapter
            // inflates shares the same mShowButton value.
            if (!mShowButton)
            {
                holder.button.setVisibility(View.GONE);
            }
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder)convertView.getTag();
        }
        if (!mShowButton)
        {
            // Set on every bind because a recycled row may still show the record icon from its
            // previous entry.
            holder.recordBtn.setVisibility((hasRecording(entry.getId()) ? View.VISIBLE : View.GONE));
        }
        // name
        
        setCasheContact(entry);
        // The tag is either a Contact or a plain Object placeholder. The placeholder means the
        // lookup found no contact, so the default name is shown.
        Object tag = entry.getTag();
        if (tag instanceof Contact)
        {
            holder.name.setText(VippieApplication.getDisplayName(
                (Contact)entry.getTag(), mContext.getString(R.string.contact_name_default)));
           
        }
        
        else
        {	holder.name.setText(R.string.contact_name_default);

        }
        // icon
        holder.icon.setImageResource(getItemIcon(entry));
        // number or duration
        if (mShowDuration)
        {
            holder.numberOrDuration.setText(getDuration(entry));
        }
        else
        {
        	// Numbers starting with "00" swap it for "+", so "0044123" becomes "+44123". Incoming
        	// (0) and missed (2) entries without "+" get one added, so "44123" becomes "+44123".
        	String numOrDuration = entry.getNumber();  
        	
        	// 2 - missed, 0 - incoming
        	if (numOrDuration.startsWith("00"))
        	{
        		numOrDuration = "+" + numOrDuration.substring(2);
        	}
        	else if (!(numOrDuration.startsWith("+")) 
        			&& ((entry.getType() == 2) 
        					|| (entry.getType() == 0)))
        	{
        		numOrDuration = "+" + numOrDuration;
        	}
        	
            holder.numberOrDuration.setText(numOrDuration);
        }
        holder.date_day.setText(getDateDay(entry));
        holder.date_time.setText(getDateTime(entry));
        
        // Listeners are rebound on each bind so a recycled row acts on its current entry. Both
        // buttons report to the same callback.
        holder.button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onItemButtonClick(entry);
            }
        });
        holder.recordBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onItemButtonClick(entry);
            }
        });
        return convertView;
    }
    
    public void setEntries(final CallsLogEntry[] entries)
    {
        mEntries = entries;
        if (entries != null)
        {
            // Looking up contacts ahead of time spares getView() the lookups. getView() still does
            // any lookup the thread has not reached yet.
            Thread cachingThread = new Thread()
            {
                @Override
                public void run()
                {
                    for (CallsLogEntry entry : entries)
                    {
                        setCasheContact(entry);
                    }
                }
            };
            cachingThread.setPriority(Thread.MIN_PRIORITY);
            cachingThread.start();
        }
        notifyDataSetChanged();
    }
    
    private void setCasheContact(CallsLogEntry entry)
    {
        // Locking on the entry stops this thread and getView() from looking up the same entry at
        // once. The null-tag check makes sure the lookup runs at most once per entry.
        synchronized (entry)
        {
            Object tag = entry.getTag();
            if (tag == null)
            {
                // update
                Object contact =
                    VippieApplication.getContactsRepository().fetch(entry.getNumber(), true);
                if (contact == null)
                {
                    // The placeholder marks the entry as looked up, so a number with no contact is
                    // not queried again.
                    contact = new Object();
                }
                entry.setTag(contact);
            }
        }
    }
    
    // 0 - incoming; 1 - outgoing; 2 - missed
    private int getItemIcon(CallsLogEntry entry)
    {
        // An unknown type code returns 0, meaning no icon resource.
        int icon = 0;
        switch (entry.getType())
        {
        case 0:
            icon = R.drawable.ic_list_incoming_call;
            break;
        case 1:
            icon = R.drawable.ic_list_outgoing_call;
            break;
        case 2:
            icon = R.drawable.ic_list_missed_call;
            break;
        }
        return icon;
    }
    
    private String getDateDay(CallsLogEntry entry)
    {
        Date now = Calendar.getInstance().getTime();
        
        Date date = entry.getDate();
        
        // Compares year, month and day in the default time zone, so a call from earlier today
        // shows the "today" string instead of a date.
        boolean sameDay =
            date.getYear() == now.getYear() && date.getMonth() == now.getMonth()
                && date.getDate() == now.getDate();
        
        return sameDay ? mContext.getResources().getString(R.string.date_today) : mDateFormatDay
            .format(date);
    }
    
    // Checks whether a recording file named after the entry id exists
    private boolean hasRecording(long id)
    {
    	// Needs an exact file-name match: entry id 42 matches a file named "42" but not "42.3gp".
    	String fileName = Long.toString(id);

    	if (mRecords != null)
    	{
        for (int i=0; i<mRecords.length; i++)
             {
        	
        	       if (mRecords[i].equals(fileName))
        	       {
        	         Log.d("TEST", "Record found");	
                 return true;
        	       }
             }
    	}
      return false; 
    }
    
    
    private String getDateTime(CallsLogEntry entry)
    {
        return mDateFormatTime.format(entry.getDate());
    }
    private String getDuration(CallsLogEntry entry)
    {
        // Turns seconds into milliseconds and subtracts one hour. Zone offsets in whole hours
        // leave the mm:ss fields unchanged, so 125 seconds shows "02:05". Durations of an hour or
        // more wrap around: 3725 seconds also shows "02:05".
        return mDurationFormat.format(new Date(entry.getDuration() * 1000 - 3600000));
    }
    
    public abstract void onItemButtonClick(CallsLogEntry entry);
    
    private class ViewHolder
    {
        public ImageView icon;
        
        public TextView name;
        
        public TextView numberOrDuration;
        
        public TextView date_day;
        
        public TextView date_time;
        
        public ImageView button;
        
        public ImageView recordBtn;
        
    }
}
