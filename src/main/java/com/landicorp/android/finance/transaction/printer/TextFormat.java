/*
 * Base of a linked chain of text formats. format runs the inner chain first and this link's
 * doFormat last, and insertFormat appends to the deepest link, so the last format inserted runs
 * first.
 */
package com.landicorp.android.finance.transaction.printer;

import com.landicorp.android.eptapi.device.Printer;

abstract class TextFormat implements TextFormatChain {
	private TextFormat innerFormat;
	
	public final String format(Printer.Format format, String text) { 		
		return innerFormat != null ? doFormat(format, innerFormat.format(format, text)) : doFormat(format, text);
	}

	protected abstract String doFormat(Printer.Format format, String text);
	
	public final void insertFormat(TextFormat format) {
		if (innerFormat == null) {
			innerFormat = format;			
		} else {
			innerFormat.insertFormat(format);
		}
	}
}
