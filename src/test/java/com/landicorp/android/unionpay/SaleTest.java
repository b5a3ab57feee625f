package com.landicorp.android.unionpay;

import static org.junit.Assert.assertTrue;

import com.landicorp.android.devicestub.TerminalDevice;

import org.junit.Test;

public class SaleTest extends PayRun {

	@Test
	public void saleThenVoid() throws Exception {
		signedOn();
		pin("123456E");
		press("消费");
		swipe();
		type(runUntil(InputAmountActivity.class, 10), R.id.input_view, "1.00");
		runFor(30);
		System.out.println(TerminalDevice.getInstance().printedLines());
	}
}
