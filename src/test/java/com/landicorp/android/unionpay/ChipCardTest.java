package com.landicorp.android.unionpay;

import android.view.KeyEvent;

import com.landicorp.android.devicestub.EmvApp;
import com.landicorp.android.devicestub.SmartCard;
import com.landicorp.android.devicestub.TerminalDevice;
import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.unionpay.menu.MainMenuActivity;

import org.junit.Test;

/**
 * The chip-card and electronic-cash jobs run from the started app with the IC parameters of its
 * own download, each as far as the code goes: the PBOC flow stops where UnionPayPBOCTransaction
 * hides its literals (see the README).
 */
public class ChipCardTest extends OtherMenuRun {

	@Test
	public void chipSaleTypesItsAmountInTheCardScreenThenStopsAtTheHiddenTrack2Tag() throws Exception {
		mainMenu(5);
		press("消费");
		insertChip(PAN, 12345);
		// the amount screen opens inside the card screen
		expect("请输入金额", 20);
		type(top(), R.id.input_view, "100");
		expect("交易中止", 20);
		TerminalDevice.getInstance().removeInserted();
		runUntil(MainMenuActivity.class, 30);
	}

	@Test
	public void quickPayWithACardWithoutContactlessGoesOnToTheContactCard() throws Exception {
		mainMenu(5);
		press("其他");
		press("电子现金");
		press("快速支付");
		enter(InputAmountActivity.class, "100");
		SmartCard card = new SmartCard(BytesUtil.hexString2Bytes("3B6800000073C84013009000"))
				.emv(new EmvApp("A000000333010101", "PBOC DEBIT", PAN, "01", "301231").tag("9F79", "000000012345"));
		runUntil(InputCardActivity.class, 30);
		runFor(0.5);
		System.out.println("   > taps the chip card " + PAN);
		TerminalDevice.getInstance().tap(card);
		// the card answers "use the contact interface": the step now asks for it inserted
		expect("请插入IC卡 卡号", 10);
		TerminalDevice.getInstance().removeTapped();
		System.out.println("   > inserts it");
		TerminalDevice.getInstance().insert(card);
		expect("交易中止", 20);
		TerminalDevice.getInstance().removeInserted();
		runUntil(MainMenuActivity.class, 30);
	}

	@Test
	public void cardLogAndLoadLogListTheRecordsOfTheCardPresented() throws Exception {
		// the transaction log: SFI 11, 2 records of date, time, amount, type; the load log: SFI 12, 1 record
		SmartCard card = new SmartCard(BytesUtil.hexString2Bytes("3B6800000073C84013009000"))
				.emv(new EmvApp("A000000333010101", "PBOC DEBIT", PAN, "01", "301231").tag("9F4D", "0B02")
						.tag("9F4F", "9A039F21039F02069C01").tag("DF4D", "0C01").tag("DF4F", "9A039F2103"))
				.respond("00B2015C", "261215152400000000001234009000")
				.respond("00B2025C", "261214093000000000000500009000")
				.respond("00B20164", "0000000000010000000000012345261213101010" + "9000");
		mainMenu(5);
		press("其他");
		press("电子现金");
		press("明细查询");
		runUntil(ECCardLogActivity.class, 10);
		runFor(0.5);
		System.out.println("   > inserts the chip card " + PAN);
		TerminalDevice.getInstance().insert(card);
		expect("日期: 2026/12/15 时间: 15:24:00 金额: 12.34 交易类型: 00 第 1/2 条", 20);
		System.out.println("   > presses 下页");
		top().findViewById(R.id.button_nextpage).performClick();
		expect("日期: 2026/12/14 时间: 09:30:00 金额: 5.00 交易类型: 00 第 2/2 条", 5);
		back();
		press("其他");
		press("电子现金");
		press("圈存日志");
		expect("圈存前: 100.00 圈存后: 123.45 日期: 2026/12/13 时间: 10:10:10 第 1/1 条", 20);
		back();
		TerminalDevice.getInstance().removeInserted();
	}

	/** the cardholder's BACK key on the log screen, back to the main menu */
	private void back() throws Exception {
		System.out.println("   > presses BACK");
		top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		runUntil(MainMenuActivity.class, 10);
	}
}
