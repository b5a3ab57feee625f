package com.landicorp.android.eptapi.utils;

import java.nio.charset.Charset;

/**
 * GBK text, as the device service reads and writes it.
 */
public class StringUtil {

	private static final Charset GBK = Charset.forName("GBK");

	private StringUtil() {
	}

	/**
	 * null gives null.
	 */
	public static byte[] getGBK(String str) {
		return str == null ? null : str.getBytes(GBK);
	}

	/**
	 * null gives "".
	 */
	public static String fromGBK(byte[] data) {
		return data == null ? "" : new String(data, GBK);
	}
}
