package com.landicorp.android.finance.transaction.printer;

import com.landicorp.android.eptapi.device.Printer;
import com.landicorp.android.finance.transaction.xmlparser.logic.LogicContext;

/**
 * Adds the named buffer, if any, to what the printer holds, and sends it all to the printer now.
 */
class FlushItem extends PrinterLogicItem {
	private PrinterTemplate template;
	private String buffer;

	public void setTemplate(PrinterTemplate template) {
		this.template = template;
	}

	public void setBuffer(String buffer) {
		this.buffer = buffer;
	}

	@Override
	protected void doPrint(Printer printer, LogicContext context) throws Exception {
		if (buffer != null) {
			PrintBuffer b = template.openPrintBuffer(buffer);
			if (b != null) {
				b.appendToPrinter();
			}
		}
		template.flush();
	}
}
