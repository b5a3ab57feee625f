package com.landicorp.android.unionpay.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Toast;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ToastUtilTest {

	@Before
	public void setUp() {
		ToastUtil.init(RuntimeEnvironment.getApplication());
	}

	@Test
	public void newToastReplacesTheShownOneAndCancelRemovesIt() {
		ToastUtil.toast("first");
		Toast first = ShadowToast.getLatestToast();
		ToastUtil.toast("second", Toast.LENGTH_LONG, 110, 340);
		Toast second = ShadowToast.getLatestToast();

		assertTrue(shadowOf(first).isCancelled());
		assertEquals("second", ShadowToast.getTextOfLatestToast());
		assertEquals(Toast.LENGTH_LONG, second.getDuration());
		assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, second.getGravity());
		assertEquals(340, second.getYOffset());

		ToastUtil.cancel();
		assertTrue(shadowOf(second).isCancelled());
	}

	@Test
	public void toastFromAWorkerThreadIsShownOnTheMainLooper() throws Exception {
		ShadowToast.reset();
		Thread worker = new Thread(new Runnable() {
			@Override
			public void run() {
				ToastUtil.toast("from worker");
			}
		});
		worker.start();
		worker.join();
		assertNull(ShadowToast.getLatestToast());

		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("from worker", ShadowToast.getTextOfLatestToast());
	}
}
