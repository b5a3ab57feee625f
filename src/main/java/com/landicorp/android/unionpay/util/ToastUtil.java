package com.landicorp.android.unionpay.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Toast;

/**
 * One toast for the whole process: a new message replaces the one on screen, and cancel removes
 * it. Callers may be on any thread; the toast is always shown from the main looper.
 */
public class ToastUtil {

	private static Context context;
	private static Handler handler;
	private static Toast toast;

	/**
	 * Must run once with a long-lived context (the application) before the first toast.
	 */
	public static void init(Context ctx) {
		context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
		handler = new Handler(Looper.getMainLooper());
	}

	/**
	 * Short toast at the default position.
	 */
	public static void toast(String msg) {
		show(msg, Toast.LENGTH_SHORT, false, 0, 0);
	}

	/**
	 * @param duration Toast.LENGTH_SHORT (0) or Toast.LENGTH_LONG (1)
	 * @param x pixel offset from the horizontal centre
	 * @param y pixel offset from the top of the screen
	 */
	public static void toast(String msg, int duration, int x, int y) {
		show(msg, duration, true, x, y);
	}

	/**
	 * Removes the toast on screen, if any.
	 */
	public static void cancel() {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				if (toast != null) {
					toast.cancel();
					toast = null;
				}
			}
		});
	}

	private static void show(final String msg, final int duration, final boolean positioned,
			final int x, final int y) {
		if (context == null) {
			return;
		}
		runOnMain(new Runnable() {
			@Override
			public void run() {
				if (toast != null) {
					toast.cancel();
				}
				toast = Toast.makeText(context, msg, duration);
				if (positioned) {
					toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, x, y);
				}
				toast.show();
			}
		});
	}

	private static void runOnMain(Runnable r) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
		} else if (handler != null) {
			handler.post(r);
		}
	}
}
