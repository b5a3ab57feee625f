package com.landicorp.android.unionpay.service;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.IInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FinanceServiceBinderTest {

	@Test
	public void ledCallsCrossTheBinderUntilItIsDeleted() {
		final List<String> calls = new ArrayList<String>();
		IFinanceService.Stub service = new IFinanceService.Stub() {
			@Override
			public void startWaitingLED(int sec) {
				calls.add("start " + sec);
			}

			@Override
			public void stopWaitingLED() {
				calls.add("stop");
			}

			// Seen from another process: calls go through the Proxy and onTransact.
			@Override
			public IInterface queryLocalInterface(String descriptor) {
				return null;
			}
		};

		FinanceServiceManager.saveBinder(service);
		FinanceServiceManager.startWaitingLED(5);
		FinanceServiceManager.stopWaitingLED();
		FinanceServiceManager.deleteBinder();
		FinanceServiceManager.startWaitingLED(3);

		assertEquals("[start 5, stop]", calls.toString());
	}
}
