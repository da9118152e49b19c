package cl.renvetor.dialer.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import cl.renvetor.R;
import cl.renvetor.dialer.widget.buttons.CallingMenuItem;

import com.jalvatra.sip.ISipCall;
import com.jalvatra.util.Log;

import java.util.ArrayList;

/**
 * Builds the in-call menu as one or more TableLayout screens of CallingMenuItem buttons. The grid
 * sizes depend on the device screen size class. The item list is rebuilt each time getMenuContent
 * runs with a confirmed call.
 */
public class CallingMenuContentFactory {
	private CallingMenuSettings mCallingMenuSettings;
	private CallingMenu.CallingMenuItemsListener mListener;
	private Context mContext;

	private ArrayList<CallingMenuItem> mMenuItemsList = null;
	private int mMenuScreensCount;

	public CallingMenuContentFactory(Context context) {
		mContext = context;
		mMenuScreensCount = 0;
		mMenuItemsList = null;
		setMenuParams();
	}

	private void setMenuParams() {
		Configuration config = mContext.getResources().getConfiguration();
		// Only the size bits of screenLayout are kept. Any value outside the four known classes,
		// such as an undefined size, falls back to NORMAL.
		int mScreenSize = (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
		switch (mScreenSize) {
		case Configuration.SCREENLAYOUT_SIZE_SMALL:
			setCallingMenuSettings(CallingMenuSettings.SMALL);
			break;
		case Configuration.SCREENLAYOUT_SIZE_NORMAL:
			setCallingMenuSettings(CallingMenuSettings.NORMAL);
			break;
		case Configuration.SCREENLAYOUT_SIZE_LARGE:
			setCallingMenuSettings(CallingMenuSettings.LARGE);
			break;
		case Configuration.SCREENLAYOUT_SIZE_XLARGE:
			setCallingMenuSettings(CallingMenuSettings.XLARGE);
			break;
		default:
			setCallingMenuSettings(CallingMenuSettings.NORMAL);
		}

		Log.d("CallingMenuContentFactory: detected screen size: " + getCallingMenuSettings().getName());
	}

	public void setMenuItemsListener(CallingMenu.CallingMenuItemsListener listener) {
		this.mListener = listener;
	}

	
	/**
	 * This function updates all menu items bacground images and text accordingly to mics,speackers,hold,recording,current call state etc. 
	 * 
	 * @param callsList Instance of CallsList that holds checkbox information.
	 * @param activeCall Instance of currently active call.
	 */
	private void updateMenuItems(CallsList callsList, ISipCall activeCall) {
		// Without an active call, or before a confirmed call has built the list, labels are left
		// as they are.
		if (activeCall == null || mMenuItemsList == null)
			return;

		AudioManager am = ((AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE));

		// Update all MenuButton images and text so they display correct state of
		// this button(ex. mute and unmute etc.)
		for (CallingMenuItem item : mMenuItemsList) {
			// Button ids must match the ids used by initMenuItemsList and handleMenuItemClick,
			// because a click is routed only by this id.
			switch (item.getButtonId()) {
			case 0:

				// The label shows the action a tap will perform, so a muted microphone offers
				// "unmute".
				if (am.isMicrophoneMute()) {
					item.setText(R.string.menu_unmute);
					item.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.call_menu_unmute, 0, 0);
				} else {
					item.setText(R.string.menu_mute);
					item.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.call_menu_mute, 0, 0);
				}
				break;

			case 1:
				if (activeCall.isLocalHeld()) {
					item.setText(R.string.menu_unhold);
					item.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.call_menu_unhold, 0, 0);
				} else {
					item.setText(R.string.menu_hold);
					item.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.call_menu_hold, 0, 0);
				}
				break;

			case 2:
				if (am.isSpeakerphoneOn()) {
					item.setText(R.string.menu_speaker_off);
					item.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.call_menu_speaker_off, 0, 0);
				} else {
					item.setText(R.string.menu_speaker_on);
					item.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.call_menu_speaker_on, 0, 0);
				}
				break;

			case 3:
				item.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.call_menu_add_call, 0, 0);
				item.setText(R.string.menu_addcall);
				break;

			case 4:
				item.setText(R.string.menu_keypad);
				item.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.call_menu_dialpad, 0, 0);
				break;

			case 5:
				if (activeCall.isVideoActive()) {
					item.setText(R.string.menu_video_stop);
					item.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.call_menu_video_stop, 0, 0);
				} else {				
					item.setText(R.string.menu_video_start);
					item.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.call_menu_video_start, 0, 0);
				}
				break;

			case 6:
				if (activeCall.isConferenceCall()) {
					item.setText(R.string.menu_split);
					item.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.call_menu_split, 0, 0);
				} else {
					item.setText(R.string.menu_merge);
					item.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.call_menu_merge, 0, 0);
				}
				break;

			case 7:
				item.setText(R.string.menu_transfer);
				item.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.call_menu_transfer, 0, 0);
				break;
			case 8:
		           
				if (activeCall.isRecording()) {
                    item.setText(R.string.menu_record_pause);
                    item.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.call_menu_pause_record, 0, 0);
                } else {
                    item.setText(R.string.menu_record);
                    item.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.call_menu_rec, 0, 0);
                }
				break;
				
			case 9:
				item.setText(R.string.menu_message);
	            item.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.call_menu_message, 0, 0);
				break;

			case 10:
				break;
			}

		}

	}

	/**
	 * This function initializes menu items list and sets each menuItem OnClick listener.
	 * 
	 * @param callsList Instance of CallsList that holds checkbox information.
	 * @param activeCall Instance of currently active call.
	 */
	private void initMenuItemsList(CallsList callsList, ISipCall activeCall) {
		// A null call, or one not yet confirmed, leaves mMenuItemsList exactly as it was, which
		// may be null or the previous set of items.
		if (activeCall == null)
			return;

		if (activeCall.isConfirmed()) {

			// Items are recreated on every rebuild, so the set of buttons always reflects the
			// current call count and conference state.
			if (mMenuItemsList == null) {
				mMenuItemsList = new ArrayList<CallingMenuItem>();
			} else {
				mMenuItemsList.clear();
			}

			
			CallingMenuItem item = new CallingMenuItem(mContext);
			item.setButtonId(0);
			mMenuItemsList.add(item);

			item = new CallingMenuItem(mContext);
			item.setButtonId(1);
			mMenuItemsList.add(item);

			item = new CallingMenuItem(mContext);
			item.setButtonId(2);
			mMenuItemsList.add(item);

			// offer adding a call only while fewer than 4 calls are listed
			if (callsList.getCallsCount() < 4) {
				item = new CallingMenuItem(mContext);
				item.setButtonId(3);
				mMenuItemsList.add(item);
			}

			item = new CallingMenuItem(mContext);
			item.setButtonId(4);
			mMenuItemsList.add(item);

			// Merge or split is offered for a conference, or when at least two confirmed calls
			// could be merged.
			if ((activeCall.isConferenceCall()) || callsList.getConfirmedCallsCount() >= 2) {
				item = new CallingMenuItem(mContext);
				item.setButtonId(6);
				mMenuItemsList.add(item);
			}

			item = new CallingMenuItem(mContext);
			item.setButtonId(7);
			mMenuItemsList.add(item);
						
			item = new CallingMenuItem(mContext);
			item.setButtonId(8);
			mMenuItemsList.add(item);
			
			android.util.Log.d("TEST", Integer.toString(mMenuItemsList.size()));
			
			// Sending a message is offered only for a non-conference call.
			if (!activeCall.isConferenceCall()) {
				item = new CallingMenuItem(mContext);
				item.setButtonId(9);
				mMenuItemsList.add(item);
			}
			
			// Each listener reads the id from the clicked view, so list order and position do not
			// affect routing.
			for (int i = 0; i < mMenuItemsList.size(); i++) {
				(mMenuItemsList.get(i)).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						CallingMenuItem menuButton = (CallingMenuItem) view;
						handleMenuItemClick(menuButton.getButtonId());
					}
				});

				// Setting borders to call_menu_item
				mMenuItemsList.get(i).setBackgroundResource(R.drawable.calling_menu_item_borders);

			}

		}
	}

	/**
	 * Listener invoked on click on any menuItem button
	 * @param buttonId int indicator of the specific menu button.
	 */	
	private void handleMenuItemClick(int buttonId) {		
		if (mListener != null) {
			switch (buttonId) {
			case 0:
				mListener.onMuteToggle();
				break;
			case 1:
				mListener.onHoldToggle();
				break;
			case 2:
				mListener.onSpeakerToggle();
				break;
			case 3:
				mListener.onAddCall();
				break;
			case 4:
				mListener.onKeyPadShow();
				break;
			case 5:
				mListener.onVideoToggle();
				break;
			case 6:
				mListener.onConferenceToggle();
				break;
			case 7:
				mListener.onBlindTransferCall();
				break;
			case 8:
				mListener.onRecordToggle();
				break;
            case 9:
                mListener.onSendMessage();
                break;

			case 10:
				mListener.onAttendedTransferCall();
				break;
			}
		}
	}


	/**
	 * Returns number of menu screens
	 * @return int Number of menu screens.
	 */		
	public int getMenuScreensCount() {
		// This value is only meaningful after getMenuContent has run. Until then it is 0.
		return mMenuScreensCount;
	}

	/**
	 * Clears MenuItemsList. 
	 */
	public void destroy() {
		mContext = null;
		if (mMenuItemsList != null) {
			mMenuItemsList.clear();
			mMenuItemsList = null;
		}
		mListener = null;
	}

	/**
	 * Returns LinearLayout that hold screen(s) with Calling Menu buttons.
	 * Add this screens to calling menu flipper to popup them into menu
	 * @param callsList Instance of CallsList that holds checkbox information.
	 * @param activeCall Instance of currently active call.
	 * @return LinearLayout
	 */
	public LinearLayout getMenuContent(CallsList callsList, ISipCall activeCall) {
		// Order matters: updateMenuItems only styles the items that initMenuItemsList has just
		// built.
		initMenuItemsList(callsList, activeCall);
		updateMenuItems(callsList, activeCall);

		// Returns null when no confirmed call has ever built the item list.
		if (mMenuItemsList == null)
			return null;

		TableLayout[] mMenuScreens; 
		TableRow[] mMenuRows; 

		CallingMenuSettings.Params params = getCallingMenuSettings().getParams();

		LinearLayout menuFlipperScreensHolder = new LinearLayout(mContext);
		menuFlipperScreensHolder.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		menuFlipperScreensHolder.setGravity(Gravity.CENTER);

		// calculates number of menu screens
		mMenuScreensCount = mMenuItemsList.size() / params.mMenuItemsPerScreen;

		// Ceiling division. For example, 8 items at 6 per screen give 8/6 = 1, with remainder 2,
		// so there are 2 screens.
		if (mMenuItemsList.size() % params.mMenuItemsPerScreen != 0) {
			mMenuScreensCount++;
		}

		mMenuScreens = new TableLayout[mMenuScreensCount]; 

		// Create as many screens as we need
		for (int i = 0; i < mMenuScreens.length; i++) {
			mMenuScreens[i] = new TableLayout(mContext);
			mMenuScreens[i].setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			float mDensity = mContext.getResources().getDisplayMetrics().density;
			// 20 dp is converted to pixels. At density 2.0 this is 40 px of horizontal padding.
			int padding = (int) (20 * mDensity);
			mMenuScreens[i].setPadding(padding, 0, padding, 0);
		}

		// Rows per screen times the number of screens. For NORMAL with 8 items: 6/3 = 2 rows per
		// screen × 2 screens = 4 rows, and the last row stays empty. This requires items per
		// screen to be a multiple of items per row.
		int mRowsAllScreens = (params.mMenuItemsPerScreen / params.mNumberOfItemsInRow) * mMenuScreensCount;

		// Create all rows for all screens
		mMenuRows = new TableRow[mRowsAllScreens];

		for (int i = 0; i < mMenuRows.length; i++) {
			mMenuRows[i] = new TableRow(mContext);
			mMenuRows[i].setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}

		// Starts at -1 so that the first item, at i = 0, moves it to row 0.
		int menuRowIterator = -1;
		// Set items to rows
		for (int i = 0; i < mMenuItemsList.size(); i++) {
			if (i % params.mNumberOfItemsInRow == 0) {
				menuRowIterator++;
			}

			// A view that still has a parent makes addView throw. This can happen when the list
			// was kept from an earlier call because the current call was not confirmed.
			ViewParent checkParentIsNull = (mMenuItemsList.get(i).getParent());

			if (checkParentIsNull != null) {
				(((ViewGroup) (mMenuItemsList.get(i).getParent()))).removeView(mMenuItemsList.get(i));
			}

			(mMenuRows[menuRowIterator]).addView(mMenuItemsList.get(i));
		}

		int menuScreenIterator = -1;
		// Set rows to menu screens
		for (int i = 0; i < mMenuRows.length; i++) {
			// Uses the same rows-per-screen figure as the row count above, so each screen receives
			// exactly its share of rows.
			if (i % (params.mMenuItemsPerScreen / params.mNumberOfItemsInRow) == 0) {
				menuScreenIterator++;
			}
			(mMenuScreens[menuScreenIterator]).addView(mMenuRows[i]);
		}

		// Set all menu screen to menu screens holder View
		for (TableLayout menuItem : mMenuScreens) {
			menuFlipperScreensHolder.addView(menuItem);
		}

		return menuFlipperScreensHolder;
	}


	public CallingMenuSettings getCallingMenuSettings() {
		return mCallingMenuSettings;
	}

	public void setCallingMenuSettings(CallingMenuSettings callingMenuSettings) {
		this.mCallingMenuSettings = callingMenuSettings;
	}

	/**
	 * Helper class that contains menu size settings for different screen sizes
	 *
	 */
	private enum CallingMenuSettings {
		/**
		 * Params take items per screen, then items per row. Both must be non-zero, because
		 * getMenuContent divides by them.
		 */
		SMALL{

			@Override
			Params getParams() {
				return new Params(3,3);
			}

			@Override
			String getName() {
				return "SMALL";
			}
		},
		NORMAL{

			@Override
			Params getParams() {
				return new Params(6,3);
			}

			@Override
			String getName() {
				return "NORMAL";
			}
		},
		LARGE{

			@Override
			Params getParams() {
				return new Params(6,3);
			}

			@Override
			String getName() {
				return "LARGE";
			}
		},
		XLARGE{

			@Override
			Params getParams() {
				return new Params(12,4);
			}

			@Override
			String getName() {
				return "XLARGE";
			}
		};

		/**
		 * Class that holds menu size settings for each specific screen size
		 */
		public class Params {
			public int mMenuItemsPerScreen;
			public int mNumberOfItemsInRow;
			
			/**
			* @param menuItemsPerScreen Number of items that each
			* menu screen should hold
			* @param numberOfItemsInARow Number of items that must
			* fit in one row on each tableRow
			*/			
			public Params(int menuItemsPerScreen, int numberOfItemsInARow){
				this.mMenuItemsPerScreen=menuItemsPerScreen;
				this.mNumberOfItemsInRow=numberOfItemsInARow;
			}			
		}
		
		/**
		 * Returns the name of this screen size setting
		 */
		abstract String getName();

		/**
		 * Getter method that returns determined amount of menu settings for calling device
		 */
		abstract Params getParams();
		
	}

}
