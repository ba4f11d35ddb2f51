/*
 * Logs a throwable at error level under one tag, with its stack trace.
 */
package com.wellaren.helper;

import android.util.Log;

public final class ErrorLogger {
	private static final String TAG = "WellaRen";

	public static void log(Throwable ex) {
		// String.valueOf turns a null message into "null".
		Log.e(TAG, String.valueOf(ex.getMessage()), ex);
	}
}
