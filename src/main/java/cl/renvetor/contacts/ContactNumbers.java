/*
 * Decides which of a contact's phone entries count under a bit-mask filter and turns them into
 * uris and readable labels. Every check goes through isPhoneTypeValid, so init, getNumbersCount
 * and getCurrentUri agree on which phones pass. init fills two parallel arrays, read back through
 * getUri and getLabels, which stay null until init has run. The static helpers work on a Contact
 * directly and need no instance.
 */
package cl.renvetor.contacts;

import android.content.Context;

import cl.renvetor.R;

import com.jalvatra.contacts.Contact;
import com.jalvatra.util.Uri;

import java.util.ArrayList;

public class ContactNumbers
{
    
    public Uri[] getUri()
    {
        return mUriArray;
    }
    
    public String[] getLabels()
    {
        return mLabelArray;
    }
    
    /**
     * Entry i here belongs to label i in mLabelArray; both are filled in the same pass of init.
     */
    private Uri[] mUriArray;
    private String[] mLabelArray;
    
    // Phone types: SIP, home, mobile, work, other
    private final static int[] REGULAR_PHONE_TYPES = new int[]{
        1,
        2,
        3,
        4,
        -1
    };
    
    /**
     * Only the REGULAR bit of the filter is tested, so FAVORITES (3 & 1 = 1) and ALL both let
     * types 1 to 4 and -1 through, while a filter of 0 or 2 rejects every phone; any type outside
     * the list is rejected too.
     */
    private static boolean isPhoneTypeValid(int contactNumberTypesFilter, int phoneType)
    {
        return (contactNumberTypesFilter & ContactNumbers.REGULAR) != 0 && contains(REGULAR_PHONE_TYPES, phoneType);
    }
    
    private static boolean contains(int[] intVals, int val)
    {
        for (int v : intVals)
        {
            if (v == val)
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Initializes this object with the numbers of given contact that pass the filter.
     * @param context The context.
     * @param contact The contact whose numbers are collected.
     * @param contactNumberTypesFilter The number types filter.
     */
    public void init(Context context, Contact contact, int contactNumberTypesFilter)
    {

        final ArrayList<String> labels = new ArrayList<String>(10);
        final ArrayList<Uri> uris = new ArrayList<Uri>(10);

        for (Contact.Phone phone : contact.getPhones())
        {
            if (isPhoneTypeValid(contactNumberTypesFilter, phone.getType()))
            {
                // The label joins the localized type name and the number, so a type 3 phone gives
                // the mobile string, a space, then its uri string.
                final String label = context.getResources().getString(getPhoneTypeResorce(phone.getType()));
                final Uri number = phone.getUri();

                uris.add(number);
                labels.add(label + " " + number.getUriString());
            }
        }

        // Converting at the end sizes the arrays exactly to the passing phones; a contact with
        // none yields two empty arrays rather than null.
        mUriArray = new Uri[uris.size()];
        uris.toArray(mUriArray);

        mLabelArray = new String[labels.size()];
        labels.toArray(mLabelArray);
    }
    
    /**
     * Flags are combined bitwise: FAVORITES includes the REGULAR bit, and ALL has every non-sign
     * bit set.
     */
    public static final int REGULAR = 1;
    public static final int FAVORITES = 3;
    public static final int ALL = Integer.MAX_VALUE;

    /**
     * From a phone type, returns a resource id of a localized string with the name.
     * @param phoneType The type to resolve.
     * @return The resource id.
     */
    public static int getPhoneTypeResorce(int phoneType)
    {
        final int phoneTypeRes;

        switch (phoneType)
        {
            case 1:
            {
                phoneTypeRes = R.string.phone_type_sip_uri;
                break;
            }
            case 2:
            {
                phoneTypeRes = R.string.phone_type_home;
                break;
            }
            case 3:
            {
                phoneTypeRes = R.string.phone_type_mobile;
                break;
            }
            case 4:
            {
                phoneTypeRes = R.string.phone_type_work;
                break;
            }
            // Any type other than 1 to 4, including -1, maps to the "other" string.
            default:
            {
                phoneTypeRes = R.string.phone_type_other;
                break;
            }
        }

        return phoneTypeRes;
    }

    /**
     * Counts the same phones init would keep, without reading resources or building labels.
     */
    public static int getNumbersCount(Contact contact, int contactNumberTypesFilter)
    {
        int count = 0;
        for (Contact.Phone phone : contact.getPhones())
        {
            if (isPhoneTypeValid(contactNumberTypesFilter, phone.getType()))
            {
                count++;
            }
        }

        return count;
    }

    /**
     * Returns the first passing phone in getPhones order, or null when none passes; the contact's
     * current phone is not consulted.
     */
    public static com.jalvatra.util.Uri getCurrentUri(Contact contact, int contactNumberTypesFilter)
    {
        for (Contact.Phone phone : contact.getPhones())
        {
            if (isPhoneTypeValid(contactNumberTypesFilter, phone.getType()))
            {
                return phone.getUri();
            }
        }
        return null;
    }

    /**
     * Reads the contact's current phone and returns its type without checking it against
     * REGULAR_PHONE_TYPES; -1 comes back when the REGULAR bit is absent or there is no current
     * phone.
     */
    public static int getCurrentNumberType(Contact contact, int contactNumberTypesFilter)
    {
        if ((contactNumberTypesFilter & ContactNumbers.REGULAR) != 0)
        {
            Contact.Phone phone = contact.getCurrentPhone();
            if (phone != null)
            {
                return phone.getType();
            }
        }
        return -1;
    }

}
