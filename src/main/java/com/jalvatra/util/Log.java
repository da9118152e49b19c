/*
 * Static facade over a replaceable Logger. Each level method, in its message, throwable or
 * combined form, is forwarded to the logger installed at call time.
 */
package com.jalvatra.util;

/**
 * Static logging facade. Every call goes to the installed {@link Logger}, an {@link AndroidLogger}
 * with a dummy storage until the application installs another one.
 */
public final class Log {

	private static Logger sLogger = new AndroidLogger();

	private Log() {
	}

	public static void setLogger(Logger logger) {
		// Passing null installs a new default AndroidLogger, so sLogger is never null and the
		// forwarding methods need no checks.
		sLogger = (logger != null) ? logger : new AndroidLogger();
	}

	public static Logger getLogger() {
		// Returns the installed logger, never null.
		return sLogger;
	}

	public static void v(String msg) {
		sLogger.v(msg);
	}

	public static void v(Throwable throwable) {
		sLogger.v(throwable);
	}

	public static void v(String msg, Throwable throwable) {
		sLogger.v(msg, throwable);
	}

	public static void d(String msg) {
		sLogger.d(msg);
	}

	public static void d(Throwable throwable) {
		sLogger.d(throwable);
	}

	public static void d(String msg, Throwable throwable) {
		sLogger.d(msg, throwable);
	}

	public static void i(String msg) {
		sLogger.i(msg);
	}

	public static void i(Throwable throwable) {
		sLogger.i(throwable);
	}

	public static void i(String msg, Throwable throwable) {
		sLogger.i(msg, throwable);
	}

	public static void w(String msg) {
		sLogger.w(msg);
	}

	public static void w(Throwable throwable) {
		sLogger.w(throwable);
	}

	public static void w(String msg, Throwable throwable) {
		sLogger.w(msg, throwable);
	}

	public static void e(String msg) {
		sLogger.e(msg);
	}

	public static void e(Throwable throwable) {
		sLogger.e(throwable);
	}

	public static void e(String msg, Throwable throwable) {
		sLogger.e(msg, throwable);
	}
}
