package com.landicorp.android.finance.transaction.util;

/**
 * Text helpers for display and field values.
 */
public class StringUtil {

	/** Pads on the left with c up to len; null counts as "". */
	public static String addLeftPadding(String s, char c, int len) {
		StringBuilder sb = new StringBuilder(s == null ? "" : s);
		while (sb.length() < len) {
			sb.insert(0, c);
		}
		return sb.toString();
	}

	/**
	 * Fills the pattern: each x or X takes the next character of v, any other character is copied;
	 * the output stops where v runs out. fromLeft false fills from the right end instead.
	 */
	public static String formatString(String v, String pattern, boolean fromLeft) {
		if (v == null || pattern == null) {
			return v;
		}
		if (!fromLeft) {
			String r = formatString(new StringBuilder(v).reverse().toString(),
					new StringBuilder(pattern).reverse().toString(), true);
			return new StringBuilder(r).reverse().toString();
		}
		StringBuilder sb = new StringBuilder();
		int vi = 0;
		for (int i = 0; i < pattern.length() && vi < v.length(); i++) {
			char p = pattern.charAt(i);
			if (p == 'x' || p == 'X') {
				sb.append(v.charAt(vi++));
			} else {
				sb.append(p);
			}
		}
		return sb.toString();
	}

	/**
	 * Masks the middle of s: the x before the '*' count the characters kept at the start, the x
	 * after it those kept at the end ("xxxxxx*xxxx" keeps 6 and 4). null stays null.
	 */
	public static String mask(String s, String pattern) {
		if (s == null || pattern == null) {
			return s;
		}
		int star = pattern.indexOf('*');
		if (star < 0) {
			return s;
		}
		int head = star;
		int tail = pattern.length() - star - 1;
		if (head + tail >= s.length()) {
			return s;
		}
		StringBuilder sb = new StringBuilder(s.substring(0, head));
		for (int i = head; i < s.length() - tail; i++) {
			sb.append('*');
		}
		return sb.append(s.substring(s.length() - tail)).toString();
	}

	/** The part from off of length len (len < 0: to the end), clipped to the bounds. */
	public static String subString(String s, int off, int len) {
		if (s == null) {
			return null;
		}
		int start = Math.min(Math.max(off, 0), s.length());
		int end = len < 0 ? s.length() : Math.min(s.length(), start + len);
		return s.substring(start, end);
	}
}
