package com.landicorp.android.unionpay;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;

import com.landicorp.android.unionpay.base.EditView;

import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowDialog;

/**
 * The steps a user takes on the setup, operator, query and print screens: a picture in a screen's
 * left grid, typing into a row by its label, filling the dialog shown.
 */
public abstract class ScreenRun extends AppRun {

	/** the user leaves the app: each screen closes in turn, from the top */
	protected void quit() throws Exception {
		System.out.println("   > leaves the app");
		while (!screens.isEmpty()) {
			run(new Callable<Boolean>() {
				public Boolean call() {
					return !busy();
				}
			}, 60);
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
