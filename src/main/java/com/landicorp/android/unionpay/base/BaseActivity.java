/*
 * Gives terminal activities an idle timeout and an optional repeating tick, both driven by one
 * PausableHandler that is paused until onResume. Any touch or key event while the window has focus
 * restarts the timeout, and losing focus or pausing cancels the pending timeout and tick. When the
 * timeout message arrives, the subclass's onTimeout runs. onResume also resumes the handler and
 * logs the activity in to DeviceService, printing but swallowing the listed login failures, and
 * the first onStart and onResume are routed to overridable hooks.
 */
package com.landicorp.android.unionpay.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.landicorp.android.eptapi.DeviceService;
import com.landicorp.android.eptapi.exception.ReloginException;
import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.exception.ServiceOccupiedException;
import com.landicorp.android.eptapi.exception.UnsupportMultiProcess;
import com.landicorp.android.eptapi.utils.PausableHandler;

public abstract class BaseActivity extends Activity {
	/**
	 * Message codes for the idle timeout and the repeating tick on idleHandler.
	 */
	private static final int WHAT_TIMEOUT = 21;
	private static final int WHAT_INTERVAL = 22;
	/**
	 * Passed as the message delay by restartCount until setTimeout changes it.
	 */
	private static final int DEFAULT_TIMEOUT = 60000;
	private PausableHandler idleHandler;
	private int timeout;
	private int interval;
	/**
	 * Mirrors window focus; input restarts the timer only while this is true.
	 */
	private boolean focus;
	private boolean hasStartBefore = false;
	private boolean hasResumeBefore = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		initHandler();
		setTimeout(DEFAULT_TIMEOUT);
	}

	protected PausableHandler getIdleHandler() {
		return idleHandler;
	}

	@Override
	protected void onStart() {
		// The first start goes to onFirstStart instead of super.onStart, so an override of
		// onFirstStart must still call super.onStart, as the default does, or Android rejects the
		// lifecycle call.
		if(!hasStartBefore){
			hasStartBefore = true;
			onFirstStart();
		}else{
			super.onStart();
		}
		// Every start re-arms the timeout.
		this.restartCount();
	}

	@Override
	protected void onResume() {
		if(!hasResumeBefore){
			hasResumeBefore = true;
			onFirstResume();
		}else{
			super.onResume();
		}
		// Resumes the handler that was paused at creation or in onPause, so queued timeout and
		// tick messages can fire.
		idleHandler.resume();
		try {
			// Login failures are only printed; the activity carries on without a session.
			DeviceService.login(this);
		} catch (ServiceOccupiedException e) {
			e.printStackTrace();
		} catch (ReloginException e) {
			e.printStackTrace();
		} catch (UnsupportMultiProcess e) {
			e.printStackTrace();
		} catch (RequestException e) {
			e.printStackTrace();
		}
	}

	protected void onFirstStart(){
		super.onStart();
	}
	
	protected void onFirstResume(){
		super.onResume();
	}
	
	
	private void initHandler() {
		idleHandler = new PausableHandler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == WHAT_TIMEOUT) {
					// clearTimeout removes any other pending copies, so onTimeout fires once per
					// arming.
					clearTimeout();
					onTimeout();
				} else if (msg.what == WHAT_INTERVAL) {
					// Rescheduled before onInterval runs, so ticks repeat every interval until
					// clearInterval removes them.
					sendEmptyMessageDelayed(WHAT_INTERVAL, interval);
					onInterval();
				}
			}
		};
		// Starts paused; only onResume lets messages through.
		idleHandler.pause();
	}

	public abstract void onTimeout();

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (this.focus) {
			this.restartCount();
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (this.focus) {
			this.restartCount();
		}
		return super.dispatchKeyEvent(event);
	}

	public void setTimeout(int timeout) {
		// Only stores the value; it takes effect at the next restartCount.
		this.timeout = timeout;
	}

	public void setInterval(int msec) {
		this.interval = msec;
		// Each call starts another tick chain, so calling this twice without clearInterval doubles
		// the ticks.
		idleHandler.sendEmptyMessageDelayed(WHAT_INTERVAL, msec);
	}

	public void onInterval() {
	}

	public void clearInterval() {
		// With no interval set there is nothing to remove.
		if (interval > 0) {
			idleHandler.removeMessages(WHAT_INTERVAL);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasfocus) {
		if (!hasfocus) {
			clearTimeout();
			clearInterval();
		} else {
			// Regaining focus re-arms the timeout but not the tick, which stays cleared until
			// setInterval is called again.
			restartCount();
		}
		this.focus = hasfocus;
		super.onWindowFocusChanged(hasfocus);

	}

	private void clearTimeout() {
		if (timeout > 0) {
			System.out.println("remove Timeout:" + this.getClass().getName());
			idleHandler.removeMessages(WHAT_TIMEOUT);
		}
	}

	private void restartCount() {
		// Removing first keeps a single pending timeout; with timeout 60000, each touch pushes the
		// deadline back by 60000.
		idleHandler.removeMessages(WHAT_TIMEOUT);
		idleHandler.sendEmptyMessageDelayed(WHAT_TIMEOUT, timeout);

	}

	@Override
	protected void onPause() {
		super.onPause();
		idleHandler.pause();
		// Focus is dropped first so input during the pause no longer restarts the timer, and the
		// explicit focus-loss call clears both timers even if the window never reports losing
		// focus.
		this.focus = false;
		onWindowFocusChanged(false);
		System.gc();
	}

	@Override
	public void onAttachedToWindow() {
		getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
		super.onAttachedToWindow();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface arg0) {
				// Applied on show so each prepared dialog also gets the keyguard-dialog window
				// type.
				dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
			}
		});
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Removing the dialog on dismiss makes the next showDialog build it anew through
				// onCreateDialog.
				BaseActivity.this.removeDialog(id);
			}
		});
	}
}
