/*
 * Receives either an open stream of the stored log or the reason it cannot be read. The caller's
 * storage is passed back with each.
 */
package com.jalvatra.logstorage;

import java.io.InputStream;

/**
 * Receives the stored log requested with {@link ILogStorage#requestLogInputStream}.
 */
public interface ILogInputStreamHandler {

	void onLogInputStream(ILogStorage storage, InputStream inputStream);

	void onLogInputStreamException(ILogStorage storage, Exception exception);
}
