package com.landicorp.android.eptapi.device;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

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

/**
 * A print run on its own thread (templates with flush items) prints all it was given.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ThreadedPrintTest {
	private final TerminalDevice device = TerminalDevice.getInstance();

	@Before
	public void login() throws Exception {
		device.reset();
		DeviceService.login(RuntimeEnvironment.getApplication());
	}

	@After
	public void logout() {
		DeviceService.logout();
	}

	@Test
	public void contentAfterTheLastFlushIsPrinted() throws Exception {
		final List<Integer> finished = new ArrayList<Integer>();
		new Printer.Progress() {
			@Override
			public void doPrint(Printer printer) throws Exception {
				printer.println("MERCHANT COPY");
				flush(printer);
				printer.println("CARDHOLDER COPY");
			}

			@Override
			public void onFinish(int code) {
				finished.add(code);
			}

			@Override
			public void onCrash() {
			}
		}.start(true);
		// the main looper runs until the print run has finished, 3 s at most
		for (long end = System.currentTimeMillis() + 3000; finished.isEmpty() && System.currentTimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals(Arrays.asList(Printer.ERROR_NONE), finished);
		assertEquals(Arrays.asList("MERCHANT COPY", "CARDHOLDER COPY"), device.printedLines());
	}
}
