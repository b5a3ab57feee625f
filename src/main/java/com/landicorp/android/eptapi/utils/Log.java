package com.landicorp.android.eptapi.utils;

/**
 * Forwards to android.util.Log, and hands to the message handler set, the messages whose priority
 * is at or above the level set.
 */
public class Log {

	private static int logLevel = android.util.Log.VERBOSE;
	private static MessageHandler handler;

	private Log() {
	}

	/**
	 * Receives each message logged: its priority (0 verbose, 1 debug, 2 info, 3 warning, 4 error,
	 * the android.util.Log priority less VERBOSE), tag, text, throwable or null.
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

	public static void setMessageHandler(MessageHandler messageHandler) {
		handler = messageHandler;
	}

	private static void hand(int priority, String tag, String msg) {
		MessageHandler h = handler;
		if (h != null) {
			h.onOutput(priority - android.util.Log.VERBOSE, tag, msg, null);
		}
	}

	public static void d(String tag, String msg) {
		if (logLevel <= android.util.Log.DEBUG) {
			android.util.Log.d(tag, msg);
			hand(android.util.Log.DEBUG, tag, msg);
		}
	}

	public static void i(String tag, String msg) {
		if (logLevel <= android.util.Log.INFO) {
			android.util.Log.i(tag, msg);
			hand(android.util.Log.INFO, tag, msg);
		}
	}

	public static void w(String tag, String msg) {
		if (logLevel <= android.util.Log.WARN) {
			android.util.Log.w(tag, msg);
			hand(android.util.Log.WARN, tag, msg);
		}
	}

	public static void e(String tag, String msg) {
		if (logLevel <= android.util.Log.ERROR) {
			android.util.Log.e(tag, msg);
			hand(android.util.Log.ERROR, tag, msg);
		}
	}
}
