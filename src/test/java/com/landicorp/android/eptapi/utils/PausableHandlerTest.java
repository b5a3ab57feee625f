package com.landicorp.android.eptapi.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * A paused handler holds its work, keeps it removable, and hands it over in order on resume.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PausableHandlerTest {

	private final List<String> seen = new ArrayList<String>();

	private Runnable record(final String name) {
		return new Runnable() {
			@Override
			public void run() {
				seen.add(name);
			}
		};
	}

	@Test
	public void pauseHoldsAndResumeDeliversInOrder() {
		PausableHandler handler = new PausableHandler() {
			@Override
			public void handleMessage(Message msg) {
				seen.add("msg" + msg.what + ":" + msg.obj);
			}
		};
		handler.pause();
		handler.post(record("a"));
		handler.sendMessage(handler.obtainMessage(7, "x"));
		handler.post(record("b"));
		shadowOf(Looper.getMainLooper()).idle();
		// However long the pause lasts.
		shadowOf(Looper.getMainLooper()).runToEndOfTasks();
		assertTrue(seen.isEmpty());
		assertTrue(handler.hasMessages(7));

		handler.resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[a, msg7:x, b]", seen.toString());
	}

	@Test
	public void heldWorkStaysRemovable() {
		PausableHandler handler = new PausableHandler();
		Runnable dropped = record("dropped");
		handler.pause();
		handler.post(dropped);
		handler.post(record("kept"));
		handler.sendEmptyMessage(3);
		shadowOf(Looper.getMainLooper()).idle();

		handler.removeCallbacks(dropped);
		handler.removeMessages(3);
		assertFalse(handler.hasMessages(3));
		handler.resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[kept]", seen.toString());
	}
}
