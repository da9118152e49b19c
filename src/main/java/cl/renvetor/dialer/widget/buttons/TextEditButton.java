/*
 * A Button that edits a bound TextView: it inserts at the cursor, deletes before it, or clears the
 * field. setTextView must be called before any edit, and detaching drops the reference. On API
 * levels above 10 the text is rebuilt around the selection start and the cursor is moved; older
 * levels append to or trim the end.
 */
package cl.renvetor.dialer.widget.buttons;

import android.content.Context;
import android.os.Build;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.widget.TextView;

import cl.renvetor.widget.Button;

public class TextEditButton extends Button {

	private TextView mTextView;

	public TextEditButton(Context context) {
		super(context);
	}

	public TextEditButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}


	public TextEditButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setTextView(TextView textView) {
		mTextView = textView;
	}

	public TextView getTextView() {
		return mTextView;
	}


	/**
	 * Inserts at the cursor and moves the cursor one position; "123" with the cursor at 1 plus "9"
	 * gives "1923" with the cursor at 2.
	 */
	public void appendText(String text) {
		if (Build.VERSION.SDK_INT > 10) {
			String currentText = mTextView.getText().toString();
			// no selection (-1) inserts at the start
			int i = 0;
			if (mTextView.getSelectionStart() != -1) {
				i = mTextView.getSelectionStart(); 
			}
			String part1 = currentText.substring(0, i);
			String part2 = currentText.substring(i, currentText.length());
			mTextView.setText("");
			Spannable span = new SpannableString(part1+text+part2);
			mTextView.setText(span);
			Selection.setSelection((Spannable) mTextView.getText(), i+1, i+1);
		} else {
			mTextView.append(text);
		}
	} 

	/**
	 * Deletes the character before the cursor; "1923" with the cursor at 2 becomes "123" with the
	 * cursor at 1.
	 */
	public void backspace() {
		String text = mTextView.getText().toString();

		// An empty field leaves nothing to delete.
		if (text.length() == 0)
			return;

		if (Build.VERSION.SDK_INT > 10) {
			String currentText = mTextView.getText().toString();
			int i = 0;
			if (mTextView.getSelectionStart() != -1) {
				i = mTextView.getSelectionStart(); 
			}
			String part1 = currentText.substring(0, i);
			String part2 = currentText.substring(i, currentText.length());
			// With the cursor at 0 nothing precedes it, so the text is left unchanged.
			if (i > 0) {
				part1 = part1.substring(0, i-1);
				Spannable span = new SpannableString(part1+part2);
				mTextView.setText(span);
				Selection.setSelection((Spannable) mTextView.getText(), i-1, i-1);
			}

		} else {
			// Older API levels ignore the cursor and drop the last character.
			text = text.substring(0, text.length() - 1);

			if (text.length() <= 0)
				mTextView.setText(null);
			else
				mTextView.setText(text);
		}
	}

	public void clearText() {
		mTextView.setText(null);
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		mTextView = null;
	}
	
	
}
