/*
 * Shows the device's contacts in a searchable list. Tapping an entry either returns the chosen
 * number's URI to the caller (pick mode) or hands the number to a dialer tab. Contacts are loaded
 * off the main thread by ContactsLoadThread, which runs each IContactsLoader into one list and
 * posts it to mHandler; the handler swaps the entries into ContactsList and returns the previous
 * array to the shared ContactEntryPool. Repository changes, presence changes and avatar arrivals
 * become mHandler messages, so every list update runs on the main thread. Each new load thread
 * joins the one before it, so loads never overlap and their results arrive in start order.
 */
package cl.renvetor.contacts;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import cl.renvetor.DialerTabsActivity;
import cl.renvetor.R;
import cl.renvetor.VippieApplication;
import cl.renvetor.service.xmpp.XmppContact;
import cl.renvetor.service.xmpp.XmppException;
import cl.renvetor.util.IImageRepository;

import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.ContactsRepository;
import com.jalvatra.sip.ISipPresenceManager;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself as a ContactsRepository listener in onCreate and unregisters in onDestroy, so
 * repository edits trigger a silent reload through onContacsChanged.
 */
public class ContactsActivity extends Activity implements
    ContactsRepository.ContactsChangeListener {

  /** Key used to return data back for PICK_PHONE_NUMBER mode */
  public static final String KEY_URI = "uri";

  /**
   * Int bit mask of number types to show; when absent it defaults to Integer.MAX_VALUE (every bit
   * set), and the value 3 selects the favorites title and favorites-only loading.
   */
  public static final String EXTRA_CONTACT_NUMBER_TYPES_FILTER = "contact_number_types_filter";
  /**
   * Boolean extra; when true, item clicks are disabled, adding and editing are skipped, and the
   * flag is passed on to the details screen.
   */
  public static final String FROM_CALLING_ACTIVITY = "from_calling_activity";
  
  private EditText mSearchBox;
  private ContactsList mContactsList;
  private ContactsLoadThread mContactsLoadThread;
  /**
   * Current search text, null while the box is empty; it is reapplied after every load so new data
   * stays filtered.
   */
  private String mFilter;
  private XmppContact mXmppContact;
  private int mNumberTypesFilter;
  private int mInitialNumberTypesFilter;

  /**
   * Every list update goes through this handler. It is created in a field initializer while the
   * activity is constructed on the main thread, so its messages run on the main looper.
   */
  private Handler mHandler = new Handler() {
    public void handleMessage(android.os.Message msg) {
      switch (msg.what) {
        case MSG_SET_CONTACTS:
          // A load can finish after the activity has started finishing; its result is dropped
          // then.
          if (!isFinishing()) {
            mContactsList.setMessage(null);
    
            final ContactEntry[] contacts = (ContactEntry[]) msg.obj;
            // The array shown until now goes back to the pool before the new one is kept, so
            // mUsedEntries always holds exactly the entries on screen.
            if (mUsedEntries != null) {
              mContactEntryPool.releaseEntries(mUsedEntries);
            }
            mUsedEntries = contacts;
            mContactsList.setContacts(contacts);
            // The filter is set after the contacts so it applies to the new data.
            mContactsList.setFilter(mFilter);
          }
          break;
          
        // An explicit load shows the loading message; a reload caused by a repository change
        // replaces the list silently.
        case MSG_LOAD_CONTACTS:
          loadContacts(true);
          break;

        case MSG_RELOAD_CONTACTS:
          loadContacts(false);
          break;
          
        case MSG_NOTIFY_DATA_SET_CHANGED:
          mContactsList.notifyDataSetChanged();
          
          break;
          
        // Replaces the matching entry's contact with the updated object, then redraws.
        case MSG_UPDATE_XMPP_CONTACT:
          final XmppContact contact = (XmppContact) msg.obj;
          mContactsList.sendVisitor(new XmppContactUpdateVisitor(contact));
          mContactsList.notifyDataSetChanged();
          break;
      }
    };
  };
  
  private static class XmppContactUpdateVisitor implements ContactsList.IContactEntryVisitor {

    private XmppContact mContact;
        
    public XmppContactUpdateVisitor(XmppContact contact) {
      mContact = contact;
    }
    
    /**
     * Matches by equals on the contact and returns true only when it updated an entry.
     */
    public boolean onEntryVisited(ContactEntry entry) {
      if (entry instanceof XmppContactEntry) {
        final XmppContactEntry e = (XmppContactEntry) entry;
        if (e.getContact().equals(mContact)) {
          e.setContact(mContact);
          return true;
        }
      }
      return false;
    }
  }

  /**
   * Message codes handled by mHandler.
   */
  private static final int MSG_SET_CONTACTS = 1;
  private static final int MSG_LOAD_CONTACTS = 2;
  private static final int MSG_RELOAD_CONTACTS = 3;
  private static final int MSG_NOTIFY_DATA_SET_CHANGED = 4;
  private static final int MSG_UPDATE_XMPP_CONTACT = 5;
  /**
   * Request codes for onActivityResult, followed by option and context menu item ids.
   */
  private static final int REQUEST_CODE_ADD_CONTACT = 0;
  private static final int REQUEST_CODE_PICK_CONTACT_FOR_XMPP = 1;
  private static final int MENU_ID_ADD_CONTACT = 0;
  private static final int MENU_ITEM_DETAILS = 1;
  private static final int MENU_ITEM_EDIT = 2;
  private static final int MENU_ITEM_DELETE = 3;
  private static final int MENU_ITEM_CALL = 4;
  private static final int MENU_ITEM_SEND_MESSAGE = 5;
  private static final int MENU_ITEM_ADD_TO_FAVORITE = 6;
  private static final int MENU_ITEM_REMOVE_FROM_FAVORITE = 7;

  /**
   * Describes different contact activity modes.
   */
  public enum Mode {
    /** Default mode */
    NORMAL {
      // Stores the constant's ordinal under the mode key; getModeFromIntent turns it back into a
      // constant.
      void setupStartIntent(Intent intent) {
        intent.putExtra(ACTIVITY_MODE_INTENT_KEY, NORMAL.ordinal());      
      }
    },
    /** Choose contact phone number mode */
    PICK_PHONE_NUMBER {
      void setupStartIntent(Intent intent) {
        intent.putExtra(ACTIVITY_MODE_INTENT_KEY, PICK_PHONE_NUMBER.ordinal());        
      }
    };

    private static final String ACTIVITY_MODE_INTENT_KEY = "mode";

    abstract void setupStartIntent(Intent intent);
    
    /**
     * A null intent or a missing extra gives NORMAL. The ordinal indexes values(), so sender and
     * receiver rely on the same constant order.
     */
    public static Mode getModeFromIntent(Intent intent) {
      Mode mode = NORMAL;
      if (intent != null) {
        final int modeOrdinal = intent.getIntExtra(ACTIVITY_MODE_INTENT_KEY,
            NORMAL.ordinal());
        mode = Mode.values()[modeOrdinal];
      }
      return mode;
    }
  }

  private Mode mActivityMode = Mode.NORMAL;

  /**
   * Dialog for choosing among several numbers; dismissed after a choice and in onPause.
   */
  private Dialog mSelectPhone;
  /**
   * Entries currently shown by the list; null until the first load delivers.
   */
  private ContactEntry[] mUsedEntries;
  private final ContactEntryPool mContactEntryPool = new ContactEntryPool();;
  
  private RegularContactEntryHandler mRegularContactEntryHandler = new RegularContactEntryHandler();

  /**
   * Each load thread runs these loaders in order into one list; only the regular loader is
   * registered.
   */
  private IContactsLoader[] mContactLoaders = {
      new RegularContactsLoader(mRegularContactEntryHandler, mContactEntryPool),
      };

  private SearchBoxTextWatcher mSearchBoxTextWatcher = new SearchBoxTextWatcher();

  /**
   * Utility method to set the intent parameters that start the activity in the given mode.
   * @param mode Mode to start the activity in.
   * @param intent Start intent to modify.
   */
  public static void setMode(Mode mode, Intent intent) {
    // Delegates to the constant's own setupStartIntent.
    mode.setupStartIntent(intent);
  }

  /**
   * mContactsList must be found before initNumberTypesFilter pushes the filter to it, and the
   * filter must be set before loadContacts, because the load thread copies mNumberTypesFilter when
   * it is constructed.
   */
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.contacts);
    fromCallingActivity = this.getIntent().getBooleanExtra(FROM_CALLING_ACTIVITY, false);

    // Keeps the keyboard hidden on entry even though the search box can take focus.
    getWindow().setSoftInputMode(
        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    mActivityMode = Mode.getModeFromIntent(getIntent());
    Log.v(String.format("Contact activity mode: %s", mActivityMode.name()));

    mSearchBox = (EditText) findViewById(R.id.contacts_search);
    mContactsList = (ContactsList) findViewById(R.id.contacts_list);
    registerForContextMenu(mContactsList.getList());

    mSearchBox.addTextChangedListener(mSearchBoxTextWatcher);
    // These listeners are removed again in onDestroy.
    VippieApplication.getContactsRepository().registerListener(this);
    VippieApplication.getSipManager().getPresenceManager().addPresenceListener(
        mSipPresenceListener);

    initNumberTypesFilter(getIntent());
    
    loadContacts(true);
   
    if(fromCallingActivity){    
      // In calling mode, item clicks do nothing; the context menu still works.
      mContactsList.setOnListItemClickListener(null);
    }

  }

  /**
   * Example: with no extra, the filter is Integer.MAX_VALUE and the title becomes the contacts
   * title; with 3 it becomes the favorites title; any other value keeps the layout's title.
   */
  private void initNumberTypesFilter(Intent intent) {
    mInitialNumberTypesFilter = 
      intent.getIntExtra(EXTRA_CONTACT_NUMBER_TYPES_FILTER, Integer.MAX_VALUE);
    setNumberTypesFilter(mInitialNumberTypesFilter);

    switch(mInitialNumberTypesFilter) {
      case 3 :
        setTitle(R.string.favorites_title);
        break;
        
      case Integer.MAX_VALUE :
        setTitle(R.string.contacts_title);
        break;
        
            
      default :
        break;
    }
  }

  private ISipPresenceManager.ISipPresenceListener mSipPresenceListener = new SipPresenceListener();

  private class SipPresenceListener implements ISipPresenceManager.ISipPresenceListener {

    public void onPresenceSubscriptionRequestPermissionChanged(SipUri uri,
        int presenceSubscriptionPermission) {
    }

    /**
     * A presence change only redraws the rows; it does not reload contacts.
     */
    public void onPresenceChanged(SipUri uri, int presence, String message) {
      notifyDataSetChanged(false);
    }
  }

  /**
   * Posts instead of redrawing directly, so callers on any thread get the redraw on the main
   * thread.
   */
  private synchronized void notifyDataSetChanged(boolean removed) {
    mHandler.sendEmptyMessage(MSG_NOTIFY_DATA_SET_CHANGED);
  }

  /**
   * {@inheritDoc}
   */
  protected void onResume() {
    super.onResume();
    // The keyboard can be left open by the search box when returning to the activity.
    hideKeyboard();
  }

  /**
   * {@inheritDoc}
   */
  protected void onPause() {
    super.onPause();
    // Dismissed here so the number dialog does not outlive the activity's window.
    if (mSelectPhone != null) {
      mSelectPhone.dismiss();
    }
  }

  /**
   * {@inheritDoc}
   */
  protected void onDestroy() {
    // The load thread is detached first; destroy clears its handler, so a load still running posts
    // no result to this dead activity.
    unregisterForContextMenu(mContactsList.getList());

    cleanContactsLoadThread();
    mContactLoaders = null;
    
    mSearchBox.removeTextChangedListener(mSearchBoxTextWatcher);
    mSearchBox = null;
    
    mContactsList.setOnScrollListener(null);

    mRegularContactEntryHandler = null;

    VippieApplication.getSipManager().getPresenceManager().removePresenceListener(
        mSipPresenceListener);

    // After destroy, image callbacks that arrive late no longer post redraws.
    mRegularContactImageReadyCallback.destroy();
    mRegularContactImageReadyCallback = null;

    VippieApplication.getContactsRepository().unregisterListener(this);
    super.onDestroy();
  }

  /**
   * Only RESULT_OK results are handled. After adding a contact, the last added contact is opened
   * in the edit screen. Requests 101 and 102 carry an XmppContact parcelable under the extra named
   * contact, which is then added or edited.
   */
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (resultCode == Activity.RESULT_OK) {
      switch (requestCode) {
        case REQUEST_CODE_ADD_CONTACT:
          final Contact contact = VippieApplication.getContactsRepository().getLastAddedContact();
          if (contact != null) {
            contactEdit(contact);
          }
          break;
          
        case REQUEST_CODE_PICK_CONTACT_FOR_XMPP:
          if (resultCode == Activity.RESULT_OK) { 
            final Uri contactUri = data.getData();
            handleContactPickedForXmpp(contactUri);
          }          
          break;
          
        case 101:
          XmppContact xc = data.getParcelableExtra("contact");
          Log.d(String.format("XMPP adding contact: %s", xc));
          addXmppContact(xc);
          break;
          
        case 102:
          xc = data.getParcelableExtra("contact");
          Log.d(String.format("XMPP edited contact: %s", xc));
          editXmppContact(xc);
          break;
      }
    }
  }

  /**
   * Error code 7 shows the not-registered toast, other XmppExceptions show a generic add error,
   * and any other exception is only logged.
   */
  private void addXmppContact(XmppContact contact) {
    try {
      VippieApplication.getXmppManager().addContact(null, contact);
    } catch (XmppException e) {
      Log.w(e);
      // 7: not registered at the XMPP server
      if (e.getError().getErrorCode() == 7) {
        showToast(R.string.xmpp_not_registered_error);
      } else {
        showToast(R.string.contact_add_error);
      }
    } catch (Exception e) {
      Log.e(e);
    }
  }

  /**
   * Same error handling as addXmppContact, with the edit error message.
   */
  private void editXmppContact(XmppContact contact) {
    try {
      VippieApplication.getXmppManager().editContact(null, contact);
    } catch (XmppException e) {
      Log.w(e);
      // 7: not registered at the XMPP server
      if (e.getError().getErrorCode() == 7) {
        showToast(R.string.xmpp_not_registered_error);
      } else {
        showToast(R.string.contact_edit_error);
      }
    } catch (Exception e) {
      Log.e(e);
    }
  }

  /**
   * The add-contact item appears only when bit 1 of the filter is set; both Integer.MAX_VALUE and
   * 3 have it.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    boolean result = super.onCreateOptionsMenu(menu);

    if ((mNumberTypesFilter & 1) != 0) {
      final MenuItem addContact = menu.add(Menu.NONE, MENU_ID_ADD_CONTACT,
          Menu.FIRST + 0, R.string.menu_add_contact);
      addContact.setIcon(R.drawable.ic_menu_add_contact);
    }
    return result;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = true;
    switch (item.getItemId()) {
      case MENU_ID_ADD_CONTACT:
        showAddContactActivity();
        break;      
      default:
        result = super.onOptionsItemSelected(item);
    }
    return result;
  }

  /**
   * Keeps the field and the list's own filter equal.
   */
  private void setNumberTypesFilter(int numberTypesFilter) {
    mNumberTypesFilter = numberTypesFilter;
    mContactsList.setNumberTypesFilter(numberTypesFilter);
  }

  /**
   * The menu content is delegated to the entry's handler. A missing or non-adapter menu info
   * leaves the menu empty.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, View v,
      ContextMenu.ContextMenuInfo menuInfo) {
    hideKeyboard();

    AdapterView.AdapterContextMenuInfo info;
    try {
      info = (AdapterView.AdapterContextMenuInfo) menuInfo;
      if (info == null) {
        return;
      }
    } catch (ClassCastException e) {
      Log.e(e);
      return;
    }
    final ContactEntry contactEntry = (ContactEntry) mContactsList
        .getListAdapter().getItem(info.position);
        
    contactEntry.getContextMenuHandler().onCreateContextMenu(contactEntry, menu, v, menuInfo);
  }

  /**
   * Items without adapter info, such as options items, go to the default handling, which reaches
   * onOptionsItemSelected. Context items go to the handler of the entry at that position.
   */
  @Override
  public boolean onMenuItemSelected(int featureId, MenuItem item) {
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    boolean result = true;

    if (info == null) {
      result = super.onMenuItemSelected(featureId, item);
    } else {
      final ContactEntry contactEntry = (ContactEntry) mContactsList
          .getListAdapter().getItem(info.position);

      result = contactEntry.getContextMenuHandler().onMenuItemSelected(contactEntry, featureId, item);
    }

    return result;
  }

  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean result = true;
    switch (keyCode) {
      // The hardware call key is consumed here, so it has no effect on this screen.
      case KeyEvent.KEYCODE_CALL:
        // do nothing
        break;

      default:
        result = super.onKeyDown(keyCode, event);
        break;
    }

    return result;
  }

  /**
   * May be called off the main thread, so it only posts a silent reload.
   */
  public void onContacsChanged() {
    mHandler.sendEmptyMessage(MSG_RELOAD_CONTACTS);
  }

  private class SearchBoxTextWatcher implements TextWatcher {

    public void afterTextChanged(Editable s) {
      // nothing
    }

    public void beforeTextChanged(CharSequence s, int start, int count,
        int after) {
      // nothing
    }

    /**
     * Example: typing "an" sets the filter "an"; clearing the box sets null, which the list treats
     * as no filter.
     */
    public void onTextChanged(CharSequence s, int start, int before, int count) {
      if (s.length() == 0) {
        mFilter = null;
      } else {
        mFilter = s.toString();
      }
      mContactsList.setFilter(mFilter);
    }
  }

  /**
   * Supplies click handling, avatar, icons and context menu behavior for every entry the regular
   * loader creates.
   */
  private class RegularContactEntryHandler implements
      IRegularContactEntryHandler, IContactEntryContextMenuHandler {

    public void onContactButtonClick(Contact contact) {
      hideKeyboard();
      contactDetails(contact);
    }

    /**
     * The repository may return no bitmap yet and later call the image callback, which triggers a
     * redraw.
     */
    public Bitmap getAvatarBitmap(Contact contact) {
      return VippieApplication.getContactsRepository().getContactPhoto(contact,
          mRegularContactImageReadyCallback);
    }

    public int getIconForContact(Contact contact) {
      return getDefaultIconForContact();
    }

    public int getDefaultIconForContact() {
      return R.drawable.ic_list_contact;
    }

    public boolean isAvatarSupported(Contact contact) {
      return true;
    }

    public boolean isPresenceSupported(Contact contact) {
      return true;
    }

    public int getIconButtonIconForContact(Contact contact) {
      return R.drawable.ic_list_details;
    }

    public void onContactEntryClick(ContactEntry contactEntry) {
      final RegularContactEntry entry = (RegularContactEntry) contactEntry;

      hideKeyboard();

      defaultAction(entry.getContact());
    }

    /**
     * In pick mode the number is returned to the caller. Otherwise, a contact with several phones
     * gets a chooser dialog and a single number is sent straight to the dialer tab.
     */
    private void defaultAction(Contact contact) {
      switch (mActivityMode) {
        case PICK_PHONE_NUMBER:
          handleContactPick(contact);
          break;
        default:
          
          if( contact.getPhonesCount() > 1 ) {
        	  android.util.Log.d("TEST", "Phones count > 1 : "+contact.getPhonesCount());
        	  AlertDialog.Builder builder = new AlertDialog.Builder(ContactsActivity.this);
		    	builder.setTitle(ContactsActivity.this.getString(R.string.native_callmode_dialog_native));
		    	final ListView modeList = new ListView(ContactsActivity.this);
		    	
		    	// The displayed labels and the raw numbers are two lists; the clicked position
		    	// from one indexes the other, so both must have the same order and size.
		    	final List<String> numbers = VippieApplication.getNumbers(contact);
		    	List<String> numbersWithDesc = VippieApplication.getNumbersWithTypes(contact);
		    	
		    	ArrayAdapter<String> modeAdapter = new ArrayAdapter<String>(ContactsActivity.this,
		    			android.R.layout.simple_list_item_1,android.R.id.text1,numbersWithDesc);
		    	modeList.setAdapter(modeAdapter);
		    	
		    	modeList.setOnItemClickListener( new AdapterView.OnItemClickListener(){
					public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
						// Example: "00 56-2 123" loses spaces and dashes to become "00562123", and
						// the leading 00 becomes a plus sign, giving "+562123".
						String number = numbers.get(pos).replaceAll(" ", "").replaceAll("-", "");
						if(number.startsWith("00")) {
							number = "+" + number.substring(2);
						}

						// The number is stored on the parent activity's intent under extra_number,
						// then tab index 2 of the tab host is selected.
						getParent().getIntent().putExtra("extra_number", number);
						DialerTabsActivity.mTabHost.setCurrentTab(2);
						mSelectPhone.dismiss();
					}
		    	});
		    	
		    	builder.setView(modeList);
		    	mSelectPhone = builder.create(); 
		    	mSelectPhone.show();
          } else {
        	// Only spaces are stripped here, not dashes. Example: "0044 20" becomes "004420" and
        	// then "+4420".
        	String number = VippieApplication.getNumber(contact).replaceAll(" ", "");
        	if(number.startsWith("00")) {
        	      number = "+" + number.substring(2);
        	    }

        	// set phone number on extra param
        	getParent().getIntent().putExtra("extra_number", number);
        	DialerTabsActivity.mTabHost.setCurrentTab(2);
          }
          break;
      }
    }

    private void handleContactPick(Contact contact) {
      Log.v(String.format("Picked contact: %s", contact.getDisplayName()));
      // Counts only the numbers that match the type filter. With more than one, the user chooses;
      // otherwise the current matching number is returned directly.
      if (ContactNumbers.getNumbersCount(contact, mNumberTypesFilter) > 1) {
        selectAndHandlePhoneNumber(ContactsActivity.this, contact);
      } else {
        handlePhoneNumber(ContactNumbers.getCurrentUri(contact,
            mNumberTypesFilter));
      }
    }

    public void onCreateContextMenu(ContactEntry contactEntry,
        ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
      final RegularContactEntry entry = (RegularContactEntry) contactEntry;      
      menu.setHeaderTitle(VippieApplication.getDisplayName(entry.getContact(),
          null));
      // Only one favorite item is offered, depending on the contact's current favorite state.
      if(entry.getContact().isFavorite()) {
        menu.add(Menu.NONE, MENU_ITEM_REMOVE_FROM_FAVORITE, Menu.NONE,
            R.string.menu_remove_favorite);
      } else {
        menu.add(Menu.NONE, MENU_ITEM_ADD_TO_FAVORITE, Menu.NONE,
            R.string.menu_add_favorite);        
      }
      menu.add(Menu.NONE, MENU_ITEM_DETAILS, Menu.NONE,
              R.string.menu_details);
      menu.add(Menu.NONE, MENU_ITEM_EDIT, Menu.NONE, R.string.menu_edit);
      menu.add(Menu.NONE, MENU_ITEM_CALL, Menu.NONE, R.string.menu_call);
      menu.add(Menu.NONE, MENU_ITEM_SEND_MESSAGE, Menu.NONE,
          R.string.menu_send_msg);
      menu.add(Menu.NONE, MENU_ITEM_DELETE, Menu.NONE, R.string.menu_delete);
    }

    public boolean onMenuItemSelected(ContactEntry contactEntry, int featureId,
        MenuItem item) {
      boolean result = true;
      final RegularContactEntry entry = (RegularContactEntry) contactEntry;
      final Contact contact = entry.getContact();

      switch (item.getItemId()) {
        case MENU_ITEM_DETAILS:
          contactDetails(contact);
          break;
        case MENU_ITEM_EDIT:
          // Editing goes to the repository's edit intent, not to ContactInfoActivity.
          result = true;
          Intent contactIntent = 
            VippieApplication.getContactsRepository().requestEdit(contact);
          startActivity(contactIntent);
          break;
        case MENU_ITEM_DELETE:
          showContactDeleteConfirmationDialog(contact);
          break;
        case MENU_ITEM_CALL:
          makeCall(contact);
          break;
          
        case MENU_ITEM_SEND_MESSAGE:
          sendMessage(contact);
          break;
          
      case MENU_ITEM_ADD_TO_FAVORITE:
        addToFavorite(contact);
        break;
        
      case MENU_ITEM_REMOVE_FROM_FAVORITE:
        removeFromFavorite(contact);
        break;

      default:
          result = ContactsActivity.super.onMenuItemSelected(featureId, item);
          break;
      }
      return result;
    }

    private void showContactDeleteConfirmationDialog(final Contact contact) {      
      ContactsActivity.this.showContactDeleteConfirmationDialog(
          contact.getDisplayName(), new DialogInterface.OnClickListener() {
            
            public void onClick(DialogInterface dialog, int which) {
              // Runs only when the delete button is pressed; a false result shows the delete error
              // toast.
              boolean result = RegularContactEntryHandler.this
              .deleteContact(contact);
              if (!result) {
                ContactsActivity.this.showToast(R.string.contact_delete_error);
              }
            }
          });      
    }
    
    /**
     * The flag is changed on the contact object and then saved through the repository.
     */
    private void addToFavorite(Contact contact) {
      contact.setFavorite(true);      
      VippieApplication.getContactsRepository().saveContact(contact);
    }
    
    private void removeFromFavorite(Contact contact) {
      contact.setFavorite(false);      
      VippieApplication.getContactsRepository().saveContact(contact);
    }

    /**
     * Any exception from the repository counts as a failed delete.
     */
    private boolean deleteContact(Contact contact) {
      boolean result;
      try {
        result = VippieApplication.getContactsRepository().delete(contact);
      } catch (Exception e) {
        Log.w(e);
        result = false;
      }

      return result;
    }
  }

  private class RegularContactImageReadyCallback implements
      IImageRepository.IImageRepositoryCallback<Long> {
    /**
     * Set in onDestroy, after which image arrivals are ignored.
     */
    private boolean mDestroyed;

    public void destroy() {
      mDestroyed = true;
    }

    public void onImageReady(Long contactKey, Bitmap bitmap) {
      if (!mDestroyed) {
        notifyDataSetChanged(false);
      }
    }
  }

  private RegularContactImageReadyCallback mRegularContactImageReadyCallback = new RegularContactImageReadyCallback();

  /**
   * Opens an edit screen for the picked contact, prefilled with the Jabber IM protocol and
   * mXmppContact's URI string as the handle, under keys the repository maps.
   */
  private void handleContactPickedForXmpp(Uri contactUri) {
    final Intent intent = new Intent(Intent.ACTION_EDIT, contactUri);
    ContactsRepository contactsRepository = VippieApplication.getContactsRepository();
    intent.putExtra(
        contactsRepository.getIntentInsertIdentifier("intent_insert_im_protocol"),
            ContactsContract.CommonDataKinds.Im.PROTOCOL_JABBER);
    intent.putExtra(
        contactsRepository.getIntentInsertIdentifier("intent_insert_im_handle"),
            mXmppContact.getUri().getUriString());

    startActivity(intent);
  }

  private boolean fromCallingActivity;

  /**
   * The dialog labels and getUri() share indexes, so the clicked item picks the matching URI.
   */
  private void selectAndHandlePhoneNumber(Context context, Contact contact) {
    final ContactNumbers contactNumbers = new ContactNumbers();
    contactNumbers.init(context, contact, mNumberTypesFilter);

    VippieApplication.showContactNumbersDialog(context,
        contact.getDisplayName(), contactNumbers.getLabels(),
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int item) {
            final com.jalvatra.util.Uri uri = contactNumbers.getUri()[item];
            handlePhoneNumber(uri);
            dialog.dismiss();
          }
        });
  }

  /**
   * Returns the URI to the caller under KEY_URI and closes the activity.
   */
  private void handlePhoneNumber(com.jalvatra.util.Uri uri) {
    Log.v(String.format("Returning uri: %s", uri));
    final Intent intent = new Intent();
    intent.putExtra(KEY_URI, uri);
    setResult(Activity.RESULT_OK, intent);
    finish();
  }

  private void loadContacts(boolean showMessage) {
    if (showMessage) {
      mContactsList.setMessage(R.string.msg_loading);
    }

    startContactsLoadThread();
  }

  /**
   * Synchronized with startContactsLoadThread so the current thread reference is swapped and
   * cleared atomically.
   */
  private synchronized void cleanContactsLoadThread() {
    if (mContactsLoadThread != null) {
      mContactsLoadThread.destroy();
      mContactsLoadThread = null;
    }
  }

  /**
   * The previous thread is passed to the new one rather than stopped, so it still delivers its
   * result; the new thread joins it and then destroys it.
   */
  private synchronized void startContactsLoadThread() {    
    mContactsLoadThread = new ContactsLoadThread(mHandler, mNumberTypesFilter,
        mContactLoaders, mContactsLoadThread);    
    mContactsLoadThread.setPriority(Thread.MIN_PRIORITY);
    mContactsLoadThread.start();
  }

  private static class ContactsLoadThread extends Thread {

    private Handler mHandler;
    private int mNumberTypesFilter;
    private IContactsLoader[] mContactLoaders;
    private ContactsLoadThread mPreviousThread;

    public ContactsLoadThread(Handler handler, int numberTypesFilter,
        IContactsLoader[] contactLoaders, ContactsLoadThread previousThread) {
      mHandler = handler;
      mNumberTypesFilter = numberTypesFilter;
      mContactLoaders = contactLoaders;
      mPreviousThread = previousThread; 
    }

    public void destroy() {
      mHandler = null;
      mContactLoaders = null;
    }

    /**
     * Joining the predecessor keeps at most one thread loading and makes the posted results arrive
     * in start order.
     */
    public void run() {
      Log.v("Contacts loading thread started");
      
      if (mPreviousThread != null) {
        try {
          mPreviousThread.join();
          mPreviousThread.destroy();
        } catch (Exception e) {
          Log.e(e);
        }
      }      
      
      final ArrayList<ContactEntry> entries = new ArrayList<ContactEntry>();      
      // the loaders are cleared when the thread is destroyed while running
      final IContactsLoader[] loaders = mContactLoaders;
      if (loaders != null) {
        for (IContactsLoader loader : loaders) {
          loader.loadContacts(entries, mNumberTypesFilter);
        }
      }

      final ContactEntry[] contactEntries = new ContactEntry[entries.size()];
      entries.toArray(contactEntries);

      // A null handler means the thread was destroyed, and the result is dropped.
      final Handler handler = mHandler;
      if (handler != null) {
        final Message msg = handler.obtainMessage(MSG_SET_CONTACTS,
            contactEntries);
        handler.sendMessage(msg);
      }
    }
  }

  private static class RegularContactsLoader implements IContactsLoader {

    private ContactEntryPool contactEntryPool;
    private RegularContactEntryHandler contactEntryHandler;

    public RegularContactsLoader(RegularContactEntryHandler contactHandler,
        ContactEntryPool contactEntryPool) {
      this.contactEntryPool = contactEntryPool;
      this.contactEntryHandler = contactHandler;
    }

    /**
     * Fetches every contact, drops those with no number matching the filter, keeps only favorites
     * when the filter is 3, and wraps the rest in pooled entries.
     */
    public void loadContacts(List<ContactEntry> entries, int numbersFilter) {
      Contact[] contacts = retrieveRegularContacts();
      contacts = removeIrrelevantContacts(contacts, numbersFilter);
      contacts = filterByFavorites(contacts, numbersFilter);      
      createWrappers(contacts, entries);
    }

    private void createWrappers(Contact[] contacts, List<ContactEntry> entries) {
      for (int i = 0; i < contacts.length; ++i) {
        entries.add(contactEntryPool.request(contacts[i], contactEntryHandler));
      }
    }

    private Contact[] retrieveRegularContacts() {
      return VippieApplication.getContactsRepository().fetch();
    }

    private Contact[] filterByFavorites(Contact[] contacts, int numbersFilter) {
      Contact[] result;
      // 3: favorites filter
      if(numbersFilter == 3) {
        List<Contact> filtered = new ArrayList<Contact>();
        for (Contact contact : contacts) {
          if (contact.isFavorite()) {
            filtered.add(contact);  
          }
        }
        result = filtered.toArray(new Contact[0]);
      } else {
        result = contacts;
      }
      return result;
    }
    
    private Contact[] removeIrrelevantContacts(Contact[] contacts,
        int numbersFilter) {
      // Two passes, one to count and one to fill, build an array of exact size: five contacts with
      // two relevant give a two-element array.
      int size = 0;
      for (Contact contact : contacts) {
        if (isContactRelevant(contact, numbersFilter)) {
          ++size;
        }
      }
      int i = 0;
      final Contact[] filteredContacts = new Contact[size];
      for (Contact contact : contacts) {
        if (isContactRelevant(contact, numbersFilter)) {
          filteredContacts[i++] = contact;
        }
      }
      return filteredContacts;
    }

    private boolean isContactRelevant(Contact contact, int numbersFilter) {
      return ContactNumbers.getNumbersCount(contact, numbersFilter) > 0;
    }
  }

  private void contactEdit(Contact contact) {
    // Skipped in calling mode, matching showAddContactActivity.
    if(!fromCallingActivity) {
      final Intent intent = new Intent(this, ContactInfoActivity.class);      
      intent.setAction(Intent.ACTION_EDIT);
      intent.putExtra("EXTRA_CONTACT_ID", contact.getId());      
      startActivity(intent);
    }
  }

  private void contactDetails(Contact contact) {
    final Intent intent = new Intent(this, ContactInfoActivity.class);
    intent.putExtra("EXTRA_CONTACT_ID", contact.getId());
    // Forwards calling mode so the details screen can behave the same way.
    if (fromCallingActivity) {
      intent.putExtra(FROM_CALLING_ACTIVITY, true);
    }
    startActivity(intent);
  }
  private void makeCall(Contact contact) {
    // Calls and messages share VippieApplication.handleContact, told apart by the int argument, 1
    // here and 2 in sendMessage.
    VippieApplication.handleContact(ContactsActivity.this, contact, 1);
  }
  private void sendMessage(Contact contact) {
    VippieApplication.handleContact(ContactsActivity.this, contact, 2);    
  }

  private void showAddContactActivity() {
    if(!fromCallingActivity) {
      final Intent intent = VippieApplication.getContactsRepository().requestAddNew();
      startActivityForResult(intent, REQUEST_CODE_ADD_CONTACT);
    }
  }

  private void hideKeyboard() {
    final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    // Uses the search box's window token, so it needs mSearchBox, which onDestroy sets to null.
    imm.hideSoftInputFromWindow(mSearchBox.getWindowToken(), 0);
  }

  private void showContactDeleteConfirmationDialog(String contactName,
      DialogInterface.OnClickListener onDeleteClickListener) {

    // The contact's name fills the format argument of the confirmation text.
    final String question = prepareResourceString(
        R.string.contact_delete_confirmation_dialog_content, contactName);

    // Cancel has no listener and only closes the dialog.
    new AlertDialog.Builder(this)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setTitle(R.string.contact_delete_confirmation_dialog_title)
        .setMessage(question)
        .setPositiveButton(R.string.button_delete, onDeleteClickListener)
        .setNegativeButton(R.string.button_cancel, null).show();
  }

  private String prepareResourceString(int resourceId, Object... args) {
    final Resources res = getResources();
    // Resources.getString formats the resource with the given arguments.
    return res.getString(resourceId, args);
  }

  private void showToast(int textId) {
    final Toast toast = Toast.makeText(this, textId, Toast.LENGTH_LONG);
    toast.show();
  }
}
