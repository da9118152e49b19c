/*
 * Shows a picker of country names fetched over SOAP and returns the chosen one to the caller.
 * onCreate starts a CheckCountryListTask, which asks for the list in English only when the device
 * language is "en". On success the task fills the list; on an IOException it shows a dialog whose
 * button closes the screen. Every way out goes through finish(), which packs whatever name and id
 * were last chosen into the result intent.
 */
package cl.renvetor;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cl.renvetor.service.wsdl.SoapRequestAsyncTask;
import cl.renvetor.service.wsdl.actions.CheckCountryListSoapAction;
import cl.renvetor.service.wsdl.actions.SoapAction;
import cl.renvetor.service.wsdl.actions.SoapActionResponse;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

import org.ksoap2.serialization.SoapObject;

public class CountriesActivity extends ListActivity {
	
    public static final int COUNTRY_REQUEST_CODE = 1;
    public static final String COUNTRY_NAME = "country_name";
    public static final String COUNTRY_ID = "country_id";
    
    /**
     * One-based position of the tapped row, or 0 if nothing was tapped before finishing.
     */
    private int mCountryId;
    private String mCountryName;
    private Context mContext;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mContext = this;

        boolean english = Locale.getDefault().getLanguage().equals("en");
        CheckCountryListTask countries = new CheckCountryListTask(new CheckCountryListSoapAction(english), mContext, true);
        countries.execute();
    }

    @Override
    protected void onListItemClick( ListView l, View v, int position, long id ) {
        super.onListItemClick( l, v, position, id );
        // The id is the row position plus one, so tapping the third row gives id 3; finishing
        // right away returns the pick through finish().
        mCountryName = (String)l.getItemAtPosition(position);
        mCountryId = position + 1;
        finish();
    }
    
    private void setCountryList(String[] result) {

		int defaultSelectPosition = -1;
		// Arrays.binarySearch only gives a reliable index when the list is sorted, so preselecting
		// "CHILE" relies on the service returning names in sorted order; a negative result means
		// no preselection.
		int chileIndex = Arrays.binarySearch(result, "CHILE");

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, result);
        setListAdapter(adapter);

        if (chileIndex >= 0) {
            defaultSelectPosition = chileIndex;
            setSelection(defaultSelectPosition);
        }
    }
    
    private void showFailedDialog(int tittleResource, int messageResource, int positiveButtonText) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(tittleResource);

		// A zero message resource means the dialog shows only a title.
		if (messageResource != 0) {
			builder.setMessage(messageResource);
		}

		builder.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				finish();
			}

		});

		AlertDialog alert = builder.show();
		alert.show();
	}

    @Override
    public void finish() {
        // The name is null and the id 0 when the user leaves without tapping a row, for example
        // via the failure dialog's button.
        Intent intent = new Intent();
        intent.putExtra(COUNTRY_NAME, mCountryName);
        intent.putExtra(COUNTRY_ID, mCountryId);
        // COUNTRY_REQUEST_CODE is passed as the result code, so callers must check for that value
        // rather than RESULT_OK.
        setResult(COUNTRY_REQUEST_CODE, intent);
        super.finish();
    }

    private class CheckCountryListTask extends SoapRequestAsyncTask {
    	
    	public CheckCountryListTask(SoapAction soapAction, Context context,	boolean showProgress) {
    		
			super(soapAction, context, showProgress);
		}

        @Override
		protected void onResult(SoapActionResponse response) {
			
			// Responses with any other status are ignored and the list stays empty.
			if (response.getStatus() == SoapActionResponse.RESPONSE_CODE_OK) {
				
				String[] contryList = (String[]) soapAction.parseResponse((SoapObject) response.getResponse());
				setCountryList(contryList);
			}
		}
		
		@Override
		protected void onError(SoapActionResponse errorResponse) {
			
			Exception e = errorResponse.getException();
			
			// Only I/O failures produce a dialog; other exceptions leave the screen open with an
			// empty list.
			if (e instanceof IOException) {
				showFailedDialog(R.string.http_connection_failed, R.string.regstate_connection_error, R.string.button_ok);
			}
		}
	}
}
