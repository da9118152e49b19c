/*
 * Shows a ListAdapter's items as plain child views. Setting an adapter moves the data observer
 * from the old adapter to the new one. Any change or invalidation removes every child and asks the
 * adapter for every item again.
 */
package cl.renvetor.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * LinearLayout that shows every item of its adapter as a child, rebuilt on each data change. For
 * short lists inside other list rows, where a ListView cannot be nested.
 */
public class LinearListView extends LinearLayout {

	private ListAdapter mAdapter;

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			rebuild();
		}

		@Override
		public void onInvalidated() {
			rebuild();
		}
	};

	public LinearListView(Context context) {
		super(context);
	}

	public LinearListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(mObserver);
		}
		rebuild();
	}

	private void rebuild() {
		// getView is passed no convertView, so each rebuild creates every item view anew. With a
		// null adapter the layout is simply left empty.
		removeAllViews();
		if (mAdapter != null) {
			for (int i = 0; i < mAdapter.getCount(); i++) {
				addView(mAdapter.getView(i, null, this));
			}
		}
	}
}
