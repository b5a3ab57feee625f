package com.landicorp.android.unionpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.landicorp.android.finance.transaction.database.DBRecord;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * MainActivity's external request, as another app sends it: 签到, 消费, 退货 (part of that sale), 消费撤销 (of it), 余额查询 and
 * 结算, each answered with its result and the transaction's data, each receipt read from the receipt screen; the print
 * status check before each request shows a receipt whose printing didn't end.
 */
public class ExternalRequestTest extends PayRun {

	/** starts MainActivity for that request and runs until it finishes; gives its result */
	private Intent request(String transName, String amount, String oldTrace, Callable<Void> steps) throws Exception {
		Intent in = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
		in.putExtra("transName", transName);
		in.putExtra("amount", amount);
		in.putExtra("oldTrace", oldTrace);
		in.putExtra("orderNo", "DP0001");
		System.out.println("   > asks MainActivity for " + transName);
		callers.add(null);
		requests.add(-1);
		screens.add(Robolectric.buildActivity(MainActivity.class, in).setup());
		final Activity main = top();
		if (steps != null) {
			steps.call();
		}
		run(new Callable<Boolean>() {
			public Boolean call() {
				return main.isFinishing();
			}
		}, 60);
		assertTrue(main.isFinishing());
		runFor(0.5);
		Intent out = shadowOf(main).getResultIntent();
		System.out.println("   result " + shadowOf(main).getResultCode() + " " + (out == null ? null : out.getExtras()));
		assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
		return out;
	}

	@Test
	public void eachRequestAnswered() throws Exception {
		pin("123456E");
		request("签到", null, null, null);
		final String[] r = new String[1];
		Intent sale = request("消费", "000000000100", null, new Callable<Void>() {
			public Void call() throws Exception {
				swipe();
				r[0] = receipt();
				assertTrue(r[0], r[0].contains("消费(SALE)") && r[0].contains("RMB 1.00"));
				return null;
			}
		});
		assertEquals("000000000100", sale.getStringExtra("amount"));
		final DBRecord saved = lastRecord();
		assertEquals(saved.get("trace"), sale.getStringExtra("traceNo"));
		// the receipt screen's time is the record's, on the 24-hour clock
		assertTrue(r[0], r[0].contains(saved.get("time").replaceAll("(..)(..)(..)", "$1:$2:$3")));
		// the image of this sale's own receipt, which the receipt screen made, named by its reference number
		String invoice = sale.getStringExtra("invoice");
		assertTrue(invoice, invoice.contains(saved.get("referenceNo")) && new File(invoice).exists());

		// a record whose receipt didn't end printing ('*'): each request's print status check shows that receipt first
		saved.set("status", "*");
		((UnionPayApplication) RuntimeEnvironment.getApplication()).getDatabaseManager().getDefaultTable().modifyRecord(saved);
		request("退货", "000000000050", null, new Callable<Void>() {
			public Void call() throws Exception {
				String unprinted = receipt();
				assertTrue(unprinted, unprinted.contains("凭证号(VOUCHER NO) : " + saved.get("trace")) && unprinted.contains("RMB 1.00"));
				swipe();
				runUntil(CheckAmountActivity.class, 10);
				ok();
				type(runUntil(CustomInputActivity.class, 10), R.id.input_view, saved.get("referenceNo"));
				type(runUntil(CustomInputActivity.class, 10), R.id.input_view, saved.get("date"));
				String r = receipt();
				assertTrue(r, r.contains("退货") && r.contains("RMB 0.50"));
				return null;
			}
		});
		assertEquals("退货", lastRecord().get("name"));

		Intent voided = request("消费撤销", null, saved.get("trace"), new Callable<Void>() {
			public Void call() throws Exception {
				assertTrue(receipt().contains("凭证号(VOUCHER NO) : " + saved.get("trace")));
				runUntil(CustomInputActivity.class, 20);
				ok();
				runUntil(TransInfoActivity.class, 10);
				ok();
				type(runUntil(InputManagerPwdActivity.class, 10), R.id.input_view, "123456");
				swipe();
				String r = receipt();
				assertTrue(r, r.contains("消费撤销(VOID)") && r.contains("RMB 1.00"));
				return null;
			}
		});
		assertEquals("-", record(saved.get("trace")).get("status"));
		assertEquals(lastRecord().get("trace"), voided.getStringExtra("traceNo"));

		request("余额查询", null, null, new Callable<Void>() {
			public Void call() throws Exception {
				swipe();
				runUntil(ShowBalanceActivity.class, 30);
				assertTrue(screen, screen.contains("+0.50"));
				ok();
				return null;
			}
		});

		request("结算", null, null, null);
		assertEquals("000002", param("batchNo"));
	}
}
