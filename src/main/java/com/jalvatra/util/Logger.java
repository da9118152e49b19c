/*
 * Logging back end with five levels: v, d, i, w and e. Each level takes a message, a throwable, or
 * both.
 */
package com.jalvatra.util;

/**
 * Logging back end used by {@link Log}.
 */
public interface Logger {

	void v(String msg);

	void v(Throwable throwable);

	void v(String msg, Throwable throwable);

	void d(String msg);

	void d(Throwable throwable);

	void d(String msg, Throwable throwable);

	void i(String msg);

	void i(Throwable throwable);

	void i(String msg, Throwable throwable);

	void w(String msg);

	void w(Throwable throwable);

	void w(String msg, Throwable throwable);

	void e(String msg);

	void e(Throwable throwable);

	void e(String msg, Throwable throwable);
}
