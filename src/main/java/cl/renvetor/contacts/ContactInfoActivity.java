/*
 * Shows one contact's name, photo and phone list, and when started with ACTION_EDIT lets the user
 * edit its SIP URI and presence subscription. init reads the contact id extra and fetches the
 * contact. Without a valid contact it launches the repository's add-new screen, then adopts the
 * last added contact on success or finishes on cancel. The bottom bar picks the mode: the left
 * button opens the repository's view or edit screen, and the right button saves in edit mode or
 * opens the repository editor otherwise. onResume redraws from mContact each time, and the photo
 * may arrive later through ImageReadyCallback on the UI handler.
 */
package cl.renvetor.contacts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import cl.renvetor.R;
import cl.renvetor.VippieApplication;
import cl.renvetor.messages.ViewEnableController;
import cl.renvetor.util.IImageRepository;
import cl.renvetor.util.StringUtils;
import cl.renvetor.widget.BottomBar;
import cl.renvetor.widget.Button;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.ISipPresenceManager;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Uri;

import java.util.List;

public class ContactInfoActivity extends Activity implements BottomBar.BottomBarEventHandler {

	public static final String EXTRA_CONTACT_ID = "EXTRA_CONTACT_ID";
	public static final String EXTRA_CONTACT_SIP_URI = "EXTRA_CONTACT_SIP_URI";

	private static final int REQUEST_INSERT = 0;
	private static final int REQUEST_VIEW = 1;
	/**
	 * Request codes for startActivityForResult; only REQUEST_INSERT gets special handling in
	 * onActivityResult, and the others just trigger a reload on success.
	 */
	private static final int REQUEST_EDIT = 3;

	/**
	 * Set from the "from_calling_activity" extra; when true the bottom bar is hidden, so neither
	 * mode can be switched from here.
	 */
	private boolean fromCallingActivity = false;
	
	/**
	 * Created with the activity on the UI thread; ImageReadyCallback posts to it so photo updates
	 * reach mImage on that thread.
	 */
	private final Handler mHandler = new Handler();
	private final ImageReadyCallback mImageReadyCallback = new ImageReadyCallback();

	private static final int[] mBottomBarBbuttons = new int[] { R.id.btn_left, R.id.btn_right };

	private BottomBar mBottomBar;
	private Button mLeftButton;
	private Button mRightButton;

	private Contact mContact;
	private boolean mEditing;
	/**
	 * True only for an ACTION_EDIT start; then back in edit mode finishes the activity instead of
	 * returning to view mode.
	 */
	private boolean mStartedForEdit;

	private TextView mName;
	private EditText mEditSipUri;
	private TableLayout mEditView;

	private ListView mNumbersView;
	private ImageView mImage;
	private CheckBox mPresenceSubsription;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.contact_info);

		init();
		
		fromCallingActivity = getIntent().getBooleanExtra("from_calling_activity", false);
		if (fromCallingActivity) {
			mBottomBar.setVisibility(View.GONE);
		}
		
		// Replaces the listener that init installed with none, so tapping a number row here does
		// not reach defaultAction.
		mNumbersView.setOnItemClickListener(null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to the foreground, so changes made in the repository's view or edit
		// screens show up.
		loadContact();
	}
	
	@Override
	protected void onDestroy() {
		mImageReadyCallback.destroy();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// After a successful insert mContact becomes the repository's last added contact; a
		// cancelled insert finishes the activity, because there is no contact to show.
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_INSERT) {
				mContact = VippieApplication.getContactsRepository().getLastAddedContact();
			} 
			loadContact();
		} else {
			if (requestCode == REQUEST_INSERT) {
				finish();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		// The call key is swallowed, and back goes through cancel so edit mode can step back to
		// view mode instead of closing.
		if (keyCode == KeyEvent.KEYCODE_CALL) {
			// the call key is consumed without action
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			cancel();
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	@Override
	public void onSetupBottomBar(BottomBar bottomBar) {

		// The SIP URI extra takes priority; the contact's own URI is used only when parsing the
		// extra yields null.
		SipUri uri = SipUri.parse(getIntent().getStringExtra(EXTRA_CONTACT_SIP_URI));
		if (mContact != null && uri == null) {
			uri = mContact.getSipUri();
		}

		// The buttons are looked up here because setEditMode and setViewMode set their text, so
		// those methods must not run before this callback.
		mLeftButton = (Button) mBottomBar.findViewById(R.id.btn_left);
		mRightButton = (Button) mBottomBar.findViewById(R.id.btn_right);

		if (mStartedForEdit) {
			setEditMode(uri);
		} else {
			setViewMode();
		}
	}

	@Override
	public void bottomBarButtonPressed(Button button) {
		switch (button.getId()) {
		case R.id.btn_left:
			details();
			break;
		case R.id.btn_right:
			if (isEditing()) {
				save();
			} else {
				// In view mode the right button hands off to the repository's editor instead of
				// switching this activity into edit mode.
				Intent intent = VippieApplication.getContactsRepository().requestEdit(mContact);
				startActivity(intent);
			}
			break;
		}
	}

	@Override
	public int getBottomBarLayoutId() {
		return R.layout.bottom_bar_left_right;
	}

	@Override
	public int[] getBottomBarButtonsId() {
		return mBottomBarBbuttons;
	}

	private void init() {

		mStartedForEdit = false;
		if (getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_EDIT)) {
			mStartedForEdit = true;
		}
		
		// A default of -1 stands for a missing extra; any negative id skips the fetch and leaves
		// mContact null, which leads to the add-new flow below.
		final long contactId = getIntent().getLongExtra(EXTRA_CONTACT_ID, -1);
		if (contactId >= 0) {
			mContact = VippieApplication.getContactsRepository().fetch(contactId, true);
		}

		mImage = (ImageView) findViewById(R.id.contact_info_image);
		mName = (TextView) findViewById(R.id.contact_info_name);
		mNumbersView = (ListView) findViewById(R.id.contact_info_numbers);
		mEditView = (TableLayout) findViewById(R.id.contact_info_edit);
		mEditSipUri = (EditText) findViewById(R.id.contact_info_edit_sip_uri);
		mBottomBar = (BottomBar) findViewById(R.id.contact_info_bottom_bar);
		mPresenceSubsription = (CheckBox) findViewById(R.id.contact_info_presence_subscription);
		
		
		mBottomBar.setEventHandler(this);
		
		mNumbersView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index,
					long id) {
				// The row index maps straight into getPhones, the same list the adapter shows, so
				// index 2 dials the third phone.
				Uri number = mContact.getPhones().get(index).getUri();
				defaultAction(number);
			}
		});
		
		if (mContact != null && mContact.getId() >= 0) {
			// The presence checkbox is handed to ViewEnableController along with the SIP URI field
			// it monitors; the initial checked state comes from the presence manager for the
			// contact's SIP URI.
			final ViewEnableController ctrl = new ViewEnableController(mPresenceSubsription);
			ctrl.addMonitoredView(mEditSipUri);
			
			if (mContact != null) {
				SipUri uri = mContact.getSipUri();
				if (uri != null) {
					ISipPresenceManager presenceMgr = VippieApplication.getSipManager().getPresenceManager();
					boolean presenceSubscriptionEnabled = presenceMgr.isPresenceSubscriptionEnabled(uri);
					mPresenceSubsription.setChecked(presenceSubscriptionEnabled);
				}
			}
		} else {
			// No usable contact: start the add-new screen and wait for the REQUEST_INSERT result
			// in onActivityResult.
			Intent intent = VippieApplication.getContactsRepository().requestAddNew();
			startActivityForResult(intent, REQUEST_INSERT);
		}
	}

	private void defaultAction(Uri uri) {
		VippieApplication.handleNumber(this, uri, 0);
	}

	private void setEditMode(SipUri uri) {
		mNumbersView.setVisibility(View.GONE);
		mEditView.setVisibility(View.VISIBLE);
		// Shows an empty field when no URI is known, so saving unchanged removes the SIP URI.
		mEditSipUri.setText(uri != null ? uri.getUriString() : "");
		mLeftButton.setText(R.string.button_details);
		mRightButton.setText(R.string.button_save);
		mEditing = true;
	}

	private void setViewMode() {
		mEditView.setVisibility(View.GONE);
		mPresenceSubsription.setVisibility(View.GONE);
		mNumbersView.setVisibility(View.VISIBLE);
		mLeftButton.setText(R.string.button_details);
		mRightButton.setText(R.string.button_edit);
		mEditing = false;
	}

	private boolean isEditing() {
		return mEditing;
	}

	private void loadContact() {
		if (mContact != null) {
			mName.setText(mContact.getDisplayName());

			// The photo may come back null here; a later delivery can still arrive through
			// mImageReadyCallback and replace the image.
			Bitmap b = VippieApplication.getContactsRepository().getContactPhoto(mContact, mImageReadyCallback);
			if (b != null) {
				mImage.setImageBitmap(b);
			}
			mNumbersView.setAdapter(new NumbersListAdapter(this, mContact.getPhones()));
		}
	}

	private void details() {

		Intent intent;
		if (isEditing()) {
			intent = VippieApplication.getContactsRepository().requestEdit(mContact);
		} else {
			intent = VippieApplication.getContactsRepository().requestView(mContact);
		}
		// The request code follows the current mode; on RESULT_OK either code just reloads the
		// contact.
		startActivityForResult(intent, isEditing() ? REQUEST_EDIT : REQUEST_VIEW);
	}
	
	private void edit() {
		setEditMode(mContact.getSipUri());
	}

	private void save() {
		String uriString = mEditSipUri.getText().toString();
		// Blank or whitespace-only text removes the SIP URI; otherwise the parsed URI is set and
		// the checkbox state is stored as its presence subscription. Either way the contact is
		// saved and the activity closes.
		if (StringUtils.isNullOrEmptyWhenTrimmed(uriString)) {
			mContact.removeSipUri();
		} else {
			SipUri uri = SipUri.parse(uriString);
			mContact.setSipUri(uri);
			
			VippieApplication.getSipManager().getPresenceManager()
				.setPresenceSubscriptionEnabled(uri, mPresenceSubsription.isChecked());
		}
		VippieApplication.getContactsRepository().saveContact(mContact);
		finish();
	}

	private void cancel() {
		// Edit mode reached from an ACTION_EDIT start finishes; edit mode entered any other way
		// returns to view mode; view mode finishes.
		if (mEditing) {
			if (mStartedForEdit) {
				finish();
			} else {
				setViewMode();
			}
		} else {
			finish();
		}
	}

	/**
	 * Adapter over the contact's phone list; each row caches its three text views in a ViewHolder
	 * kept in the view tag.
	 */
	private static class NumbersListAdapter extends BaseAdapter {

		private List<Contact.Phone> mPhones;
		private LayoutInflater mLayoutInflater;
		private Context mContext;

		public NumbersListAdapter(Context context, List<Contact.Phone> phones) {
			mPhones = phones;
			mLayoutInflater = LayoutInflater.from(context);
			mContext = context;
		}

		@Override
		public int getCount() {
			return mPhones.size();
		}

		@Override
		public Object getItem(int position) {
			return mPhones.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position is used as the id, since phones have no id of their own here.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Contact.Phone phone = (Contact.Phone) getItem(position);
			ViewHolder holder;

			// A new row is inflated only when no recycled view is offered; recycled rows reuse the
			// holder from their tag and skip findViewById.
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.contact_info_number_row, null);
				holder = new ViewHolder();
				holder.type = (TextView) convertView.findViewById(R.id.contacts_info_numbers_type);
				holder.number = (TextView) convertView.findViewById(R.id.contacts_info_numbers_number);
				holder.info = (TextView) convertView.findViewById(R.id.contacts_info_additional_info);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.type.setText(getPhoneTypeResorce(phone.getType()));
			holder.number.setText(phone.getUri().getUriString());
			
			// type 1 is a SIP uri
			if (phone.getType() == 1) {
				// The cast relies on type-1 phones carrying a SipUri; their row shows whether a
				// presence subscription is enabled.
				String subsriptionInfo = preparePresenceSubscriptionStatus((SipUri)phone.getUri());
				holder.info.setText(subsriptionInfo);
				holder.info.setVisibility(View.VISIBLE);
			} else {
				// The info line must be hidden explicitly, because a recycled row may have shown
				// it for a SIP entry before.
				holder.info.setVisibility(View.GONE);
			}

			return convertView;
		}
		
		private String preparePresenceSubscriptionStatus(SipUri uri) {
			boolean subscriptionEnabled = VippieApplication.getSipManager().getPresenceManager()
					.isPresenceSubscriptionEnabled(uri);
			Resources res = mContext.getResources();
			// The enabled or disabled word is formatted into the status template, so each row
			// reads as one full sentence.
			String text = res.getString(R.string.contact_info_presence_subscription_status, 
					res.getString(subscriptionEnabled ? R.string.contact_info_presence_subscription_enabled :
						R.string.contact_info_presence_subscription_disabled));
			return text;
		}

		/**
		 * Maps type codes 1 to 4 to labels, such as 3 to the mobile label; any other value,
		 * including 0 or a negative, gets the "other" label.
		 */
		private int getPhoneTypeResorce(int type) {
			int resid;
			switch (type) {
			case 1:
				resid = R.string.phone_type_sip_uri;
				break;
			case 2:
				resid = R.string.phone_type_home;
				break;
			case 3:
				resid = R.string.phone_type_mobile;
				break;
			case 4:
				resid = R.string.phone_type_work;
				break;
			default:
				resid = R.string.phone_type_other;
				break;
			}
			return resid;
		}

		private class ViewHolder {
			TextView type;
			TextView number;
			public TextView info;
		}
	}
	
	/**
	 * The repository may call onImageReady off the UI thread, so the bitmap is stored and this
	 * runnable is posted to mHandler, where run sets it on mImage. Null bitmaps and callbacks
	 * after destroy are ignored; if two arrive before run executes, both runs show the latest.
	 */
	private class ImageReadyCallback implements IImageRepository.IImageRepositoryCallback<Long>, Runnable {

		private Bitmap mBitmap;
		private boolean mDestroyed;

		@Override
		public void onImageReady(Long id, Bitmap b) {
			if (!mDestroyed && b != null) {
				mBitmap = b;
				mHandler.post(this);
			}
		}
		
		public void destroy() {
			// Set in onDestroy so that photos arriving after the activity is gone are not posted
			// to its views.
			mDestroyed = true;
		}

		@Override
		public void run() {
			mImage.setImageBitmap(mBitmap);
		}
	}
}
