/*
 * Implements the presence interface with no behaviour, for builds or states where presence is not
 * used. Setters, listener calls and lifecycle callbacks do nothing, and queries report an empty
 * state, so callers need no null checks or special cases.
 */
package cl.renvetor.sip;

import com.jalvatra.sip.ISipManager;
import com.jalvatra.sip.ISipPresenceManager;
import com.jalvatra.sip.SipUri;

public class SipPresenceManagerStub implements ISipPresenceManager {

	@Override
	public void onContacsChanged() {
		// Nothing to do
	}

	@Override
	public void addPresenceListener(ISipPresenceListener l) {
		// Nothing to do

	}

	@Override
	public PresenceInfo getPresenceInfo(SipUri user) {
		// Returns a new, unshared, empty info on each call; nothing ever updates it.
		return new PresenceInfo();
	}

	@Override
	public void removePresenceListener(ISipPresenceListener l) {
		// Nothing to do

	}

	@Override
	public void publishMyPresence(int status, String statusInfo) {
		// Nothing to do

	}

	@Override
	public void open(ISipManager manager) {
		// Nothing to do

	}

	@Override
	public void close() {
		// Nothing to do

	}

	@Override
	public boolean isPresenceSubscriptionEnabled(SipUri user) {
		// Reports every user as not subscribed, so presence from them would be ignored anyway.
		return false;
	}

	@Override
	public void setPresenceSubscriptionEnabled(SipUri user, boolean enabled) {
		// Nothing to do

	}

	@Override
	public SipUri[] getPresenceSubscriptionsPermissionList(int permission) {
		// An empty array rather than null, so callers can iterate the result directly.
		return new SipUri[0];
	}

	@Override
	public void setPresenceSubscribePermission(SipUri user, int permission) {
		// Nothing to do

	}

	@Override
	public int getPendingPresenceSubscriptionRequestCount() {
		return 0;
	}

	@Override
	public void onOpen(ISipManager manager) {
		// Nothing to do

	}

	@Override
	public void onReady(ISipManager manager) {
		// Nothing to do

	}

	@Override
	public void onClose(ISipManager manager) {
		// Nothing to do

	}

	@Override
	public void onRegistrationStarted(ISipManager manager) {
		// Nothing to do

	}

	@Override
	public void onRegistrationResult(ISipManager manager, int status,
			int oldStatus, String[] regStateInfo) {
		// Nothing to do

	}

}
