package com.landicorp.android.unionpay;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.landicorp.android.finance.app.MenuActivity;
import com.landicorp.android.unionpay.base.EditView;

import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The steps a user takes on the setup, operator, query and print screens: pressing a menu item or
 * a button by its text, a picture in a screen's left grid, typing into a row by its label, filling
 * the dialog shown.
 */
public abstract class ScreenRun extends AppRun {

	/** presses the item or button that shows the text on the screen on top, then waits */
	protected void press(String text) throws Exception {
		settle();
		View v = find(top().getWindow().getDecorView(), text);
		assertNotNull("no " + text + " on " + top().getClass().getSimpleName(), v);
		System.out.println("   > presses " + text);
		click(v);
		runFor(0.5);
	}

	/** a menu drops presses while it runs a transaction of its own (the status check on resume) */
	protected void settle() throws Exception {
		run(new Callable<Boolean>() {
			public Boolean call() {
				return !(top() instanceof MenuActivity) || !(Boolean) ReflectionHelpers.getField(top(), "isTransactionStarted");
			}
		}, 60);
	}

	/** the user leaves the app: each screen closes in turn, from the top */
	protected void quit() throws Exception {
		System.out.println("   > leaves the app");
		while (!screens.isEmpty()) {
			settle();
			top().finish();
			follow();
		}
	}

	/** presses the item at pos of the grid (or list) with the id on the screen on top */
	protected void pick(int gridId, int pos) throws Exception {
		AdapterView<?> grid = (AdapterView<?>) top().findViewById(gridId);
		System.out.println("   > picks item " + pos);
		grid.performItemClick(grid.getChildAt(pos), pos, pos);
		runFor(0.5);
	}

	/** presses the item at pos of the grid with the id inside the right pane of a setup screen */
	protected void pickRight(int gridId, int pos) throws Exception {
		AdapterView<?> grid = (AdapterView<?>) top().findViewById(R.id.layout_items).findViewById(gridId);
		System.out.println("   > picks item " + pos + " on the right");
		grid.performItemClick(grid.getChildAt(pos), pos, pos);
		runFor(0.5);
	}

	/** types the text into the setup row with the label */
	protected void enter(String label, String text) {
		EditText et = row(label).getInputEt();
		et.requestFocus();
		et.setText(text);
		System.out.println("   > types " + text + " into " + label);
	}

	protected EditView row(String label) {
		EditView row = row(top().getWindow().getDecorView(), label);
		assertNotNull("no row " + label, row);
		return row;
	}

	/** types the texts into the fields of the dialog shown and presses its OK */
	protected void fillDialog(String... texts) throws Exception {
		CustomDialog d = (CustomDialog) ShadowDialog.getLatestDialog();
		for (int i = 0; i < texts.length; i++) {
			d.getInputEt(i).setText(texts[i]);
		}
		System.out.println("   > types into the dialog and presses OK");
		d.findViewById(R.id.button_ok).performClick();
		runFor(0.5);
	}

	private void click(View v) {
		for (View c = v; c.getParent() instanceof View; c = (View) c.getParent()) {
			if (c.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) c.getParent();
				int pos = list.getPositionForView(c);
				list.performItemClick(c, pos, pos);
				return;
			}
			if (c.isClickable()) {
				c.performClick();
				return;
			}
		}
		v.performClick();
	}

	private static View find(View v, String text) {
		if (v == null || v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	private static EditView row(View v, String label) {
		if (v == null || v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (v instanceof EditView && label.equals(((EditView) v).getLabelTv().getText().toString())) {
			return (EditView) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				EditView f = row(((ViewGroup) v).getChildAt(i), label);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	protected Activity screen(Class<? extends Activity> cls) throws Exception {
		return runUntil(cls, 30);
	}
}
