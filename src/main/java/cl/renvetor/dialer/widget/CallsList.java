/*
 * Wraps the running calls in Call entries, each a call plus a checked flag, and shows them in a
 * list inflated from a layout. The same LinkedList instance is handed to the adapter in
 * onFinishInflate, so addCall and removeCall change the adapter's data directly; the rows only
 * redraw after update(). Item clicks and checkbox changes are passed to the OnCallClickListener,
 * and count and selection queries walk the list on each call. onDetachedFromWindow unhooks and
 * releases the view and adapter.
 */
package cl.renvetor.dialer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import cl.renvetor.R;

import com.jalvatra.sip.ISipCall;

import java.util.LinkedList;
import java.util.List;

public class CallsList extends LinearLayout {
	
	/**
	 * Pairs a call with the checkbox state that the selection getters read.
	 */
	protected class Call {
		ISipCall sipCall;
		boolean checked;
		
		public Call(ISipCall call) {
			this.sipCall = call;
		}
	}

	
	public interface OnCallClickListener {
		public void onCallClick(ISipCall call, int position, int itemsCount);
		
		public void onCheckedCallChecked(ISipCall call, boolean checked);
	}
	
	private List<Call> mList;
	private CallsListAdapter mListAdapter;
	private ListView mListView;
	private OnCallClickListener mListener;
	/**
	 * Kept here so a call set before inflation ends can still reach the adapter once it is
	 * created.
	 */
	private ISipCall mActiveCall;
	
	public CallsList(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		LayoutInflater.from(context).inflate(R.layout.calling_calls_list, this);
		mList = new LinkedList<Call>();
	}
	
	public void setActiveCall(ISipCall call) {
		mActiveCall = call;
		if(mListAdapter != null) {
			mListAdapter.setActiveCall(call);
		}
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		mListView = (ListView) findViewById(R.id.calls_list_list);
        
		mListAdapter = new CallsListAdapter(getContext(), mList) {

			@Override
			protected void onOnCheckBoxChanged(Call call) {
				if(mListener != null) {
					mListener.onCheckedCallChecked(call.sipCall, call.checked);
				}
			}
			
		};
		
		mListView.setAdapter(mListAdapter);
        
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row position indexes mList directly, which works because the adapter shows
				// the same list in the same order.
				Call call = mList.get(position);
				if(mListener != null) {
					mListener.onCallClick(call.sipCall, position, mList.size());
				}
			}
		});
		
		// Reapplies any active call given before the adapter existed.
		mListAdapter.setActiveCall(mActiveCall);
	}
	
	public void setListener(OnCallClickListener listener) {
		mListener = listener;
	}
	
	/**
	 * Matches by reference, not equals; if nothing matches, remove(null) finds no element, since
	 * addCall never stores null, and the list stays unchanged.
	 */
	public void removeCall(ISipCall sipCall) {
		Call call = null;
		for(Call c : mList) {
			if(c.sipCall == sipCall) {
				call = c;
				break;
			}
		}
		mList.remove(call);
	}
	
	public int getCallsCount() {
		return mList.size();
	}
	
	/**
	 * Builds a new list on each call, so callers that change it do not change the displayed
	 * entries.
	 */
	public List<ISipCall> getCalls() {
		List<ISipCall> list = new LinkedList<ISipCall>();
		for(Call c : mList) {
			list.add(c.sipCall);
		}
		return list;
	}

	
	public void addCall(ISipCall sipCall) {
		mList.add(new Call(sipCall));
	}

	/**
	 * Needed after addCall or removeCall, because those only change the shared list.
	 */
	public void update() {
		mListAdapter.notifyDataSetChanged();
	}

	//return selected calls list
	public List<ISipCall> getSelectedCalls() {
		List<ISipCall> list = new LinkedList<ISipCall>();
		for(Call c : mList) {
			if(c.checked) {
				list.add(c.sipCall);
			}
		}
		return list;
	}
	
	//return selected calls count	
	public int getSelectedCallsCount() {
		int count = 0;
		for(Call c : mList) {
			if(c.checked) {
				count ++;
			}
		}
		return count;
	}
	
	//return selected confirmed calls list
	public List<ISipCall> getSelectedConfirmedCalls() {
		List<ISipCall> list = new LinkedList<ISipCall>();
		for(Call c : mList) {
			if(c.checked && c.sipCall.isConfirmed()) {
				list.add(c.sipCall);
			}
		}
		return list;
	}

	public int getSelectedConfirmedCallsCount() {
		int count = 0;
		for(Call c : mList) {
			if(c.checked && c.sipCall.isConfirmed()) {
				count ++;
			}
		}
		return count;
	}

	/**
	 * Counts confirmed calls whether or not they are checked.
	 */
	public int getConfirmedCallsCount() {
		int count = 0;
		for(Call c : mList) {
			if(c.sipCall.isConfirmed()) {
				count ++;
			}
		}
		return count;
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		if(mListView != null) {
			mListView.setOnItemClickListener(null);
			mListView.setAdapter(null);
			
			mListView = null;
		}
		
		if(mListAdapter != null) {
			mListAdapter.destroy();
			mListAdapter = null;
		}
	}
}
