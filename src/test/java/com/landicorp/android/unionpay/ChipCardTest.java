package com.landicorp.android.unionpay;

import com.landicorp.android.devicestub.TerminalDevice;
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
		mainMenu();
		press("消费");
		insertChip(PAN, 12345);
		// the amount screen opens inside the card screen
		expect("请输入金额", 20);
		type(top(), R.id.input_view, "100");
		expect("交易中止", 20);
		TerminalDevice.getInstance().removeInserted();
		runUntil(MainMenuActivity.class, 30);
	}
}
