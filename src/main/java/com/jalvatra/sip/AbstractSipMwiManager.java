/*
 * Tracks voicemail message-waiting state from the text body of a SIP notification. onMwiNotify
 * parses the body into a waiting flag and new and old voice message counts. It calls each
 * listener's onNewVoiceMessages only when messages are waiting and the new count changed. open and
 * close send onMwiOpen and onMwiClose to all listeners, and close also resets counts and the
 * cancel flag.
 */
package com.jalvatra.sip;

import com.jalvatra.util.Log;

import java.util.LinkedList;
import java.util.List;

public class AbstractSipMwiManager implements ISipMwiManager {
	protected static final String MESSAGES_WAITING = "MESSAGES-WAITING:";
	protected static final String VOICE_MESSAGE = "VOICE-MESSAGE:";

	private List<MwiManagerListener> mListeners = new LinkedList<MwiManagerListener>();

	private boolean mMessagesWaiting;
	private int mVoiceMessagesNew;
	private int mVoiceMessagesOld;
	private boolean mNewVoiceMessagesChanged;
	private boolean mCancel;

	@Override
	public void registerListener(MwiManagerListener listener) {
		mListeners.add(listener);

		// A listener added while new messages are pending gets onMwiOpen at once instead of
		// waiting for the next open.
		if (mVoiceMessagesNew > 0)
			listener.onMwiOpen(this);
	}

	@Override
	public void unregisterListener(MwiManagerListener listener) {
		mListeners.remove(listener);
		// The removed listener itself receives onMwiClose; a null argument is skipped.
		if (listener != null)
			listener.onMwiClose();
	}

	protected void open(ISipManager sipManager) {
		for (MwiManagerListener l : mListeners) {
			l.onMwiOpen(this);
		}
	}

	protected void close() {
		for (MwiManagerListener l : mListeners) {
			l.onMwiClose();
		}
		this.reset();
	}
	
	protected void reset() {
		mMessagesWaiting = false;
		mVoiceMessagesNew = 0;
		mVoiceMessagesOld = 0;
		mNewVoiceMessagesChanged = false;
		mCancel = false;
	}

	protected void onMwiNotify(String msg) {
		parse(msg);
		Log.d("MWI: mMessagesWaiting=" + mMessagesWaiting + " mVoiceMessagesNew="
				+ mVoiceMessagesNew + " mVoiceMessagesOld=" + mVoiceMessagesOld);

		if (mNewVoiceMessagesChanged) {
			Log.v("MWI: VoiceMessagesChanged");
			// A fresh change clears the cancel flag, so an earlier dismissal does not hide the new
			// count.
			mCancel = false;
			for (MwiManagerListener l : mListeners) {
				l.onNewVoiceMessages(mVoiceMessagesNew, mVoiceMessagesOld);
			}
		}
	}

	private void parse(String msg) {
		boolean newVoiceMessagesChanged = false;
		if (msg != null) {
			// Upper-casing makes header matching case-insensitive and lets "yes" match "YES". For
			// example, "Messages-Waiting: yes\nVoice-Message: 2/8" sets waiting true, new 2 and
			// old 8.
			String[] tmp = msg.toUpperCase().split("\n");
			for (String str : tmp) {
				int index;
				if ((index = str.indexOf(MESSAGES_WAITING)) >= 0) {
					mMessagesWaiting = parseMessagesWaiting(index, str);
				} else if ((index = str.indexOf(VOICE_MESSAGE)) >= 0) {
					newVoiceMessagesChanged = parseVoiceMessages(index, str);
				}
			}
			// When waiting is not YES, counts still update but listeners are not told. A null body
			// leaves the previous flags as they were.
			mNewVoiceMessagesChanged = mMessagesWaiting && newVoiceMessagesChanged;
		}
	}

	private boolean parseMessagesWaiting(int index, String str) {
		return str.substring(index + MESSAGES_WAITING.length()).trim().equals("YES");
	}

	private boolean parseVoiceMessages(int index, String str) {
		boolean newMessagesChanged = false;
		// Only the first space-separated token is read, so "2/8 (1/0)" yields 2 new and 8 old.
		String[] tokens = str.substring(index + VOICE_MESSAGE.length()).trim().split(" ");

		try {
			String[] newAndOld = tokens[0].split("/"); // [0]=new messages / [1]=old messages
			// A malformed token such as "2" or "x/3" throws; the exception is logged and both
			// counts stay unchanged. When parsing succeeds the old count is always stored, even if
			// the new count is the same and nothing is reported.
			int newMessages = Integer.parseInt(newAndOld[0]);
			mVoiceMessagesOld = Integer.parseInt(newAndOld[1]);
			if (newMessages != mVoiceMessagesNew) {
				newMessagesChanged = true;
				mVoiceMessagesNew = newMessages;
			}
		} catch (Exception e) {
			Log.e(e);
		}

		return newMessagesChanged;
	}

	@Override
	public int getNewVoiceMessagesCount() {
		return mVoiceMessagesNew;

	}

	@Override
	public int getOldVoiceMessagesCount() {
		return mVoiceMessagesOld;
	}

	@Override
	public void setCancel(boolean cancel) {
		mCancel = cancel;
	}

	@Override
	public boolean isCanceled() {
		return mCancel;
	}



}
