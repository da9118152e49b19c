/*
 * Dial pad view that writes key presses into a number field and reports each change to a
 * DialpadListener. Every key release resets the status bar price to a placeholder; once a number
 * of at least five characters that SipUri accepts as a phone number stops changing for two
 * seconds, the handler asks the check-rate handler, whose onCheckRate callback writes the rate
 * back to the status bar. Sounds and vibration are set through static DialpadButton setters, so
 * they apply to every dial pad button. The rate listener is registered on construction and attach
 * and unregistered on detach, and the dial listener is cleared on detach.
 */
package cl.renvetor.dialer.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cl.renvetor.R;
import cl.renvetor.VippieApplication;
import cl.renvetor.dialer.widget.buttons.BackspaceButton;
import cl.renvetor.dialer.widget.buttons.DialpadButton;
import cl.renvetor.features.checkrate.ICheckRateHandler;
import cl.renvetor.widget.Button;
import cl.renvetor.widget.ButtonGroupView;

import com.jalvatra.sip.SipUri;

public class Dialpad extends ButtonGroupView implements ICheckRateHandler.ICheckRateListener {

	public static interface DialpadListener {
		public static final int ACTION_INSERT = 0;
		public static final int ACTION_REMOVE = 1;
		public static final int ACTION_NEW = 2;

		void onNumberChanged(String number, int action);

		void onVoiceMail();

		void onHideDialpad();
	}

	private static final int MIN_CHECKRATE_NUMBERS_COUNT = 5;

	private static final int SOUND_STREAM = AudioManager.STREAM_RING;

	/**
	 * The order is shared with CHARACTERS, DIGITS and the string resources in setButtonsText:
	 * index i in each belongs to the same key. Backspace must stay last, because the loops stop
	 * one short of it and init fetches it by the last index.
	 */
	private static final int[] mBbuttonId = { R.id.dialpad_btn_0, R.id.dialpad_btn_1, R.id.dialpad_btn_2, R.id.dialpad_btn_3, R.id.dialpad_btn_4, R.id.dialpad_btn_5, R.id.dialpad_btn_6,
			R.id.dialpad_btn_7, R.id.dialpad_btn_8, R.id.dialpad_btn_9, R.id.dialpad_btn_ast, R.id.dialpad_btn_hash, R.id.dialpad_btn_bckspace };

	/**
	 * Each row lists the characters for one key, with the key's digit or symbol first.
	 */
	private static final String[][] CHARACTERS = { { "0", "+", "-" }, { "1" }, { "2", "a", "b", "c" }, { "3", "d", "e", "f" }, { "4", "g", "h", "i" }, { "5", "j", "k", "l" },
			{ "6", "m", "n", "o" }, { "7", "p", "q", "r", "s" }, { "8", "t", "u", "v" }, { "9", "w", "x", "y", "z" }, { "*", "@" }, { "#", "_", ".", "," }, };

	private static final String[][] DIGITS = { { "0" }, { "1" }, { "2" }, { "3" }, { "4" }, { "5" }, { "6" }, { "7" }, { "8" }, { "9" }, { "*" }, { "#" }, };

	private StatusBar mStatusBar;

	private LinearLayout mNumberLineView;

	private TextView mNameView;

	private TextView mNumberView;
	
	private ICheckRateHandler mCheckRateHandler;

	private SoundPool mSoundPool;

	private DialpadListener mListener;

	private boolean mOnlyDigits;
	/**
	 * Delay in milliseconds before a scheduled rate check runs.
	 */
	private int DELAY_MSG_PRICE = 2000;
	private final int MSG_GET_COST_PER_MINUTE = 1;
	/**
	 * Shown on the status bar while no rate is known for the current number.
	 */
	private final String price_default_value = "--/min";
	/**
	 * The Handler is created on the constructing thread's looper, so the check runs on that
	 * thread.
	 */
	private Handler mHandler = new Handler(new android.os.Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			
			boolean consumed = false;
			switch (msg.what) {
			case MSG_GET_COST_PER_MINUTE:
				// The number is read when the message fires, not when it was scheduled, so the
				// check uses the text after the typing pause.
				mCheckRateHandler.check(getNumber());
				consumed = true;
				break;
			default:
				break;
			}
			return consumed;
		}
	});
	
	public Dialpad(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public Dialpad(Context context) {
		super(context);
		init();

	}

	private void init() {
		mOnlyDigits = false;
		mNameView = (TextView) findViewById(R.id.dialpad_name);
		mNumberView = (TextView) findViewById(R.id.dialpad_number);
		mNumberLineView = (LinearLayout) findViewById(R.id.dialpad_number_line_view);
		
		mCheckRateHandler = VippieApplication.getFeaturesManager().getCheckRateHandler();
		if(mCheckRateHandler!=null)
			mCheckRateHandler.registerListener(this);
		
		setCharacters(CHARACTERS);
		// Backspace only needs the number view, so it gets no character table.
		BackspaceButton button = (BackspaceButton) getButton(mBbuttonId[mBbuttonId.length - 1]);
		button.setTextView(mNumberView);
		
		setButtonsText();
	}
	
	public void setStatusBar(StatusBar status) {
		mStatusBar = status;
	}

	public void setUpCallingDialpad() {
		mNumberLineView.setVisibility(View.GONE);
	}

	private void setCharacters(String[][] table) {
		for (int i = 0; i < mBbuttonId.length - 1; i++) {
			DialpadButton btn = (DialpadButton) getButton(mBbuttonId[i]);
			btn.setTextView(mNumberView);
			btn.setCharacters(table[i]);
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.dialer_dialpad;
	}

	@Override
	protected int[] getButtonsIds() {
		return mBbuttonId;
	}

	@Override
	protected void onButtonUp(Button btn) {
		super.onButtonUp(btn);
		boolean backspace = (btn.getId() == R.id.dialpad_btn_bckspace) ? true : false;
		if (mListener != null) {
			mListener.onNumberChanged(mNumberView.getText().toString(), backspace ? DialpadListener.ACTION_REMOVE : DialpadListener.ACTION_INSERT);
		}
		if (backspace) {
			// Drops the check that an earlier press, or the listener's checkRate, scheduled.
			mHandler.removeMessages(MSG_GET_COST_PER_MINUTE);
		}
		
		if (mStatusBar != null) {
			final String price = mStatusBar.getPrice();
			// Any key release clears the previous rate, so a rate for an older number is never
			// left on screen.
			if (!price.equals(price_default_value)) {
				mStatusBar.setPrice(price_default_value);
			}
			// Example: after typing "12345" the condition holds if SipUri accepts it as a phone
			// number; at "1234", or on backspace, no check is scheduled.
			final boolean needCheckPrice = (!backspace) && (getNumber().length() >= MIN_CHECKRATE_NUMBERS_COUNT) && (mCheckRateHandler != null) && SipUri.isPhoneNumber(getNumber());
			if (needCheckPrice) {
				// Removing the pending message before posting restarts the two-second wait on
				// every key, so only the last press in a burst leads to a check.
				mHandler.removeMessages(MSG_GET_COST_PER_MINUTE);
				mHandler.sendEmptyMessageDelayed(MSG_GET_COST_PER_MINUTE, DELAY_MSG_PRICE);
			}
		}
	}

	public void onCheckRate(ICheckRateHandler.RateInfo rateinfo) {
		StringBuilder sb = new StringBuilder(rateinfo.mRate);
		sb.append(" ");
		sb.append(rateinfo.mCurrency);
		sb.append("/min");
		mStatusBar.setPrice(sb.toString());
	}

	public void onError() {
	}

	@Override
	protected boolean onButtonLongClick(Button btn) {
		boolean performed = super.onButtonLongClick(btn);
		// Long-pressing 1 opens voicemail only in full character mode, not after
		// setOnlyDigits(true).
		if (btn.getId() == R.id.dialpad_btn_1 && !mOnlyDigits && mListener != null) {
			mListener.onVoiceMail();
			performed = true;
		}
		return performed;
	}

	private void initSounds() {
		if (mSoundPool == null) {
			Context context = getContext();

			// Up to 12 streams at once on the ring stream, one for each sounding key. Each load
			// call returns a sound ID, which is stored on its button.
			mSoundPool = new SoundPool(12, SOUND_STREAM, 0);

			((DialpadButton) getButton(R.id.dialpad_btn_0)).setSoundIndex(mSoundPool.load(context, R.raw.btn_0, 1));
			((DialpadButton) getButton(R.id.dialpad_btn_1)).setSoundIndex(mSoundPool.load(context, R.raw.btn_1, 1));
			((DialpadButton) getButton(R.id.dialpad_btn_2)).setSoundIndex(mSoundPool.load(context, R.raw.btn_2, 1));
			((DialpadButton) getButton(R.id.dialpad_btn_3)).setSoundIndex(mSoundPool.load(context, R.raw.btn_3, 1));
			((DialpadButton) getButton(R.id.dialpad_btn_4)).setSoundIndex(mSoundPool.load(context, R.raw.btn_4, 1));
			((DialpadButton) getButton(R.id.dialpad_btn_5)).setSoundIndex(mSoundPool.load(context, R.raw.btn_5, 1));
			((DialpadButton) getButton(R.id.dialpad_btn_6)).setSoundIndex(mSoundPool.load(context, R.raw.btn_6, 1));
			((DialpadButton) getButton(R.id.dialpad_btn_7)).setSoundIndex(mSoundPool.load(context, R.raw.btn_7, 1));
			((DialpadButton) getButton(R.id.dialpad_btn_8)).setSoundIndex(mSoundPool.load(context, R.raw.btn_8, 1));
			((DialpadButton) getButton(R.id.dialpad_btn_9)).setSoundIndex(mSoundPool.load(context, R.raw.btn_9, 1));
			((DialpadButton) getButton(R.id.dialpad_btn_ast)).setSoundIndex(mSoundPool.load(context, R.raw.btn_ast, 1));
			((DialpadButton) getButton(R.id.dialpad_btn_hash)).setSoundIndex(mSoundPool.load(context, R.raw.btn_hash, 1));

			// The pool is static on DialpadButton, so every dial pad button plays from it.
			DialpadButton.setSoundPool(mSoundPool);
		}
	}

	private void releaseSounds() {
		if (mSoundPool != null) {
			// The static reference is cleared before release so no button plays from a released
			// pool.
			DialpadButton.setSoundPool(null);
			mSoundPool.release();
			mSoundPool = null;
		}
	}

	/**
	 * Swaps each key's character table; DIGITS limits every key to its own symbol.
	 */
	public void setOnlyDigits(boolean enable) {
		mOnlyDigits = enable;
		setCharacters(enable ? DIGITS : CHARACTERS);
	}

	public void setVibration(boolean enable) {
		if (enable) {
			Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
			// Static, so the vibrator applies to all DialpadButton instances; null turns vibration
			// off.
			DialpadButton.setVibrator(vibrator);
		} else {
			DialpadButton.setVibrator(null);
		}
	}

	public void setSounds(boolean enable) {
		if (enable) {
			initSounds();
		} else {
			releaseSounds();
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if(mCheckRateHandler!=null)
			mCheckRateHandler.registerListener(this);
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// After reattaching, the listener must be set again. The rate listener is registered
		// again by onAttachedToWindow.
		mListener = null;
		if(mCheckRateHandler!=null)
			mCheckRateHandler.unregisterListener(this);
	}

	public void setListener(DialpadListener listener) {
		mListener = listener;
	}

	/**
	 * Reports ACTION_NEW but schedules no rate check; callers use checkRate for that.
	 */
	public void setNumber(String number) {
		mNumberView.setText(number);
		if (mListener != null) {
			mListener.onNumberChanged(number, DialpadListener.ACTION_NEW);
		}
	}
	
	public void checkRate(String number) {
		// Same conditions and two-second restart as in onButtonUp, judged on the current text of
		// the number field.
		if ( (getNumber().length() >= MIN_CHECKRATE_NUMBERS_COUNT ) && (mCheckRateHandler!=null) && SipUri.isPhoneNumber(getNumber())) {
			mHandler.removeMessages(MSG_GET_COST_PER_MINUTE);
			mHandler.sendEmptyMessageDelayed(MSG_GET_COST_PER_MINUTE, DELAY_MSG_PRICE);
		}
	}

	public String getNumber() {
		return mNumberView.getText().toString();
	}
	
	public void clearNumber() {
		mNumberView.setText(null);
		mLocked = false;
	}
	
	public void setName(String name) {
		mNameView.setText(name);
	}
	
	public String getName() {
		return mNameView.getText().toString();
	}
	
	public void clearName() {
		mNameView.setText(null);
	}
	
	public void hideName() {
		if(mNameView.getVisibility()==View.VISIBLE)
			mNameView.setVisibility(View.GONE);
	}
	
	public void showName() {
		if (mNameView.getVisibility() == View.GONE) {
			
		}
			mNameView.setVisibility(View.VISIBLE);
	}

	public void setButtonsText() {
		// Twelve entries, one per key in mBbuttonId order, leaving out backspace.
		int[] stringSource = { R.string.dialpad_btn_0, R.string.dialpad_btn_1, R.string.dialpad_btn_2, R.string.dialpad_btn_3, R.string.dialpad_btn_4, R.string.dialpad_btn_5, R.string.dialpad_btn_6,
				R.string.dialpad_btn_7, R.string.dialpad_btn_8, R.string.dialpad_btn_9, R.string.dialpad_btn_ast, R.string.dialpad_btn_hash };
		// Получаем текущие размеры экрана
		DisplayMetrics dm = Resources.getSystem().getDisplayMetrics(); // Получаем характеристики экрана
		float scale = dm.density; // Узнаем разрешение экрана
		// Получаем запасной размер шрифта из строковых ресусов
		Float size = Float.parseFloat(getResources().getString(R.string.dialpad_scale));

		// Example: with a density of 2.0 and a dialpad_scale of 0.5, the first character is drawn
		// at 2.2 times and the rest at 1.0 times the base text size.
		for (int i = 0; i < stringSource.length; i++) {
			DialpadButton dialButton = (DialpadButton) getButton(mBbuttonId[i]);
			String value = getResources().getString(stringSource[i]);
			// Форматируем символы из раскладки
			value += " ";
			SpannableStringBuilder sb = new SpannableStringBuilder(value);

			// Действия над первым символом строки
			StyleSpan bold = new StyleSpan(Typeface.BOLD);
			sb.setSpan(bold, 0, 1, 0);
			RelativeSizeSpan sizeFirstSpan = new RelativeSizeSpan(1.1f * scale); // Вытаскиваем нужный кегль, даем символу увеличенный кегль
			sb.setSpan(sizeFirstSpan, 0, 1, 0);

			// Действия над всей строкой кроме первого символа
			RelativeSizeSpan sizeSpan = new RelativeSizeSpan(size * scale); // Вытаскиваем нужный кегль, даем остальным символам увеличенный кегль
			// The span runs from the second character to the end, so it also covers the appended
			// space.
			sb.setSpan(sizeSpan, 1, value.length(), 0);
			dialButton.setText(TextUtils.concat(sb));
		}
	}
	private boolean mLocked = false;
	public void setLocked(boolean lock){
		mLocked = lock;
	}
	public boolean isLocked() {
		return mLocked;
	}
}
