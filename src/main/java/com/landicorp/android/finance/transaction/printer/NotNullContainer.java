/*
 * Extends the printer item group, so the children get the same print context. The test expression
 * is read once per print, before any child runs.
 */
package com.landicorp.android.finance.transaction.printer;

import com.landicorp.android.eptapi.device.Printer;
import com.landicorp.android.finance.transaction.xmlparser.logic.LogicContext;
import com.landicorp.android.finance.transaction.xmlparser.logic.LogicValueGetter;
import com.landicorp.android.finance.transaction.xmlparser.logic.LogicValueGetterCreator;

/**
 * Prints its children only when the test expression has a value that is not empty.
 */
class NotNullContainer extends PrinterLogicItemGroup {
	private LogicValueGetter testTarget;

	public void setTestTarget(String expr) {
		testTarget = LogicValueGetterCreator.create(expr);
	}

	@Override
	protected void doPrint(Printer printer, LogicContext context) throws Exception {
		String value = testTarget.getValue(context);
		// A null value and an empty string both skip every child. A value of spaces only is not
		// empty, so the children still print.
		if (value == null || value.length() == 0) {
			return;
		}
		super.doPrint(printer, context);
	}
}
