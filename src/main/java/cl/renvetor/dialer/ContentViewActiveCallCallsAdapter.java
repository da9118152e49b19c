/*
 * Lists every call except the active one for the call screen, using one of two row renderers
 * chosen per call. Plain calls get a row with an avatar and a name. Conference calls get a row
 * holding a nested list whose adapter draws each member with the plain-call renderer. setEntries
 * supplies the calls and the active call, which getItem then skips. Avatars come from a shared
 * holder that requests missing bitmaps from the avatar retriever, and the holder refreshes the
 * whole list when a bitmap arrives.
 */
package cl.renvetor.dialer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cl.renvetor.R;
import cl.renvetor.contacts.ContactAvatarHolder;
import cl.renvetor.contacts.ContactAvatarRetriever;
import cl.renvetor.contacts.ContactsRepositoryImpl;
import cl.renvetor.widget.LinearListView;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.ConferenceCall;
import com.jalvatra.sip.ISipAudioManager;
import com.jalvatra.sip.ISipCall;
import com.jalvatra.sip.ISipCallsManager;

public class ContentViewActiveCallCallsAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private ISipCallsManager mCallsManager;
	private ISipAudioManager mAudioManager;
	private ContactAvatarRetriever mAvatarRetriever;
	private Activity mActivity;
	private Handler mHandler;
	private ISipCall mActiveCall;
 	private ISipCall[] mCalls;
 	
	/**
	 * One avatar cache for all rows, including conference members, keyed by the number string
	 * built in updateAvatar.
	 */
	private final CallsContactAvatarHolder mAvatarHolder = new CallsContactAvatarHolder();
	
	private final ICallViewHandler mSipCallHandler = new SipCallViewHandler();
	private final ICallViewHandler mConferenceCallHandler = new ConferenceCallViewHandler();
	
	public ContentViewActiveCallCallsAdapter(Context context,
			ISipCallsManager callsManager, ISipAudioManager audioManager,
			ContactAvatarRetriever avatarRetriever, Activity activity, Handler handler) {
		mInflater = LayoutInflater.from(context);
		mCallsManager = callsManager;
		mAudioManager = audioManager;
		mAvatarRetriever = avatarRetriever;
		mActivity = activity;
		mHandler = handler;
	}
	
	public void setEntries(ISipCall calls[], ISipCall activeCall) {
		mCalls = calls;
		mActiveCall = activeCall;
	}
	
	@Override
	public int getCount() {
		// The active call is shown elsewhere and is not listed, so the count is one less than the
		// array length; a null or empty array gives zero.
		return mCalls == null || mCalls.length == 0 ? 0 : mCalls.length - 1; 
	}

	@Override
	public Object getItem(int position) {
		// skip the active call, which is not listed
		for (int i = 0; i <= position && i < mCalls.length; i++) {
			if (mCalls[i] == mActiveCall) {
				position++;
				break;
			}
		}
		
		return mCalls[position];
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		// The two types keep recycling per layout: type 1 for conference rows and type 0 for plain
		// calls. As a result, a handler never receives a convertView whose tag holds the other
		// handler's ViewHolder.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return ((ISipCall) getItem(position)).isConferenceCall() ? 1 : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ISipCall call = (ISipCall) getItem(position);
		
		ICallViewHandler handler = getCallViewHandler(call);
		return handler.getView(call, position, convertView, parent);
	}
	
	private ICallViewHandler getCallViewHandler(ISipCall call) {
		if (call.isConferenceCall()) {
			return mConferenceCallHandler;
		} else {
			return mSipCallHandler;
		}
	}
	
	private class CallsContactAvatarHolder extends ContactAvatarHolder {
		@Override
		public synchronized void onAvatar(String number, Bitmap bitmap) {
			super.onAvatar(number, bitmap);

			// Redraws the list so that rows still showing the placeholder pick up the newly cached
			// bitmap.
			notifyDataSetChanged();
		}
		
		@Override
		protected void onBitmapRequest(String number) {
			super.onBitmapRequest(number);
		
			// The holder passes itself as the callback, so the loaded bitmap comes back through
			// onAvatar.
			mAvatarRetriever.loadAvatar(number, null, this, mActivity, mHandler);
		}
	}
	
	private class SipCallViewHandler implements ICallViewHandler {

		public SipCallViewHandler() {
		}

		@Override
		public View getView(ISipCall call, int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.new_calling_top_calls_sip_call_entry, null);
				
				holder = new ViewHolder();
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			updateView(call, convertView, holder);
		
			return convertView;
		}
		
		private void updateView(ISipCall call, View view, ViewHolder holder) {
			updateAvatar(call, view, holder);
			updateCallUri(call, view, holder);
		}

		private void updateCallUri(ISipCall call, View view, ViewHolder holder) {
			// Views are looked up once per inflated row and then kept in the holder.
			if (holder.callUri == null) {
				holder.callUri = (TextView) view.findViewById(R.id.call_uri);
			}
			
			String name = getName(call);
			if (name != null) {
				holder.callUri.setText(name);
			} else {
				holder.callUri.setText("");
			}
		}

		private void updateAvatar(ISipCall call, View view, ViewHolder holder) {
			if (holder.callAvatar == null) {
				holder.callAvatar = (ImageView) view.findViewById(R.id.call_avatar);
			}
			// Reset to the placeholder first so a recycled row never keeps the previous call's
			// picture while this call's picture is missing.
			holder.callAvatar.setImageResource(R.drawable.calling_unknown_image);
			
			// The avatar key is the URI display name, falling back to the user part; getName looks
			// contacts up by the user part instead.
			String number = call.getUri().getDisplayName();
			if (number == null) {
				number = call.getUri().getUser();
			}

			Bitmap bitmap = mAvatarHolder.getAvatar(number);
			if (bitmap != null) {
				holder.callAvatar.setImageBitmap(bitmap);
			}
		}

		private class ViewHolder {
			public TextView callUri;
			public ImageView callAvatar;
		}

	}
	
	/**
	 * Returns the first of these that is available: the stored contact's display name (only for a
	 * contact with a non-negative id), the URI display name, the URI user part, or an empty
	 * string.
	 */
	private String getName(ISipCall call) {
		String name = null;
		String number = call.getUri().getUser();
		Contact contact = ContactsRepositoryImpl.getInstance().fetch(number, true);
		if (contact != null && contact.getId() >= 0) {
			name = contact.getDisplayName();
		}

		if (name == null) {
			name = call.getUri().getDisplayName();
		}

		if (name == null) {
			name = call.getUri().getUser();
		}
		
		if (name == null) {
			 name = "";
		}
		
		return name;
	}
	
	class ConferenceCallViewHandler implements ICallViewHandler {

		@Override
		public View getView(ISipCall call, int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.new_calling_top_calls_conference_call_entry, null);
				
				holder = new ViewHolder();
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			updateView((ConferenceCall) call, convertView, holder);
		
			return convertView;
		}
		
		private void updateView(ConferenceCall conferenceCall, View view, ViewHolder holder) {
			// The nested list and its adapter are created once per inflated row and reused; only
			// the conference call changes when the row is rebound.
			if (holder.list == null) {
				holder.list = (LinearListView) view.findViewById(R.id.conference_calls_list);
				holder.adapter = new ConferenceCallAdapter();
				holder.list.setAdapter(holder.adapter);
			}
			
			holder.adapter.setConferenceCall(conferenceCall);
			// Needed because the same adapter instance may now point to a different conference
			// call.
			holder.adapter.notifyDataSetChanged();
		}

		private class ViewHolder {
			public LinearListView list;
			public ConferenceCallAdapter adapter;
		}
		
		private class ConferenceCallAdapter extends BaseAdapter {

			private ConferenceCall mCall;
			
			public void setConferenceCall(ConferenceCall call) {
				mCall = call;
			}

			@Override
			public int getCount() {
				// Zero until a conference call has been set.
				return mCall != null ? mCall.getCallsCount() : 0;
			}

			@Override
			public Object getItem(int position) {
				return mCall.getCall(position);
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ISipCall call = mCall.getCall(position);
				// Members are drawn with the plain-call row renderer, so they share its layout,
				// avatar handling and naming.
				return mSipCallHandler.getView(call, position, convertView, parent);
			}
			
		}
	}
	
	interface ICallViewHandler {
		View getView(ISipCall call, int position, View convertView, ViewGroup parent);
	}
	
}
