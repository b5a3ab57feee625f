package com.landicorp.android.eptapi.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.landicorp.android.devicestub.MagCard;
import com.landicorp.android.devicestub.SmartCard;
import com.landicorp.android.devicestub.TerminalDevice;
import com.landicorp.android.eptapi.DeviceService;
import com.landicorp.android.eptapi.card.InsertCpuCardDriver;
import com.landicorp.android.eptapi.utils.BytesUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The SDK's device classes as the app calls them, against the terminal device stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceJobsTest {
	private final TerminalDevice device = TerminalDevice.getInstance();

	@Before
	public void login() throws Exception {
		device.reset();
		DeviceService.login(RuntimeEnvironment.getApplication());
		assertTrue(device.isLoggedIn(RuntimeEnvironment.getApplication().getPackageName()));
	}

	@After
	public void logout() {
		DeviceService.logout();
	}

	/** Runs the main looper until the condition holds or 3 s have passed. */
	static void await(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 3000;
		while (!done.call() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	static class Swipes extends MagCardReader.OnSearchListener {
		final List<String> got = new ArrayList<String>();

		@Override
		public void onCardStriped(boolean[] hastrk, String[] trkstr) {
			got.add(hastrk[1] + ":" + trkstr[1] + "|" + hastrk[2] + ":" + trkstr[2]);
		}

		@Override
		public void onFail(int errcode) {
			got.add("fail " + errcode);
		}

		@Override
		public void onCrash() {
			got.add("crash");
		}
	}

	@Test
	public void swipedCardReachesTheSearchAndAStoppedSearchGetsNothing() throws Exception {
		final String track2 = "6222021234567890123=49121011234567890";
		final MagCardReader reader = MagCardReader.getInstance();
		final Swipes stopped = new Swipes();
		device.swipe(new MagCard("", track2, ""));
		reader.searchCard(stopped);
		reader.stopSearch();
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(new ArrayList<String>(), stopped.got);

		final Swipes swipes = new Swipes();
		reader.searchCard(swipes);
		await(new Callable<Boolean>() {
			public Boolean call() {
				return !swipes.got.isEmpty();
			}
		});
		assertEquals(Arrays.asList("true:" + track2 + "|false:"), swipes.got);
		assertEquals(new ArrayList<String>(), stopped.got);
	}

	@Test
	public void apduExchangeWithAnInsertedCard() throws Exception {
		final byte[] atr = BytesUtil.hexString2Bytes("3B6800000073C84013009000");
		device.insert(new SmartCard(atr).respond("00A404000E", "6F0A840800A0000003330101019000"));
		final List<String> got = new ArrayList<String>();
		final InsertCpuCardDriver.OnExchangeListener answer = new InsertCpuCardDriver.OnExchangeListener() {
			@Override
			protected void onSuccess(byte[] buffer) {
				got.add(BytesUtil.bytes2HexString(buffer));
			}

			@Override
			protected void onFail(int errorCode) {
				got.add("fail " + errorCode);
			}

			@Override
			public void onCrash() {
			}
		};
		InsertCardReader.getInstance().searchCard(new InsertCardReader.OnSearchListener() {
			@Override
			public void onCardInsert() {
				final InsertCpuCardDriver driver = (InsertCpuCardDriver) getReader().getDriver("CPU");
				try {
					powerup(driver, got, answer);
				} catch (Exception e) {
					got.add(e.toString());
				}
			}

			@Override
			public void onFail(int errcode) {
				got.add("fail " + errcode);
			}

			@Override
			public void onCrash() {
			}
		});
		await(new Callable<Boolean>() {
			public Boolean call() {
				return got.size() >= 2;
			}
		});
		assertEquals(Arrays.asList("3B6800000073C84013009000", "6F0A840800A0000003330101019000"), got);
		assertTrue(InsertCardReader.getInstance().isCardExists());
		device.removeInserted();
		assertTrue(!InsertCardReader.getInstance().isCardExists());
	}

	private static void powerup(final InsertCpuCardDriver driver, final List<String> got,
			final InsertCpuCardDriver.OnExchangeListener answer) throws Exception {
		driver.powerup(new InsertCpuCardDriver.OnPowerupListener() {
			@Override
			public void onPowerup(int protocol, byte[] a) {
				got.add(BytesUtil.bytes2HexString(a));
				try {
					driver.exchangeApdu(BytesUtil.hexString2Bytes("00A404000E315041592E5359532E444446303100"), answer);
				} catch (Exception e) {
					got.add(e.toString());
				}
			}

			@Override
			public void onFail(int error) {
				got.add("fail " + error);
			}

			@Override
			public void onCrash() {
			}
		});
	}

	@Test
	public void printJobComesOutInOrder() throws Exception {
		final List<Integer> finished = new ArrayList<Integer>();
		new Printer.Progress() {
			@Override
			public void doPrint(Printer printer) throws Exception {
				printer.printMid("签购单");
				printer.println("MERCHANT NAME: 测试商户");
				printer.printText("AMOUNT: ");
				printer.println("RMB 12.34");
				printer.feedLine(1);
				printer.println(2, "END");
			}

			@Override
			public void onFinish(int code) {
				finished.add(code);
			}

			@Override
			public void onCrash() {
			}
		}.start();
		await(new Callable<Boolean>() {
			public Boolean call() {
				return !finished.isEmpty();
			}
		});
		assertEquals(Arrays.asList(Printer.ERROR_NONE), finished);
		assertEquals(Arrays.asList("签购单", "MERCHANT NAME: 测试商户", "AMOUNT: RMB 12.34", "", "  END"),
				device.printedLines());
		assertEquals(Printer.ERROR_NONE, Printer.getInstance().getStatus());
		device.setPrinterStatus(Printer.ERROR_PAPERENDED);
		assertEquals(Printer.ERROR_PAPERENDED, Printer.getInstance().getStatus());
	}

	@Test
	public void beeperReachesItsNativeLibrary() {
		Beeper.startBeep(200);
		Beeper.stopBeep();
	}
}
