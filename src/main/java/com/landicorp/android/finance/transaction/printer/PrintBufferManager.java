package com.landicorp.android.finance.transaction.printer;

/**
 * Named print buffers of one print run.
 */
public interface PrintBufferManager {
	public PrintBuffer createOrOpenPrintBuffer(String name);

	public PrintBuffer openPrintBuffer(String name);
}
