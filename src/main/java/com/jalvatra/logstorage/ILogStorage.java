/*
 * Sink for log entries that can flush pending output and hand its stored log back asynchronously
 * through an ILogInputStreamHandler.
 */
package com.jalvatra.logstorage;

/**
 * Keeps the application's log entries.
 */
public interface ILogStorage {

	/**
	 * @param timeMillis time of the entry
	 * @param level one of AndroidLogger.LEVEL_*
	 */
	void addEntry(long timeMillis, int level, String tag, String msg);

	/**
	 * Writes out what is pending.
	 */
	void flush();

	/**
	 * Hands the stored log to the handler; every request ends in exactly one of its callbacks.
	 */
	void requestLogInputStream(ILogInputStreamHandler handler);

	void close();
}
