package com.landicorp.android.unionpay;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.landicorp.android.devicestub.MagCard;
import com.landicorp.android.finance.transaction.database.DBRecord;
import com.landicorp.android.devicestub.TerminalDevice;
import com.landicorp.android.unionpay.base.InputView;
import com.landicorp.android.unionpay.menu.MainMenuActivity;
import com.landicorp.android.unionpay.menu.OfflineMenuActivity;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/** The card payments run from the main menu: the driver steps their tests share. */
public abstract class PayRun extends AppRun {
	protected static final String TRACK2 = "6222021234567890123=30121011234567890";
	protected static final String TRACK3 = "996222021234567890123=1561560000000000001003000000010000030120=000000000000=000000000000=000000000000000";

	@Before
	public void clearPaper() {
		TerminalDevice.getInstance().reset();
	}

	@After
	public void clearKeys() {
		System.clearProperty("pinpad.keys");
	}

	/** signed on, and the POS status check that the main menu runs on showing over (a first start's takes a screen) */
	protected Activity signedOn() throws Exception {
		login("01", "0000");
		runUntil(MainMenuActivity.class, 60);
		runFor(3);
		return runUntil(MainMenuActivity.class, 60);
	}

	protected void swipe() throws Exception {
		runUntil(InputCardActivity.class, 10);
		System.out.println("   > swipes the card");
		TerminalDevice.getInstance().swipe(new MagCard(null, TRACK2, TRACK3));
		runFor(1);
		ok();
	}

	/** OK pressed on the screen on top */
	protected void ok() throws Exception {
		System.out.println("   > presses OK");
		top().findViewById(R.id.button_ok).performClick();
		runFor(0.5);
	}

	/** 离线 → 离线结算: a swiped card, the amount and the authorisation number 123456 */
	protected void offlineSale(String amount) throws Exception {
		press("离线");
		runUntil(OfflineMenuActivity.class, 10);
		press("离线结算");
		swipe();
		amount(amount);
		type(runUntil(CustomInputActivity.class, 10), R.id.input_view, "123456");
	}

	/** the amount typed on the amount screen and OK pressed, nothing run after */
	protected void amount(String text) throws Exception {
		Activity a = runUntil(InputAmountActivity.class, 10);
		((InputView) a.findViewById(R.id.input_view)).getInputEt().setText(text);
		System.out.println("   > types " + text + " and presses OK");
		a.findViewById(R.id.button_ok).performClick();
	}

	/** runs until the communication screen shows, then gives the pad the keys of the next PIN entry */
	protected void pinOnceSent(final String keys) throws Exception {
		final int from = shown.length();
		run(new Callable<Boolean>() {
			public Boolean call() {
				if (!shown.substring(from).contains("== CommunicateActivity")) {
					return false;
				}
				pin(keys);
				return true;
			}
		}, 20);
	}

	/** the error screen shows that text; OK closes it */
	protected void error(String text) throws Exception {
		runUntil(CustomInfoActivity.class, 20);
		assertTrue(screen, screen.contains(text));
		ok();
	}

	/** a void: the original's trace typed, its details confirmed, the manager password, the card */
	protected void voidOf(String item, String trace) throws Exception {
		press(item);
		type(runUntil(CustomInputActivity.class, 10), R.id.input_view, trace);
		runUntil(TransInfoActivity.class, 10);
		ok();
		type(runUntil(InputManagerPwdActivity.class, 10), R.id.input_view, "123456");
		swipe();
	}

	/** the saved record of that trace number */
	protected DBRecord record(String trace) {
		return ((UnionPayApplication) RuntimeEnvironment.getApplication()).getDatabaseManager().getDefaultTable().findRecordById(trace);
	}

	/** the receipt screen gone on from, then the main menu: the record saved, whose voucher number and texts the receipt shows */
	protected DBRecord saved(String... texts) throws Exception {
		String r = receipt();
		runUntil(MainMenuActivity.class, 60);
		DBRecord saved = lastRecord();
		assertTrue(r, r.contains("凭证号(VOUCHER NO) : " + saved.get("trace")));
		for (String text : texts) {
			assertTrue(r, r.contains(text));
		}
		return saved;
	}

	protected DBRecord lastRecord() {
		return ((UnionPayApplication) RuntimeEnvironment.getApplication()).getDatabaseManager().getDefaultTable().getLastRecord();
	}

	protected String param(String name) {
		return ((UnionPayApplication) RuntimeEnvironment.getApplication()).getApplicationParameter(name);
	}

	/** the PIN pad's keys for the next PIN entry */
	protected void pin(String keys) {
		System.setProperty("pinpad.keys", keys);
	}
}
