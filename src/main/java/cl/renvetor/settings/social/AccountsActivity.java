/*
 * Lists the user's XMPP accounts and lets the user add, edit or remove them and add contacts to
 * them. onCreate sets an AccountProvider's listener to mProviderListener and asks it for every
 * account; the listener's handlers post their work to the UI thread, where they add, remove or
 * update XmppAccountWrapper rows in the AccountsAdapter. A new account comes from an
 * AccountDetailsDialog, whose save listener checks it with verifyAccount before passing it to the
 * provider. A FACEBOOK account instead comes from FacebookLoginTask, which authorizes with the
 * Facebook SDK, fetches the profile and adds the filled account itself.
 */
package cl.renvetor.settings.social;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import cl.renvetor.R;
import cl.renvetor.contacts.XmppContactActivity;
import cl.renvetor.service.social.AccountProvider;
import cl.renvetor.service.social.IAccountProvider;
import cl.renvetor.service.xmpp.XmppAccount;
import cl.renvetor.service.xmpp.XmppContact;
import cl.renvetor.service.xmpp.XmppError;
import cl.renvetor.service.xmpp.XmppPresence;
import cl.renvetor.service.xmpp.XmppVCard;
import cl.renvetor.service.xmpp.core.XmppManager;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.jalvatra.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountsActivity extends Activity {
    
    protected static final String TAG = AccountsActivity.class.getSimpleName();
    
    /**
     * Item ids for the row context menu; onContextItemSelected switches on these values, so they
     * must stay distinct.
     */
    private static final int MENU_ADD_CONTACT = 0;
    private static final int MENU_EDIT        = 1;
    private static final int MENU_REMOVE      = 2;
    
    /**
     * Facebook permissions requested when a FACEBOOK account is chosen in showAddAccountDialog;
     * they are passed as-is to FacebookLoginTask.authorize.
     */
    private static String[] PERMISSIONS = new String[] { "offline_access", "xmpp_login", "user_status",
            "user_online_presence", "friends_online_presence", "read_stream", "publish_stream", "publish_actions" };

    /**
     * Holds one XmppAccountWrapper per account; provider callbacks null-check it because onDestroy
     * clears it and sets it to null.
     */
    private AccountsAdapter mAdapter;

    /**
     * Supplies accounts and connection state; it is released and set to null in onDestroy.
     */
    private IAccountProvider mProvider;

    private ListView mList;

    private ImageButton mAdd;
    
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sh_accounts);

		mProvider = new AccountProvider();
		mProvider.setListener(mProviderListener);
		mAdapter = new AccountsAdapter(this, mProvider, R.layout.sh_account_item);

		mList = (ListView) findViewById(R.id.sh_accounts_list);
		if (mList != null) {
			// Registering the list makes a long press on a row open the menu built in
			// onCreateContextMenu.
			registerForContextMenu(mList);
			mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int index, long id) {
				}
			});
			mList.setAdapter(mAdapter);
		}

		mAdd = (ImageButton) findViewById(R.id.sh_add_account_btn);
		if (mAdd != null) {
			mAdd.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showAddAccountDialog();
				}
			});
		}

		mProvider.setListener(mProviderListener);
		// The list starts empty; rows appear only when the provider answers through
		// onAccountsRequested.
		mProvider.requestAllAccounts();

		// Runs the same start-up check a later intent would, so a first launch with no stored
		// accounts opens the type chooser right away.
		onNewIntent(getIntent());
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		// Rows are dropped and the listener detached only when the activity is really closing, so
		// callbacks that arrive later change nothing; an ordinary pause keeps both.
		if (isFinishing()) {
			mAdapter.clear();
			mProvider.setListener(null);
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {

		if (mProvider != null) {
			mProvider.release();
			mProvider = null;
		}

		if (mAdapter != null) {
			mAdapter.clear();
			mAdapter = null;
		}

		unregisterForContextMenu(mList);

		super.onDestroy();
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);
		prepareUI(intent);
	}

	private void prepareUI(Intent intent) {
		// Opens the type chooser only when at least one type is enabled and the provider holds no
		// accounts; the intent itself is not read.
		if (getAccountsEnabled().size() > 0) {
			if (mProvider.getAccountsCount() == 0) {
				showAddAccountDialog();
			}
		} else {
			// No account types can be added, so hide the add button.
			if (mAdd != null) {
				mAdd.setVisibility(View.INVISIBLE);
			}
		}
	}

	private void handleCustomAccountMissing() {
		if (mAdd != null) {
			mAdd.setVisibility(View.INVISIBLE);
		}
		// The add button is hidden, so this simplified dialog is the only way left to create an
		// account.
		showSimpilifiedAddAccountDialog();
	}

	private void showSimpilifiedAddAccountDialog() {
		XmppAccount mAccount = XmppAccount.createDefaultAccount(XmppAccount.XmppAccountType.PREDEFINED);
		AccountDetailsDialog accountDialog = new AccountDetailsDialog(this, mAccount, new IAccountSaveListener() {
			@Override
			public void onAccountSaved(XmppAccount account) {
				// verifyAccount rejects an account that lacks a JID, password or host or has a
				// non-positive port; such an account is dropped without any message.
				if (account != null && verifyAccount(account)) {
					mProvider.addAccount(account);
				}
			}

			@Override
			public void onAccountChanged(XmppAccount account) {
			}

			@Override
			public void onSaveFailed(XmppAccount mAccount, Exception e) {
				// showToast posts to the UI thread, so this failure message can be shown from any
				// thread.
				showToast("Adding account failed! " + e.getMessage());
			}
		});
        accountDialog.show();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(0, MENU_ADD_CONTACT, 0, R.string.menu_add_xmpp_contact);
		menu.add(0, MENU_EDIT, 0, R.string.menu_edit);
		menu.add(0, MENU_REMOVE, 0, R.string.settings_key_xmpp_remove_account);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The menu was registered on mList, so the menu info is the adapter's row info, and its
		// position selects the wrapped account.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		XmppAccount account = mAdapter.getItem(info.position).getAccount();

		switch (item.getItemId()) {
		case MENU_ADD_CONTACT:
			handleAddContact(account);
			break;
		case MENU_EDIT:
			handleEditAccount(account);
			break;
		case MENU_REMOVE:
			handleRemoveAccount(account);
			break;
		default:
			break;
		}
		
		// Returns true for every id, unknown ones included, so the event always stops here.
		return true;
	}

	private void handleAddContact(XmppAccount account) {
		showAddXmppContactActivity(account);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful result is handled; a cancelled add-contact screen leaves everything
		// unchanged.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// Add Xmpp contact
			case XmppContactActivity.REQUEST_CODE_ADD:
				// The account is read under the same "account" key that showAddXmppContactActivity
				// used, and the contact as a parcelable under "contact".
				XmppAccount account = (XmppAccount) data.getSerializableExtra("account");
				XmppContact xmppContact = data.getParcelableExtra("contact");
				Log.d(String.format("XMPP adding contact: %s", xmppContact));
				addXmppContact(account, xmppContact);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Linear search of the adapter rows by account id; returns null when no row matches, as for an
	 * empty list.
	 */
	private XmppAccount findXmppAccount(long accountId) {
		for (int i = 0; i < mAdapter.getCount(); i++) {
			XmppAccount account = mAdapter.getItem(i).getAccount();
			if (account.getId() == accountId) {
				return account;
			}
		}
		return null;
	}
	
	private void addXmppContact(XmppAccount account, XmppContact xmppContact) {
		mProvider.addContact(account, xmppContact);
	}	
	
	private void showAddXmppContactActivity(XmppAccount account) {
		Intent intent = new Intent(this, XmppContactActivity.class);
		// The same request code is used for the intent setup and for startActivityForResult, so
		// onActivityResult can route the reply.
		XmppContactActivity.setupStartIntent(intent, XmppContactActivity.REQUEST_CODE_ADD);
		intent.putExtra("account", account);
		startActivityForResult(intent, XmppContactActivity.REQUEST_CODE_ADD);
	}
	
	private void handleRemoveAccount(XmppAccount account) {
		// The Facebook logout runs asynchronously for any account type and its outcome is only
		// logged; the provider removes the account without waiting for it.
		FacebookLoginTask loginTask = new FacebookLoginTask(account, mProvider);
		loginTask.logout(this);
		mProvider.removeAccount(account);
	}

	private void handleEditAccount(XmppAccount account) {
		// Opens the dialog in edit mode with the true flag; a changed account goes to
		// modifyAccount, while a saved one goes to addAccount, both only after verifyAccount.
		AccountDetailsDialog accountDialog = new AccountDetailsDialog(this, account, true,
				new IAccountSaveListener() {
					@Override
					public void onAccountSaved(XmppAccount account) {
						if (account != null && verifyAccount(account)) {
							mProvider.addAccount(account);
						}
					}

					@Override
					public void onAccountChanged(XmppAccount account) {
						if (account != null && verifyAccount(account)) {
							mProvider.modifyAccount(account);
						}
					}

					@Override
					public void onSaveFailed(XmppAccount mAccount, Exception e) {
						showToast("Adding account failed! " + e.getMessage());
					}
				});
        accountDialog.show();
	}

	/**
	 * Posting with runOnUiThread keeps adapter changes on the main thread whatever thread the
	 * provider calls from.
	 */
	private IAccountProvider.IAccountProviderListener mProviderListener = new IAccountProvider.IAccountProviderListener() {
		@Override
		public void onConnectionChanged(XmppAccount account, XmppManager.XmppLoginState state, XmppError error) {
			runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (mAdapter == null) {
								return;
							}
							boolean changed = false;
							// Finds the first row whose account equals the reported one, stores
							// the state and error on its wrapper, and redraws only if a row
							// matched.
							for (int i = 0; i < mAdapter.getCount(); i++) {
								XmppAccountWrapper w = mAdapter.getItem(i);
								if (w.getAccount().equals(account)) {
									w.setLoginState(state);
									w.setError(error);
									changed = true;
									break;
								}
							}
							if (changed) {
								mAdapter.notifyDataSetChanged();
							}
						}
					});
		}

		@Override
		public void onAccountAdded(XmppAccount account) {
			final XmppAccount data = account;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mAdapter != null) {
						mAdapter.add(new XmppAccountWrapper(data));
						mAdapter.notifyDataSetChanged();
					}
				}
			});
		}

		@Override
		public void onAccountRemoved(XmppAccount account) {
			final XmppAccount data = account;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mAdapter != null) {
						// A new wrapper is passed in, so which row is removed depends on how the
						// adapter and XmppAccountWrapper compare items.
						mAdapter.remove(new XmppAccountWrapper(data));
						mAdapter.notifyDataSetChanged();
					}
				}
			});
		}

		@Override
		public void onAccountsRequested(List<XmppAccount> list) {
			final List<XmppAccount> data = list;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mAdapter != null) {
						// Adds one row per account and requests each account's connection state; a
						// single notify covers the whole batch.
						for (XmppAccount a : data) {
							mAdapter.add(new XmppAccountWrapper(a));
							mProvider.requestConnectionState(a);
						}
						mAdapter.notifyDataSetChanged();
					}
				}
			});
		}

		@Override
		public void onAccountModified(XmppAccount account) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
				}
			});
		}

		@Override
		public void onPresenceChanged(XmppAccount data, XmppPresence presence) {
		}

		@Override
		public void onMyPresenceChanged(final XmppAccount data, final int presence, final String presenceStatus) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					XmppAccount account = data;
					// Presence is written onto the account object held by the matching row, so the
					// redraw shows it; an account with no row is ignored.
					XmppAccount a = findAccount(account);
					if (a != null) {						
						a.setPresence(presence);
						a.setPresenceStatus(presenceStatus);

						mAdapter.notifyDataSetChanged();
					}
				}
			});
		}

		@Override
		public void onVCard(final XmppAccount data, final XmppVCard vCard) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					XmppAccount account = data;
					XmppAccount found = findAccount(account);
					if (found != null && vCard != null) {
						String accountJid = String.format("%s@%s", data.getLogin(), data.getHost());
						if (accountJid.equals(vCard.getJid())) {							
							// Update only the avatar
							found.setAvatar(vCard.getAvatar());
							mAdapter.notifyDataSetChanged();
						}						
					}
				}
			});
		}
		
		// Returns the adapter's own instance that equals data rather than data itself, so updates
		// land on the object the list shows; returns null when the adapter is gone or nothing
		// matches.
		private XmppAccount findAccount(XmppAccount data) {
			XmppAccount a = null;
			if (mAdapter == null) {
				return null;
			}
			for (int i = 0; i < mAdapter.getCount(); i++) {
				a = mAdapter.getItem(i).getAccount();
				if (a.equals(data)) {
					return a;
				}
			}
			return null;
		}
		
		@Override
		public void onContactAdded(XmppAccount account) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// showMessage builds its Toast directly, so it is posted to the UI thread
					// here.
					showMessage("Contact added");
				}
			});
		}
   };

	/**
	 * Collects the enum constants whose isEnabled is true, in declaration order; that order
	 * becomes the chooser's order, and an empty result hides the add button in prepareUI.
	 */
	private List<XmppAccount.XmppAccountType> getAccountsEnabled() {
		List<XmppAccount.XmppAccountType> accounts = new ArrayList<XmppAccount.XmppAccountType>();
		for (XmppAccount.XmppAccountType type : XmppAccount.XmppAccountType.values()) {
			if (type.isEnabled()) {
				accounts.add(type);
			}
		}
		return accounts;
	}

	private void showAddAccountDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.sh_menu);

		// Collect the available account options.
		final List<XmppAccount.XmppAccountType> accountsEnabled = getAccountsEnabled();
		// Titles are added in the same order as accountsEnabled, so the clicked index maps
		// straight back to a type; for example, which 1 selects the second enabled type.
		List<String> accountNames = new ArrayList<String>(accountsEnabled.size());
		for (XmppAccount.XmppAccountType acc : accountsEnabled) {
			accountNames.add(getResources().getString(acc.getTitleId()));
		}

		builder.setItems(accountNames.toArray(new String[0]), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						XmppAccount.XmppAccountType accType = accountsEnabled.get(which);

						XmppAccount account = XmppAccount.createDefaultAccount(accType);

						// A FACEBOOK account skips the details dialog and verifyAccount;
						// FacebookLoginTask adds it to the provider itself once the profile
						// request succeeds.
						if (account.getType() == XmppAccount.XmppAccountType.FACEBOOK) {
							FacebookLoginTask loginTask = new FacebookLoginTask(account, mProvider);
							loginTask.authorize(AccountsActivity.this, PERMISSIONS);
						} else {
							AccountDetailsDialog accountDialog = new AccountDetailsDialog(AccountsActivity.this, account,
									new IAccountSaveListener() {
										@Override
										public void onAccountSaved(XmppAccount account) {
											if (account != null && verifyAccount(account)) {
												mProvider.addAccount(account);
											}
										}

										@Override
										public void onAccountChanged(XmppAccount account) {
										}

										@Override
										public void onSaveFailed(XmppAccount mAccount, Exception e) {
											showToast("Adding account failed! " + e.getMessage());
										}
									});
							accountDialog.show();
						}
					}
				});
		builder.create().show();
	}

	/**
	 * True only when JID, password and host are non-null and the port is positive; port 0 fails,
	 * while empty strings pass because only null is checked.
	 */
	private static boolean verifyAccount(XmppAccount account) {
		return account.getJid() != null && account.getPassword() != null && account.getHost() != null && account.getPort() > 0;
	}

	/**
	 * Wraps one account, a Facebook session and an async runner built on that session, so the
	 * token obtained by authorize is the one the later profile request uses.
	 */
	private static class FacebookLoginTask {

		private XmppAccount mAccount;

		private Facebook mFacebook;

		private final AsyncFacebookRunner mAsyncRunner;

		private IAccountProvider mProvider;

		public FacebookLoginTask(XmppAccount account, IAccountProvider provider) {
			mAccount = account;
			mFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");
			mAsyncRunner = new AsyncFacebookRunner(mFacebook);
			mProvider = provider;
		}

		public void logout(final Activity activity) {
			doLogout(activity);
		}

		private void doLogout(Activity activity) {
			mAsyncRunner.logout(activity,
					new AsyncFacebookRunner.RequestListener() {
						@Override
						public void onMalformedURLException(MalformedURLException e, Object state) {
							Log.w(e.getMessage());
						}

						@Override
						public void onIOException(IOException e, Object state) {
							Log.w(e.getMessage());
						}

						@Override
						public void onFileNotFoundException(FileNotFoundException e, Object state) {
							Log.w(e.getMessage());
						}

						@Override
						public void onFacebookError(FacebookError e, Object state) {
							Log.w(e.getMessage());
						}

						@Override
						public void onComplete(String response, Object state) {
							Log.d("Facebook: logout completed!");
						}
					});
		}

		public void authorize(Activity activity, String[] perm) {
			// Uses the SDK's dialog-based login mode; on success the token and its expiry are
			// copied into the account before the profile is requested.
			mFacebook.authorize(activity, perm, Facebook.FORCE_DIALOG_AUTH,
					new Facebook.DialogListener() {
						@Override
						public void onFacebookError(FacebookError e) {
							Log.w(e.getMessage());
						}

						@Override
						public void onError(DialogError e) {
							Log.w(e.getMessage());
						}

						@Override
						public void onComplete(Bundle values) {
							String token = mFacebook.getAccessToken();
							long expiration = mFacebook.getAccessExpires();

							mAccount.setToken(token);
							mAccount.setExpirationTime(expiration);

							requestMe();

							Log.d("Facebook: login completed!");
						}

						private void requestMe() {
							Bundle params = new Bundle();
							// Only name and picture are asked for; the id still comes back in the
							// response and becomes the account's login.
							params.putString("fields", "name, picture");
							mAsyncRunner.request("me", params, new AsyncFacebookRunner.RequestListener() {
										@Override
										public void onComplete(String response, Object state) {
											try {
												JSONObject jsonObject = Util.parseJson(response);
												String uid = jsonObject.getString("id");
												String name = jsonObject.getString("name");
												String picURL = jsonObject.getString("picture");
												// The picture is downloaded synchronously inside
												// this callback; if the download fails, bmp is null
												// and the account keeps whatever avatar it had.
												byte[] bmp = getBitmap(picURL);
												
												mAccount.setLogin(uid);
												mAccount.setName(name);
												if (bmp != null) {
													mAccount.setAvatar(bmp);
												}												

												// The account reaches the provider only after the
												// response parses; a JSON or Facebook error is
												// logged and nothing is added.
												mProvider.addAccount(mAccount);
											} catch (JSONException e) {
												Log.e("JSON: onComplete failed!", e);
											} catch (FacebookError e) {
												Log.e("FACEBOOK: onComplete failed!", e);
											}
										}

										@Override public void onIOException(IOException e, Object state) { Log.w(e.getMessage()); }
										// Failures in these two handlers are not logged, and the
										// account is not added.
										@Override public void onFileNotFoundException(FileNotFoundException e, Object state) { }
										@Override public void onMalformedURLException(MalformedURLException e, Object state) { }
										@Override public void onFacebookError(FacebookError e, Object state) { Log.w(e.getMessage()); }
		                             });
						}

						// Cancelling the login adds nothing to the provider.
						@Override public void onCancel() { }
	                 });
		}
		
        /**
         * Reads the whole response into memory in 4096-byte chunks. Any failure prints the stack
         * trace and returns null, discarding the bytes read so far. Once the stream has been
         * opened, it is closed on every path.
         */
        byte[] getBitmap(String url) {
            byte[] buffer = null;
            BufferedInputStream bis = null;
        	try {
                URL aURL = new URL(url);
                URLConnection conn = aURL.openConnection();
                conn.connect();
                
                bis = new BufferedInputStream(conn.getInputStream());
                
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                int n;
                while ((n = bis.read(chunk)) != -1) {
                    out.write(chunk, 0, n);
                }
                buffer = out.toByteArray();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (bis != null) {
                    try {
						bis.close();
					} catch (IOException e) {
					}
                }
            }
            return buffer;
        }		

	}	

	/**
	 * Builds the Toast directly, so callers must already be on the UI thread.
	 */
	public void showMessage(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	// Shows a long toast on the UI thread
	private void showToast(final String text) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
			}
		});
	}	

}
