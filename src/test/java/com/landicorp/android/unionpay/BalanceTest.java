/*
 * Checks the Other menu's balance enquiry against the application parameter "query": while it is
 * "false" the press is refused with a toast and the menu stays on top, and while it is "true" a
 * swiped card reaches the balance screen.
 */
package com.landicorp.android.unionpay;

import static org.junit.Assert.assertTrue;

import com.landicorp.android.unionpay.menu.OtherMenuActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** 余额查询 from the Other menu: refused while its switch is off, then the host's balance shown. */
public class BalanceTest extends PayRun {

	@Test
	public void balanceShownOnlyWhileSwitchedOn() throws Exception {
		// The balance is in cents, so 123456 shows as 1234.56 on the balance screen.
		host.setOpeningBalance(123456);
		signedOn();
		press("其他");
		runUntil(OtherMenuActivity.class, 10);
		UnionPayApplication app = (UnionPayApplication) RuntimeEnvironment.getApplication();
		app.setApplicationParameter("query", "false");
		press("余额查询");
		assertTrue(shown.contains("toast: 暂不支持该交易"));
		assertTrue(top() instanceof OtherMenuActivity);

		app.setApplicationParameter("query", "true");
		pin("123456E");
		press("余额查询");
		swipe();
		runUntil(ShowBalanceActivity.class, 30);
		assertTrue(screen, screen.contains("1234.56"));
	}
}
