package com.landicorp.android.unionpay;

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
}
