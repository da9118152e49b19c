/*
 * Logs the whole exception chain with stack traces, shuts down the app logger, then passes the
 * exception on to the handler that was installed before.
 */
package cl.renvetor;

import com.jalvatra.util.Log;

public class VippieUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

	private static final String LINE_SEPARATOR = System.getProperty("line.separator");
	/**
	 * May be null, in which case nothing runs after logging.
	 */
	private Thread.UncaughtExceptionHandler mDefaultHandler;

	public VippieUncaughtExceptionHandler(Thread.UncaughtExceptionHandler defaultHandler) {
		mDefaultHandler = defaultHandler;
	}

	public void uncaughtException(Thread thread, Throwable throwable) {
		// Any failure while logging is swallowed so the previous handler is still reached.
		try {
			
			logStackTrace(throwable);
			VippieApplication.destroyLogger();
			
		} catch (Throwable ex) {
		}
		
		// now let's call the original default uncaught exception handler
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, throwable);
		}
	}
	
	private void logStackTrace(Throwable throwable) {

		StringBuffer stringBuffer = new StringBuffer(512);

		stringBuffer.append("UNCAUGHT EXCEPTION!");

		Throwable currentThrowable = throwable;

		// Walks the cause chain. Each level appends its message, its toString and every stack
		// frame on separate lines, ending when getCause returns null.
		while (currentThrowable != null) {
			stringBuffer.append(LINE_SEPARATOR);
			stringBuffer.append(currentThrowable.getMessage());
			stringBuffer.append(" ");
			stringBuffer.append(currentThrowable.toString());

			StackTraceElement[] stackTraceArr = currentThrowable.getStackTrace();

			if (stackTraceArr != null) {
				for (StackTraceElement stackTrace : stackTraceArr) {
					stringBuffer.append(LINE_SEPARATOR);
					stringBuffer.append(stackTrace.toString());
				}
			}

			stringBuffer.append(LINE_SEPARATOR);
			currentThrowable = currentThrowable.getCause();
		}

		Log.e(stringBuffer.toString());

	}	
}
