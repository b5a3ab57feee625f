package com.landicorp.android.finance.transaction.printer;

import com.landicorp.android.eptapi.device.Printer;

/**
 * Pads or cuts the text to a width, counted in printed columns: a character beyond ASCII, such as
 * a Hanzi, takes two. align is left, right or center (left when not given); padding is the fill
 * character (a space when not given). A longer text keeps its head.
 */
class FixedLengthFormat extends TextFormat {
	private static final int LEFT = 0;
	private static final int RIGHT = 1;
	private static final int CENTER = 2;

	private int length;
	private int align = LEFT;
	private char padding = ' ';

	public void setFixLength(String len) {
		length = Integer.parseInt(len.trim());
	}

	public void setAlign(String align) {
		if ("right".equals(align)) {
			this.align = RIGHT;
		} else if ("center".equals(align)) {
			this.align = CENTER;
		} else {
			this.align = LEFT;
		}
	}

	public void setPadding(String padding) {
		this.padding = padding == null || padding.length() == 0 ? ' ' : padding.charAt(0);
	}

	private static int width(char c) {
		return c < 0x80 ? 1 : 2;
	}

	@Override
	protected String doFormat(Printer.Format format, String text) {
		if (text == null) {
			text = "";
		}
		StringBuilder sb = new StringBuilder();
		int w = 0;
		for (int i = 0; i < text.length() && w + width(text.charAt(i)) <= length; i++) {
			w += width(text.charAt(i));
			sb.append(text.charAt(i));
		}
		int fill = length - w;
		int before = align == RIGHT ? fill : align == CENTER ? fill / 2 : 0;
		for (int i = 0; i < before; i++) sb.insert(0, padding);
		for (int i = before; i < fill; i++) sb.append(padding);
		return sb.toString();
	}
}
