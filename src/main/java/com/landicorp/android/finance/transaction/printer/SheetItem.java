/*
 * Prints its child items only when the sheet name stored in the data manager under
 * SHEET_NAME_IN_CONTEXT_KEY equals this item's sheet name. This lets one template hold several
 * sheets. An item with no sheet name set never prints.
 */
package com.landicorp.android.finance.transaction.printer;

import com.landicorp.android.eptapi.device.Printer;
import com.landicorp.android.finance.transaction.xmlparser.logic.LogicContext;

class SheetItem extends PrinterLogicItemGroup {
    public static final String SHEET_NAME_IN_CONTEXT_KEY = "#printer_template.current.sheetname";

    private String sheetName;

    @Override
	protected void doPrint(Printer printer, LogicContext context) throws Exception {
    	if (sheetName == null || !sheetName.equals(context.getDataManager().getValue(SHEET_NAME_IN_CONTEXT_KEY))) {
    		return;
    	}
    	super.doPrint(printer, context);
	}

	public String getSheetName() {
		return sheetName;
	}

	public void setSheetName(String sheetName) {
		this.sheetName = sheetName;
	}
	
}
