package com.landicorp.android.unionpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.landicorp.android.eptandapi.pboc.AidParameterManager;
import com.landicorp.android.eptandapi.pboc.CardBinManager;
import com.landicorp.android.eptandapi.pboc.PublicKeyParameterManager;
import com.landicorp.android.devicestub.MagCard;
import com.landicorp.android.devicestub.TerminalDevice;
import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.unionpay.data.EmvScriptManager;
import com.landicorp.android.unionpay.menu.MainMenuActivity;
import com.landicorp.android.unionpay.menu.ReprintMenuActivity;
import com.landicorp.android.unionpay.menu.SetUpMenuActivity;
import com.landicorp.android.unionpay.setup.SetOtherActivity;

import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The management transactions run from the started app against the host stand-in: sign-off and
 * settlement from the Manage menu, the echo test and the downloads from the setup screen, the POS
 * status check on the main menu, the script result notification, the screen saver, and the error paths.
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
	public void settlementAfterSalesUploadsBatchMovesBatchOnAndReprintsItsSlip() throws Exception {
		signedOn();
		sale();
		offlineSale("20.00");
		receipt();
		settled();
		String batch = param("batchNo");
		press("管理");
		press("结算");
		waitShown("结算成功", 60);
		// the offline sale goes up before the settlement, so the totals balance (207 ends the batch upload)
		String got = bank.got.toString();
		assertTrue(got, got.indexOf("0220/000") < got.indexOf("0500/201") && got.contains("0320/207"));
		assertEquals("FIN", param("settleStep"));
		assertEquals(Integer.parseInt(batch) + 1, Integer.parseInt(param("batchNo")));

		// the user leaves the app, another app asks for the print menu: the slip holds the settled
		// batch, the terminal's totals of the row that takes the host's (saveHostSettleInfo keeps
		// only that row) and the host's totals of both sales
		settled();
		System.out.println("   > leaves the app");
		while (!screens.isEmpty()) {
			top().finish();
			follow();
		}
		callers.add(null);
		requests.add(-1);
		screens.add(Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("transName", "打印")).setup());
		runUntil(ReprintMenuActivity.class, 10);
		int printed = TerminalDevice.getInstance().printedLines().size();
		press("重打印结算单");
		runFor(5);
		List<String> lines = TerminalDevice.getInstance().printedLines();
		String slip = String.join("\n", lines.subList(printed, lines.size()));
		System.out.println(slip);
		assertTrue(slip, slip.matches("(?s)结算总计单\n.*批次号:" + batch + "\n日期/时间:\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d\n"
				+ ".*内卡\n离线交易 +1 +20\\.00\n外卡\n主机内卡\n借记 +2 +21\\.00\n贷记 +0 +0\\.00\n.*"));
	}

	private void setupDownloads() throws Exception {
		login("99", "12345678");
		runUntil(SetUpMenuActivity.class, 30);
		press("其他功能设置");
		runUntil(SetOtherActivity.class, 30);
		pick(R.id.layout_left, 2);
	}

	/** the download button at pos pressed, run until its end is shown and the screen is back */
	private void download(int pos, String end) throws Exception {
		pick(R.id.layout_right, pos);
		waitShown(end, 30);
		runUntil(SetOtherActivity.class, 30);
	}

	@Test
	public void echoTestFromSetupScreen() throws Exception {
		setupDownloads();
		pick(R.id.layout_right, 0);
		waitShown("回响测试成功", 30);
		assertTrue(bank.got.toString(), bank.got.contains("0820/301"));
	}

	@Test
	public void downloadsFromSetupScreen() throws Exception {
		setupDownloads();
		download(1, "参数下载成功");
		assertEquals("TEST MERCHANT", param("merchantName").trim());
		download(2, "公钥下载完毕");
		download(3, "IC参数下载完毕");
		download(4, "POS状态上送成功");
		download(5, "卡BIN下载完毕");
		assertFalse(PublicKeyParameterManager.getInstance().isEmpty());
		assertNotNull(AidParameterManager.getInstance().find(BytesUtil.hexString2Bytes("A000000333010101")));
		assertTrue(CardBinManager.getInstance().hasCard("6222021234567890123"));
	}

	@Test
	public void declinedDownloadEndShowsErrorAndGoesBack() throws Exception {
		setupDownloads();
		bank.declined = "0800/381";
		download(3, "IC参数完成通知失败");
	}

	@Test
	public void posStatusCheckDoesWhatHostAsks() throws Exception {
		bank.require = 2;
		signedOn();
		bank.require = 0;
		waitHostGot("0820/362", 30);
		runUntil(MainMenuActivity.class, 30);
		runFor(2);
		// what the host asked for and what a first start asks for (更新全部参数) are done
		assertNull(param("needUploadStatus"));
		assertNull(param("needUpdateAllParam"));
	}

	@Test
	public void rejectedSignOnStaysAtLogin() throws Exception {
		bank.signOnCode = "A7";
		login("01", "0000");
		waitShown("A7", 30);
		runUntil(LoginActivity.class, 30);
		assertFalse("LOGON".equals(param("loginState")));
	}

	@Test
	public void unbalancedSettlementUploadsBatch() throws Exception {
		signedOn();
		sale();
		bank.unbalanced = true;
		press("管理");
		press("结算");
		waitShown("结算成功", 60);
		// the magstripe sale goes up in a 批上送金融交易, then the end tells the host it was unbalanced
		assertTrue(bank.got.toString(), bank.got.contains("0320/201") && bank.got.contains("0320/202"));
	}

	@Test
	public void unansweredSaleIsReversedBeforeNextTransaction() throws Exception {
		signedOn();
		bank.silent = "0200";
		sale();
		bank.silent = null;
		press("管理");
		press("结算");
		waitShown("结算成功", 60);
		String got = bank.got.toString();
		assertTrue(got, got.indexOf("0400/") > got.indexOf("0200/") && got.indexOf("0400/") < got.indexOf("0500/"));
	}

	/** the card's script results that the last IC transaction left go to the host before the next online transaction */
	@Test
	public void pendingScriptResultIsNotifiedBeforeTheNextSale() throws Exception {
		signedOn();
		EmvScriptManager script = EmvScriptManager.getInstance();
		script.setIcData("DF31050000000000");
		script.setPan("6222021234567890123");
		script.setProcCode("000000");
		script.setAmount("000000000100");
		script.setIm("051");
		script.setCardSn("001");
		script.setAcceptance("00000000");
		script.setReferenceNo("123456789012");
		script.setAuthNo("123456");
		script.setCurrency("156");
		script.setTerminalCap("6");
		script.setIcCondition("0");
		script.setBatch(param("batchNo"));
		script.setTrace("000001");
		script.setDate("1216");
		script.sync();
		sale();
		String got = bank.got.toString();
		assertTrue(got, got.contains("0620/951") && got.indexOf("0620/951") < got.indexOf("0200/000"));
		assertFalse(script.hasRecord());
	}

	@Test
	public void cardSwipedOnScreenSaverGoesIntoSale() throws Exception {
		signedOn();
		System.out.println("   > presses Back");
		top().onBackPressed();
		runUntil(ScreenSaverActivity.class, 10);
		pin("123456E");
		System.out.println("   > swipes the card");
		TerminalDevice.getInstance().swipe(new MagCard(null, TRACK2, TRACK3));
		runUntil(InputCardActivity.class, 10);
		assertTrue(screen, screen.contains("6222 0212 3456 7890 123"));
		ok();
		type(runUntil(InputAmountActivity.class, 10), R.id.input_view, "1.00");
		receipt();
		runUntil(MainMenuActivity.class, 60);
		assertTrue(bank.got.toString(), bank.got.contains("0200/000"));
	}
}
