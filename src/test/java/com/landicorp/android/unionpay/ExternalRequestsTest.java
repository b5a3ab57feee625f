/*
 * Drives MainActivity the way another app would start it, with a transName extra, and checks the
 * screens and device state that follow. It also checks that the contactless LED blinks while the
 * main menu waits. The first test goes through each setup screen, prints the parameter lists and
 * clears records, then asks for printer initialisation. The second builds the printer screen as if
 * it were restored after its service started, so the init-result broadcast alone has to finish it.
 */
package com.landicorp.android.unionpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.AdapterView;

import com.landicorp.android.devicestub.TerminalDevice;
import com.landicorp.android.unionpay.menu.MainMenuActivity;
import com.landicorp.android.unionpay.menu.SetUpMenuActivity;
import com.landicorp.android.unionpay.setup.CommonSetupActivity;
import com.landicorp.android.unionpay.setup.SetOtherActivity;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * MainActivity's requests from other apps (系统管理 opening every setup screen, printing the
 * parameter lists and clearing the records there; 初始化打印机), and FinanceService blinking the
 * contactless reader's LED while the menus wait.
 */
public class ExternalRequestsTest extends ScreenRun {
	/**
	 * Set by watchLed: each flag turns true once LED 1 is seen in that state on any poll and then
	 * stays true, so the two together show that the LED changed.
	 */
	private boolean ledOn, ledOff;

	@Test
	public void systemSetupAndPrinterRequestsAndWaitingLed() throws Exception {
		login("01", "0000");
		screen(MainMenuActivity.class);
		watchLed(7);
		assertTrue("LED never on", ledOn);
		assertTrue("LED never off", ledOff);
		quit();

		request("系统管理");
		screen(SetUpMenuActivity.class);
		for (String item : new String[] { "商户参数设置", "交易管理设置", "系统参数设置", "通讯参数设置", "密钥管理", "密码管理", "其他功能设置" }) {
			// This item sits on the menu's second page, so the page is turned and given half a
			// second before the press.
			if (item.equals("其他功能设置")) {
				((SetUpMenuActivity) top()).scrollToPage(1);
				runFor(0.5);
			}
			press(item);
			Activity setup = screen(CommonSetupActivity.class);
			int n = ((AdapterView<?>) setup.findViewById(R.id.gridview)).getCount();
			// Every picture in the grid is picked, so the bound comes from the adapter count
			// rather than a fixed number.
			for (int i = 0; i < n; i++) {
				pick(R.id.gridview, i);
			}
			press("取消");
			screen(SetUpMenuActivity.class);
		}
		// the other settings: the parameter lists printed, the records and the reversal cleared
		((SetUpMenuActivity) top()).scrollToPage(1);
		runFor(0.5);
		press("其他功能设置");
		screen(SetOtherActivity.class);
		pick(R.id.gridview, 3);
		// Lines printed before this point are left out, so the regex below sees only the six lists
		// printed in the loop.
		int printed = TerminalDevice.getInstance().printedLines().size();
		for (int i = 0; i < 6; i++) {
			pickRight(R.id.gridview, i);
			runFor(2);
			screen(SetOtherActivity.class);
		}
		List<String> lines = TerminalDevice.getInstance().printedLines();
		String lists = String.join("\n", lines.subList(printed, lines.size()));
		// (?s) lets .* cross line breaks, so each section title only has to appear in this order
		// with anything between.
		assertTrue(lists, lists.matches("(?s)商户信息\n.*商户编号:123456789012345\n.*交易控制\n.*系统控制\n流水号:.*通讯参数\nTPDU:6009000000\n.*版本信息\n.*其他参数\n.*"));
		pick(R.id.gridview, 0);
		pickRight(R.id.gridview, 0);
		fillDialog();
		assertTrue(shown.contains("toast: 清流水成功"));
		pickRight(R.id.gridview, 1);
		fillDialog();
		assertTrue(shown.contains("toast: 清冲正成功"));
		press("取消");
		screen(SetUpMenuActivity.class);

		top().finish();
		runFor(1);
		assertTrue(screens.isEmpty());
		// Once every screen is closed, LED 1 must be left off.
		assertFalse(TerminalDevice.getInstance().isLedOn(1));

		request("初始化打印机");
		screen(InitPrinterActivity.class);
		runFor(5);
		assertEquals("true", ((UnionPayApplication) RuntimeEnvironment.getApplication()).getGlobalValue("hasConnectPrinter"));
		assertTrue(screens.isEmpty());
	}

	@Test
	public void printerScreenRestoredAfterStartingTheServiceTakesItsResult() throws Exception {
		login("01", "0000");
		screen(MainMenuActivity.class);
		quit();
		Bundle saved = new Bundle();
		saved.putBoolean("hasStartService", true);
		callers.add(null);
		requests.add(-1);
		// setup(saved) hands the Bundle over as saved state, so the screen acts as if its service
		// were already started and waits only for the broadcast below.
		screens.add(Robolectric.buildActivity(InitPrinterActivity.class).setup(saved));
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.landicorp.btdevice.init.result").putExtra("extra_init_succ", true));
		runFor(2);
		assertEquals("true", ((UnionPayApplication) RuntimeEnvironment.getApplication()).getGlobalValue("hasConnectPrinter"));
		assertTrue(screens.isEmpty());
	}

	/**
	 * Pushes an entry onto callers, requests and screens together, with the same null and -1
	 * values used by hand in the second test.
	 */
	private void request(String transName) throws Exception {
		System.out.println("   > another app asks for " + transName);
		callers.add(null);
		requests.add(-1);
		screens.add(Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("transName", transName)).setup());
	}

	private void watchLed(double seconds) throws Exception {
		// The callable always returns false, so run goes on for the whole time given and samples
		// the LED on each poll.
		run(new Callable<Boolean>() {
			public Boolean call() {
				ledOn |= TerminalDevice.getInstance().isLedOn(1);
				ledOff |= !TerminalDevice.getInstance().isLedOn(1);
				return false;
			}
		}, seconds);
	}
}
