package com.landicorp.android.unionpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.landicorp.android.finance.transaction.database.DBRecord;
import com.landicorp.android.unionpay.menu.OfflineMenuActivity;

import android.view.KeyEvent;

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
		// terminal parameters: offline records and signatures that make an upload at once (0100LD04),
		// the electronic signature on (02000001), as the status check counts only with it
		terminalParameter("0100LD04", "2");
		terminalParameter("02000001", "true");
		signedOn();
		String[] traces = new String[2];
		for (int i = 0; i < 2; i++) {
			offlineSale("1" + i + ".00");
			System.out.println("   > presses Back on the sign pad: the cardholder doesn't sign");
			runUntil(SignPanelActivity.class, 10).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			traces[i] = saved("离线结算").get("trace");
		}
		// the main menu's POS状态检查 sends both, one 0220 each, and marks them sent
		final String last = traces[1];
		run(new Callable<Boolean>() {
			public Boolean call() {
				return record(last).get("uploadStatus") != null;
			}
		}, 30);
		assertTrue(shown, shown.contains("正在上送离线交易"));
		assertEquals("*", record(traces[0]).get("uploadStatus"));
		assertEquals("*", record(traces[1]).get("uploadStatus"));
	}
}
