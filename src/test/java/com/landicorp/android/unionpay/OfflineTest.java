package com.landicorp.android.unionpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.landicorp.android.finance.transaction.database.DBRecord;
import com.landicorp.android.unionpay.menu.OfflineMenuActivity;

import java.util.concurrent.Callable;

import org.junit.Test;

/** 离线结算 saved without the host, then 结算调整 (a tip) of it, from the 离线 menu; offline records uploaded on their own. */
public class OfflineTest extends PayRun {

	@Test
	public void offlineSaleThenAdjusted() throws Exception {
		signedOn();
		String trace = param("traceNo");
		offlineSale("20.00");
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

	@Test
	public void offlineSalesUploadedAtStatusCheckOnceEnoughWait() throws Exception {
		// terminal parameter: offline records that make an upload at once (0100LD04); the electronic signature stays off
		terminalParameter("0100LD04", "2");
		signedOn();
		offlineSale("10.00");
		String first = saved("离线结算").get("trace");
		int from = shown.length();
		// one waiting is not enough: the status check on the way to the next sale sends nothing
		offlineSale("11.00");
		assertFalse(shown, shown.substring(from).contains("正在上送离线交易"));
		assertNull(record(first).get("uploadStatus"));
		final String last = saved("离线结算").get("trace");
		// two are: the main menu's POS状态检查 sends both, one 0220 each, and marks them sent
		run(new Callable<Boolean>() {
			public Boolean call() {
				return record(last).get("uploadStatus") != null;
			}
		}, 30);
		assertTrue(shown, shown.contains("正在上送离线交易"));
		assertEquals("*", record(first).get("uploadStatus"));
		assertEquals("*", record(last).get("uploadStatus"));
	}
}
