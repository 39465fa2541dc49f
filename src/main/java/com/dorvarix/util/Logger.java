package com.dorvarix.util;

import android.util.Log;

/**
 * The SDK's log output (tag "S4M"). Debug and info lines are written only while debug is enabled
 * (SessionTracker sets it from the isDebug argument of initialize); warnings and errors always.
 */
public class Logger {

	private static final String TAG = "S4M";

	private static boolean debugEnabled = false;

	public static void setDebugEnabled(boolean enabled) {
		debugEnabled = enabled;
	}

	public static void debug(String message) {
		if (debugEnabled) {
			Log.d(TAG, String.valueOf(message));
		}
	}

	public static void info(String message) {
		if (debugEnabled) {
			Log.i(TAG, String.valueOf(message));
		}
	}

	public static void warn(String message) {
		Log.w(TAG, String.valueOf(message));
	}

	public static void error(String message) {
		Log.e(TAG, String.valueOf(message));
	}
}
