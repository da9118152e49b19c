/*
 * Appends formatted log lines to a file. addEntry formats a line, queues it and submits a write to
 * a single background thread. write() drains the queue into the file, and flush() and close() run
 * it on the caller's thread. Reading the log goes through the same thread, so every entry queued
 * before the request is in the file before the stream is opened.
 */
package com.jalvatra.logstorage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Appends log entries to a file. Entries are queued and written by a background thread; when the
 * file grows past its limit it is started anew.
 */
public class FileLogStorage implements ILogStorage {

	/**
	 * Indexed by level; levels outside 1 to 5 print "?". For example, level 3 prints "I" and level
	 * 9 prints "?".
	 */
	private static final String[] LEVELS = { "?", "E", "W", "I", "D", "V" };

	private final File mFile;
	private final long mMaxSize;
	private final List<String> mPending = new ArrayList<String>();
	private final ExecutorService mWriter = Executors.newSingleThreadExecutor();
	private final SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

	public FileLogStorage(File file, long maxSize) {
		mFile = file;
		mMaxSize = maxSize;
	}

	@Override
	public void addEntry(long timeMillis, int level, String tag, String msg) {
		String levelName = (level > 0 && level < LEVELS.length) ? LEVELS[level] : LEVELS[0];
		String line;
		// SimpleDateFormat is not thread-safe, and addEntry can be called from several threads.
		synchronized (mDateFormat) {
			line = mDateFormat.format(new Date(timeMillis)) + " " + levelName + "/" + tag + ": " + msg;
		}
		synchronized (mPending) {
			mPending.add(line);
		}
		// A write is submitted per entry; one that finds the queue already drained by an earlier
		// write returns at once.
		submit(new Runnable() {
			@Override
			public void run() {
				write();
			}
		});
	}

	@Override
	public void flush() {
		write();
	}

	@Override
	public void requestLogInputStream(final ILogInputStreamHandler handler) {
		// If the executor has been shut down by close(), the handler is told on the caller's
		// thread instead.
		boolean submitted = submit(new Runnable() {
			@Override
			public void run() {
				write();
				try {
					// A log file that does not exist yet ends in FileNotFoundException, which is
					// reported through the handler. The stream is handed over open, and closing it
					// is left to the handler.
					handler.onLogInputStream(FileLogStorage.this, new FileInputStream(mFile));
				} catch (IOException e) {
					handler.onLogInputStreamException(FileLogStorage.this, e);
				}
			}
		});
		if (!submitted) {
			handler.onLogInputStreamException(this, new IOException("Log storage is closed"));
		}
	}

	@Override
	public void close() {
		write();
		mWriter.shutdown();
	}

	private boolean submit(Runnable task) {
		try {
			mWriter.execute(task);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/*
	 * Appends the queued lines to the file, starting it anew when it is over its limit.
	 */
	private synchronized void write() {
		List<String> lines;
		// The queue is taken under its own lock alone, so addEntry never waits on file I/O. The
		// method's own lock keeps the writer thread and flush() or close() callers from writing
		// the file at the same time.
		synchronized (mPending) {
			if (mPending.isEmpty()) {
				return;
			}
			lines = new ArrayList<String>(mPending);
			mPending.clear();
		}
		if (mFile.getParentFile() != null) {
			mFile.getParentFile().mkdirs();
		}
		// Example: with a limit of 1000 bytes and a 1200-byte file, the file is truncated and
		// holds only this batch; at 800 bytes the batch is appended.
		boolean append = mFile.length() < mMaxSize;
		Writer writer = null;
		try {
			writer = new FileWriter(mFile, append);
			for (String line : lines) {
				writer.write(line);
				writer.write('\n');
			}
		} catch (IOException e) {
			android.util.Log.w(FileLogStorage.class.getSimpleName(), "Cannot write log file", e);
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
