/*
 * Drives each transaction of the Other menu through the started app. Each test picks menu items by
 * their labels and presents the kind of card the transaction needs: a keyed number, a swiped
 * track, a phone tap or an inserted chip. It then fills the screens in the order the app asks for
 * them and checks the receipt or the shown text. Host settings and the PIN keys are set before the
 * menu is reached. Each test goes back to the main menu before asserting, so the transaction has
 * finished.
 */
package com.landicorp.android.unionpay;

import static org.junit.Assert.assertTrue;

import com.landicorp.android.unionpay.menu.FQMenuActivity;
import com.landicorp.android.unionpay.menu.MainMenuActivity;
import com.landicorp.android.unionpay.menu.JFPurchaseMenuActivity;
import com.landicorp.android.unionpay.menu.MagCardRechargeMenuActivity;
import com.landicorp.android.unionpay.menu.MobileMenuActivity;
import com.landicorp.android.unionpay.menu.MotoMenuActivity;

import com.landicorp.android.devicestub.TerminalDevice;

import org.junit.Test;

/**
 * The Other menu's transactions, each run from its menu item in the started app with the card
 * kind it needs presented through the device stand-in, against the acquirer host stand-in.
 */
public class OtherMenuTest extends OtherMenuRun {

	/**
	 * The card number is keyed, not read from a card. Three custom input screens then take 3012,
	 * 123 and the name in the order the app shows them, and the amount comes last.
	 */
	@Test
	public void motoSaleWithTypedCardNumberIsApprovedAndPrinted() throws Exception {
		mainMenu();
		press("其他");
		press("订购交易");
		runUntil(MotoMenuActivity.class, 10);
		press("订购消费");
		key(PAN);
		enter(CustomInputActivity.class, "3012");
		enter(CustomInputActivity.class, "123");
		enter(CustomInputActivity.class, "ZHANG SAN");
		// Amounts are typed in cents: 12345 prints as 123.45, which the assertion looks for.
		enter(InputAmountActivity.class, "12345");
		String r = receipt();
		// The receipt text is read before going back to the main menu. It is also the assertion
		// message, so a failure prints the whole receipt.
		runUntil(MainMenuActivity.class, 30);
		assertTrue(r, r.contains("123.45"));
	}

	@Test
	public void motoCardholderCheckLeftUncheckedEndsAfterItsTimeout() throws Exception {
		mainMenu();
		press("其他");
		press("订购交易");
		runUntil(MotoMenuActivity.class, 10);
		press("订购持卡人身份验证");
		key(PAN);
		enter(CustomInputActivity.class, "3012");
		// choose(0) takes the first option of the choice screen before the ID number and the name
		// are entered.
		choose(0);
		enter(CustomInputActivity.class, "110101199001011234");
		enter(CustomInputActivity.class, "ZHANGSAN");
		runUntil(CardHolderInfoActivity.class, 10);
		// its 10 seconds pass with no key: the check ends, nothing is sent
		runUntil(MainMenuActivity.class, 15);
	}

	@Test
	public void instalmentCountOutOfRangeEndsThenEachFeePayWayPrintsItsFees() throws Exception {
		// The rate is set on the host before the menu is opened; 300 gives the 3% that the fees
		// expected below are based on.
		host.setInstallmentFeeRate(300);
		pin("123456");
		mainMenu();
		press("其他");
		press("分期付款");
		runUntil(FQMenuActivity.class, 10);
		press("分期付款消费");
		swipe(TRACK2);
		enter(InputAmountActivity.class, "60000");
		// 61 is one past the 2-60 range that the message names, so the sale ends there and nothing
		// is printed.
		enter(CustomInputActivity.class, "61");
		expect("分期期数超出范围(2-60)", 15);
		runUntil(MainMenuActivity.class, 30);

		// the 3% fee at once (600.00 in 12: 50.00 + 18.00 first), then by terms (13.70 in 6: 2.30 first, 2.28 each)
		String[][] payWays = {
				{"60000", "12", "首付还款金额 : 68.00", "手续费支付方式 : 一次性支付", "持卡人手续费 : 18.00", "奖励积分 : 600.00"},
				{"45678", "06", "首付还款金额 : 78.43", "手续费支付方式 : 分期支付", "首期手续费 : 2.30", "每期手续费 : 2.28"}};
		// way is both the row of payWays and the option passed to choose(), so row 0 pays the fee
		// at once and row 1 pays it by terms. The rows must stay in that order.
		for (int way = 0; way < 2; way++) {
			press("其他");
			press("分期付款");
			press("分期付款消费");
			swipe(TRACK2);
			enter(InputAmountActivity.class, payWays[way][0]);
			enter(CustomInputActivity.class, payWays[way][1]);
			enter(CustomInputActivity.class, "PRJ001");
			choose(way);
			String r = receipt();
			runUntil(MainMenuActivity.class, 30);
			// Columns 0 and 1 are inputs; only columns 2 to 5 are looked for on the receipt.
			for (int i = 2; i < 6; i++) {
				assertTrue(r, r.contains(payWays[way][i]));
			}
		}
	}

	@Test
	public void pointsSalesPrintThePointsUsedTheAmountPaidAndThePointsLeftThatTheQueryShows() throws Exception {
		// The card gets 3000 points before the two sales. The second sale depends on what the
		// first leaves, so the rows must run in this order.
		host.setPoints(PAN, 3000);
		pin("123456");
		mainMenu();
		// 20.00 all in points (10.00 left), then 15.00 by the union's points: 10.00 and 5.00 paid; after
		// each, 联盟积分查询 shows the points left, not the money balance (-20.00, then -35.00)
		String[][] sales = {
				{"发卡行积分消费", "2000", "兑换积分数 : 20.00", "自付金金额 : 0.00", "积分余额 : 10.00", "+10.00"},
				{"联盟积分消费", "1500", "兑换积分数 : 10.00", "自付金金额 : 5.00", "积分余额 : 0.00", "+0.00"}};
		for (String[] sale : sales) {
			press("其他");
			press("积分交易");
			press("积分消费");
			runUntil(JFPurchaseMenuActivity.class, 10);
			press(sale[0]);
			swipe(TRACK2);
			enter(InputAmountActivity.class, sale[1]);
			enter(CustomInputActivity.class, "GOODS01");
			String r = receipt();
			runUntil(MainMenuActivity.class, 30);
			// Columns 2 to 4 are receipt lines. Column 5 is the balance that the points query must
			// show after that sale.
			for (int i = 2; i < 5; i++) {
				assertTrue(r, r.contains(sale[i]));
			}
			press("其他");
			press("积分交易");
			press("3.联盟积分查询");
			swipe(TRACK2);
			expect("联盟积分查询 " + sale[5], 30);
			runUntil(MainMenuActivity.class, 30);
		}
	}

	@Test
	public void appointmentSaleIsApprovedWithThePhoneNumber() throws Exception {
		pin("123456");
		mainMenu();
		press("其他");
		press("预约消费");
		press("预约消费");
		swipe(TRACK2);
		enter(InputAmountActivity.class, "3000");
		// The phone number entered after the amount is printed masked, with spaces around the
		// colon on the receipt and none on the reprint.
		enter(CustomInputActivity.class, "13912345678");
		String r = receipt();
		runUntil(MainMenuActivity.class, 30);
		assertTrue(r, r.contains("30.00") && r.contains("手机号 : 139*****678"));
		assertTrue(reprintLast().contains("手机号:139*****678"));
	}

	@Test
	public void magCardCashRechargeOverTheHostsMaximumFailsThenWithinIsApproved() throws Exception {
		// With the maximum at 300000, 300001 is one cent over and fails before any receipt. 300000
		// equals the maximum and is approved as 3000.00.
		host.setRechargeMax(300000);
		mainMenu();
		press("其他");
		press("磁条卡充值");
		runUntil(MagCardRechargeMenuActivity.class, 10);
		press("现金充值");
		swipe(TRACK2);
		enter(InputAmountActivity.class, "300001");
		expect("交易失败，输入金额错误", 30);
		runUntil(MainMenuActivity.class, 30);

		press("其他");
		press("磁条卡充值");
		press("现金充值");
		swipe(TRACK2);
		enter(InputAmountActivity.class, "300000");
		String r = receipt();
		runUntil(MainMenuActivity.class, 30);
		assertTrue(r, r.contains("3000.00"));
	}

	@Test
	public void magCardAccountRechargeFromAnotherCardIsApproved() throws Exception {
		host.setRechargeMax(300000);
		pin("123456");
		mainMenu();
		press("其他");
		press("磁条卡充值");
		press("账户充值");
		// The card swiped first, before the amount, is the one whose number the receipt must show;
		// the TRACK2 card is swiped after the amount.
		swipe("6212345678900001=30121010000000000");
		enter(InputAmountActivity.class, "50000");
		swipe(TRACK2);
		String r = receipt();
		runUntil(MainMenuActivity.class, 30);
		assertTrue(r, r.contains("500.00") && r.contains("6212345678900001"));
		assertTrue(reprintLast().contains("转入卡号:"));
	}

	@Test
	public void mobileSalePartialApprovalAcceptedLeavesTheRestUnpaid() throws Exception {
		// The opening balance of 5000 is below the 8000 asked for, so only 50.00 is approved.
		// answer(true) accepts that part, and 未付金额 shows before the receipt.
		host.setOpeningBalance(5000);
		pin("123456");
		mainMenu();
		press("其他");
		press("手机芯片");
		runUntil(MobileMenuActivity.class, 10);
		press("手机芯片消费");
		tapPhone(PAN);
		enter(InputAmountActivity.class, "8000");
		answer(true);
		expect("未付金额", 30);
		String r = receipt();
		runUntil(MainMenuActivity.class, 30);
		assertTrue(r, r.contains("50.00"));
	}

	@Test
	public void mobileSalePartialApprovalDeclinedIsVoided() throws Exception {
		host.setOpeningBalance(5000);
		pin("123456");
		mainMenu();
		press("其他");
		press("手机芯片");
		runUntil(MobileMenuActivity.class, 10);
		press("手机芯片消费");
		tapPhone(PAN);
		enter(InputAmountActivity.class, "8000");
		// Declining the partial approval leads to the transaction details. OK there voids the
		// 50.00 that was approved, not the 80.00 asked for.
		answer(false);
		runUntil(TransInfoActivity.class, 30);
		ok();
		// the phone is still on the reader: the void reads it again, and the PIN is keyed again
		enter(InputManagerPwdActivity.class, "123456");
		String r = receipt();
		runUntil(MainMenuActivity.class, 30);
		assertTrue(r, r.contains("撤销(VOID)") && r.contains("RMB 50.00"));
	}

	@Test
	public void electronicCashBalanceOfAChipCard() throws Exception {
		mainMenu(5);
		press("其他");
		press("电子现金");
		press("4.余额查询");
		// The chip holds 12345, which shows as +123.45.
		insertChip(PAN, 12345);
		expect("电子现金余额查询 +123.45", 20);
		// the cardholder takes the card out while the balance is shown
		TerminalDevice.getInstance().removeInserted();
		runUntil(MainMenuActivity.class, 30);
	}
}
