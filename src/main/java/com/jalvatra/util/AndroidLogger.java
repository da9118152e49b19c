package com.jalvatra.util;

import android.util.Log;

import com.jalvatra.logstorage.DummyLogStorage;
import com.jalvatra.logstorage.ILogInputStreamHandler;
import com.jalvatra.logstorage.ILogStorage;

/**
 * Simple wrapper for android.util.Log class.
 * 
 */
public class AndroidLogger implements Logger {

	public static final String TAG = "Vippie";

	/**
	 * 1 is the most severe level and 5 the most verbose. These values are what the storage
	 * receives. They differ from the android.util.Log priority constants, so the two numbering
	 * schemes must not be mixed.
	 */
	public final static int LEVEL_ERROR = 1;
	public final static int LEVEL_WARN = 2;
	public final static int LEVEL_INFO = 3;
	public final static int LEVEL_DEBUG = 4;
	public final static int LEVEL_VERBOSE = 5;
	/**
	 * Default storage is a DummyLogStorage, so every log method can call the storage without a
	 * null check.
	 */
	private ILogStorage mLogStorage = new DummyLogStorage();
	
	public AndroidLogger(ILogStorage logStorage){
		// A null argument is replaced with a DummyLogStorage, which keeps the field non-null after
		// construction.
		mLogStorage = (logStorage != null)?logStorage:new DummyLogStorage();
	}

	public AndroidLogger(){
		this(null);
	}
	
	public ILogStorage getLogStorage(){
		return mLogStorage;
	}

	/**
	 * Send a {@link #LEVEL_VERBOSE} log message.
	 * 
	 * @param msg
	 *            The message you would like logged.
	 */
	@Override
	public void v(String msg) {
		// Every method writes to logcat first and to storage second, with the same TAG and a
		// matching level.
		Log.v(TAG, msg);
		addToLogStorage(LEVEL_VERBOSE, msg);
	}

	/**
	 * Send a {@link #LEVEL_VERBOSE} log message, also logs the exception.
	 * 
	 * @param throwable
	 *            An exception to log
	 */
	@Override
	public void v(Throwable throwable) {
		// The Throwable-only overloads require a non-null throwable. Its message may be null, and
		// the stored entry uses toString() instead, which also carries the class name.
		Log.v(TAG, throwable.getMessage(), throwable);
		addToLogStorage(LEVEL_VERBOSE, throwable);
	}

	/**
	 * Send a {@link #LEVEL_VERBOSE} log message, also logs the exception.
	 * 
	 * @param msg
	 *            The message you would like logged.
	 * @param throwable
	 *            An exception to log
	 */
	@Override
	public void v(String msg, Throwable throwable) {
		Log.v(TAG, msg, throwable);
		addToLogStorage(LEVEL_VERBOSE, msg, throwable);
		
	}

	/**
	 * Send a {@link #LEVEL_DEBUG} log message.
	 * 
	 * @param msg
	 *            The message you would like logged.
	 */
	@Override
	public void d(String msg) {
		Log.d(TAG, msg);
		addToLogStorage(LEVEL_DEBUG, msg);
	}

	/**
	 * Send a {@link #LEVEL_DEBUG} log message, also logs the exception.
	 * 
	 * @param throwable
	 *            An exception to log
	 */
	@Override
	public void d(Throwable throwable) {
		Log.d(TAG, throwable.getMessage(), throwable);
		addToLogStorage(LEVEL_DEBUG, throwable);
	}

	/**
	 * Send a {@link #LEVEL_DEBUG} log message, also logs the exception.
	 * 
	 * @param msg
	 *            The message you would like logged.
	 * @param throwable
	 *            An exception to log
	 */
	@Override
	public void d(String msg, Throwable throwable) {
		Log.d(TAG, msg, throwable);
		addToLogStorage(LEVEL_DEBUG, msg, throwable);
	}

	/**
	 * Send a {@link #LEVEL_INFO} log message.
	 * 
	 * @param msg
	 *            The message you would like logged.
	 */
	@Override
	public void i(String msg) {
		Log.i(TAG, msg);
		addToLogStorage(LEVEL_INFO, msg);
	}

	/**
	 * Send a {@link #LEVEL_INFO} log message, also logs the exception.
	 * 
	 * @param throwable
	 *            An exception to log
	 */
	@Override
	public void i(Throwable throwable) {
		Log.i(TAG, throwable.getMessage(), throwable);
		addToLogStorage(LEVEL_INFO, throwable);
	}

	/**
	 * Send a {@link #LEVEL_INFO} log message, also logs the exception.
	 * 
	 * @param msg
	 *            The message you would like logged.
	 * @param throwable
	 *            An exception to log
	 */
	@Override
	public void i(String msg, Throwable throwable) {
		Log.i(TAG, msg, throwable);
		addToLogStorage(LEVEL_INFO, msg, throwable);
	}

	/**
	 * Send a {@link #LEVEL_WARN} log message.
	 * 
	 * @param msg
	 *            The message you would like logged.
	 */
	@Override
	public void w(String msg) {
		Log.w(TAG, msg);
		addToLogStorage(LEVEL_WARN, msg);
	}

	/**
	 * Send a {@link #LEVEL_WARN} log message, also logs the exception.
	 * 
	 * @param throwable
	 *            An exception to log
	 */
	@Override
	public void w(Throwable throwable) {
		Log.w(TAG, throwable.getMessage(), throwable);
		addToLogStorage(LEVEL_WARN, throwable);
	}

	/**
	 * Send a {@link #LEVEL_WARN} log message, also logs the exception.
	 * 
	 * @param msg
	 *            The message you would like logged.
	 * @param throwable
	 *            An exception to log
	 */
	@Override
	public void w(String msg, Throwable throwable) {
		Log.w(TAG, msg, throwable);
		addToLogStorage(LEVEL_WARN, msg, throwable);
	}

	/**
	 * Send a {@link #LEVEL_ERROR} log message.
	 * 
	 * @param msg
	 *            The message you would like logged.
	 */
	@Override
	public void e(String msg) {
		Log.e(TAG, msg);
		addToLogStorage(LEVEL_ERROR, msg);
	}

	/**
	 * Send a {@link #LEVEL_ERROR} log message, also logs the exception.
	 * 
	 * @param throwable
	 *            An exception to log
	 */
	@Override
	public void e(Throwable throwable) {
		Log.e(TAG, throwable.getMessage(), throwable);
		addToLogStorage(LEVEL_ERROR, throwable);
	}

	/**
	 * Send a {@link #LEVEL_ERROR} log message, also logs the exception.
	 * 
	 * @param msg
	 *            The message you would like logged.
	 * @param throwable
	 *            An exception to log
	 */
	@Override
	public void e(String msg, Throwable throwable) {
		Log.e(TAG, msg, throwable);
		addToLogStorage(LEVEL_ERROR, msg, throwable);
	}

	private void addToLogStorage(int level, String message){
		// Each entry is stamped when it is stored, in milliseconds since the epoch.
		mLogStorage.addEntry(System.currentTimeMillis(), level, TAG, message);
	}
	
	private void addToLogStorage(int level, Throwable throwable){
		mLogStorage.addEntry(System.currentTimeMillis(), level, TAG, throwable.toString());
	}
	
	private void addToLogStorage(int level, String message, Throwable throwable){
		// A call with message "connect failed" and an IOException whose message is "timeout"
		// stores "connect failed e: java.io.IOException: timeout".
		mLogStorage.addEntry(System.currentTimeMillis(), level, TAG, String.format("%s e: %s", message, throwable));
	}

	public void requesLogStorageInputStream(ILogInputStreamHandler handler) {
		this.mLogStorage.requestLogInputStream(handler);
	}
	
	public void setLogStorage(ILogStorage logStorage){
		// The caller must pass a non-null storage. Unlike the constructor, this does not
		// substitute a DummyLogStorage, and every log method dereferences the field.
		this.mLogStorage = logStorage;
	}
}
