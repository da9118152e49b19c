/*
 * Chooser that offers two ways to call one number, VoIP or call-thru, for a number passed as
 * EXTRA_NUMBER. It closes at once without that extra and whenever it stops. The list order built
 * in createAdapter must match the positions tested in onListItemClick.
 */
package cl.renvetor.dialer;

import android.app.ListActivity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cl.renvetor.R;
import cl.renvetor.VippieApplication;
import cl.renvetor.settings.SettingsManagerImpl;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

public class CallTypeChooseActivity extends ListActivity {

    public static final String EXTRA_NUMBER = "EXTRA_NUMBER";
    
    private static final String FORMAT = "%s,,,%s";

    /**
     * Title reference
     */
    private TextView mTitle;

    /**
     * Phone number to call
     */
    private String mNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mNumber = getIntent().getStringExtra(EXTRA_NUMBER);
        // Without a number nothing is shown; the activity finishes straight away.
        if (mNumber == null) {
            finish();
        } else {
        	// Every "sip:" in the number is removed, so "sip:987" becomes "987" before the contact
        	// lookup and dialing.
        	mNumber = mNumber.replace("sip:", "");        	       	
            setContentView(R.layout.native_callmode_dialog);            
            mTitle = (TextView) findViewById(R.id.dialog_title);
            Contact contact = VippieApplication.getContactsRepository().fetch(mNumber, false);
            // Numbers 181 and 123 get fixed titles; any other number uses the display name
            // resolved from the repository lookup.
            if (mNumber.equals("181"))
            	mTitle.setText("CSR");
            else if (mNumber.equals("123"))
            	mTitle.setText("Top up");
            else
            	mTitle.setText(VippieApplication.getDisplayName(contact, mNumber));
            setListAdapter(createAdapter());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Finishing on stop keeps the chooser from staying behind once another screen covers it.
        finish();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Position 0 is the VoIP entry and 1 the call-thru entry, matching createAdapter; any
        // other position does nothing.
        switch (position) {
            case 0:
            	vippieCallVoip();
                break;
            case 1:
                vippieCallThru();
                break;
        }
    }   
    
    
    private void vippieCallVoip(){
    	SipUri uri = SipUri.parse(mNumber);
    	VippieApplication.setCallVoip(true);
    	VippieApplication.handleNumber(this, uri,1);    	
        uri.recycle();    	
    }
    
    private void vippieCallThru() {
    	    	   	
    	mNumber = mNumber.replace("sip:", "");
        
        String num = SettingsManagerImpl.getInstance().getCallthruNumber();
        
        Log.d("Callthrunumber: "+num);
             
        
    	// With a configured call-thru number such as "5550100" and target "987", FORMAT yields
    	// "5550100,,,987" and that string is dialed natively; a null or empty setting only shows
    	// an error toast.
    	if (num!=null && !num.equals("") ) {
    		VippieApplication.setCallThruNumber(num);    		
            String callUri = String.format(FORMAT, num, mNumber);
            VippieApplication.nativeCall(callUri);
    	}
    	else{
			Context c=getApplicationContext();
			Toast.makeText(c, c.getString(R.string.error_configure_call_thru), Toast.LENGTH_LONG).show();
    	}
    }


    private ListAdapter createAdapter() {
       String[] values = new String[] {
    		   getString(R.string.call_voip),    		   
    		   getString(R.string.call_thru),
       };
        

        ListAdapter adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                values);

        return adapter;
    }
}
