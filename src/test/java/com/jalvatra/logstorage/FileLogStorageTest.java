/*
 * Exercises FileLogStorage through its callback API. Each request gets its own blocking queue that
 * either callback fills, so the test reads the first answer with a timeout. Later it can prove
 * that no request was answered twice. The one test takes the storage through no file, two entries,
 * the size limit and close, in that order, because each step depends on the file the step before
 * left.
 */
package com.jalvatra.logstorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.jalvatra.util.AndroidLogger;

/**
 * The log storage hands out what was written, and every request ends in exactly one callback
 * (LogCollector waits for it).
 */
public class FileLogStorageTest {

	@Rule
	public TemporaryFolder mDir = new TemporaryFolder();

	/**
	 * Every request's queue is kept so that the end of the test can check that none of them got a
	 * second callback.
	 */
	private final List<BlockingQueue<Object>> mRequests = new ArrayList<>();

	@Test
	public void requestsDeliverTheWrittenEntriesOrAnError() throws Exception {
		// Two lines stay under the limit; the third starts the file anew.
		FileLogStorage storage = new FileLogStorage(new File(mDir.getRoot(), "app_log.txt"), 60);
		// Nothing has been written yet, so the request must end in an exception, whether from the
		// error callback or from reading the stream.
		assertTrue(request(storage) instanceof Exception);

		storage.addEntry(0, AndroidLogger.LEVEL_WARN, "Vippie", "first");
		storage.addEntry(0, AndroidLogger.LEVEL_DEBUG, "Vippie", "second");
		// The level constants become letters (WARN to W, DEBUG to D) before tag and message. The
		// line start varies, so only the ending is checked.
		String[] lines = ((String) request(storage)).split("\n");
		assertEquals(2, lines.length);
		assertTrue(lines[0].endsWith(" W/Vippie: first"));
		assertTrue(lines[1].endsWith(" D/Vippie: second"));

		storage.addEntry(0, AndroidLogger.LEVEL_ERROR, "Vippie", "third");
		// The pattern allows exactly one line ending in a newline, so both earlier entries must be
		// gone.
		assertTrue(((String) request(storage)).matches("[^\n]* E/Vippie: third\n"));

		storage.close();
		// After close a request must still answer with an exception. A missing answer would make
		// poll return null, which fails instanceof.
		assertTrue(request(storage) instanceof Exception);
		// Each request consumed only its first callback, so anything left in a queue is a second
		// callback.
		for (BlockingQueue<Object> callbacks : mRequests) {
			assertTrue(callbacks.isEmpty());
		}
	}

	/** Requests the log; returns its text, or the exception, of the first callback. */
	private Object request(ILogStorage storage) throws InterruptedException {
		final BlockingQueue<Object> callbacks = new LinkedBlockingQueue<>();
		mRequests.add(callbacks);
		storage.requestLogInputStream(new ILogInputStreamHandler() {
			@Override
			public void onLogInputStream(ILogStorage s, InputStream in) {
				// try-with-resources closes the handed-over stream even when reading fails, and a
				// read failure is queued the same way as an error callback.
				try (InputStream log = in) {
					callbacks.add(new String(log.readAllBytes(), StandardCharsets.UTF_8));
				} catch (Exception e) {
					callbacks.add(e);
				}
			}

			@Override
			public void onLogInputStreamException(ILogStorage s, Exception e) {
				callbacks.add(e);
			}
		});
		// Waits up to 5 s for the first callback. On timeout it gives null, which makes the
		// caller's assertions fail instead of blocking.
		return callbacks.poll(5, TimeUnit.SECONDS);
	}
}
