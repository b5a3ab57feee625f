package com.landicorp.android.unionpay;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.devicestub.EmvApp;
import com.landicorp.android.devicestub.MagCard;
import com.landicorp.android.devicestub.SmartCard;
import com.landicorp.android.devicestub.TerminalDevice;
import com.landicorp.android.unionpay.base.InputView;
import com.landicorp.android.unionpay.menu.MainMenuActivity;
import com.landicorp.android.unionpay.menu.ReprintMenuActivity;

import java.util.List;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * Driver steps for the Other menu's transactions run from the started app: a card swiped and its
 * number confirmed, a field typed into a step's input.
 */
public abstract class OtherMenuRun extends AppRun {
	/** a magnetic card of the host stand-in's bank (service code 101: no chip) */
	protected static final String PAN = "6212345678901234";
	protected static final String TRACK2 = PAN + "=30121010000000000";

	/** the cards are taken away and the menu, which waits for that, settles before the run ends */
	@After
	public void clearDevice() throws Exception {
		TerminalDevice.getInstance().reset();
		System.clearProperty("pinpad.keys");
		if (top() != null) {
			runFor(3);
		}
	}

	/** logs in as operator 01 and waits for the main menu */
	protected Activity mainMenu() throws Exception {
		return mainMenu(0);
	}

	/**
	 * logs in with the host's sign-on answer asking require of the terminal in its header (5: the
	 * IC parameters, which the POS status check then downloads) and waits for the main menu
	 */
	protected Activity mainMenu(int require) throws Exception {
		TerminalDevice.getInstance().reset();
		host.require = require;
		login("01", "0000");
		runUntil(MainMenuActivity.class, 60);
		host.require = 0;
		// the POS status check that the main menu runs on showing (a first start's takes a screen)
		runFor(3);
		return runUntil(MainMenuActivity.class, 60);
	}

	/** waits for that step, types text into its input and presses OK */
	protected Activity enter(Class<? extends Activity> step, String text) throws Exception {
		Activity a = runUntil(step, 30);
		type(a, R.id.input_view, text);
		return a;
	}

	/** the card number keyed on the card step, digit by digit, then ENTER */
	protected void key(String digits) throws Exception {
		Activity a = runUntil(InputCardActivity.class, 30);
		runFor(0.5);
		EditText et = ((InputView) a.findViewById(R.id.input_view)).getInputEt();
		et.requestFocus();
		System.out.println("   > keys " + digits + " and ENTER");
		for (char c : (digits + "\n").toCharArray()) {
			int code = c == '\n' ? KeyEvent.KEYCODE_ENTER : KeyEvent.KEYCODE_0 + c - '0';
			et.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
			et.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		}
		runFor(0.5);
	}

	/** the card step: the magnetic card swiped, its number confirmed with OK */
	protected void swipe(String track2) throws Exception {
		Activity a = runUntil(InputCardActivity.class, 30);
		runFor(0.5);
		System.out.println("   > swipes " + track2);
		TerminalDevice.getInstance().swipe(new MagCard(null, track2, null));
		runFor(1.5);
		System.out.println("   > presses OK");
		a.findViewById(R.id.button_ok).performClick();
		runFor(0.5);
	}

	/** the PIN the cardholder will key on the PIN pad, then ENTER */
	protected void pin(String digits) {
		System.setProperty("pinpad.keys", digits + "E");
	}

	/** presses OK on the step on top */
	protected void ok() throws Exception {
		System.out.println("   > presses OK");
		top().findViewById(R.id.button_ok).performClick();
		runFor(0.5);
	}

	/** lets the app run until text is shown, and fails if it never is */
	protected void expect(final String text, double seconds) throws Exception {
		run(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return shown.contains(text);
			}
		}, seconds);
		assertTrue("never showed " + text, shown.contains(text));
	}

	/** the phone's UnionPay mobile chip held to the contactless reader (PPSE, SELECT, GPO, record) */
	protected void tapPhone(String pan) throws Exception {
		String aid = "A000000333010101";
		String track2 = pan + "D301220100000000";
		String ppse = tlv("6F", tlv("84", BytesUtil.bytes2HexString("2PAY.SYS.DDF01".getBytes()))
				+ tlv("A5", tlv("BF0C", tlv("61", tlv("4F", aid) + tlv("87", "01")))));
		SmartCard phone = new SmartCard(new byte[] { 0x3B })
				.respond("00A404000E325041592E5359532E4444463031", ppse + "9000")
				.respond("00A4040008" + aid, tlv("6F", tlv("84", aid) + tlv("A5", tlv("9F38", "9F66049F0206"))) + "9000")
				.respond("80A80000", tlv("77", tlv("82", "7C00") + tlv("94", "08010100")) + "9000")
				.respond("00B2010C", tlv("70", tlv("57", track2) + tlv("5A", pan) + tlv("5F24", "301231")) + "9000");
		Activity a = runUntil(InputCardActivity.class, 30);
		runFor(0.5);
		System.out.println("   > holds the phone " + pan + " to the reader");
		TerminalDevice.getInstance().tap(phone);
		runFor(2);
		if (top() == a && a.findViewById(R.id.button_ok).isEnabled()) {
			ok();
		}
	}

	/** a PBOC debit card with electronic cash (balance 9F79, in cents) inserted in the chip reader */
	protected void insertChip(String pan, long ecBalance) throws Exception {
		runUntil(InputCardActivity.class, 30);
		runFor(0.5);
		System.out.println("   > inserts the chip card " + pan);
		TerminalDevice.getInstance().insert(new SmartCard(BytesUtil.hexString2Bytes("3B6800000073C84013009000"))
				.emv(new EmvApp("A000000333010101", "PBOC DEBIT", pan, "01", "301231")
						.tag("9F79", String.format("%012d", ecBalance))));
		runFor(2);
	}

	private static String tlv(String tag, String value) {
		return tag + String.format("%02X", value.length() / 2) + value;
	}

	/** presses OK (or Cancel) on the dialog shown last */
	protected void answer(boolean yes) throws Exception {
		run(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
			}
		}, 30);
		System.out.println("   > presses " + (yes ? "OK" : "Cancel") + " on the dialog");
		ShadowDialog.getLatestDialog().findViewById(yes ? R.id.button_ok : R.id.button_cancel).performClick();
		runFor(0.5);
	}

	/** picks the row of the choice step on top */
	protected void choose(int row) throws Exception {
		Activity a = runUntil(ChooseActivity.class, 30);
		ListView list = (ListView) a.findViewById(R.id.listView_choose);
		System.out.println("   > picks row " + row);
		list.performItemClick(null, row, row);
		runFor(0.5);
	}

	/** another app asks for the print menu and 重打最后一笔 is pressed: the paper it gives (交易记录模板) */
	protected String reprintLast() throws Exception {
		int printed = TerminalDevice.getInstance().printedLines().size();
		callers.add(null);
		requests.add(-1);
		screens.add(Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("transName", "打印")).setup());
		runUntil(ReprintMenuActivity.class, 10);
		press("1.重打最后一笔");
		runFor(5);
		List<String> lines = TerminalDevice.getInstance().printedLines();
		String paper = String.join("\n", lines.subList(printed, lines.size()));
		System.out.println(paper);
		return paper;
	}
}
