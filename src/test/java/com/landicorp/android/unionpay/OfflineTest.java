package com.landicorp.android.unionpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.landicorp.android.finance.transaction.database.DBRecord;
import com.landicorp.android.unionpay.menu.MainMenuActivity;
import com.landicorp.android.unionpay.menu.OfflineMenuActivity;

import org.junit.Test;

/** 离线结算 saved without the host, then 结算调整 (a tip) of it, from the 离线 menu. */
public class OfflineTest extends PayRun {

	@Test
	public void offlineSaleThenAdjusted() throws Exception {
		signedOn();
		String trace = param("traceNo");
		press("离线");
		runUntil(OfflineMenuActivity.class, 10);
		press("离线结算");
		swipe();
		amount("20.00");
		type(runUntil(CustomInputActivity.class, 10), R.id.input_view, "123456");
		runUntil(MainMenuActivity.class, 30);
		DBRecord offline = lastRecord();
		assertEquals("离线结算", offline.get("name"));
		assertEquals("+", offline.get("status"));
		assertEquals(trace, offline.get("trace"));
		String r = receipt();
		assertTrue(r, r.contains("离线结算") && r.contains("RMB 20.00"));

		press("离线");
		runUntil(OfflineMenuActivity.class, 10);
		press("离线调整");
		type(runUntil(CustomInputActivity.class, 10), R.id.input_view, offline.get("trace"));
		runUntil(AdjustInfoActivity.class, 10);
		ok();
		amount("2.00");
		runUntil(MainMenuActivity.class, 30);
		// an offline sale not yet sent is adjusted in place: same trace, the tip added, printed again
		assertEquals("000000002200", record(offline.get("trace")).get("amount"));
		r = receipt();
		assertTrue(r, r.contains("凭证号(VOUCHER NO):" + offline.get("trace")) && r.contains("RMB 22.00"));
	}
}
