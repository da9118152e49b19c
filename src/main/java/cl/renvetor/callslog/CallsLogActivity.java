/*
 * Shows the call log as a list, either for every number (rows with a details button) or, when
 * started with EXTRA_NUMBER, for one number only (rows with a duration and a playback button).
 * Entries are fetched on a background thread into mEntries, and a Handler message then hands them
 * to the adapter on the UI thread and sets the header message. Call-log and contacts change
 * callbacks both go through reloadEntries, which resets mViewType so that setEntries does not skip
 * the fetch. Listeners registered in onCreate are removed in onDestroy, and picking a row passes a
 * normalized number to the dialer tab.
 */
package cl.renvetor.callslog;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cl.renvetor.DialerTabsActivity;
import cl.renvetor.R;
import cl.renvetor.VippieApplication;

import com.jalvatra.callslog.CallsLog;
import com.jalvatra.callslog.CallsLogEntry;
import com.jalvatra.contacts.ContactsRepository;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import java.io.File;
import java.util.ArrayList;

public class CallsLogActivity extends ListActivity implements
		CallsLog.OnCallLogChangeListener,
		ContactsRepository.ContactsChangeListener {
	/**
	 * The "what" code the fetch thread sends once mEntries has been replaced.
	 */
	private static final int MSG_SET_ENTRIES = 0;
	
	/**
	 * Context-menu ids. They overlap the MANU_ID values below, which works because
	 * onMenuItemSelected only switches on these when the item has context-menu info.
	 */
	private static final int MENU_ITEM_DETAILS = 1;
	private static final int MENU_ITEM_DELETE = 2;
	private static final int MENU_ITEM_CALL = 3;
	private static final int MENU_ITEM_SEND_MESSAGE = 4;
	private static final int MENU_ITEM_ADD = 5;
	
	private static final int MANU_ID_VIEW = 0;
	private static final int MANU_ID_TOTAL_TIME = 1;
	private static final int MANU_ID_DELETE_ALL = 2;
	
	/**
	 * Never a real filter. reloadEntries stores it so the equality check in setEntries cannot
	 * return early.
	 */
	private static final int ENTRIES_INVALID = -1;
	/**
	 * View filters. When fetching and removing, incoming maps to 0, outgoing to 1 and missed to 2
	 * in the CallsLog calls.
	 */
	private static final int ENTRIES_ALL = 0;
	private static final int ENTRIES_INCOMING = 1;
	private static final int ENTRIES_OUTGOING = 2;
	private static final int ENTRIES_MISSED = 3;
	
	public static final String EXTRA_NUMBER = "EXTRA_NUMBER";
	
	private String mNumber;
	private TextView mMessage;
	private CallsLog mCallLog;
	/**
	 * Written by the fetch thread and read on the UI thread. List positions and the selected row
	 * index straight into this array.
	 */
	private CallsLogEntry[] mEntries;
	private CallsLogListAdapter mCallLogListAdapter;
	private int mViewType;
	private boolean mShowButton;
	private boolean mShowDuration;
	
	/**
	 * Built while the activity is being created, so it is bound to the main looper and
	 * handleMessage runs on the UI thread.
	 */
	private Handler mHander = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SET_ENTRIES:
				mCallLogListAdapter.setEntries(mEntries);
				// An empty or null result shows the empty-list text. Otherwise the header shows
				// the number's display name in single-number mode and is hidden in the all-numbers
				// list.
				if (mEntries == null || mEntries.length <= 0) {
					setMessage(R.string.calllog_empty_list);
				} else {
					if (mNumber != null) {
						setMessage(VippieApplication.getDisplayName(mNumber));
					} else {
						setMessage((String)null);
					}
				}
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.calllog_title);
		setContentView(R.layout.callslog);
		mMessage = (TextView)findViewById(R.id.calllog_message);
                
		registerForContextMenu(getListView());
		
		mNumber = getIntent().getStringExtra(EXTRA_NUMBER);
		// A number in the intent selects single-number mode, which shows durations and a play
		// button. Without one, rows get a details button.
		if (mNumber != null) {
			mShowButton = false;
			mShowDuration = true;
		} else {
			mShowButton = true;
			mShowDuration = false;
		}
		
		// In single-number mode the button plays a file named after the entry id in the app's
		// files directory, so id 42 plays files/42. MediaPlayer.create returns null when no player
		// can be made for it, and then nothing happens. Otherwise the player releases itself when
		// playback completes.
		mCallLogListAdapter = new CallsLogListAdapter(this, mShowButton, mShowDuration) {
			@Override
			public void onItemButtonClick(CallsLogEntry entry) {
				if (CallsLogActivity.this.mShowButton) {
					details(entry);
				} else {
					MediaPlayer mp = MediaPlayer.create(CallsLogActivity.this, Uri.fromFile(new File(CallsLogActivity.this.getFilesDir(), Long.toString(entry.getId()))));
					if (mp == null) return;
					mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						public void onCompletion(MediaPlayer mp) {
							mp.release();
						}
					});
					mp.start();
				}
			}
		};
		setListAdapter(mCallLogListAdapter);

		mCallLog = VippieApplication.getCallLog();
		mCallLog.registerListener(this);
		VippieApplication.getContactsRepository().registerListener(this);
		// Starts in the "all" view. Passing true shows the loading text until the first fetch
		// arrives.
		mViewType = ENTRIES_ALL;
		reloadEntries(true);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		//removing missed call notification icon when we show activity
		cl.renvetor.DialerTabsActivity.removeMissedCallsNotification();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Without this the log and the contacts repository would keep calling back into a
		// destroyed activity.
		mCallLog.unregisterListener(this);
		VippieApplication.getContactsRepository().unregisterListener(this);
	}
	
	@Override
	public void onListItemClick (ListView l, View v, int position, long id) {
		defaultAction(mEntries[position].getNumber());
	}

	@Override
	public boolean onKeyDown (int keyCode, KeyEvent event) {
		boolean result;
		
		switch (keyCode) {
		// Uses the row selected by keypad or trackball. A position of -1 means nothing is
		// selected, and the key is consumed either way.
		case KeyEvent.KEYCODE_CALL:
			// Call hotkey
			int index = getListView().getSelectedItemPosition();
			if (0 <= index) {
				CallsLogEntry entry = (CallsLogEntry)mCallLogListAdapter.getItem(index);
				if (entry != null) {
					makeCall(entry.getNumber());
				}
			}
			result = true;
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		
		return result;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);
				
		menu.add(Menu.NONE, MANU_ID_VIEW, Menu.NONE, getResources().getString(R.string.menu_view))
		.setIcon(android.R.drawable.ic_menu_view);
		menu.add(Menu.NONE, MANU_ID_TOTAL_TIME, Menu.NONE, getResources().getString(R.string.menu_total_duration))
		.setIcon(android.R.drawable.ic_menu_info_details);
		menu.add(Menu.NONE, MANU_ID_DELETE_ALL, Menu.NONE, getResources().getString(R.string.menu_delete_all))
		.setIcon(android.R.drawable.ic_menu_delete);
		
		return result;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem statItem = menu.findItem(MANU_ID_TOTAL_TIME);
		// Total duration is hidden while the missed-calls filter is active.
		statItem.setVisible(mViewType != ENTRIES_MISSED);

		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		
		switch (item.getItemId()) {
		case MANU_ID_VIEW:
			view();
			break;
		case MANU_ID_TOTAL_TIME:
			totalTime();
			break;
		case MANU_ID_DELETE_ALL:
			deleteAll();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		
		return result;
	}
	
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info;
		try {
			// If the menu info is not adapter info, no context menu is built.
			info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		} catch (ClassCastException e) {
			Log.e(e);
			return;
		}
		
		CallsLogEntry entry = (CallsLogEntry)getListAdapter().getItem(info.position);
		menu.setHeaderTitle(VippieApplication.getDisplayName(entry.getNumber()));
		if (mShowButton) {
			menu.add(0, MENU_ITEM_DETAILS, 0, R.string.menu_details);
		}
		
		/* Add contact menu option if the number, with or without the leading prefix, is not in contacts */
		String number = entry.getNumber();
		// Strips the prefix before the contact lookup. For example, "+56912345678" becomes
		// "12345678" and "+912345" becomes "12345". "Add" is offered only when both lookups return
		// id -1.
		if (number.startsWith("+569")) number=number.substring(4);
		if (number.startsWith("+9")) number=number.substring(2);
		if(VippieApplication.getContactsRepository().fetch(entry.getNumber(), true).getId()==-1 && VippieApplication.getContactsRepository().fetch(number, true).getId()==-1)
		{
			menu.add(0, MENU_ITEM_ADD, 0, R.string.menu_add_to_phonebook);
		}
		
		menu.add(0, MENU_ITEM_CALL, 0, R.string.menu_call);
		menu.add(0, MENU_ITEM_SEND_MESSAGE, 0, R.string.menu_send_msg);
		menu.add(0, MENU_ITEM_DELETE, 0, R.string.menu_delete);
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean result = true;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		// Options-menu items carry no menu info and go to super, which routes them to
		// onOptionsItemSelected.
		if (info == null) {
			result = super.onMenuItemSelected(featureId, item);
		} else {
			CallsLogEntry entry = (CallsLogEntry)getListAdapter().getItem(info.position);
			
			switch (item.getItemId()) {
			case MENU_ITEM_ADD: {
				// Opens the system's new-contact screen with the phone number filled in.
				Intent intent2 = new Intent(Intent.ACTION_INSERT);
				intent2.setType(ContactsContract.Contacts.CONTENT_TYPE);
				intent2.putExtra(ContactsContract.Intents.Insert.PHONE, entry.getNumber());
				android.util.Log.d("TEST", "Creating new contact");
				startActivity(intent2);
				break;
			}
			case MENU_ITEM_DETAILS:
				details(entry);
				break;
			case MENU_ITEM_DELETE:
				deleteEntry(entry);
				break;
			case MENU_ITEM_CALL:
				makeCall(entry.getNumber());
				break;
			case MENU_ITEM_SEND_MESSAGE:
				sendMessage(entry.getNumber());
				break;
			default:
				result = super.onMenuItemSelected(featureId, item);
				break;
			}
		}
		
		return result;
	}

	public void onCallLogChanged() {
		reloadEntries(false);
	}

	@Override
	public void onContacsChanged() {
		// Tags are cleared on the old entries before reloadEntries replaces mEntries with a fresh
		// fetch.
		if (mEntries != null) {
			for (CallsLogEntry entry : mEntries) {
				entry.setTag(null);
			}
		}
		reloadEntries(false);
	}
	
	public void setMessage(String msg) {
		if (msg == null) {
			mMessage.setVisibility(View.GONE);
		} else {
			mMessage.setVisibility(View.VISIBLE);
			// For display, "0056912" becomes "+56912".
			if ( msg.startsWith("00") )		//development remove sensless leading zeros
				msg = "+"+msg.substring(2);
		}
		mMessage.setText(msg);
	}
	
	public void setMessage(int msg) {
		// A resource id of 0 hides the message view.
		if (msg == 0) {
			mMessage.setVisibility(View.GONE);
		} else {
			mMessage.setVisibility(View.VISIBLE);
		}
		mMessage.setText(msg);
	}
	
	private void defaultAction(String number) {
		// Spaces are removed, a leading "00" becomes "+", and a bare number gets a "+" in front.
		// For example, "00 56 9" becomes "+569", "56912" becomes "+56912", and "+56912" is
		// unchanged.
		String selNumber = number.replaceAll(" ","");
		if ( selNumber.startsWith("00") )		//development remove sensless leading zeros
			selNumber = "+"+selNumber.substring(2);
		else if ( !selNumber.startsWith("+") )	//development add leading plus
			selNumber = "+" + selNumber ;
				
		// Inside the tab host, the number is left in the parent's intent. Standalone, the dialer
		// tabs activity is started with the number and this one finishes. Both paths switch to tab
		// index 2.
		if (getParent() != null) {
			getParent().getIntent().putExtra("extra_number", selNumber); 
		} else {	
			Intent intent = new Intent(this, DialerTabsActivity.class);
			android.util.Log.d("TEST", "selected number: "+selNumber);
			intent.putExtra("extra_number", selNumber);
			DialerTabsActivity.mTabHost.setCurrentTab(2);
			startActivity(intent);
			finish();
		}
		DialerTabsActivity.mTabHost.setCurrentTab(2);
	}
	
	private void makeCall(String number) {
		// The SipUri is recycled once handleNumber has used it.
		SipUri uri = SipUri.create(number, null, null, "");
		// 1 = call
		VippieApplication.handleNumber(this, uri, 1);
		uri.recycle();
	}
	
	private void sendMessage(String number) {
		SipUri uri = SipUri.create(number, null, null, "");
		// 2 = message
		VippieApplication.handleNumber(this, uri, 2);
		uri.recycle();
	}
	
	private void setEntries(final int type, final boolean showMessage) {
		// A repeated request for the current filter is ignored. reloadEntries gets around this
		// with ENTRIES_INVALID.
		if (mViewType == type) return;
		mViewType  = type;
		// Clears the list and shows the loading text, which the handler later replaces.
		if (showMessage) {
			mCallLogListAdapter.setEntries(null);
			mMessage.setText(R.string.msg_loading);
			mMessage.setVisibility(View.VISIBLE);
		}
		
		// The fetch runs off the UI thread. Its result reaches the screen only through the
		// MSG_SET_ENTRIES message.
		new Thread() {
			public void run() {
				switch (type) {
				case ENTRIES_ALL:
					mEntries = mCallLog.fetch(mNumber);
					// Only the all-numbers "all" view collapses repeats. The type filters and
					// single-number mode keep every entry.
					if (mShowButton && mEntries != null && mEntries.length > 1) {
						mEntries = handleEntries(mEntries);
					}
					break;
				case ENTRIES_INCOMING:
					mEntries = mCallLog.fetch(0, mNumber);
					break;
				case ENTRIES_OUTGOING:
					mEntries = mCallLog.fetch(1, mNumber);
					break;
				case ENTRIES_MISSED:
					mEntries = mCallLog.fetch(2, mNumber);
					break;
				}
				mHander.sendEmptyMessage(MSG_SET_ENTRIES);
			}
		}.start();
	}
	
	/**
	 * Keeps the first entry for each number and type key, in the original order. For example, A
	 * incoming, A incoming, A outgoing becomes A incoming, A outgoing. The key is the number, "_"
	 * and the type.
	 */
	private CallsLogEntry[] handleEntries(CallsLogEntry[] entries) {
		ArrayList<String> types = new ArrayList<String>();
		ArrayList<CallsLogEntry> uniqueEntries = new ArrayList<CallsLogEntry>();
		for (int i = 0; i < entries.length; i++) {
android.util.Log.d("TEST", "bleh bleh "+entries[i].getNumber());
			if (!types.contains(entries[i].getNumber() + "_" + entries[i].getType())) {
				types.add(entries[i].getNumber() + "_" + entries[i].getType());
				uniqueEntries.add(mEntries[i]);
			}
		}
		
		CallsLogEntry[] result = new CallsLogEntry[uniqueEntries.size()];
		int i = 0;
		for (CallsLogEntry entry : uniqueEntries) {
			result[i] = entry;
			i++;
		}
		return result;
	}

	private void details(CallsLogEntry entry) {
		// Opens another instance of this activity limited to the entry's number.
		Intent intent = new Intent(this, CallsLogActivity.class);
		intent.putExtra(EXTRA_NUMBER, entry.getNumber());
		startActivity(intent);
	}
	
	private void view() {
		final String[] items = {
				getResources().getString(R.string.calllog_view_all), 
				getResources().getString(R.string.calllog_view_incoming), 
				getResources().getString(R.string.calllog_view_outgoing), 
				getResources().getString(R.string.calllog_view_missed)
		};
		
		// Maps the current filter to the dialog's checked row. -1 leaves no row checked.
		int selected = -1;
		switch (mViewType) {
		case ENTRIES_ALL:
			selected = 0;
			break;
		case ENTRIES_INCOMING:
			selected = 1;
			break;
		case ENTRIES_OUTGOING:
			selected = 2;
			break;
		case ENTRIES_MISSED:
			selected = 3;
			break;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.calllog_view);
		builder.setSingleChoiceItems(items, selected, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				switch (item) {
				case 0:
					setEntries(ENTRIES_ALL, false);
					break;
				case 1:
					setEntries(ENTRIES_INCOMING, false);
					break;
				case 2:
					setEntries(ENTRIES_OUTGOING, false);
					break;
				case 3:
					setEntries(ENTRIES_MISSED, false);
					break;
				}
				
				// showMessage is false, so the old list stays visible until the new fetch arrives.
				dialog.cancel();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	private void totalTime() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.calllog_total_duration)
		.setMessage(getTotalTime())
		.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	private void deleteEntry(CallsLogEntry entry) {
		mCallLog.remove(entry);
	}
	
	private void deleteAll() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.calllog_confimr_delete_all)
		.setCancelable(false)
		.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Removes only entries matching the current filter and mNumber, which is null in
				// the all-numbers view. The reload then refetches.
				removeCurrentEntries();
				reloadEntries(false);
			}
		})
		.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	private void removeCurrentEntries() {
		switch (mViewType) {
		case ENTRIES_ALL:
			mCallLog.remove(mNumber);
			break;
		case ENTRIES_INCOMING:
			mCallLog.remove(0, mNumber);
			break;
		case ENTRIES_OUTGOING:
			mCallLog.remove(1, mNumber);
			break;
		case ENTRIES_MISSED:
			mCallLog.remove(2, mNumber);
			break;
		}
	}
	
	private String getTotalTime() {
		// Adds up the durations of the entries on screen, which makes the total depend on the
		// current filter.
		long time = 0;
		if (mEntries != null) {
			for (CallsLogEntry entry : mEntries) {
				time += entry.getDuration();
			}
		}
		
		// Splits the total into hours, minutes and seconds. For example, 3725 gives h=1, leaving
		// 125, then m=2 and s=5, printed as "01:02:05". Totals of 100 hours or more print more
		// than two hour digits.
		int h   = (int)(time /3600);
		time = time -(h*3600);
		int m = (int)(time /60);
		time = time - (m*60);
		int s = (int)(time);
		
		return String.format("%02d:%02d:%02d", h,m,s);
	}
	
	private void reloadEntries(boolean showMessage) {
		// Stores the current filter before invalidating it, so setEntries fetches again with the
		// same type.
		int type = mViewType;
		mViewType = ENTRIES_INVALID;
		setEntries(type, showMessage);
	}
}
