package com.landicorp.android.finance.transaction.printer;

import com.landicorp.android.eptapi.device.Printer;
import com.landicorp.android.finance.transaction.xmlparser.logic.LogicContext;
import com.landicorp.android.finance.transaction.xmlparser.logic.LogicItem;

/**
 * An item of a printer template. It prints to the printer that the context carries as its extra
 * parameter.
 */
public abstract class PrinterLogicItem implements LogicItem {
	public void excute(LogicContext context) throws Exception {
		doPrint((Printer) context.getExtraParameter(), context);
	}

	protected abstract void doPrint(Printer printer, LogicContext context) throws Exception;
}
