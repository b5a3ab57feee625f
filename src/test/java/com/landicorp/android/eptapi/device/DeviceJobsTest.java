package com.landicorp.android.eptapi.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.landicorp.android.devicestub.DeviceServices;
import com.landicorp.android.devicestub.TerminalDevice;
import com.landicorp.android.eptapi.DeviceService;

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
@Config(shadows = DeviceServices.class, application = Application.class)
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
