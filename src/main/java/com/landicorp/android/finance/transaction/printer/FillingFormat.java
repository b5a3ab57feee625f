package com.landicorp.android.finance.transaction.printer;

import com.landicorp.android.eptapi.device.Printer;
import com.landicorp.android.finance.transaction.util.StringUtil;

/**
 * Lays the text into a pattern: each x or X takes the next character, the rest is literal
 * ("123045" in "xx:xx:xx" gives "12:30:45"). direction "right" fills from the right; any other
 * value, or none, from the left.
 */
class FillingFormat extends TextFormat {
	private String formatString;
	private boolean fromLeft = true;

	public void setFormatString(String formatString) {
		this.formatString = formatString;
	}

	public void setDirection(String direction) {
		fromLeft = !"right".equals(direction);
	}

	@Override
	protected String doFormat(Printer.Format format, String text) {
		return StringUtil.formatString(text, formatString, fromLeft);
	}
}
