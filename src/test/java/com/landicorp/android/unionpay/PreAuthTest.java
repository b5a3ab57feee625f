/*
 * Runs a chain of pre-authorisations against the host after signing on. It makes two
 * pre-authorisations, voids the second, completes the first by request and voids that completion,
 * then completes a fresh one by notice. Each step returns the record that saved() reads. Later
 * steps take the trace, authorisation code and date from those records, so the steps must run in
 * this order.
 */
package com.landicorp.android.unionpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.landicorp.android.finance.transaction.database.DBRecord;
import com.landicorp.android.unionpay.menu.AuthMenuActivity;

import org.junit.Test;

/** The pre-authorisation family from the 预授权 menu, each against the host stand-in. */
public class PreAuthTest extends PayRun {

	/**
	 * The pre-authorised amount must appear on the receipt as "RMB " followed by the same text
	 * that was typed.
	 */
	private DBRecord preAuth(String amount) throws Exception {
		authMenu();
		press("预授权");
		swipe();
		amount(amount);
		return saved("RMB " + amount);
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
		// The authorisation code and then the date of the earlier record are typed into two input
		// screens, in that order.
		type(runUntil(CustomInputActivity.class, 10), R.id.input_view, auth.get("authorizationCode"));
		type(runUntil(CustomInputActivity.class, 10), R.id.input_view, auth.get("date"));
		return saved("RMB " + amount);
	}

	@Test
	public void preAuthVoidCompletionsAndCompletionVoid() throws Exception {
		signedOn();
		pin("123456E");
		DBRecord a = preAuth("100.00");
		DBRecord b = preAuth("50.00");
		assertEquals("预授权", b.get("name"));

		authMenu();
		voidOf("预授权撤销", b.get("trace"));
		assertEquals("预授权撤销", saved().get("name"));
		// After the void, the original record's status reads "-".
		assertEquals("-", record(b.get("trace")).get("status"));

		DBRecord c = complete("预授权完成请求", a, "80.00");
		assertEquals("预授权完成（请求）", c.get("name"));
		// 80.00 is stored as twelve digits in cents: 000000008000.
		assertEquals("000000008000", c.get("amount"));

		authMenu();
		voidOf("预授权完成撤销", c.get("trace"));
		assertEquals("预授权完成撤销", saved().get("name"));
		assertEquals("-", record(c.get("trace")).get("status"));

		DBRecord e = preAuth("100.00");
		DBRecord d = complete("预授权完成通知", e, "90.00");
		assertEquals("预授权完成（通知）", d.get("name"));
	}
}
