package com.landicorp.android.finance.transaction.printer;

import com.landicorp.android.eptapi.device.Printer;
import com.landicorp.android.finance.transaction.xmlparser.logic.LogicContext;
import com.landicorp.android.finance.transaction.xmlparser.logic.LogicValueGetter;
import com.landicorp.android.finance.transaction.xmlparser.logic.LogicValueGetterCreator;

/**
 * Prints the image file that the source names, offset by a number of dots (0 when not given).
 * Nothing prints when the source is null.
 */
class ImageItem extends PrinterLogicItem {
	private LogicValueGetter source;
	private LogicValueGetter offset;

	public void setSource(String expr) {
		source = LogicValueGetterCreator.create(expr);
	}

	public void setOffset(String expr) {
		offset = expr == null ? null : LogicValueGetterCreator.create(expr);
	}

	@Override
	protected void doPrint(Printer printer, LogicContext context) throws Exception {
		String path = source.getValue(context);
		if (path == null) {
			return;
		}
		String off = offset == null ? null : offset.getValue(context);
		printer.printImage(off == null ? 0 : Integer.parseInt(off.trim()), path);
	}
}
