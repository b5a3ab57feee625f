package com.landicorp.android.finance.transaction.printer;

import com.landicorp.android.eptapi.device.Printer;
import com.landicorp.android.finance.transaction.xmlparser.logic.LogicContext;
import com.landicorp.android.finance.transaction.xmlparser.logic.LogicItem;
import com.landicorp.android.finance.transaction.xmlparser.logic.LogicItemGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A printer item holding other items. They run in order, with the context it is given.
 */
public class PrinterLogicItemGroup extends PrinterLogicItem implements LogicItemGroup {
	private List<LogicItem> children = new ArrayList<LogicItem>();

	public void addChild(LogicItem item) {
		children.add(item);
	}

	@Override
	protected void doPrint(Printer printer, LogicContext context) throws Exception {
		for (LogicItem item : children) {
			item.excute(context);
		}
	}
}
