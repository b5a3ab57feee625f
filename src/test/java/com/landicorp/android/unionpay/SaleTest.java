package com.landicorp.android.unionpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.landicorp.android.finance.transaction.database.DBRecord;
import com.landicorp.android.unionpay.menu.MainMenuActivity;

import org.junit.Test;

/** 消费 and 消费撤销 from the main menu with a swiped card and a PIN, against the host stand-in. */
public class SaleTest extends PayRun {

	@Test
	public void saleAfterWrongPinAnswered55ThenVoidOnceOnly() throws Exception {
		signedOn();
		pin("111111E");
		press("消费");
		swipe();
		amount("1.00");
		pinOnceSent("123456E");
		DBRecord sale = saved("RMB 1.00");
		assertTrue(shown.contains("toast: 密码输入错误"));
		assertEquals("+", sale.get("status"));
		assertEquals("000000000100", sale.get("amount"));

		press("撤销");
		type(runUntil(CustomInputActivity.class, 10), R.id.input_view, sale.get("trace"));
		runUntil(TransInfoActivity.class, 10);
		ok();
		type(runUntil(InputManagerPwdActivity.class, 10), R.id.input_view, "123456");
		swipe();
		DBRecord voided = saved("消费撤销(VOID)");
		assertTrue(Integer.parseInt(voided.get("trace")) > Integer.parseInt(sale.get("trace")));
		assertEquals("-", record(sale.get("trace")).get("status"));
		assertEquals("+", voided.get("status"));

		// the voided sale and a trace that doesn't exist
		press("撤销");
		type(runUntil(CustomInputActivity.class, 10), R.id.input_view, sale.get("trace"));
		error("原交易已撤销");
		press("撤销");
		type(runUntil(CustomInputActivity.class, 10), R.id.input_view, "999999");
		error("原交易不存在");
		runUntil(MainMenuActivity.class, 10);
	}
}
