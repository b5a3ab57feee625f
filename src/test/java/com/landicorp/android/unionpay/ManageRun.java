package com.landicorp.android.unionpay;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.AdapterView;

import com.landicorp.android.hoststub.TestHost;
import com.landicorp.android.unionpay.menu.MainMenuActivity;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.Callable;

import org.junit.Before;

/**
 * The management transactions run from the started app: the driver steps their tests share, on a
 * host stand-in that notes what it gets and can be told to misbehave.
 */
public abstract class ManageRun extends PayRun {
	protected TestHost bank;

	@Before
	public void bringUpTestHost() throws Exception {
		host.stop();
		bank = new TestHost(TMK, "123456");
		host = bank;
		int port = bank.start();
		FileWriter w = new FileWriter(new File(System.getProperty("eptand.paramdir"), "D086UCUPylAND/parafile"));
		// the terminal waits 10 s for an answer
		w.write("01000045=2\n01000055=10\n01000062=127.0.0.1\n01000063=" + port + "\n01000064=127.0.0.1\n01000065=" + port + "\n");
		w.close();
	}

	/** at the main menu once the POS status check that it runs on showing again is over */
	protected Activity settled() throws Exception {
		runFor(3);
		return runUntil(MainMenuActivity.class, 60);
	}

	/** a sale of 1.00 with the swiped card and its PIN, run until the main menu shows again */
	protected void sale() throws Exception {
		pin("123456E");
		press("消费");
		swipe();
		type(runUntil(InputAmountActivity.class, 10), R.id.input_view, "1.00");
		// its receipt shown, unless the host didn't answer
		run(new Callable<Boolean>() {
			public Boolean call() {
				return top() instanceof PrintInfoActivity || top() instanceof MainMenuActivity;
			}
		}, 60);
		if (top() instanceof PrintInfoActivity) {
			receipt();
		}
		runUntil(MainMenuActivity.class, 60);
		settled();
	}

	/** runs until the host has got a request noted so */
	protected void waitHostGot(final String note, double seconds) throws Exception {
		run(new Callable<Boolean>() {
			public Boolean call() {
				return bank.got.contains(note);
			}
		}, seconds);
		assertTrue("host got " + bank.got + ", not " + note, bank.got.contains(note));
	}

	/** runs until the text has been shown */
	protected void waitShown(final String text, double seconds) throws Exception {
		run(new Callable<Boolean>() {
			public Boolean call() {
				return shown.contains(text);
			}
		}, seconds);
		assertTrue("not shown: " + text, shown.contains(text));
	}

	/** presses the picture at pos of the grid in the left (or right) part of a setup screen */
	protected void pick(int layoutId, int pos) throws Exception {
		AdapterView<?> grid = (AdapterView<?>) top().findViewById(layoutId).findViewById(R.id.gridview);
		System.out.println("   > picks picture " + pos);
		grid.performItemClick(grid.getChildAt(pos), pos, pos);
		runFor(0.5);
	}

}
