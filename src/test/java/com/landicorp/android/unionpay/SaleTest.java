package com.landicorp.android.unionpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.landicorp.android.finance.transaction.database.DBRecord;
import com.landicorp.android.unionpay.menu.MainMenuActivity;
import com.landicorp.android.unionpay.menu.OtherMenuActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * 消费 and 消费撤销 from the main menu with a swiped card and a PIN, against the host stand-in; a
 * receipt whose printing didn't end shown again on the way back to the main menu.
 */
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

	@Test
	public void receiptWhosePrintingDidNotEndShownOnReturnToMainMenu() throws Exception {
		signedOn();
		pin("123456E");
		press("消费");
		swipe();
		amount("1.00");
		DBRecord sale = saved("RMB 1.00");
		sale.set("status", "*");
		((UnionPayApplication) RuntimeEnvironment.getApplication()).getDatabaseManager().getDefaultTable().modifyRecord(sale);
		press("其他");
		runUntil(OtherMenuActivity.class, 10).finish();
		runUntil(PrintInfoActivity.class, 10);
		assertTrue(screen, screen.contains("凭证号(VOUCHER NO) : " + sale.get("trace")));
	}
}
