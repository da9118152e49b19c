/*
 * Turns the shared list of calls into list rows, reusing inflated rows through a ViewHolder kept
 * in each view's tag. Each row shows a name, a state string and icon chosen from the call state,
 * and a Chronometer that counts from the call's confirm time. Names come from a contact lookup,
 * with fallbacks, and a conference is expanded into one line per member. The owning view supplies
 * the checkbox hook and the active call.
 */
package cl.renvetor.dialer.widget;

import android.content.Context;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import cl.renvetor.R;
import cl.renvetor.contacts.ContactsRepositoryImpl;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.ConferenceCall;
import com.jalvatra.sip.ISipCall;

import java.util.Calendar;
import java.util.List;

public abstract class CallsListAdapter extends BaseAdapter {
	
	private class ViewHolder {
		public TextView number;
		public TextView state;
		public ImageView icon; 
		public Chronometer timer;
		public ImageView qualityIndicator;
		public TableRow timerRow;
	}
	
	/**
	 * The same instance the owning CallsList changes; this adapter never copies it.
	 */
	private final List<CallsList.Call> mList;
	private Context mContext;
	private final LayoutInflater mLayoutInflater;
	private ISipCall mActiveCall;
	
	public CallsListAdapter(Context context, List<CallsList.Call> list) {
		mContext = context;
		mLayoutInflater = LayoutInflater.from(context);
		mList = list;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CallsList.Call call = mList.get(position);
		
        ViewHolder vh;
        // A fresh row is inflated only when there is no recycled view to reuse; otherwise its tag
        // already holds the looked-up children.
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.calling_calls_list_row, null);
            
            vh = new ViewHolder();
            
            vh.number = (TextView) convertView.findViewById(R.id.calls_list_row_number);
            vh.state = (TextView) convertView.findViewById(R.id.calls_list_row_state);
            vh.timer = (Chronometer) convertView.findViewById(R.id.calls_list_row_timer);
            vh.timerRow = (TableRow) convertView.findViewById(R.id.calls_list_row_timer_table_row);
            vh.icon = (ImageView) convertView.findViewById(R.id.calls_list_row_icon);
            vh.qualityIndicator = (ImageView) convertView.findViewById(R.id.calls_list_row_quality_indicator);
            
            convertView.setTag(vh);
        }else{
        	vh = (ViewHolder) convertView.getTag();
        }
        
        vh.number.setText(getName(call.sipCall));
        // The timer is only reset while its row is not shown, so a row already counting is not
        // restarted on each refresh.
        if(call.sipCall.isConfirmed() && !vh.timerRow.isShown()){
        	vh.timer.stop();

        	// convert the wall-clock confirm time to the elapsed-realtime base used by Chronometer
        	long dt = Calendar.getInstance().getTimeInMillis() -
        		      SystemClock.elapsedRealtime();
        	
        	// Example: wall clock 1,000,000 ms and elapsed 300,000 ms give dt 700,000; a confirm
        	// time of 940,000 gives base 240,000, so the timer shows 1:00.
        	long confirmTime = call.sipCall.getConfirmTime() - dt;
    		vh.timer.setBase(confirmTime);
    		vh.timer.start();
        	vh.timerRow.setVisibility(View.VISIBLE);
    	}else if(!call.sipCall.isConfirmed()){
    		vh.timer.stop();
    		vh.timerRow.setVisibility(View.GONE);
    	}
        
        if(call.sipCall.isConferenceCall()){
        	vh.qualityIndicator.setImageResource(R.drawable.call_menu_add_conference);
        }
        
        vh.state.setText(getItemStatusText(call.sipCall));
        vh.icon.setImageResource(getItemIcon(call.sipCall));
		return convertView;
	}

	/**
	 * Recurses for a conference: members A, B and C give "A\nB\nC", with no newline after the
	 * last. For a single call the choice runs from the contact's display name, found by URI user
	 * with an id of 0 or more, to the URI display name and then to the URI user.
	 */
	public String getName(ISipCall call) {
		String name = null;
		
		if(call instanceof ConferenceCall) {
			name = "";
			ConferenceCall conference = (ConferenceCall) call;
			int n = conference.getCallsCount();
			for(int i=0; i<n; i++) {
				name += getName(conference.getCall(i));
				if(i < n-1) {
					name += "\n";
				}
			}
			
		}else{
			String number = call.getUri().getUser();
	        Contact contact = ContactsRepositoryImpl.getInstance().fetch(number, true);
	        if( contact != null && contact.getId() >= 0 ){
	        	name =  contact.getDisplayName();
	        }

	        if( name == null )
	        	name = call.getUri().getDisplayName();
	        
	        if( name == null )
	        	name = call.getUri().getUser();
		}
		
		return name;
	}

	/**
	 * Compares by reference against the call set through setActiveCall.
	 */
	public int getNameColor(ISipCall call) {
		return (call == mActiveCall)?
			mContext.getResources().getColor(R.color.calling_info_active): mContext.getResources().getColor(R.color.calling_info_held);
	}

	/**
	 * Returns 0 for any state not listed. For a confirmed call, local hold wins over remote hold.
	 */
	private int getItemStatusText(ISipCall call) {
		int txt = 0;
		switch (call.getState()) {
		case ISipCall.State.INCOMING:
			txt = R.string.call_state_incoming;
			break;
		case ISipCall.State.ENDED:
			txt = R.string.call_state_disconnected;
			break;
		case ISipCall.State.IDLE:
		case ISipCall.State.DIALING:
			txt = R.string.call_state_dialing;
			break;
		case ISipCall.State.RINGING:
			txt = R.string.call_state_ringing;
			break;
		case ISipCall.State.CONFIRMED:
			if(call.isLocalHeld()) {
				txt = R.string.call_state_hold;
			} else if(call.isRemoteHeld()) {
				txt = R.string.call_state_remote_hold;
			} else {
				txt = R.string.call_state_active;
			}
		}
		
		return txt;
	}

	/**
	 * IDLE and any unlisted state give 0. A confirmed call shows the video icon only while video
	 * is active.
	 */
	private int getItemIcon(ISipCall call) {
		int icon = R.drawable.ic_list_outgoing;
		
		switch (call.getState()) {
		case ISipCall.State.INCOMING:
			icon = R.drawable.ic_list_incoming;
			break;
			
		case ISipCall.State.DIALING:
		case ISipCall.State.RINGING:
			icon = R.drawable.ic_list_outgoing;
			break;

		case ISipCall.State.ENDED:
			icon = R.drawable.ic_list_hang;
			break;
			
		case ISipCall.State.CONFIRMED:
			icon = call.isVideoActive() ? R.drawable.ic_list_incall_video : R.drawable.ic_list_incall;
			break;

		default:
			icon = 0;
			break;
		}
		return icon;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * The subclass supplies this, and CallsList's version passes the call and its checked flag to
	 * its listener.
	 */
	protected abstract void onOnCheckBoxChanged(CallsList.Call call); 
	
	/**
	 * Drops only the context reference; the list and inflater are still held.
	 */
	public void destroy() {
		mContext = null;
	}
	
	public void setActiveCall(ISipCall call) {
		mActiveCall = call;
	}
}
