package com.mimelor;

import android.util.Log;

/**
 * Static wrapper around android.util.Log. A message is written only when its level is at or
 * above the current threshold; the threshold starts at ERROR and setLogLevel lowers or raises it.
 */
public class SLog {

	private static int logLevel = Log.ERROR;

	private SLog() {
	}

	public static void setLogLevel(int level) {
		logLevel = level;
	}

	/**
	 * True when messages of the given android.util.Log level are written.
	 */
	public static boolean available(int level) {
		return level >= logLevel;
	}

	public static void d(String tag, String msg) {
		if (available(Log.DEBUG)) {
			Log.d(tag, msg);
		}
	}

	public static void d(String tag, String msg, Throwable tr) {
		if (available(Log.DEBUG)) {
			Log.d(tag, msg, tr);
		}
	}

	public static void i(String tag, String msg) {
		if (available(Log.INFO)) {
			Log.i(tag, msg);
		}
	}

	public static void e(String tag, String msg) {
		if (available(Log.ERROR)) {
			Log.e(tag, msg);
		}
	}

	public static void e(String tag, String msg, Throwable tr) {
		if (available(Log.ERROR)) {
			Log.e(tag, msg, tr);
		}
	}
}
