/*
 * Pads a string with a chosen character up to a target length, keeping the text at the left, right
 * or centre. Strings already at or above the length come back unchanged, not cut. Settings belong
 * to the instance, so one object applies one format.
 */
package com.landicorp.android.unionpay.util;

public class StringPaddingFormat {
	private static final int ALIGN_LEFT = 1;
	private static final int ALIGN_RIGHT = 2;
	private static final int ALIGN_CENTER = 3;

	/**
	 * -1 means no target, so format returns its input as is until setLength is called.
	 */
	private int length = -1;
	private char padding;
	private int align = ALIGN_LEFT;

	public void setLength(int length) {
		this.length = length;
	}

	public void setPadding(char padding) {
		this.padding = padding;
	}

	/**
	 * Values other than right, center or left keep the current alignment.
	 */
	public void setAlign(String align) {

		if ("right".equals(align)) {
			this.align = ALIGN_RIGHT;
		} else if ("center".equals(align)) {
			this.align = ALIGN_CENTER;
		} else if ("left".equals(align)) {
			this.align = ALIGN_LEFT;
		}
	}

	public String format(String str) {
		if (length > str.length()) {
			StringBuilder b = new StringBuilder(str);
			switch (align) {
			case ALIGN_LEFT:
				appendString(b, padding, length - str.length(), false);
				break;
			case ALIGN_RIGHT:
				appendString(b, padding, length - str.length(), true);
				break;
			case ALIGN_CENTER:
				// Centre puts the smaller half in front. Example: ab, length 7, padding * gives 5
				// pad chars, 2 before and 3 after: **ab***.
				appendString(b, padding, (length - str.length()) / 2, true);
				appendString(b, padding, (length - str.length() + 1) / 2, false);
				break;
			default:
				break;
			}
			str = b.toString();
		}
		return str;
	}

	private void appendString(StringBuilder b, char c, boolean atFront) {
		if (atFront)
			b.insert(0, c);
		else
			b.append(c);
	}

	private void appendString(StringBuilder b, char c, int repeatNum,
			boolean atFront) {
		for (int i = 0; i < repeatNum; i++) {
			appendString(b, c, atFront);
		}
	}
}
