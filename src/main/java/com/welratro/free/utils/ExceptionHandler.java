package com.welratro.free.utils;

import android.util.Log;

/**
 * Logs uncaught exceptions and the exceptions the app catches and reports.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {
	static final String TAG = "ExceptionHandler";

	/** Logs the throwable that ended the thread. */
	public void uncaughtException(Thread thread, Throwable throwable) {
		// This only logs. It neither rethrows nor passes the throwable on to another handler.
		Log.e(TAG, "Uncaught exception in thread " + thread.getName(), throwable);
	}

	/** Logs a caught exception. */
	public static void logException(Throwable throwable) {
		Log.e(TAG, "Exception: " + throwable, throwable);
	}
}
