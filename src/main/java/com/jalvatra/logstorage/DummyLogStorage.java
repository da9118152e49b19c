/*
 * Storage that drops every entry. A log request is answered at once with an exception, so the
 * handler still gets its single callback.
 */
package com.jalvatra.logstorage;

/**
 * Storage that keeps nothing.
 */
public class DummyLogStorage implements ILogStorage {

	@Override
	public void addEntry(long timeMillis, int level, String tag, String msg) {
	}

	@Override
	public void flush() {
	}

	@Override
	public void requestLogInputStream(ILogInputStreamHandler handler) {
		handler.onLogInputStreamException(this, new UnsupportedOperationException("No log is stored"));
	}

	@Override
	public void close() {
	}
}
