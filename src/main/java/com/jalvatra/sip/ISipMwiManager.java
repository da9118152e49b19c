/*
 * Reports counts of new and old voice messages to registered listeners, with open and close
 * notices.
 */
package com.jalvatra.sip;

/**
 * Message waiting indication: counts of new and old voice messages.
 */
public interface ISipMwiManager {

	public interface MwiManagerListener {
		public void onNewVoiceMessages(int newCount, int oldCount);

		public void onMwiOpen(ISipMwiManager mwiManager);

		public void onMwiClose();
	}

	public void registerListener(MwiManagerListener listener);

	public void unregisterListener(MwiManagerListener listener);

	public int getNewVoiceMessagesCount();

	public int getOldVoiceMessagesCount();

	public void setCancel(boolean cancel);

	public boolean isCanceled();
}
