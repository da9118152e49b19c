/*
 * Siplink manager that always reports itself as supported; open and close only defer to
 * AbstractSiplinkManager.
 */
package cl.renvetor.sip;

import com.jalvatra.sip.AbstractSiplinkManager;
import com.jalvatra.sip.ISipManager;

/**
 * Siplink manager of the application: SIPLINK commands go as SIP text messages.
 */
public class SiplinkManager extends AbstractSiplinkManager {

	/**
	 * Package-private, so only classes in cl.renvetor.sip can create it.
	 */
	SiplinkManager() {
	}

	@Override
	protected void open(ISipManager sipManager) {
		super.open(sipManager);
	}

	@Override
	protected void close() {
		super.close();
	}

	@Override
	public boolean isSupported() {
		return true;
	}
}
