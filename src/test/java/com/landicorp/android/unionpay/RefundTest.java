/*
 * Signs on, makes a 10.00 sale, then tries refunds. An empty amount leaves the amount screen with
 * a toast. 5000.01 is refused with 超退货额度 after the amount is confirmed. 4.00 is approved once the
 * sale's reference number and date are typed, and it is stored as a refund with status "+".
 */
package com.landicorp.android.unionpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.landicorp.android.finance.transaction.database.DBRecord;
import com.landicorp.android.unionpay.menu.MainMenuActivity;

import org.junit.Test;

/** 退货 of a sale by its reference number and date; an empty amount and one over maxRefundAmt. */
public class RefundTest extends PayRun {

	@Test
	public void refundWithinLimitOnly() throws Exception {
		signedOn();
		pin("123456E");
		press("消费");
		swipe();
		amount("10.00");
		DBRecord sale = saved("RMB 10.00");

		press("退货");
		swipe();
		amount("");
		runFor(1);
		assertTrue(top() instanceof InputAmountActivity && shown.contains("toast: 请输入金额"));
		// The amount screen is still on top after the empty try, so the next amount goes into the
		// same screen.
		amount("5000.01");
		runUntil(CheckAmountActivity.class, 10);
		ok();
		error("超退货额度");
		runUntil(MainMenuActivity.class, 10);

		press("退货");
		swipe();
		amount("4.00");
		runUntil(CheckAmountActivity.class, 10);
		ok();
		type(runUntil(CustomInputActivity.class, 10), R.id.input_view, sale.get("referenceNo"));
		type(runUntil(CustomInputActivity.class, 10), R.id.input_view, sale.get("date"));
		DBRecord refund = saved("退货", "RMB 4.00");
		assertEquals("退货", refund.get("name"));
		// 4.00 is stored as twelve digits in cents: 000000000400.
		assertEquals("000000000400", refund.get("amount"));
		assertEquals("+", refund.get("status"));
	}
}
