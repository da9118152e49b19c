/*
 * Reads the balance from text that comes with SIP registration. After a call it forces a
 * re-registration. When registration reports in, it parses the balance from the supplied strings
 * and notifies the listeners. The last parsed value is kept for getCurrentBalance().
 */
package cl.renvetor.features.balance;

import cl.renvetor.VippieApplication;

import com.jalvatra.util.Log;

import java.text.DecimalFormat;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PortaBalance implements IBalanceHandler {

	private CopyOnWriteArraySet<IBalanceListener> mListeners = new CopyOnWriteArraySet<IBalanceListener>(); 
	private String mCurrentValue;
	
	@Override
	public void registerListener(IBalanceListener listener) {
		if(listener != null)
			mListeners.add(listener);
	}
	
	@Override
	public void unregisterListener(IBalanceListener listener) {
		if(listener != null)
			mListeners.remove(listener);
	}

	@Override
	public void check(OnAction action, String... params) {
		switch (action) {
		case ON_FINISH_CALL: {
			Log.d("PortaBalance check() On finish Sip call: re-register action for retrieve balance");
			// Unregistering and then registering again triggers a fresh registration; the balance
			// itself is only read in the ON_REGISTRATION branch.
			VippieApplication.unregister();
			VippieApplication.register();
		} break;
		case ON_REGISTRATION: {
			String balanceInfo = parseBalance(params);
			// When no string matches, the listeners are not called and the stored balance stays as
			// it was.
			if (balanceInfo != null)
				onBalance(balanceInfo);
			Log.d(String.format("PortaBalance check() Balance on registration results: %s", balanceInfo));
		} break;
		}
	}

	private void onBalance(String balance) {
		mCurrentValue = balance;
		for(IBalanceListener l: mListeners)
			l.onBalance(balance);
	}

	private static final Pattern PATTERN = Pattern.compile("PortaBilling:\\s+available-funds:([0-9\\.]+)\\s+currency:(\\S+)");

	private String parseBalance(String[] extraInfro) {
		String result = null;
		// The first string that matches wins. For "PortaBilling: available-funds:12.5
		// currency:USD" the result is "12.50 USD". An amount the pattern accepts but the parser
		// rejects, such as "1.2.3", falls back to 0 and gives "0.00 USD".
		for (String str : extraInfro) {
			if (str != null) {
				Matcher matcher = PATTERN.matcher(str);
				if (matcher.find()) {
					double availableFunds = 0;
					try {
						availableFunds = Double.parseDouble(matcher.group(1));
					}
					catch (Exception ex) {
						// problem to get availableFunds value
					}
					String currencyStr = matcher.group(2);
					DecimalFormat df = new DecimalFormat("0.00");
					String balanceStr = df.format(availableFunds);
					result = String.format("%s %s",balanceStr,currencyStr);
					break;
				}
			}
		}
		return result;
	}

	@Override
	public String getCurrentBalance() {
		return mCurrentValue;
	}
}
