/*
 * Lets a user fill a recipient field either by typing or by choosing a phone number in
 * ContactsActivity. A click on the pick button starts that activity for a result, in phone-number
 * picking mode and with the current number-type filter. The hosting activity receives the result
 * and must pass it to onActivityResult, which writes the chosen uri's string into the edit text.
 * The hint, visibility and filter setters all act on views found through the activity given at
 * construction.
 */
package cl.renvetor.contacts;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import cl.renvetor.R;
import cl.renvetor.widget.Button;

import com.jalvatra.util.Log;
import com.jalvatra.util.Uri;

public class ContactInputPanel implements View.OnClickListener
{
    private Button mPickContactButton;
    private EditText mContactEditText;

    /**
     * Only the panel is looked up by layoutId; the edit text and button are found by fixed ids
     * across the whole activity, so they need not sit inside that panel.
     */
    public ContactInputPanel(Activity a, int layoutId)
    {
        mActivity = a;
        mPanelView = mActivity.findViewById(layoutId);

        if (mPanelView == null)
        {
            throw new IllegalArgumentException("Panel view with specified id not defined!");
        }

        mContactEditText = (EditText)mActivity.findViewById(R.id.edt_recipient_number);
        mPickContactButton = (Button)mActivity.findViewById(R.id.btn_pick_contact);
        mPickContactButton.setOnClickListener(this);
    }

    public ContactInputPanel(Activity a)
    {
        this(a, R.id.contact_input_panel);
    }

    public void setAddressInputHint(int resId)
    {
        mContactEditText.setHint(resId);
    }

    private Activity mActivity;
    private View mPanelView;

    /**
     * Returns true only for a pick request that ended with RESULT_OK; a cancelled pick or any
     * other request code gives false, so the caller can handle it elsewhere.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data)
    {
        boolean handled = false;

        switch (requestCode)
        {
            case REQUEST_CODE_PICK_CONTACT:
                if (resultCode == Activity.RESULT_OK)
                {
                    handleContactPicked(data);
                    handled = true;
                }
                break;
        }

        return handled;
    }

    public EditText getContactEditText()
    {
        return mContactEditText;
    }

    public void setVisible(boolean visible)
    {
        mPanelView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * A result without a "uri" extra leaves the edit text unchanged and only logs a warning.
     */
    private void handleContactPicked(Intent data)
    {
        Uri uri = data.getParcelableExtra("uri");
        if (uri != null)
        {
            mContactEditText.setText(uri.getUriString());
        }
        else
        {
            Log.w("No uri in activity result!");
        }
    }

    // ////////////////////////////////////////////////////////
    // View.OnClickListener methods
    @Override
    public void onClick(View v)
    {
        if (v == mPickContactButton)
        {
            startPickContactActivity();
        }
    }

    private void startPickContactActivity()
    {
        Intent contactsIntent = new Intent(mActivity, ContactsActivity.class);
        ContactsActivity.setMode(ContactsActivity.Mode.PICK_PHONE_NUMBER, contactsIntent);

        // Only a filter of zero suppresses the extra, so with the default ALL the picker still
        // receives Integer.MAX_VALUE.
        if (mContactNumberTypesFilter != 0)
        {
            contactsIntent.putExtra("contact_number_types_filter", mContactNumberTypesFilter);
        }

        mActivity.startActivityForResult(contactsIntent, REQUEST_CODE_PICK_CONTACT);
    }
    private static final int REQUEST_CODE_PICK_CONTACT = 10001;

    private int mContactNumberTypesFilter = ContactNumbers.ALL;

    public void setContactNumberTypesFilter(int filter)
    {
        mContactNumberTypesFilter = filter;
    }
}
