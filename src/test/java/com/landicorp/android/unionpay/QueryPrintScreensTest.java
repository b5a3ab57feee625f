/*
 * Makes one 1.00 swiped sale, then works through the Manage menu against it: query by voucher,
 * query by card and totals, terminal lock, version, and the outside-line prefix. Last, it opens
 * the print menu as another app would and checks the reprint, the detail list, the totals list and
 * the settlement-slip message. Each step waits for its screen before pressing, and printed lines
 * are counted before each print so that only the new ones are checked.
 */
package com.landicorp.android.unionpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.landicorp.android.devicestub.MagCard;
import com.landicorp.android.devicestub.TerminalDevice;
import com.landicorp.android.unionpay.menu.MainMenuActivity;
import com.landicorp.android.unionpay.menu.ManageMenuActivity;
import com.landicorp.android.unionpay.menu.TradeQueryMenuActivity;

import android.content.Intent;
import android.view.KeyEvent;

import com.landicorp.android.unionpay.menu.ReprintMenuActivity;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The Manage menu's query, lock, version and outside-line screens and the print menu's reprints,
 * on the record a sale made.
 */
public class QueryPrintScreensTest extends ScreenRun {
	/**
	 * The track data for the swipe is built from this number plus a fixed suffix. Queries and
	 * reprints look for its first six and last four digits.
	 */
	private static final String PAN = "6228480402564890018";

	@Test
	public void saleIsFoundByQueryAndReprinted() throws Exception {
		login("01", "0000");
		screen(MainMenuActivity.class);
		press("1.消费");
		screen(InputCardActivity.class);
		TerminalDevice.getInstance().swipe(new MagCard(null, PAN + "=25121011234567890", null));
		runFor(2);
		press("确定");
		screen(InputAmountActivity.class);
		System.setProperty("pinpad.keys", "123456E");
		type(top(), R.id.input_view, "100");
		String receipt = receipt();
		// The sale's voucher is 000002, and queries later find it by the number 2.
		assertTrue(receipt, receipt.contains("凭证号(VOUCHER NO) : 000002") && receipt.contains("RMB 1.00"));
		runUntil(MainMenuActivity.class, 90);

		press("6.管理");
		screen(ManageMenuActivity.class);
		press("3.交易查询");
		screen(TradeQueryMenuActivity.class);
		press("3.按凭证号查询");
		screen(TransDetailActivity.class);
		fillDialog("2");
		runFor(1);
		assertTrue(screen, screen.contains("622848") && screen.contains("1.00"));
		leave();
		press("4.按卡号查询");
		screen(TransDetailActivity.class);
		fillDialog(PAN);
		runFor(1);
		assertTrue(screen, screen.contains("000002"));
		leave();
		press("2.查询交易汇总");
		screen(TransTotalActivity.class);
		runFor(1);
		assertTrue(screen, screen.contains("内卡借记总金额 1.00 内卡借记总笔数 1"));
		leave();
		leave();
		press("7.锁定终端");
		screen(LockActivity.class);
		// The Enter key goes to the lock dialog before the passwords are tried.
		ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		// A wrong password raises a toast and leaves LockActivity on top. 0000, the password used
		// at login, unlocks it back to the Manage menu.
		fillDialog("1234");
		assertTrue(shown.contains("toast: 密码错误"));
		assertTrue(top() instanceof LockActivity);
		fillDialog("0000");
		screen(ManageMenuActivity.class);
		press("8.版 本");
		screen(VersionActivity.class);
		leave();
		press("5.外线号码");
		// A wrong supervisor password is refused with a toast. 123456 opens the prefix screen, and
		// the typed 9 is stored at once as modem.prefix.
		fillDialog("000000");
		assertTrue(shown.contains("toast: 主管密码输入错误"));
		fillDialog("123456");
		screen(SetPrefixActivity.class);
		type(top(), R.id.input_view, "9");
		assertEquals("9", app().getCommunicationParameter("modem.prefix"));
		leave();
		screen(ManageMenuActivity.class);

		// another app on the terminal asks for the print menu
		quit();
		// Lines printed so far are counted, so the reprint check reads only what this menu prints.
		int printed = TerminalDevice.getInstance().printedLines().size();
		callers.add(null);
		requests.add(-1);
		// Each list gets an entry for the new screen, which is started with transName 打印 in its
		// intent.
		screens.add(Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("transName", "打印")).setup());
		screen(ReprintMenuActivity.class);
		press("1.重打最后一笔");
		runFor(5);
		List<String> lines = TerminalDevice.getInstance().printedLines();
		String reprint = String.join("\n", lines.subList(printed, lines.size()));
		System.out.println(reprint);
		assertTrue(reprint, reprint.contains("000002") && reprint.contains("622848*********0018"));
		screen(ReprintMenuActivity.class);
		press("2.重打任意一笔");
		// No record has trace 9, so the reprint is refused with a toast.
		fillDialog("9");
		assertTrue(shown.contains("toast: 原交易不存在"));
		screen(ReprintMenuActivity.class);
		printed = lines.size();
		press("3.打印交易明细");
		screen(ReprintMenuActivity.class);
		press("4.打印交易汇总");
		screen(ReprintMenuActivity.class);
		lines = TerminalDevice.getInstance().printedLines();
		String lists = String.join("\n", lines.subList(printed, lines.size()));
		System.out.println(lists);
		// (?s) lets . cross line breaks. The pattern needs the detail line with trace and name,
		// the masked card, the 1.00 amount, and then a totals line counting one sale of 1.00.
		assertTrue(lists, lists.matches("(?s)交易明细单.*000002 消费\n622848\\*{9}0018\n +1\\.00\n.*交易汇总.*消费 +1 +1\\.00\n.*"));
		press("5.重打印结算单");
		screen(ReprintMenuActivity.class);
		// No settlement has been run, so there is no settlement slip to reprint.
		assertTrue(shown.contains("toast: 没有结算单可重打印"));
	}

	private UnionPayApplication app() {
		return (UnionPayApplication) RuntimeEnvironment.getApplication();
	}

	/**
	 * Closes the top screen and runs half a second so the screen beneath it comes back.
	 */
	private void leave() throws Exception {
		top().finish();
		runFor(0.5);
	}
}
