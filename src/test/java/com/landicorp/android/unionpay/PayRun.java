package com.landicorp.android.unionpay;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Adapter;

import com.landicorp.android.devicestub.MagCard;
import com.landicorp.android.devicestub.TerminalDevice;
import com.landicorp.android.unionpay.menu.MainMenuActivity;

import java.util.Map;

import org.junit.After;

/** The card payments run from the main menu: the driver steps their tests share. */
public abstract class PayRun extends AppRun {
	protected static final String TRACK2 = "6222021234567890123=30121011234567890";
	protected static final String TRACK3 = "996222021234567890123=1561560000000000001003000000010000030120=000000000000=000000000000=000000000000000";

	@After
	public void clearKeys() {
		System.clearProperty("pinpad.keys");
	}

	/** signed on, and the POS status check that the main menu runs on showing over (a first start's takes a screen) */
	protected Activity signedOn() throws Exception {
		login("01", "0000");
		runUntil(MainMenuActivity.class, 60);
		runFor(3);
		return runUntil(MainMenuActivity.class, 60);
	}

	/** presses the item with that text on the menu on top */
	protected void press(String text) throws Exception {
		AdapterView<?> grid = find(top().getWindow().getDecorView(), text);
		assertTrue("no item " + text + " on " + top().getClass().getSimpleName(), grid != null);
		Adapter a = grid.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			if (named(a.getItem(i), text)) {
				System.out.println("   > presses " + text);
				grid.performItemClick(null, i, i);
			}
		}
		runFor(0.5);
	}

	private static AdapterView<?> find(View v, String text) {
		if (v instanceof AdapterView) {
			Adapter a = ((AdapterView<?>) v).getAdapter();
			for (int i = 0; a != null && i < a.getCount(); i++) {
				if (named(a.getItem(i), text)) {
					return (AdapterView<?>) v;
				}
			}
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				AdapterView<?> found = find(((ViewGroup) v).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** an item shown as "n.text" or "text" */
	private static boolean named(Object item, String text) {
		Object t = item instanceof Map ? ((Map<?, ?>) item).get("text") : null;
		return t != null && (t.equals(text) || t.toString().endsWith("." + text));
	}

	protected void swipe() throws Exception {
		runUntil(InputCardActivity.class, 10);
		System.out.println("   > swipes the card");
		TerminalDevice.getInstance().swipe(new MagCard(null, TRACK2, TRACK3));
		runFor(1);
		ok();
	}

	/** OK pressed on the screen on top */
	protected void ok() throws Exception {
		System.out.println("   > presses OK");
		top().findViewById(R.id.button_ok).performClick();
		runFor(0.5);
	}

	/** the PIN pad's keys for the next PIN entry */
	protected void pin(String keys) {
		System.setProperty("pinpad.keys", keys);
	}
}
