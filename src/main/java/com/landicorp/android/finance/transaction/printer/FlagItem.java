package com.landicorp.android.finance.transaction.printer;

import com.landicorp.android.eptapi.device.Printer;
import com.landicorp.android.finance.transaction.xmlparser.logic.LogicContext;
import com.landicorp.android.finance.transaction.xmlparser.logic.LogicValueGetter;

/**
 * Prints its children only when the flag reads "true" (the English lines, under the template's
 * flagEng). With no flag, the children print.
 */
class FlagItem extends PrinterLogicItemGroup {
	private LogicValueGetter flag;

	public void setFlag(LogicValueGetter flag) {
		this.flag = flag;
	}

	@Override
	protected void doPrint(Printer printer, LogicContext context) throws Exception {
		if (flag != null && !"true".equals(flag.getValue(context))) {
			return;
		}
		super.doPrint(printer, context);
	}
}
