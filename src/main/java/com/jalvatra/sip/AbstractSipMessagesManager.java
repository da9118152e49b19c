/*
 * Base for SIP text messaging that forwards sent and received messages to registered listeners.
 * open supplies the owning SIP manager and close drops it. onNewMessage uses that manager to play
 * a notification, so incoming messages must arrive between open and close.
 */
package com.jalvatra.sip;

import java.util.LinkedList;
import java.util.List;

public abstract class AbstractSipMessagesManager implements ISipMessagesManager {
	private List<MessagesManagerListener> mListeners = new LinkedList<MessagesManagerListener>();
	private ISipManager mSipManager;

	protected AbstractSipMessagesManager() {
	}

	@Override
	public void registerListener(MessagesManagerListener listener) {
		mListeners.add(listener);
	}

	@Override
	public void unregisterListener(MessagesManagerListener listener) {
		mListeners.remove(listener);
	}

	@Override
	public boolean sendMessage(Message msg, long msgId) {
		// Only notifies listeners and always returns true; sending itself is left to subclasses.
		onSendMessage(msg, msgId);
		return true;
	}

	protected void open(ISipManager sipManager) {
		mSipManager = sipManager;
	}

	protected void close() {
		mSipManager = null;
	}

	protected ISipManager getSipManager() {
		return mSipManager;
	}

	protected void onNewMessage(Message msg) {
		// The notification sound plays before any listener runs.
		mSipManager.getAudioManager().playNotification();
		
		for (MessagesManagerListener l : mListeners) {
			l.onNewMessage(this, msg);
		}
	}

	protected void onSendMessage(Message msg, long msgId) {
		for (MessagesManagerListener l : mListeners)
			l.onSendMessage(this, msg, msgId);
	}

}
