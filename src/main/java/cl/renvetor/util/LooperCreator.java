/*
 * Starts a HandlerThread in the constructor and exposes its Looper, for Handlers, and the thread
 * itself.
 */
package cl.renvetor.util;

import android.os.HandlerThread;
import android.os.Looper;

/**
 * Starts a thread that runs a Looper.
 */
public class LooperCreator {

	private final HandlerThread mThread;

	public LooperCreator() {
		// The thread is named after this class and keeps running until its looper is quit.
		mThread = new HandlerThread(LooperCreator.class.getSimpleName());
		mThread.start();
	}

	/**
	 * Blocks until the looper is ready.
	 */
	public Looper getLooper() {
		return mThread.getLooper();
	}

	public Thread getLooperThread() {
		return mThread;
	}
}
