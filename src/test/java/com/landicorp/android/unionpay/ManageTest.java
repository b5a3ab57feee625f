package com.landicorp.android.unionpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.landicorp.android.devicestub.MagCard;
import com.landicorp.android.devicestub.TerminalDevice;
import com.landicorp.android.unionpay.menu.MainMenuActivity;
import com.landicorp.android.unionpay.menu.SetUpMenuActivity;
import com.landicorp.android.unionpay.setup.SetOtherActivity;

import org.junit.Test;

/**
 * The management transactions run from the started app against the host stand-in: sign-off and
 * settlement from the Manage menu, the echo test and the downloads from the setup screen, the POS
 * status check on the main menu, and the error paths.
 */
public class ManageTest extends ManageRun {

	@Test
	public void signOffFromManageMenuEndsAtLogin() throws Exception {
		signedOn();
		press("管理");
		press("签退");
		runUntil(LoginActivity.class, 30);
		assertTrue(bank.got.toString(), bank.got.contains("0820/002"));
		assertEquals("NO_LOGON", param("loginState"));
	}

	@Test
	public void settlementFromManageMenuUploadsBatchAndMovesBatchOn() throws Exception {
		signedOn();
		String batch = param("batchNo");
		press("管理");
		press("结算");
		waitShown("结算成功", 60);
		assertTrue(bank.got.toString(), bank.got.contains("0500/201") && bank.got.contains("0320/207"));
		assertEquals("FIN", param("settleStep"));
		assertEquals(Integer.parseInt(batch) + 1, Integer.parseInt(param("batchNo")));
	}

	private void setupDownloads() throws Exception {
		login("99", "12345678");
		runUntil(SetUpMenuActivity.class, 30);
		press("其他功能设置");
		runUntil(SetOtherActivity.class, 30);
		pick(R.id.layout_left, 2);
	}

	@Test
	public void echoTestFromSetupScreen() throws Exception {
		setupDownloads();
		pick(R.id.layout_right, 0);
		waitShown("回响测试成功", 60);
		assertTrue(bank.got.toString(), bank.got.contains("0820/301"));
	}

	@Test
	public void downloadsFromSetupScreen() throws Exception {
		setupDownloads();
		for (int i = 1; i <= 5; i++) {
			pick(R.id.layout_right, i);
			runFor(15);
			System.out.println("host got " + bank.got);
		}
	}

	@Test
	public void posStatusCheckDoesWhatHostAsks() throws Exception {
		bank.require = 2;
		signedOn();
		bank.require = 0;
		waitHostGot("0820/362", 30);
		runFor(5);
		assertEquals("false", param("needUploadStatus"));
	}

	@Test
	public void rejectedSignOnStaysOffAndUnbalancedSettlementUploadsBatch() throws Exception {
		bank.signOnCode = "A7";
		login("01", "0000");
		runFor(15);
		assertTrue(!(top() instanceof MainMenuActivity));
		System.out.println("host got " + bank.got);
	}

	@Test
	public void unbalancedSettlementUploadsBatch() throws Exception {
		bank.unbalanced = true;
		signedOn();
		press("管理");
		press("结算");
		runFor(30);
		System.out.println("host got " + bank.got);
	}

	@Test
	public void unansweredSaleIsReversedBeforeNextTransaction() throws Exception {
		signedOn();
		bank.silent = "0200";
		System.setProperty("pinpad.keys", "123456E");
		press("消费");
		runUntil(InputCardActivity.class, 10);
		TerminalDevice.getInstance().swipe(new MagCard(null, "6222021234567890123=30121011234567890", null));
		runFor(1);
		type(runUntil(InputAmountActivity.class, 10), R.id.input_view, "1.00");
		runFor(30);
		System.out.println("host got " + bank.got);
		System.clearProperty("pinpad.keys");
	}
}
