/*
 * Hosts the main screen as five tabs (recent calls, contacts, dialpad, favorites, settings), each
 * running its own activity, and opens on the dialpad. It also draws a missed-call badge on the
 * first tab. Other code raises a static counter through addMissedCallCount and sends a
 * "MISSED_CALL" broadcast. The receiver, registered only between onResume and onStop, then redraws
 * the badge with the current count. The tab host, counter and badge view are static, so the badge
 * methods act on whichever instance last ran onCreate, and calling them before that throws because
 * mTabHost is still null.
 */
package cl.renvetor;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import cl.renvetor.callslog.CallsLogActivity;
import cl.renvetor.contacts.ContactsActivity;
import cl.renvetor.dialer.DialerActivity;
import cl.renvetor.settings.SettingsActivity;

import com.jalvatra.util.Log;

/**
 * TabActivity which contains other activities with different tabs.
 */
public class DialerTabsActivity extends TabActivity implements TabHost.OnTabChangeListener {	
	
	public static final String OFFLINE_MODE = "OFFLINE_MODE";

	public Context mContext;

	private static final String TAB_MESSAGES = "TAB_MESSAGES";
	private final static String TAB_DIALPAD = "TAB_DIALPAD";
	private final static String TAB_FAVORITES = "TAB_FAVORITES";
	private final static String TAB_DOTS = "TAB_DOTS";
	private final static String TAB_CALLSLOG = "TAB_CALLSLOG";
	private final static String TAB_MORE = "TAB_MORE";

	public static TabHost mTabHost;
    private AlertDialog mWelcomeDialog;
    private SharedPreferences mLocalSettings;
	/**
	 * Volatile because it is raised from outside this activity and read when the badge is drawn
	 * and in onResume.
	 */
	private static volatile int mMissedCallCounter = 0;
	private BroadcastReceiver mMissedCallReceiver;
	/**
	 * The badge view currently attached to the first tab; kept so it can be removed before a new
	 * one is added.
	 */
	private static ImageView mNotification;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		Log.d("$$$ onCreate");

		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_tabs);
		
		VippieApplication.setApplicationRunning(true);

		mContext = this;

		mTabHost = getTabHost();
		mTabHost.setFadingEdgeLength(0);
		mTabHost.setOnTabChangedListener(this);
		mTabHost.getTabWidget().setFadingEdgeLength(0);

		setupTabVisuals();
		// Created here but registered only in onResume, so it must exist before the first resume.
		mMissedCallReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				android.util.Log.d("TEST", "Received broadcast");
				addMissedCallNotification();
			}
		};
		// Welcome-dialog preferences live in the "DIALOGS" file; a missing SHOW_WELCOME key counts
		// as true.
		mLocalSettings = getSharedPreferences("DIALOGS", 0);
		showWelcomeDialog();
	}
	
	private void showWelcomeDialog() {
        if(mLocalSettings.getBoolean("SHOW_WELCOME", true)) {
            mWelcomeDialog = new AlertDialog.Builder(this).setMessage(getText(R.string.welcome_dialog).toString()).setPositiveButton(R.string.welcome_hide, new DialogInterface.OnClickListener() {
                
                public void onClick(DialogInterface dialog, int which) {
                    // Only the hide button stores false; the accept button just closes the dialog,
                    // so it shows again on the next onCreate.
                    mLocalSettings.edit().putBoolean("SHOW_WELCOME", false).commit();

                }
            }).setNegativeButton(R.string.welcome_accept, new DialogInterface.OnClickListener() {
                
                public void onClick(DialogInterface dialog, int which) {
                }
            }).create();
            mWelcomeDialog.show();
        }
	}
	
	
    @Override
    protected void onStop() {
        // Pairs with the registration in onResume, so each stop/resume cycle registers the
        // receiver exactly once.
        unregisterReceiver(mMissedCallReceiver);
        android.util.Log.d("TEST", "UNRegistered broadcast receiver");
        super.onStop();
        // Dismissing here keeps the dialog from staying attached to a stopped activity.
        if(mWelcomeDialog != null) {
            mWelcomeDialog.dismiss();
        }
    }

    @Override
    protected void onResume() {
        // Restores the badge for calls missed while the receiver was unregistered.
        if(mMissedCallCounter > 0) {
            showMissedCalssNotification(Integer.toString(mMissedCallCounter));
        }
        registerReceiver(mMissedCallReceiver, new IntentFilter("MISSED_CALL"));
        android.util.Log.d("TEST", "Registered broadcast receiver");
        super.onResume();
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	private void extractDataFromStartIntent(Intent rcvIntent, Intent newIntent) {

		String action = rcvIntent.getAction();
		Uri data = rcvIntent.getData();

		// Copies the action and data only when present, leaving the target intent's own values
		// otherwise.
		if (action != null) {
			newIntent.setAction(action);
		}

		if (data != null) {
			newIntent.setData(data);
		}
	}

	@Override
	public void onTabChanged(String tabId) {
		
		Log.v("Tab changed to: " + tabId);
		
        final InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        View v = mTabHost.getCurrentView();
        // HIDE_IMPLICIT_ONLY closes the keyboard only if the user did not open it explicitly,
        // using the new tab's window token.
        imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);

	}
	
	private void setupTabVisuals() {

		Intent dialpadTabIntent = new Intent(this, DialerActivity.class);
		dialpadTabIntent.setAction("ACTION_NO_SPLASH");		
		Intent cotactsTabIntent = new Intent(this, ContactsActivity.class);
		Intent favoritesTabIntent = new Intent(this, ContactsActivity.class);
	    // The favorites tab reuses ContactsActivity; the extra value 3 selects which contact
	    // number types it shows.
	    favoritesTabIntent.putExtra("contact_number_types_filter", 3);

		mTabHost.addTab(createTab(new Intent(this, CallsLogActivity.class), TAB_CALLSLOG, R.drawable.tab_history, R.string.dialpad_tab_recent));
		mTabHost.addTab(createTab(cotactsTabIntent, TAB_MESSAGES, R.drawable.tab_profile, R.string.dialpad_tab_contacts));
		mTabHost.addTab(createTab(dialpadTabIntent, TAB_DIALPAD, R.drawable.tab_dialpad, R.string.dialpad_tab_keypad));
		mTabHost.addTab(createTab(favoritesTabIntent, TAB_FAVORITES, R.drawable.tab_favorites, R.string.dialpad_tab_favorites));
		mTabHost.addTab(createTab(new Intent(this, SettingsActivity.class), TAB_MORE, R.drawable.tab_dots, R.string.dialpad_tab_more));
		
		// Index 2 is the dialpad, the third tab added above.
		mTabHost.setCurrentTab(2);
	}
	
	public static void addMissedCallNotification() {
		showMissedCalssNotification(Integer.toString(mMissedCallCounter));
	}
	public static void addMissedCallCount() {
		mMissedCallCounter++;
	}
    /**
     * Badge size follows the screen density: at density 2.0 the text size becomes (int)(12 * 2.0)
     * = 24 px.
     */
    @SuppressWarnings("deprecation")
	public static void showMissedCalssNotification(String notificationText) {
    	Bitmap notificationBitmap = BitmapFactory.decodeResource(VippieApplication.getContext().getResources(), R.drawable.tab_history_notification);
    	// A mutable copy is needed because a Canvas can only draw into a mutable bitmap.
    	Bitmap bm = notificationBitmap.copy(Bitmap.Config.ARGB_8888, true);
    	
		Canvas nCanvas  = new Canvas(bm);
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		
	    float scale = VippieApplication.getContext().getResources().getDisplayMetrics().density;
		p.setColor(VippieApplication.getContext().getResources().getColor(R.color.white));
		p.setTextSize((int) (12 * scale));
		
		p.setShadowLayer(1, 0.0f, 1.0f, Color.DKGRAY);
		
		Rect bounds = new Rect();
		p.getTextBounds(notificationText, 0, notificationText.length(), bounds);
		// y is the text baseline, so adding the text height centres it vertically; for a 40x40
		// bitmap and 14x18 text bounds, x = (40-14)/2 = 13 and y = (40+18)/2 = 29.
		int x = (bm.getWidth() - bounds.width()) / 2;
		int y = (bm.getHeight() + bounds.height()) / 2;
		
		nCanvas.drawText(notificationText, x, y, p);
		
        // Child 0 is the recent-calls tab, the first one added in setupTabVisuals, and its
        // inflated tab layout must be a RelativeLayout for this cast to succeed.
        RelativeLayout tabLayout = (RelativeLayout) mTabHost.getTabWidget().getChildAt(0);
        // Removing the old badge first keeps only one badge on the tab after repeated calls.
        if (mNotification != null && mNotification.getParent() != null) {
            tabLayout.removeView(mNotification);
        }
    	mNotification = new ImageView(VippieApplication.getContext());
		mNotification.setImageBitmap(bm);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.setMargins(0, 2, 3, 0);
        
        mNotification.setLayoutParams(lp);
        tabLayout.addView(mNotification);
    }
	
	public static void removeMissedCallsNotification() {
        RelativeLayout tabLayout = (RelativeLayout) mTabHost.getTabWidget().getChildAt(0);
        tabLayout.removeView(mNotification);
		// Resetting the count means onResume will not redraw the badge.
		mMissedCallCounter = 0;
	}

	private TabHost.TabSpec createTab(final Intent intent, final String tag, final int drawable, int text) {
		
		// Inflated with no parent, so the tab's indicator view gets its layout params from the tab
		// widget when it is attached.
		final View view = LayoutInflater.from(getTabHost().getContext()).inflate(R.layout.tab, null);
		final TextView textV = (TextView) view.findViewById(R.id.tab_text);
		final ImageView image = (ImageView) view.findViewById(R.id.tab_icon);
		image.setImageResource(drawable);
		textV.setText(getString(text));

		return mTabHost.newTabSpec(tag).setIndicator(view).setContent(intent);
	}

	/**
	 * Same as the resource-based overload but sets the icon from an in-memory bitmap.
	 */
	private TabHost.TabSpec createTab(final Intent intent, final String tag, final Bitmap drawable, int text) {
		
		final View view = LayoutInflater.from(getTabHost().getContext()).inflate(R.layout.tab, null);
		final TextView textV = (TextView) view.findViewById(R.id.tab_text);
		final ImageView image = (ImageView) view.findViewById(R.id.tab_icon);
		image.setImageBitmap(drawable);
		textV.setText(getString(text));

		return mTabHost.newTabSpec(tag).setIndicator(view).setContent(intent);
	}
	// hides the default tab title text
	private void setGraphicOnTabCenter(View v) {

		final View textV = v.findViewById(android.R.id.title);

		// Only hides the view when one with that id exists and is a TextView.
		if (textV != null && textV instanceof TextView) {
			textV.setVisibility(View.GONE);
		}
	}

	private void updateDrawables(String selectedTabId) {
		
		TabWidget tw = getTabWidget();

		for (int i = 0; i < tw.getChildCount(); ++i) {
			// Paints every tab background black, whichever tab is selected.
			tw.getChildAt(i).setBackgroundResource(R.color.black);
		}
		
		mTabHost.getCurrentTab();
	}
}
