package com.landicorp.android.eptapi.utils;

/**
 * Forwards to android.util.Log the messages whose priority is at or above the level set.
 */
public class Log {

	private static int logLevel = android.util.Log.VERBOSE;

	private Log() {
	}

	/**
	 * Receives each message logged (android.util.Log priority, tag, text, throwable or null).
	 */
	public interface MessageHandler {
		int onOutput(int priority, String tag, String msg, Throwable tr);
	}

	/**
	 * Takes android.util.Log priorities (VERBOSE 2 to ERROR 6); 1 or less logs everything.
	 */
	public static void setLogLevel(int level) {
		logLevel = level;
	}

	public static void d(String tag, String msg) {
		if (logLevel <= android.util.Log.DEBUG) {
			android.util.Log.d(tag, msg);
		}
	}

	public static void i(String tag, String msg) {
		if (logLevel <= android.util.Log.INFO) {
			android.util.Log.i(tag, msg);
		}
	}

	public static void w(String tag, String msg) {
		if (logLevel <= android.util.Log.WARN) {
			android.util.Log.w(tag, msg);
		}
	}

	public static void e(String tag, String msg) {
		if (logLevel <= android.util.Log.ERROR) {
			android.util.Log.e(tag, msg);
		}
	}
}
