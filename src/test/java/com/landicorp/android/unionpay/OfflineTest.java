package com.landicorp.android.unionpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.landicorp.android.finance.transaction.database.DBRecord;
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
		DBRecord offline = saved("离线结算", "RMB 20.00");
		assertEquals("离线结算", offline.get("name"));
		assertEquals("+", offline.get("status"));
		assertEquals(trace, offline.get("trace"));

		press("离线");
		runUntil(OfflineMenuActivity.class, 10);
		press("离线调整");
		type(runUntil(CustomInputActivity.class, 10), R.id.input_view, offline.get("trace"));
		runUntil(AdjustInfoActivity.class, 10);
		ok();
		amount("2.00");
		// an offline sale not yet sent is adjusted in place: same trace, the tip added, its receipt shown again
		assertEquals(offline.get("trace"), saved("总计(TOTAL) : 22.00").get("trace"));
		assertEquals("000000002200", record(offline.get("trace")).get("amount"));
	}
}
