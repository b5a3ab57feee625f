package com.landicorp.android.finance.transaction.util;

import com.landicorp.android.eptapi.utils.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

public class LogUtil {
	/**
	 * Writes the throwable with its stack trace to the error log under the tag.
	 */
	public static void printStackTrace(String tag, Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		Log.e(tag, sw.toString());
	}
}
