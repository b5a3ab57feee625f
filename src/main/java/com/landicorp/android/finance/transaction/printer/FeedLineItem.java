/*
 * Advances the paper by a configured count of blank lines when the template reaches this item.
 */
package com.landicorp.android.finance.transaction.printer;

import com.landicorp.android.eptapi.device.Printer;
import com.landicorp.android.finance.transaction.xmlparser.logic.LogicContext;

/**
 * Feeds the paper by a number of lines.
 */
class FeedLineItem extends PrinterLogicItem {
	private int line;

	public void setLine(int line) {
		this.line = line;
	}

	@Override
	protected void doPrint(Printer printer, LogicContext context) throws Exception {
		// line stays 0 unless setLine is called.
		printer.feedLine(line);
	}
}
