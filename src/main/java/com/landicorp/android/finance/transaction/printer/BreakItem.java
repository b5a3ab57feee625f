/*
 * Ends the current line: an empty println adds nothing but the line end, so the next text starts
 * fresh.
 */
package com.landicorp.android.finance.transaction.printer;

import com.landicorp.android.eptapi.device.Printer;
import com.landicorp.android.finance.transaction.xmlparser.logic.LogicContext;

/**
 * Ends the line.
 */
class BreakItem extends PrinterLogicItem {
	@Override
	protected void doPrint(Printer printer, LogicContext context) throws Exception {
		printer.println("");
	}
}
