package cl.renvetor.contacts;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import cl.renvetor.R;

/**
 * Shows three tabs that all start PresenceSubscriptionsList; only the "type" extra tells them
 * apart: 1 is pending, 2 is allowed and 3 is denied.
 */
public class PresenceSubscriptions extends TabActivity
{
	/**
	 * Tab tags must be unique within one TabHost.
	 */
	private static final String TAB_SPEC_TAG_PENDING = "pending";
	private static final String TAB_SPEC_TAG_ALLOWED = "allowed";
	private static final String TAB_SPEC_TAG_DENIED = "denied";
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.presence_subscriptions);
		
		setTitle(R.string.presence_subscriptions);
		
		TabHost tabHost = getTabHost(); // The activity TabHost
		TabHost.TabSpec spec; // Reusable TabSpec for each tab
		Intent intent; // Reusable Intent for each tab
		
		String text;
		
		// Create an Intent to launch an Activity for the tab
		intent = new Intent().setClass(this, PresenceSubscriptionsList.class);
		// Each tab needs its own Intent, because this extra is the only difference between them.
		intent.putExtra("type", 1);

		// Initialize a TabSpec for each tab and add it to the TabHost
		text = getResources().getString(R.string.presence_subscriptions_pending);
		spec = tabHost.newTabSpec(TAB_SPEC_TAG_PENDING)
				.setIndicator(text, getResources()
						.getDrawable(R.drawable.ic_contact_pending))
				.setContent(intent);
		
		tabHost.addTab(spec);

		// Do the same for the other tabs
		intent = new Intent().setClass(this, PresenceSubscriptionsList.class);
		intent.putExtra("type", 2);
		
		text = getResources().getString(R.string.presence_subscriptions_allowed);
		spec = tabHost.newTabSpec(TAB_SPEC_TAG_ALLOWED)
				.setIndicator(text,
							getResources().getDrawable(
									R.drawable.ic_contact_allowed))
									.setContent(intent);
		
		tabHost.addTab(spec);

		intent = new Intent().setClass(this, PresenceSubscriptionsList.class);
		intent.putExtra("type", 3);
		
		text = getResources().getString(R.string.presence_subscriptions_denied);
		spec = tabHost.newTabSpec(TAB_SPEC_TAG_DENIED)
				.setIndicator(text,
							getResources().getDrawable(
									R.drawable.ic_contact_denied))
									.setContent(intent);
		tabHost.addTab(spec);

		// Opens on the pending tab, which is the first one added.
		tabHost.setCurrentTab(0);
	}

}
