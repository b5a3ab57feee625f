package com.landicorp.android.finance.transaction.printer;

import com.landicorp.android.eptapi.device.Printer;

/**
 * A printer that only keeps its commands. appendToPrinter adds them to the printer's cache of
 * the running print and empties this buffer.
 */
public class PrintBuffer extends Printer {
	public PrintBuffer() {
		initCache();
	}

	public void appendToPrinter() {
		appendCache();
		initCache();
	}
}
