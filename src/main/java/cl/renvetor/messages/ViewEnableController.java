/*
 * Enables one view only while every watched text field holds non-blank text, and disables it
 * otherwise. One shared text watcher rechecks all fields on each edit. Adding or removing a field
 * also rechecks at once, and with no fields watched the view is enabled.
 */
package cl.renvetor.messages;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * ViewEnableController enable/disables view based on set of dependent view
 * fields.
 * 
 */
public class ViewEnableController {

	private View mControlledView;
	/**
	 * A set, so a field added twice is checked once; removal first checks membership so unknown
	 * fields change nothing.
	 */
	private final Set<EditText> mObservedEditTextViews = new CopyOnWriteArraySet<EditText>();
	
	private final TextWatcher mTextWatcher = new InputTextWatcher();
	
	public ViewEnableController(View controlledView) {
		mControlledView = controlledView;
	}
	
	/**
	 * Adds edit text view which activation and deactivation affects controlled view. 
	 * @param editTextView
	 */
	public void addMonitoredView(EditText editTextView) {
		// The check runs right after attaching, so the view state already reflects the new field's
		// current text.
		editTextView.addTextChangedListener(mTextWatcher);
		mObservedEditTextViews.add(editTextView);
		
		updateState();
	}
	
	public void removeMonitoredView(EditText editTextView) {
		if (mObservedEditTextViews.contains(editTextView)) {
			editTextView.removeTextChangedListener(mTextWatcher);
			mObservedEditTextViews.remove(editTextView);
			
			updateState();
		}
	}

	private class InputTextWatcher implements TextWatcher {

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			updateState();
		}
		
	}

	private void updateState() {
		boolean editTextViewsValid = checkEditTextViews();
		if (editTextViewsValid) {
			mControlledView.setEnabled(true);
		} else {
			mControlledView.setEnabled(false);
		}
	}

	/**
	 * Trimming makes whitespace count as empty: "  " disables the view and " a" does not. The
	 * first blank field ends the loop, and an empty set returns true.
	 */
	private boolean checkEditTextViews() {
		for (Iterator<EditText> iter = mObservedEditTextViews.iterator(); iter.hasNext();) {
			EditText editTextView = iter.next();
			String s = editTextView.getText().toString();
			if (s.trim().equals("")) {
				return false;
			}
		}
		return true;
	}
}
