package com.landicorp.android.unionpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.landicorp.android.finance.transaction.database.DBRecord;
import com.landicorp.android.unionpay.menu.AuthMenuActivity;
import com.landicorp.android.unionpay.menu.MainMenuActivity;

import org.junit.Test;

/** The pre-authorisation family from the 预授权 menu, each against the host stand-in. */
public class PreAuthTest extends PayRun {

	private DBRecord preAuth(String amount) throws Exception {
		authMenu();
		press("预授权");
		swipe();
		amount(amount);
		runUntil(MainMenuActivity.class, 60);
		return lastRecord();
	}

	private void authMenu() throws Exception {
		press("预授权");
		runUntil(AuthMenuActivity.class, 10);
	}

	/** a completion of that pre-authorisation by its authorisation code and date */
	private DBRecord complete(String item, DBRecord auth, String amount) throws Exception {
		authMenu();
		press(item);
		swipe();
		amount(amount);
		type(runUntil(CustomInputActivity.class, 10), R.id.input_view, auth.get("authorizationCode"));
		type(runUntil(CustomInputActivity.class, 10), R.id.input_view, auth.get("date"));
		runUntil(MainMenuActivity.class, 60);
		return lastRecord();
	}

	@Test
	public void preAuthVoidCompletionsAndCompletionVoid() throws Exception {
		signedOn();
		pin("123456E");
		DBRecord a = preAuth("100.00");
		DBRecord b = preAuth("50.00");
		assertEquals("预授权", b.get("name"));
		String r = receipt();
		assertTrue(r, r.contains("凭证号(VOUCHER NO):" + a.get("trace")) && r.contains("凭证号(VOUCHER NO):" + b.get("trace")));

		authMenu();
		voidOf("预授权撤销", b.get("trace"));
		runUntil(MainMenuActivity.class, 60);
		assertEquals("预授权撤销", lastRecord().get("name"));
		assertEquals("-", record(b.get("trace")).get("status"));

		DBRecord c = complete("预授权完成请求", a, "80.00");
		assertEquals("预授权完成（请求）", c.get("name"));
		assertEquals("000000008000", c.get("amount"));

		authMenu();
		voidOf("预授权完成撤销", c.get("trace"));
		runUntil(MainMenuActivity.class, 60);
		assertEquals("预授权完成撤销", lastRecord().get("name"));
		assertEquals("-", record(c.get("trace")).get("status"));

		DBRecord e = preAuth("100.00");
		DBRecord d = complete("预授权完成通知", e, "90.00");
		assertEquals("预授权完成（通知）", d.get("name"));
		r = receipt();
		assertTrue(r, r.contains("凭证号(VOUCHER NO):" + d.get("trace")) && r.contains("RMB 90.00"));
	}
}
