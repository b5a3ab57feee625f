package com.landicorp.android.finance.transaction.printer;

import com.landicorp.android.eptapi.device.Printer;
import com.landicorp.android.finance.transaction.xmlparser.logic.LogicContext;

/**
 * Feeds the paper by a number of dot rows.
 */
class FeedPixelItem extends PrinterLogicItem {
	private int pixel;

	public void setPixel(int pixel) {
		this.pixel = pixel;
	}

	@Override
	protected void doPrint(Printer printer, LogicContext context) throws Exception {
		printer.feedPix(pixel);
	}
}
