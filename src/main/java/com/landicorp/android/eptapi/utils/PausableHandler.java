package com.landicorp.android.eptapi.utils;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

/**
 * A Handler whose delivery can be paused. While paused, every message or runnable that comes
 * due is held back in the message queue, so removeMessages, removeCallbacks and hasMessages still
 * see it (a held message carries a stand-in obj, so a removal naming an obj doesn't reach it);
 * resume() delivers the held work first, in the order it came due.
 */
public class PausableHandler extends Handler {

	/**
	 * Held work waits in the queue this long (a year), so it comes due only if nothing resumes
	 * the handler; then it is held again.
	 */
	private static final long HELD_FOR = 365L * 24 * 60 * 60 * 1000;

	/**
	 * Stands in the obj of a held message, keeping the original one.
	 */
	private static final class Held {
		final Message message;

		Held(Message message) {
			this.message = message;
		}
	}

	private boolean paused = false;
	private final List<Held> held = new ArrayList<Held>();

	public synchronized void pause() {
		paused = true;
	}

	public void resume() {
		List<Held> list;
		synchronized (this) {
			paused = false;
			list = new ArrayList<Held>(held);
			held.clear();
		}
		// Each goes to the front of the queue, so the last is sent first.
		for (int i = list.size() - 1; i >= 0; i--) {
			Held h = list.get(i);
			if (hasMessages(h.message.what, h)) {
				removeCallbacksAndMessages(h);
				sendMessageAtFrontOfQueue(h.message);
			}
		}
	}

	@Override
	public void dispatchMessage(Message msg) {
		Message work = msg;
		if (msg.obj instanceof Held) {
			// Held work that came due without a resume: it is delivered as itself.
			Held h = (Held) msg.obj;
			synchronized (this) {
				held.remove(h);
			}
			work = h.message;
		}
		synchronized (this) {
			if (paused) {
				Held h = new Held(Message.obtain(work));
				held.add(h);
				Message stand = Message.obtain(work);
				stand.obj = h;
				sendMessageAtTime(stand, SystemClock.uptimeMillis() + HELD_FOR);
				return;
			}
		}
		super.dispatchMessage(work);
	}
}
