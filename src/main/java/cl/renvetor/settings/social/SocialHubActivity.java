/*
 * Runs the main social hub screen: it lists hub contacts from a SocialHubProvider, filters them
 * through a search field, and opens message threads, account settings and an add-contact screen.
 * onCreate creates the provider, gives it a listener and connects it, and onDestroy releases it.
 * Contact lists arrive through the listener as cursors, which are swapped into a SocialHubAdapter
 * on the UI thread. The cursor is dropped in onPause and requested again in onResume. A row's
 * context menu removes the contact or deletes its message thread, and a contact added on another
 * screen is stored through a short-lived AccountProvider.
 */
package cl.renvetor.settings.social;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import cl.renvetor.R;
import cl.renvetor.contacts.XmppContactActivity;
import cl.renvetor.service.social.AccountProvider;
import cl.renvetor.service.social.HubContact;
import cl.renvetor.service.social.SocialHubProvider;
import cl.renvetor.service.social.database.HubContactDAO;
import cl.renvetor.service.xmpp.XmppAccount;
import cl.renvetor.service.xmpp.XmppContact;
import cl.renvetor.service.xmpp.XmppError;

import com.jalvatra.util.Log;

/**
 * Social settings actvity
 */
public class SocialHubActivity extends Activity {

    /**
     * Item ids of the row context menu, matched in onContextItemSelected.
     */
    private static final int MENU_REMOVE_CONTACT = 0;
    private static final int MENU_DELETE_THREAD = 1;

    private EditText mShearchInput;
    private ImageButton mMenuBtn;

    private SocialHubProvider mProvider;
    private CursorAdapter mAdapter;

    private ListView mListView;

    /**
     * Last search text read from the field; the query itself is sent straight from
     * afterTextChanged.
     */
    private String mFilter;

    /**
     * Callbacks that touch the adapter or show a toast go through runOnUiThread, which runs the
     * work at once on the UI thread and otherwise posts it there.
     */
    private SocialHubProvider.ISocialProviderListener mProviderListener = new SocialHubProvider.ISocialProviderListener() {

        @Override
        public void onHubContactsRequested(Cursor cursor) {
            changeCurrsor(cursor);
        }


        @Override
        public void onFilteredContactsRequested(Cursor cursor) {
            changeCurrsor(cursor);
        }


        // Full and filtered results both replace the adapter's cursor, and
        // CursorAdapter.changeCursor closes the previous one.
        private void changeCurrsor(final Cursor cursor) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    mAdapter.changeCursor(cursor);
                }
            });
        }


        @Override
        public void onConnectionError(XmppAccount account, final XmppError error) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_LONG).show();
                }
            });
        }

    };


    /**
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mProvider = new SocialHubProvider();
        mProvider.setListener(mProviderListener);

        // With no accounts the account settings screen is started on top, but this activity still
        // completes its own setup below.
        if (mProvider.getAccountsCount() == 0) {
            Intent i = new Intent(this, AccountsActivity.class);
            startActivity(i);
        }

        setContentView(R.layout.social_hub);

        mMenuBtn = (ImageButton) findViewById(R.id.sh_menu_btn);
        if (mMenuBtn != null) {
            mMenuBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(SocialHubActivity.this, AccountsActivity.class);
                    startActivity(intent);
                }
            });
        }

        // Starts with no cursor, so rows appear only after the provider delivers one through the
        // listener.
        mAdapter = new SocialHubAdapter(this, null, mProvider);
        mListView = (ListView) findViewById(R.id.sh_contact_list);
        if (mListView != null) {
            registerForContextMenu(mListView);
            mListView.setAdapter(mAdapter);
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
                    CursorAdapter adapter = (CursorAdapter) parent.getAdapter();
                    // The adapter item is the cursor moved to the clicked position; it becomes a
                    // HubContact passed to the message screen under EXTRA_CONTACT.
                    HubContact contact = HubContactDAO.fromCursor((Cursor) adapter.getItem(index));

                    Intent intent = new Intent(SocialHubActivity.this, SocialHubMessagesActivity.class);
                    intent.putExtra("EXTRA_CONTACT", contact);
                    startActivity(intent);

                }
            });
        }

        mShearchInput = (EditText) findViewById(R.id.sh_search_input);
        if (mShearchInput != null) {
            mShearchInput.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }


                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }


                @Override
                public void afterTextChanged(Editable s) {
                    // Queries run only while the field has focus, so text changes made without
                    // focus send no request; an empty field asks for the full list instead of a
                    // filtered one.
                    if (mShearchInput.isFocused()) {
                        mFilter = s.toString();
                        if (mFilter.equals("")) {
                            mProvider.requestHubContacts();
                        }
                        else {
                            mProvider.requestFilteredContacts(mFilter);
                        }
                    }
                }
            });

            mShearchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        // Captures the text already in the field when it gains focus.
                        mFilter = mShearchInput.getText().toString();
                    }
                }
            });
        }

        // Connects only after the listener and the adapter exist, so results delivered to
        // changeCurrsor find mAdapter set.
        mProvider.connect();
    }


    /**
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        // Refills the list that onPause emptied.
        mProvider.requestHubContacts();
        super.onResume();
    }


    /**
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        if (mAdapter != null) {
            // Passing null closes the current cursor and empties the list while the activity is
            // paused.
            mAdapter.changeCursor(null);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The null check lets onDestroy run safely whether or not onCreate got as far as creating
        // the provider.
        if (mProvider != null) {
            mProvider.release();
            mProvider = null;
        }

        unregisterForContextMenu(mListView);

        super.onDestroy();
    }


    /**
     * @see android.app.Activity#onCreateContextMenu(android.view.ContextMenu,
     *      android.view.View, android.view.ContextMenu.ContextMenuInfo)
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.add(0, MENU_REMOVE_CONTACT, 0, getResources().getString(R.string.sh_remove_contact));
        menu.add(0, MENU_DELETE_THREAD, 0, getResources().getString(R.string.sh_delete_thread));
    }


    /**
     * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // info.position is the long-pressed row; the cursor at that row becomes the contact acted
        // on.
        HubContact contact = HubContactDAO.fromCursor((Cursor) mAdapter.getItem(info.position));

        if (item.getItemId() == MENU_REMOVE_CONTACT) {
            mProvider.removeContact(contact);
        }
        else {
            if (item.getItemId() == MENU_DELETE_THREAD) {
                mProvider.deleteMessageThread(contact);
            }
        }

        // Returns true for any item, marking the selection as handled.
        return true;
    }


    /**
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.social_hub, menu);
        return true;
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        switch (item.getItemId()) {

            case R.id.add_xmpp_contact:
                launchAddXmppContact();
                ret = true;
                break;

            default:
                // Ids other than add_xmpp_contact go to the default handling, whose result is
                // returned.
                ret = super.onOptionsItemSelected(item);
                break;
        }

        return ret;
    }


    /**
     * Asks XmppContactActivity to add a contact and to let the user choose the account; the result
     * comes back to onActivityResult under REQUEST_CODE_ADD.
     */
    private void launchAddXmppContact() {
        final Intent intent = new Intent(this, XmppContactActivity.class);

        XmppContactActivity.setupStartIntent(
                intent,
                XmppContactActivity.REQUEST_CODE_ADD);

        intent.putExtra("choose.account", true);

        startActivityForResult(intent, XmppContactActivity.REQUEST_CODE_ADD);
    }


    /**
     * @see android.app.Activity#onActivityResult(int, int,
     *      android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results other than RESULT_OK do nothing. For RESULT_OK a fresh AccountProvider is
        // created for this one call and released after the switch, whatever the request code.
        if (resultCode == Activity.RESULT_OK) {

            AccountProvider provider = new AccountProvider();
            switch (requestCode) {
                // add contact request
                case XmppContactActivity.REQUEST_CODE_ADD:
                    // The new contact comes back as a Parcelable under contact, and the target
                    // account as a Serializable under account.
                    XmppContact xmppContact = data.getParcelableExtra("contact");
                    XmppAccount account = (XmppAccount) data.getSerializableExtra("account");

                    Log.d(String.format("XMPP adding contact: %s", xmppContact));
                    provider.addContact(account, xmppContact);
                    break;

                default:
                    break;
            }

            provider.release();
        }
    }
}
