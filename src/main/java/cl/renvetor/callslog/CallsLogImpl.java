/*
 * Keeps a call history in the "calllog" table of the shared application database, one row per call
 * with number, type code, duration and a text date, and tells registered listeners after each
 * insert, delete and table reset. add() rewrites the stored number into a "+" form for type codes
 * other than 0 and 2. For type 2 it also bumps the missed-call counter and sends a broadcast. It
 * mirrors the call into the platform call log when the URI is a phone number and the setting
 * allows it. The fetch variants and getNumbers() query newest first and build each entry through
 * loadEntry(). A single instance is created lazily by getInstance().
 */
package cl.renvetor.callslog;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.CallLog;
import android.util.Log;

import cl.renvetor.DialerTabsActivity;
import cl.renvetor.VippieApplication;
import cl.renvetor.VippieDatabase;

import com.jalvatra.callslog.CallsLog;
import com.jalvatra.callslog.CallsLogEntry;
import com.jalvatra.sip.SipUri;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class CallsLogImpl implements CallsLog
{
    /**
     * Created on the first getInstance() call and reused after that.
     */
    private static CallsLogImpl sInstance;
    
    /**
     * The column order must match the INDEX_ constants, because loadEntry() reads each value by
     * position.
     */
    private static final String[] ALL_COLUMNS = new String[]{"id", "number", "type", "duration", "date"};
    
    private static final int INDEX_ID = 0;
    
    private static final int INDEX_NUMBER = 1;
    
    private static final int INDEX_TYPE = 2;
    
    private static final int INDEX_DURATION = 3;
    
    private static final int INDEX_DATE = 4;
    
    /**
     * The fixed-width "yyyy-MM-dd HH:mm:ss" text sorts the same way as time does, so "date desc"
     * in the queries returns newest first. SimpleDateFormat is not thread-safe, so add() and
     * loadEntry(), which share this one instance, hold the log's lock.
     */
    private final DateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    
    private SQLiteDatabase mDb;
    
    /**
     * onChange() calls these in registration order. A listener registered twice is called twice,
     * and unregisterListener() drops only the first match.
     */
    private List<OnCallLogChangeListener> mListeners;
    
    private CallsLogImpl()
    {
        mDb = VippieDatabase.getDatabase();
        mListeners = new LinkedList<OnCallLogChangeListener>();        
    }
    
    public static CallsLog getInstance()
    {
        // Locking on the class object keeps two first callers from both building an instance.
        synchronized (CallsLogImpl.class)
        {
            if (sInstance == null)
            {
                sInstance = new CallsLogImpl();
            }
        }
        return sInstance;
    }
    
    @Override
    public void registerListener(OnCallLogChangeListener listener)
    {   
        mListeners.add(listener);
    }

    @Override
    public void unregisterListener(OnCallLogChangeListener listener)
    {
        mListeners.remove(listener);
    }

    /**
     * Returns the row id from SQLiteDatabase.insert, which is -1 when the insert fails. The
     * native-log write and the listener calls still happen in that case.
     */
    @Override
    public synchronized long add(SipUri uri, int type, int duration, Date date)

    {
        // Setting number depending on type of call (0 - incoming, 2 - missed)
        String address;
        // Type codes other than 0 and 2 take the URI's user part. If that is null, they fall back
        // to the display name and then to the URI's text.
        if (type != 2 && type != 0)
        {
        	address = uri.getUser();
        	if (address == null)
        	{
        		address = uri.getDisplayName() != null ? uri.getDisplayName() : String.valueOf(uri);
        	}
        	Log.d("TEST", "address to be saved " + address);
        	// Numbers without an international mark get PREFIX_1, and also PREFIX_2 unless they
        	// start with a single "0". For example, "0123" becomes "+" + PREFIX_1 + "123", while
        	// "5551234" becomes "+" + PREFIX_1 + PREFIX_2 + "5551234".
        	if (!(address.startsWith("+") || address.startsWith("00")) )
        	{
        		if(address.startsWith("0"))
        		{
        			address = "+" + VippieApplication.PREFIX_1 + address.substring(1);
        		}
        		else
        		{
        			address = "+" + VippieApplication.PREFIX_1 + VippieApplication.PREFIX_2 + address;
        		}
        			
        	}
        	else
        	{
        		// The "+00" test must come before "+0", because "+00" also starts with "+0".
        		// Reversed, "+0044" would become "+" + PREFIX_1 + "044" instead of "+44".
        		if (address.startsWith("+00"))
        		{
        			address = "+" + address.substring(3);
        		}
        		else if (address.startsWith("+0"))
        		{
        			address = "+" + VippieApplication.PREFIX_1 + address.substring(2);
        		}
        		else if (address.startsWith("00"))
        		{
        			address = "+" + address.substring(2);
        		}
        	}
        	
        }
        else
        {
        	// Incoming and missed calls store the display name, else the user part (never null).
        	address = uri.getDisplayName() != null ? uri.getDisplayName() : uri.getUser();
        	Log.d("TEST", "Sending broadcast...");
        	// Only type 2 increments the missed-call counter and sends the "MISSED_CALL"
        	// broadcast. Type 0 stores the name or user part without either.
        	if (type == 2)
        	{
        		Intent i = new Intent("MISSED_CALL");
        		DialerTabsActivity.addMissedCallCount();
        		VippieApplication.getContext().sendBroadcast(i);
        	}
        }
        
        ContentValues values = new ContentValues();
        values.put("number", address);
        values.put("type", type);
        values.put("duration", duration);
        // The date is stored at one-second resolution, so milliseconds are lost when it is read
        // back.
        values.put("date", mDateFormat.format(date));
        
        long id = mDb.insert("calllog", null, values);

        // The native log gets the raw user part of the URI, not the rewritten address saved above.
        if (uri.isPhoneNumber()
            && VippieApplication.getSettings().useNativeCallLog())
            {
            addToNativeCallLog(VippieApplication.getContentResolverStatic(), uri, type, duration, date);
            
            }
        // Listeners run while this instance's lock is held, because add() is synchronized.
        onChange();
 
        return id;
    }
    
    @Override
    public CallsLogEntry[] fetch(String filter)
    {
        CallsLogEntry[] entries = null;
        if(filter==null){
        	//fetch all
        	entries = this.fetch();
        }
        
        
        if (filter != null)
        {
            String selection = "number LIKE ?";
            String[] args = new String[]{String.valueOf(filter)};
            
            Cursor cursor = mDb.query(
                true,
                "calllog",
                ALL_COLUMNS,
                selection,
                args,
                null,
                null,
                "date desc",
                null);
            
            entries = new CallsLogEntry[cursor.getCount()];
            int i = 0;
            while (cursor.moveToNext())
            {
                entries[i++] = loadEntry(cursor);
            }
            cursor.close();
        }
        
        return entries;
    }
    
    
    @Override
    public CallsLogEntry[] fetch(int type)
    {
    	long start = System.currentTimeMillis();
    	
    	CallsLogEntry[] entries = null;

           String selection = "type = ?";
           String[] args = new String[]{String.valueOf(type)};
           
           Cursor cursor = mDb.query(
               true,
               "calllog",
               ALL_COLUMNS,
               selection,
               args,
               null,
               null,
               "date desc",
               null);
           if(cursor.getCount()>0){
        	   entries = new CallsLogEntry[cursor.getCount()];
           }
          
           int i = 0;
           while (cursor.moveToNext())
           {
               entries[i++] = loadEntry(cursor);
           }
           cursor.close();
      
           com.jalvatra.util.Log.i("CallLogImpl: fetching Type took: " + (System.currentTimeMillis() - start) + "ms");
       
           return entries;
    	
    }
    
    
    
    @Override
    public CallsLogEntry[] fetch(int type, String filter)
    {
    	long start = System.currentTimeMillis();
    	
        CallsLogEntry[] entries = null;
     
        	String selection = "type = ?";
            String[] args;
            
            if(filter!=null){
            	 selection += " AND number LIKE ?";
            	 args = new String[]{String.valueOf(type), filter};
            	
            }else{
            	
            	 
                 args = new String[]{String.valueOf(type)};
                
            }
           
            
            Cursor cursor = mDb.query(
                true,
                "calllog",
                ALL_COLUMNS,
                selection,
                args,
                null,
                null,
                "date desc",
                null);
            
            if(cursor.getCount()>0){
            	entries = new CallsLogEntry[cursor.getCount()];
            }
            
            int i = 0;
            while (cursor.moveToNext())
            {
                entries[i++] = loadEntry(cursor);
            }
            cursor.close();
        
            com.jalvatra.util.Log.i("CallLogImpl: fetching Type took: " + (System.currentTimeMillis() - start) + "ms");
        
            return entries;
     	
     }

    
    @Override
    public CallsLogEntry[] getNumbers()
    {
    	long start = System.currentTimeMillis();
    	
    	String selection = null;
        String[] args = null;
       
        Cursor cursor = mDb.query(
            true, 
            "calllog", 
            ALL_COLUMNS, 
            selection, 
            args, 
            "number", 
            null, 
            "date desc", 
            null);
        
        CallsLogEntry[] entries = new CallsLogEntry[cursor.getCount()];
        int i = 0;
        while (cursor.moveToNext())
        {
        	entries[i++] = loadEntry(cursor);
        }
        cursor.close();
        
        com.jalvatra.util.Log.i("CallLogImpl: fetching Numbers took: " + (System.currentTimeMillis() - start) + "ms");
        
        return entries;
    	 
    }
    
    @Override
    public CallsLogEntry[] fetch()
    {
        long start = System.currentTimeMillis();
        Cursor cursor = mDb.query(
            true, 
            "calllog", 
            ALL_COLUMNS, 
            null, 
            null, 
            null, 
            null, 
            "date desc", 
            null);
        
        // An empty table gives a zero-length array, not null.
        CallsLogEntry[] entries = new CallsLogEntry[cursor.getCount()];
        int i = 0;
        while (cursor.moveToNext())
        {
            entries[i++] = loadEntry(cursor);
        }
        cursor.close();
        
        com.jalvatra.util.Log.i("CallLogImpl: fetching All took: " + (System.currentTimeMillis() - start) + "ms");
        
        return entries;
    }
    
    @Override
    public void remove(CallsLogEntry entry)
    {
        if (entry != null)
        {
            String selection = "id = ?";
            String[] args = new String[]{String.valueOf(entry.getId())};
            
            mDb.delete("calllog", selection, args);
            
            onChange();
        }
    }
    
    @Override
    public void remove(String filter)
    {
        if (filter != null)
        {
            String selection = "number LIKE ?";
            String[] args = new String[]{String.valueOf(filter)};
            
            mDb.delete("calllog", selection, args);
            
            onChange();
        }
        else
        {
            remove();
        }
    }
    
    @Override
    public void remove(int type)
    {     
            String selection = "type = ?";
            String[] args = new String[]{String.valueOf(type)};
            
            mDb.delete("calllog", selection, args);
            
            onChange();
     
    }
    
    @Override
    public void remove(int type, String filter)
    {     
        
    
            // With a null filter this deletes every row of the given type, the same as
            // remove(int).
            String selection = "type = ?";
            String[] args;
            
            if(filter!=null){
            	 selection += " AND number LIKE ?";
            	 args = new String[]{String.valueOf(type), filter};
            	
            }else{
            	
            	 
            	 args = new String[]{String.valueOf(type)};
                
            }
            
            mDb.delete("calllog", selection, args);
            
            onChange();
     
    }
    
    @Override
    public void remove()
    {
        mDb.execSQL("DROP TABLE IF EXISTS calllog");
        mDb.execSQL("CREATE TABLE calllog (id integer primary key autoincrement, number text not null, type integer, duration integer, date text);");
        
        onChange();
    }
    
    /**
     * Synchronized because it shares mDateFormat with add(). If the stored date cannot be parsed,
     * the error is logged and the entry is returned with its date left unset.
     */
    private synchronized CallsLogEntry loadEntry(Cursor cursor)
    {
        AndroidCallsLogEntry entry = new AndroidCallsLogEntry();
        entry.setId(cursor.getLong(INDEX_ID));
        
        entry.setNumber(cursor.getString(INDEX_NUMBER));
     
        entry.setType(cursor.getInt(INDEX_TYPE));
        entry.setDuration(cursor.getInt(INDEX_DURATION));
        try
        {
            entry.setDate(mDateFormat.parse(cursor.getString(INDEX_DATE)));
        }
        catch (ParseException e)
        {
            com.jalvatra.util.Log.e(e);
        }
        
        return entry;
    }
    
    /**
     * Runs the callbacks on the caller's thread, right after the database change.
     */
    private void onChange()
    {
        List<OnCallLogChangeListener> current = mListeners;
        for (OnCallLogChangeListener l : current)
        {
            l.onCallLogChanged();
        }
    }    
    
    
    
    private static void addToNativeCallLog(
        ContentResolver contentResolver, SipUri uri, int type, int duration, Date date)
    {
        // Unlike the local table, the platform log takes the date as epoch milliseconds. Setting
        // "new" to 1 marks the call as not yet seen.
        ContentValues values = new ContentValues();
        values.put("number", uri.getUser());
        values.put("date", date.getTime());
        values.put("duration", duration);
        values.put("type", translateType(type));
        values.put("new", 1);
        values.put("name", uri.getDisplayName());
        contentResolver.insert(CallLog.Calls.CONTENT_URI, values);
    }
    
    // In SIP: 0 - incoming; 1 - outgoing; 2 - missed
    // In Android: 1 - incoming; 2 - outgoing; 3 - missed
    private static int translateType(int type)
    {
        // A type code outside 0–2 maps to 0, which is none of the platform's call types.
        int t = 0;
        switch (type)
        {
        case 0:
            t = CallLog.Calls.INCOMING_TYPE;
            break;
        case 1:
            t = CallLog.Calls.OUTGOING_TYPE;
            break;
        case 2:
            t = CallLog.Calls.MISSED_TYPE;
            break;
        }
        return t;
    }    
}
