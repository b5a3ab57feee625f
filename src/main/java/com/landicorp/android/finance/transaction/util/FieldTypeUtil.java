package com.landicorp.android.finance.transaction.util;

import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.eptapi.utils.Log;

import java.math.BigDecimal;
import java.nio.charset.Charset;

/**
 * Conversions between field values and what the screens and packets need. Binary field values are
 * kept as hex text.
 */
public class FieldTypeUtil {
	private static final Charset GBK = Charset.forName("GBK");

	/** Text to the hex of its GBK bytes. */
	public static String extend(String text) {
		if (text == null) {
			return null;
		}
		return BytesUtil.bytes2HexString(text.getBytes(GBK));
	}

	/** Hex of GBK bytes back to text. */
	public static String shrink(String hex) {
		return hex == null ? null : new String(BytesUtil.hexString2Bytes(hex), GBK);
	}

	/** Hex to a string holding one char (0-255) per byte. */
	public static String shrinkRaw(String hex) {
		if (hex == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (byte x : BytesUtil.hexString2Bytes(hex)) {
			sb.append((char) (x & 0xFF));
		}
		return sb.toString();
	}

	/** Minor-unit digits to yuan with two decimals: "000000001234" gives "12.34", "" gives "0.00". */
	public static String getDigitAmount(String digits) {
		String d = digits == null ? "" : digits.trim();
		int i = 0;
		while (i < d.length() - 1 && d.charAt(i) == '0') {
			i++;
		}
		d = d.substring(i);
		while (d.length() < 3) {
			d = "0" + d;
		}
		return d.substring(0, d.length() - 2) + "." + d.substring(d.length() - 2);
	}

	/** Yuan ("12.34", "12.3", "12") to 12 minor-unit digits ("000000001234"). */
	public static String makeFieldAmount(String yuan) {
		BigDecimal v = new BigDecimal(yuan.trim()).movePointRight(2).setScale(0, BigDecimal.ROUND_HALF_UP);
		return addPadding(v.toPlainString(), false, '0', 12);
	}

	/** The decimal counter plus one, same width, wrapping to zero; null or "" starts at "000001". */
	public static String increaseValue(String value) {
		if (value == null || value.length() == 0) {
			return "000001";
		}
		char[] c = value.toCharArray();
		for (int i = c.length - 1; i >= 0; i--) {
			if (c[i] < '9') {
				c[i]++;
				break;
			}
			c[i] = '0';
		}
		return new String(c);
	}

	/** Pads s with c up to len, on the right when padRight, else on the left; null counts as "". */
	public static String addPadding(String s, boolean padRight, char c, int len) {
		StringBuilder sb = new StringBuilder(s == null ? "" : s);
		while (sb.length() < len) {
			if (padRight) {
				sb.append(c);
			} else {
				sb.insert(0, c);
			}
		}
		return sb.toString();
	}

	/** Logs the buffer as hex. */
	public static void logBuffer(String tag, byte[] data) {
		Log.d(tag, data == null ? "null" : BytesUtil.bytes2HexString(data));
	}
}
