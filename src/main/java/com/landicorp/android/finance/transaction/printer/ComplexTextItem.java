/*
 * Gathers its children's output in a buffering printer wrapped around the real one, then flushes
 * the gathered text through its format chain.
 */
package com.landicorp.android.finance.transaction.printer;

import com.landicorp.android.eptapi.device.Printer;
import com.landicorp.android.finance.transaction.xmlparser.logic.LogicContext;

/**
 * The texts of its children are joined and formatted as one text.
 */
class ComplexTextItem extends PrinterLogicItemGroup implements TextFormatChain {
	private TextFormat format;

	public void insertFormat(TextFormat format) {
		if (this.format == null) {
			this.format = format;
		} else {
			// After the first, each format goes to the existing chain's insertFormat, so the first
			// one stays the head.
			this.format.insertFormat(format);
		}
	}

	@Override
	protected void doPrint(Printer printer, LogicContext context) throws Exception {
		TextBufferedPrinter buffered = new TextBufferedPrinter(printer);
		super.doPrint(buffered, new PrinterTemplate.PrinterContextProxy(context, buffered));
		buffered.flushText(format);
	}
}
