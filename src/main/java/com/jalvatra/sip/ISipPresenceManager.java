/*
 * Presence contract: implementations also receive contact changes and SIP manager events, because
 * the interface extends both listener types, and they publish their own status, subscribe per URI
 * and track subscription permissions. PresenceInfo holds one contact's status and text and maps
 * the status to a list icon.
 */
package com.jalvatra.sip;

import cl.renvetor.R;

import com.jalvatra.contacts.ContactsRepository;

public interface ISipPresenceManager extends ContactsRepository.ContactsChangeListener, ISipManager.SipManagerListener {
	/**
	 * Permission values 0 to 3 and status values 2 to 5 overlap, so 3 means DENIED as a permission
	 * but OFFLINE as a status.
	 */
	int PRESENCE_SUBSCRIBE_PERMISSION_UNDEFINED = 0;
	int PRESENCE_SUBSCRIBE_PERMISSION_PENDING = 1;
	int PRESENCE_SUBSCRIBE_PERMISSION_ALLOWED = 2;
	int PRESENCE_SUBSCRIBE_PERMISSION_DENIED = 3;
	
	int PRESENCE_STATUS_OFFLINE = 3;
	int PRESENCE_STATUS_ONLINE = 2;
	int PRESENCE_STATUS_AWAY = 4;
	int PRESENCE_STATUS_BUSY = 5;

	public static class PresenceInfo {
		private int mPresenceStatus;
		private String mPresenceText;

		/**
		 * A new PresenceInfo reads offline with empty text until the protected setters, reachable
		 * only from this package or subclasses, change it.
		 */
		public PresenceInfo() {
			mPresenceStatus = PRESENCE_STATUS_OFFLINE;
			mPresenceText = "";
		}

		public int getPresenceStatus() {
			return mPresenceStatus;
		}

		public String getPresenceText() {
			return mPresenceText;
		}

		protected void setPresenceStatus(int status) {
			mPresenceStatus = status;
		}

		protected void setPresenceText(String text) {
			mPresenceText = text;
		}

		@Override
		public String toString() {
			return String.format("Presence: %d Text: %s", mPresenceStatus, mPresenceText);
		}
		
		/**
		 * Only ONLINE, AWAY and BUSY get their own icon; OFFLINE and any unlisted value, e.g. 0,
		 * fall to the empty status icon.
		 */
		public int getSipPresenceIconResource() {
			switch (getPresenceStatus()) {
			case ISipPresenceManager.PRESENCE_STATUS_ONLINE:
				return R.drawable.ic_list_contact_online;
			case ISipPresenceManager.PRESENCE_STATUS_AWAY:
				return R.drawable.ic_list_contact_away;
			case ISipPresenceManager.PRESENCE_STATUS_BUSY:
				return R.drawable.ic_list_contact_dnd;
			default:
				return R.drawable.ic_list_contact_status_empty;
			}
		}
	}

	public interface ISipPresenceListener {
		void onPresenceChanged(SipUri uri, int presenceStatus, String presenceText);
		void onPresenceSubscriptionRequestPermissionChanged(SipUri uri, int permisson);
	}

	public void open(ISipManager sipManager);
	public void close();	
	
	public void addPresenceListener(ISipPresenceListener listener);

	public void removePresenceListener(ISipPresenceListener listener);
	
	public void publishMyPresence(int presenceStatus, String presenceText);
	
	public void setPresenceSubscriptionEnabled(SipUri uri, boolean notifyEnabled);
	
	public void setPresenceSubscribePermission(SipUri uri, int permissionStatus);
	
	public boolean isPresenceSubscriptionEnabled(SipUri uri);
	
	public SipUri[] getPresenceSubscriptionsPermissionList(int permissionStatus);

	public PresenceInfo getPresenceInfo(SipUri uri);
	
	public int getPendingPresenceSubscriptionRequestCount();
}
