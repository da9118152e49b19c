/*
 * Connects a group of Buttons to one parent. init inflates the layout, sets each listed button's
 * mGroup so its touches arrive at the onButton* hooks, and keeps the buttons by id for getButton.
 * The default hooks only forward to the button's own action methods.
 */
package cl.renvetor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.Map;

/**
 * Inflates getLayoutId() into itself while being constructed and maps the Buttons of
 * getButtonsIds(). Their touches come to the onButton* hooks, which call the Button's action* hooks;
 * subclasses override the hooks to react to presses.
 */
public abstract class ButtonGroupView extends LinearLayout {

	private final Map<Integer, Button> mButtons = new HashMap<Integer, Button>();

	public ButtonGroupView(Context context) {
		super(context);
		// init runs inside the constructor and calls the abstract getLayoutId and getButtonsIds.
		// These run before subclass fields are initialized, so they can rely only on constants.
		init();
	}

	public ButtonGroupView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setOrientation(VERTICAL);
		LayoutInflater.from(getContext()).inflate(getLayoutId(), this);
		for (int id : getButtonsIds()) {
			// Each id must name a cl.renvetor.widget.Button in the inflated layout.
			Button button = (Button) findViewById(id);
			button.mGroup = this;
			// A duplicate id keeps a single map entry.
			mButtons.put(id, button);
		}
	}

	protected abstract int getLayoutId();

	protected abstract int[] getButtonsIds();

	protected Button getButton(int id) {
		return mButtons.get(id);
	}

	protected void onButtonDown(Button button) {
		button.actionDown();
	}

	protected void onButtonUp(Button button) {
		button.actionUp();
	}

	protected void onButtonCancel(Button button) {
		button.actionCancel();
	}

	protected boolean onButtonLongClick(Button button) {
		return button.actionLongClick();
	}

	/**
	 * Cancels every button, so no press stays in progress (for example when the screen pauses).
	 */
	public void cancelAllButtons() {
		for (Button button : mButtons.values()) {
			// Clears the pressed look first, then runs the cancel hook as if the touch had been
			// cancelled.
			button.setPressed(false);
			onButtonCancel(button);
		}
	}
}
