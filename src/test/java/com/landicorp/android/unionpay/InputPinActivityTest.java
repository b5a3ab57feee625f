/*
 * Runs a one-step transaction whose only step is InputPinActivity, against the PIN pad that the
 * test application selects, with keys stored in a temporary folder. setUp initialises the
 * application and loads a main key plus a PIN work key encrypted under it. startPinStep starts the
 * transaction and builds the PIN screen from the intent the step asked to start. The waits poll
 * the main looper until the screen or the finish listener reaches the expected state.
 */
package com.landicorp.android.unionpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.landicorp.android.eptandapi.pinpad.Pinpad;
import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.finance.app.FinanceApplication;
import com.landicorp.android.finance.transaction.DefaultTransactionContext;
import com.landicorp.android.finance.transaction.Transaction;
import com.landicorp.android.finance.transaction.TransactionContext;
import com.landicorp.android.finance.transaction.util.SyncedSettings;
import com.landicorp.android.unionpay.base.InputView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.File;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The PIN step of a transaction on the built-in PIN pad stand-in: cancel ends the step with
 * "quit" and no PIN.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = InputPinActivityTest.App.class)
public class InputPinActivityTest {

	/**
	 * Test application in which every start-up hook does nothing except onInitDevices, which sets
	 * the kap id and the current pinpad that setUp then fetches with getCurrentPinpad.
	 */
	public static class App extends FinanceApplication {
		@Override
		protected String getCurrentVersion() {
			return "1";
		}

		@Override
		protected void onFirstRun(boolean isUpdated) {
		}

		@Override
		protected void onInitCommunication(SyncedSettings boardSettings) {
		}

		@Override
		protected void onInitDevices(boolean isFirstRun) {
			setKapId(2);
			setCurrentPinpad("IPP");
		}

		@Override
		protected void onInitRuntimeValues() {
		}

		@Override
		protected void onTransactionCreate(Transaction transaction) {
		}
	}

	/**
	 * Both keys are 16 bytes long, and des widens them to triple-DES length.
	 */
	private static final byte[] TMK = BytesUtil.hexString2Bytes("0123456789ABCDEFFEDCBA9876543210");
	private static final byte[] PIN_KEY = BytesUtil.hexString2Bytes("1A2B3C4D5E6F70818293A4B5C6D7E8F9");
	private static final String PAN = "6222021234567890123";
	/**
	 * Transaction XML with one step whose ui is the PIN screen; startPinStep loads it from a byte
	 * stream.
	 */
	private static final String TRANSACTION = "<Transaction name=\"PIN\">"
			+ "<step ui=\"com.landicorp.android.unionpay.InputPinActivity\"/></Transaction>";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private App app;
	private DefaultTransactionContext context;
	/**
	 * Written only by the finish listener, so both stay null until the transaction ends, and
	 * waitForEnd polls for that.
	 */
	private String finalResult;
	private String pin;

	@Before
	public void setUp() throws Exception {
		// The pad store lives in the temporary folder, so the keys loaded below do not outlast the
		// test.
		System.setProperty("pinpad.store", new File(tmp.getRoot(), "store.txt").getPath());
		app = (App) RuntimeEnvironment.getApplication();
		app.initApplication();
		Pinpad pinpad = app.getCurrentPinpad();
		assertTrue(pinpad.open());
		assertTrue(pinpad.format());
		assertTrue(pinpad.loadMainKey(1, TMK));
		// The PIN key is passed encrypted under TMK, the main key loaded at index 1 just before.
		assertTrue(pinpad.loadWorkKey(1, Pinpad.KEYTYPE_PIN_KEY, Pinpad.KEYOFFSET_PINKEY, des(Cipher.ENCRYPT_MODE, TMK, PIN_KEY)));
	}

	@After
	public void tearDown() {
		app.getCurrentPinpad().close();
		// startPinStep sets pinpad.keys, so it is cleared here as well.
		System.clearProperty("pinpad.keys");
		System.clearProperty("pinpad.store");
	}

	private static byte[] des(int mode, byte[] key, byte[] data) throws Exception {
		Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
		// The 16-byte key is widened to 24 bytes by appending its first 8 bytes (K1 K2 K1), which
		// is two-key triple DES; NoPadding needs whole 8-byte blocks, and the 16-byte PIN_KEY is
		// two of them.
		c.init(mode, new SecretKeySpec(BytesUtil.merage(key, BytesUtil.subBytes(key, 0, 8)), "DESede"));
		return c.doFinal(data);
	}

	/** Runs the one-step transaction with the pad keys given and returns the PIN screen. */
	private InputPinActivity startPinStep(String padKeys) {
		// Keys for the pad to press; "12" has no trailing E (ENTER), so two digits are keyed and
		// the screen stays open showing two stars.
		System.setProperty("pinpad.keys", padKeys);
		// A bare activity serves as both context arguments and records the intent the step starts.
		Activity home = Robolectric.buildActivity(Activity.class).setup().get();
		context = app.createTransactionContext(home, home);
		context.setValue("pan", PAN);
		Transaction transaction = app.loadTransaction(new ByteArrayInputStream(TRANSACTION.getBytes()));
		app.executeTransaction(home, transaction, context, null, new Transaction.OnBeforeTransactionFinishListener() {
			@Override
			public void onBeforeTransactionFinish(Transaction t, TransactionContext ctx, String result) {
				pin = ctx.getValue("pin");
				finalResult = result;
			}
		});
		// Idling the main looper lets the transaction reach its step and ask to start the PIN
		// screen; Robolectric only records that intent, so the screen is built from it on the next
		// lines.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(home).getNextStartedActivity();
		return Robolectric.buildActivity(InputPinActivity.class, started).setup().get();
	}

	private void waitFor(InputPinActivity activity, String stars) throws InterruptedException {
		TextView shown = ((InputView) activity.findViewById(R.id.input_view)).getInputEt();
		// Polls at most 100 times at 50 ms each, about 5 s, idling the looper every time so that
		// pad input reaches the view; the assert then fails with the text actually shown.
		for (int i = 0; i < 100 && !stars.equals(shown.getText().toString()); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(stars, shown.getText().toString());
	}

	private void waitForEnd() throws InterruptedException {
		// Same 5 s bound as waitFor but with no assert: if the listener never runs, finalResult
		// stays null and the test's assertEquals fails.
		for (int i = 0; i < 100 && finalResult == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void cancelEndsTheStepWithoutAPin() throws Exception {
		InputPinActivity activity = startPinStep("12");
		waitFor(activity, "**");
		activity.findViewById(R.id.button_cancel).performClick();
		waitForEnd();

		assertEquals("quit", finalResult);
		assertNull(pin);
	}
}
