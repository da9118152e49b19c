/*
 * Lists the SIP contacts whose presence subscription is in one permission state (pending, allowed
 * or denied, chosen by the TYPE intent extra) and lets the user change that permission per contact
 * or for a checked batch. Loading runs on a background thread that posts the fetched array to the
 * handler, which installs it in the adapter on the thread that created the handler. Each
 * permission change, and each permission-change callback from the presence manager, restarts that
 * load so the list is refetched. The adapter keeps a set of checked URIs that the options menu
 * reads to decide which batch actions are shown and enabled.
 */
package cl.renvetor.contacts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cl.renvetor.R;
import cl.renvetor.VippieApplication;

import com.jalvatra.sip.ISipPresenceManager;
import com.jalvatra.sip.ISipPresenceManager.ISipPresenceListener;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * Shows list with sip contacts that subscribed for our presence.
 * 
 */
public class PresenceSubscriptionsList extends Activity implements OnItemClickListener, ISipPresenceListener {
	
	/**
	 * Context menu item ids, mapped to permission values in onContextItemSelected.
	 */
	private static final int MENU_ITEM_ALLOW = 1;
	private static final int MENU_ITEM_DENY = 2;
	private static final int MENU_ITEM_DELETE = 3;
	
	/**
	 * Message codes for mHandler; MSG_SET_ADAPTER_ITEMS carries the loaded SipUri array in
	 * msg.obj.
	 */
	private static final int MSG_NOTIFY_DATASET_CHANGED = 1;
	private static final int MSG_SET_ADAPTER_ITEMS = 2;
	

	/**
	 * Constants for intent extras.
	 */
	public static final String TYPE = "type";

	/**
	 * Pending subscription type
	 */
	public static final int TYPE_PENDING = 1;
	
	/**
	 * Allowed subscription type
	 */
	public static final int TYPE_ALLOWED = 2;

	/**
	 * Denied subscription type
	 */
	public static final int TYPE_DENIED = 3;
	
	/**
	 * Created with this activity as its context and reused across reloads, so the checked set
	 * survives each setItems call.
	 */
	private PresenceSubscriptionsAdapter mAdapter = new PresenceSubscriptionsAdapter(this);
	/**
	 * One of the TYPE_ constants, or 0 when the intent has no TYPE extra, in which case no context
	 * menu items are added and no menu switch case applies.
	 */
	private int mType;
	private ListView mListView;
	/**
	 * The newest load; guarded by synchronizing on the activity so starting and cancelling a load
	 * cannot interleave.
	 */
	private Thread mPermissionsLoadThread;
	/**
	 * Remembered because onContextItemSelected only receives the MenuItem, not the row it was
	 * opened for.
	 */
	private SipUri mContextMenuContact;

	
	/**
	 * All adapter changes arrive here, so the adapter's array is only replaced on the handler's
	 * thread and never on the load thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			switch (msg.what) {
			case MSG_NOTIFY_DATASET_CHANGED:
				mAdapter.notifyDataSetChanged();
				break;
				
			case MSG_SET_ADAPTER_ITEMS: 
				SipUri[] contacts = (SipUri[]) msg.obj;
				mAdapter.setItems(contacts);
				mAdapter.notifyDataSetChanged();
				break;
			}
		}
	};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.presence_subscriptions_list);
		
		setupList();
		
		// The type must be set before loading, since the load thread passes mType to the presence
		// manager.
		setType(getIntent());
		
		loadContactsOfCurrentType();
		
		VippieApplication.getSipManager().getPresenceManager().addPresenceListener(this);
	}

	/*
	 * Inits list ui
	 */
	private void setupList() {
		mListView = (ListView) findViewById(R.id.presence_subscriptions_list);
		mListView.setAdapter(mAdapter);
		mListView.setEmptyView(findViewById(R.id.empty_view));
		mListView.setOnItemClickListener(this);
		registerForContextMenu(mListView);
	}
	
	@Override
	protected void onDestroy() {
		// The listener is removed and any running load is cancelled before teardown, so no reload
		// is started and no stale result is posted afterwards.
		VippieApplication.getSipManager().getPresenceManager().removePresenceListener(this);
		finishPermissionsLoadThread();
		super.onDestroy();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterContextMenuInfo adapterInfo = (AdapterContextMenuInfo) menuInfo;
		// The row position from the long-press or click selects the contact; its URI becomes the
		// menu title.
		SipUri contact = (SipUri) mAdapter.getItem(adapterInfo.position);
		menu.setHeaderTitle(contact.getUriString());
		mContextMenuContact = contact;
		
		// Each type offers only the transitions away from its own state, plus delete.
		switch (mType) {
			case TYPE_PENDING:
				menu.add(Menu.NONE, MENU_ITEM_ALLOW, 0, R.string.presence_subscriptions_allow);
				menu.add(Menu.NONE, MENU_ITEM_DENY, 1, R.string.presence_subscriptions_deny);
				menu.add(Menu.NONE, MENU_ITEM_DELETE, 2, R.string.button_delete);
				break;
			case TYPE_ALLOWED:
				menu.add(Menu.NONE, MENU_ITEM_DENY, 0, R.string.presence_subscriptions_deny);
				menu.add(Menu.NONE, MENU_ITEM_DELETE, 1, R.string.button_delete);
				break;
			case TYPE_DENIED:
				menu.add(Menu.NONE, MENU_ITEM_ALLOW, 0, R.string.presence_subscriptions_allow);
				menu.add(Menu.NONE, MENU_ITEM_DELETE, 1, R.string.button_delete);
				break;
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item;
		int count = mAdapter.getCheckedUrisCount();
		// Every row is checked when the checked count equals the row count, e.g. 3 of 3 gives
		// true; an empty list with nothing checked also gives true, hiding select all.
		boolean allSelected = count - mAdapter.getCount() == 0;
		boolean atLeastOneSelected = count != 0;
		
		item = menu.findItem(R.id.presence_subscriptions_select_all);
		item.setVisible(!allSelected);

		item = menu.findItem(R.id.presence_subscriptions_deselect_all);
		item.setVisible(allSelected);
		
		// Batch actions mirror the context menu per type and are enabled only while at least one
		// row is checked.
		switch (mType) {
		case TYPE_PENDING:
			item = menu.findItem(R.id.presence_subscriptions_allow_selected);
			item.setEnabled(atLeastOneSelected);

			item = menu.findItem(R.id.presence_subscriptions_deny_selected);
			item.setEnabled(atLeastOneSelected);

			item = menu.findItem(R.id.presence_subscriptions_delete_selected);
			item.setVisible(false);
			break;
		case TYPE_ALLOWED:
			item = menu.findItem(R.id.presence_subscriptions_allow_selected);
			item.setVisible(false);

			item = menu.findItem(R.id.presence_subscriptions_deny_selected);
			item.setVisible(true);
			item.setEnabled(atLeastOneSelected);

			item = menu.findItem(R.id.presence_subscriptions_delete_selected);
			item.setVisible(true);
			item.setEnabled(atLeastOneSelected);
			break;
		case TYPE_DENIED:
			item = menu.findItem(R.id.presence_subscriptions_allow_selected);
			item.setVisible(true);
			item.setEnabled(atLeastOneSelected);

			item = menu.findItem(R.id.presence_subscriptions_deny_selected);
			item.setVisible(false);

			item = menu.findItem(R.id.presence_subscriptions_delete_selected);
			item.setVisible(true);
			item.setEnabled(atLeastOneSelected);
			break;
		}
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.presence_subscriptions, menu);
		return true;
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		SipUri contact = mContextMenuContact;
		ISipPresenceManager presenceManager = VippieApplication.getSipManager().getPresenceManager();
		switch(item.getItemId()) {
		case MENU_ITEM_ALLOW:
			// 2 and 3 equal TYPE_ALLOWED and TYPE_DENIED; delete passes 0. The list is not
			// reloaded here; it relies on the presence listener callback to refresh.
			presenceManager.setPresenceSubscribePermission(contact, 2);
			break;
		case MENU_ITEM_DENY:
			presenceManager.setPresenceSubscribePermission(contact, 3);
			break;
		case MENU_ITEM_DELETE:
			presenceManager.setPresenceSubscribePermission(contact, 0);
			break;
		default:
			break;
		}
		
		return super.onContextItemSelected(item);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean result = true;
		
		switch (item.getItemId()) {
			case R.id.presence_subscriptions_select_all:
				mAdapter.setCheckedAll(true);
				mAdapter.notifyDataSetChanged();
				break;
			case R.id.presence_subscriptions_deselect_all:
				mAdapter.setCheckedAll(false);
				mAdapter.notifyDataSetChanged();
				break;
			case R.id.presence_subscriptions_allow_selected:
				// Batch permissions use the same values as the context menu: 2 allow, 3 deny, 0
				// delete.
				setCheckedUrisPermission(2);
				mAdapter.notifyDataSetChanged();
				break;
			case R.id.presence_subscriptions_deny_selected:
				setCheckedUrisPermission(3);
				mAdapter.notifyDataSetChanged();
				break;
			case R.id.presence_subscriptions_delete_selected:
				setCheckedUrisPermission(0);
				mAdapter.notifyDataSetChanged();
			default:
				result = super.onMenuItemSelected(featureId, item);
		}
		
		return result;
	}
	
	private void setCheckedUrisPermission(int permission) {
		// A copied array is iterated, so unchecking entries inside the loop does not modify the
		// set being walked.
		SipUri[] checkedUris = mAdapter.getCheckedUris();
		ISipPresenceManager presenceManager = VippieApplication.getSipManager().getPresenceManager();
		// The listener is detached during the batch so that permission-change callbacks, if the
		// manager fires them synchronously, do not start one reload per contact; a single reload
		// follows once all are set.
		presenceManager.removePresenceListener(this);
		for (SipUri contact: checkedUris) {
			// Processed contacts are unchecked so they do not stay selected after they leave the
			// current list.
			mAdapter.setChecked(contact, false);
			presenceManager.setPresenceSubscribePermission(contact, permission);
		}
		presenceManager.addPresenceListener(this);
		loadContactsOfCurrentType();
	}
	
	/**
	 * Acquires type to show from intent
	 * @param intent Intent that contains {@link #TYPE} extra.
	 */
	private void setType(Intent intent) {
		mType = intent.getIntExtra(TYPE, 0);
		Log.d("PresenceSubscriptionsList type = " + mType);
	}
	
	/**
	 * Starts new request to fill list with data
	 */
	private void loadContactsOfCurrentType() {
		// Cancelling the previous load before starting a new one means only the newest request may
		// deliver its result.
		synchronized (this) {
			finishPermissionsLoadThread();
			mPermissionsLoadThread = new PermissionLoadThread();
			mPermissionsLoadThread.start();
		}
	}
	
	/*
	 * Thread to load subscriptions of the current type from the presence manager.
	 */
	private class PermissionLoadThread extends Thread {

		@Override
		public void run() {
			ISipPresenceManager presenceManager = VippieApplication.getSipManager().getPresenceManager();
			// Blocking fetch of contacts for the current type; runs off the UI thread.
			SipUri[] contacts = presenceManager.getPresenceSubscriptionsPermissionList(mType);
			
			// An interrupted thread was superseded by a newer load or cancelled in onDestroy, so
			// its result is dropped instead of overwriting newer data.
			if (!isInterrupted()) {
				Message msg = mHandler.obtainMessage(MSG_SET_ADAPTER_ITEMS, contacts);
				mHandler.sendMessage(msg);
				// Clears the field after delivering so a finished thread is not kept or
				// interrupted later.
				finishPermissionsLoadThread();
			}
		}
	}
	
	/*
	 * Finish active loading thread.
	 */
	private void finishPermissionsLoadThread() {
		synchronized (this) {
			if (mPermissionsLoadThread != null) {
				// Interrupting only sets the flag checked after the fetch returns; the fetch
				// itself is not aborted.
				mPermissionsLoadThread.interrupt();
				mPermissionsLoadThread = null;
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A tap opens the same context menu as a long press on the row.
		openContextMenu(view);
	}
	
	private static String getDisplayNameForListRow(SipUri uri) {
		return uri.getUriString();
	}
	
	/**
	 * Adapter for the list.
	 */
	private static class PresenceSubscriptionsAdapter extends BaseAdapter {

		private SipUri[] mItems;
		private Context mContext;
		/**
		 * Checked state is kept by URI rather than by position, so it survives reloads and row
		 * recycling; it relies on SipUri equality and hashing.
		 */
		private final Set<SipUri> mCheckedUris = new HashSet<SipUri>();

		public PresenceSubscriptionsAdapter(Context context) {
			mContext = context;
			mItems = new SipUri[0];
		}

		/**
		 * @param contacts Contacts list to display.
		 */
		public void setItems(SipUri[] contacts) {
			// A null result is treated as an empty list so getCount and getView never see null.
			if (contacts == null) {
				mItems = new SipUri[0];
			}
			else {
				mItems = contacts;
			}
		}

		@Override
		public int getCount() {
			return mItems.length;
		}

		@Override
		public Object getItem(int position) {
			return mItems[position];
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			View view = convertView;

			// Recycled rows already carry their ViewHolder as tag; only new rows are inflated.
			if (view != null) {
				holder = (ViewHolder) view.getTag();
			}
			else {
				holder = new ViewHolder();
				view = createView(holder);
			}

			final SipUri item = mItems[position];
			setupView(holder, item);

			return view;
		}

		/**
		 * Configure row.
		 */
		private void setupView(ViewHolder holder, SipUri item) {
			holder.mName.setText(getDisplayNameForListRow(item));
			holder.mIcon.setImageResource(R.drawable.ic_list_contact);
			// null uri to prevent event firing when setChecked method called
			holder.mUriCheckListener.setUri(null);
			holder.mCheckBox.setChecked(isChecked(item));
			// Reattached after the state is set so later user taps update this row's URI.
			holder.mUriCheckListener.setUri(item);
		}

		private View createView(ViewHolder holder) {
			View view;
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);

			view = inflater.inflate(R.layout.presence_subscriptions_list_row, null);

			holder.mIcon = (ImageView) view.findViewById(R.id.presence_subscriptions_icon);
			holder.mName = (TextView) view.findViewById(R.id.presence_subscriptions_name);
			holder.mUriCheckListener = new UriCheckListener();
			holder.mCheckBox = (CheckBox) view.findViewById(R.id.presence_subscriptions_checked);
			holder.mCheckBox.setOnCheckedChangeListener(holder.mUriCheckListener);
			
			view.setTag(holder);

			return view;
		}
		
		public void setChecked(SipUri uri, boolean state) {
			if (state) {
				mCheckedUris.add(uri);
			}
			else {
				mCheckedUris.remove(uri);
			}
		}
		
		private boolean isChecked(SipUri uri) {
			return mCheckedUris.contains(uri);
		}
		
		public void setCheckedAll(boolean state) {
			if (state) {
				// Select all adds only the currently loaded items, while deselect clears
				// everything, including URIs no longer listed.
				for (SipUri uri: mItems) {
					mCheckedUris.add(uri);
				}
			}
			else {
				mCheckedUris.clear();
			}
		}
		
		public SipUri[] getCheckedUris() {
			SipUri[] uris = new SipUri[mCheckedUris.size()];
			mCheckedUris.toArray(uris);
			return uris;
		}
		
		public int getCheckedUrisCount() {
			return mCheckedUris.size();
		}
		

		private class UriCheckListener implements OnCheckedChangeListener {
			private SipUri mUri;
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// A null URI marks the programmatic update in setupView, which must not change the
				// checked set.
				if (mUri != null) {
					setChecked(mUri, isChecked);
				}
			}
			
			public void setUri(SipUri uri) {
				mUri = uri;
			}
		}
	
		/**
		 * Inner class used as a holder pattern implementation.
		 */
		private static class ViewHolder {
			ImageView mIcon;
			TextView mName;
			CheckBox mCheckBox;
			UriCheckListener mUriCheckListener;
		}
	}

	@Override
	public void onPresenceSubscriptionRequestPermissionChanged(SipUri contactAddress, int allowed) {
		// Any permission change reported by the presence manager refetches the current type, so
		// contacts moved to another state drop out of this list.
		loadContactsOfCurrentType();
	}

	@Override
	public void onPresenceChanged(SipUri contactAddress, int resultCode, String description) {
	}
}
