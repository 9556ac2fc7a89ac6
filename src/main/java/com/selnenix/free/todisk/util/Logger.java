/*
 * Thin wrappers over android.util.Log that print only when Constants.debugEnabled is true. All of
 * them log under the fixed tag "DEBUG00", and the caller's tag goes into the message in brackets.
 * logDebug takes no tag.
 */
package com.selnenix.free.todisk.util;

import android.util.Log;

public class Logger {
    private static String logPath = AppCommon.todiskPath + "/log.txt";


	public static void logDebug(String message) {
		if (Constants.debugEnabled)
			Log.d("DEBUG00", message);
	}

	public static void logVerbose(String tag, String message) {
		if (Constants.debugEnabled)
			Log.v("DEBUG00", "[" + tag + "] " + message);
	}

	public static void logTagged(String tag, String message) {
		if (Constants.debugEnabled) {
			Log.d("DEBUG00", "[" + tag + "] " + message);
		}
	}

	public static void logError(String tag, String message) {
		if (Constants.debugEnabled)
			Log.e("DEBUG00", "[" + tag + "] " + message);
	}
}
