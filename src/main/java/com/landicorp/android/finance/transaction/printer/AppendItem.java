package com.landicorp.android.finance.transaction.printer;

import com.landicorp.android.eptapi.device.Printer;
import com.landicorp.android.finance.transaction.xmlparser.logic.LogicContext;

/**
 * Its children print into the named buffer of the run instead of the printer; a flush item sends
 * the buffer later.
 */
class AppendItem extends PrinterLogicItemGroup {
	private PrintBufferManager bufferManager;
	private String buffer;

	public void setBufferManager(PrintBufferManager bufferManager) {
		this.bufferManager = bufferManager;
	}

	public void setBuffer(String buffer) {
		this.buffer = buffer;
	}

	@Override
	protected void doPrint(Printer printer, LogicContext context) throws Exception {
		PrintBuffer target = bufferManager.createOrOpenPrintBuffer(buffer);
		super.doPrint(target, new PrinterTemplate.PrinterContextProxy(context, target));
	}
}
