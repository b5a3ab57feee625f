package com.landicorp.android.finance.transaction.printer;

import com.landicorp.android.eptapi.device.Printer;
import com.landicorp.android.finance.transaction.util.StringUtil;

/**
 * Hides the middle of the text: "xxxxxx*xxxx" keeps the first six and the last four characters
 * and stars the rest.
 */
class MaskFormat extends TextFormat {
	private String mask;

	public void setMask(String mask) {
		this.mask = mask;
	}

	@Override
	protected String doFormat(Printer.Format format, String text) {
		return StringUtil.mask(text, mask);
	}
}
