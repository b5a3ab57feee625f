/*
 * A step screen that shows a result or error message and then advances to the next step on
 * timeout, on any key press, on its optional button or, when asked, once a card is removed.
 * onCreate reads the step parameters and context flags and sets up the button; onFirstStart starts
 * the countdown, fills in the text, starts waiting for card removal and beeps. Every one of these
 * paths ends in next().
 */
package com.landicorp.android.unionpay;

import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.landicorp.android.eptapi.utils.Log;
import com.landicorp.android.finance.transaction.util.CardOutWaiter;
import com.landicorp.android.unionpay.base.BaseStepActivity;
import com.landicorp.android.unionpay.util.BeepSound;

import java.util.ArrayList;
import java.util.List;

public class CustomInfoActivity extends BaseStepActivity {
	private String info;
	private String type;
	private String button;
	/**
	 * Countdown length in seconds, parsed as an int in onFirstStart; it is 10 unless a parameter
	 * replaces it.
	 */
	private String timeout = "10";

	/**
	 * Seconds left, decremented once per interval tick.
	 */
	private int seconds;

	private TextView view;
	private Button nagtiveButton;
	private List<Button> allButtons = new ArrayList<Button>();

	private String title;

	private boolean waitCardOut;

	private boolean noBeep;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.simple_info);
		grantParametersFromContext();
		// The message is stored as the global outputError before anything is shown, even when it
		// is null.
		getTransactionContext().setGlobalValue("outputError", info);
		// Falls back to the transaction's name attribute when title is still null after the
		// parameters are read.
		if (title == null) {
			title = getTransactionContext().getAttribute("name");
		}
		// Each flag is on only for the exact string "true"; a missing value leaves it false.
		waitCardOut = "true".equals(getTransactionContext().getValue(
				"waitCardOut"));
		noBeep = "true".equals(getTransactionContext().getValue(
				"noBeep"));

		((TextView) findViewById(R.id.text_title)).setText(title);
		view = (TextView) findViewById(R.id.text_info);
		view.requestFocus();
		// Type OK shows the OK button and BACK the Cancel button; either one advances with next(),
		// and any other value shows no button.
		if (type != null) {
			if (type.equals("OK")) {
				nagtiveButton = (Button) findViewById(R.id.button_ok);
			} else if (type.equals("BACK")) {
				nagtiveButton = (Button) findViewById(R.id.button_cancel);
			}
			if (nagtiveButton != null) {
				nagtiveButton.setVisibility(View.VISIBLE);
				nagtiveButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						next();
					}
				});
			}
		}

		if (button != null) {
			String buttons[] = button.split("|");
			for (int i = 0; i < allButtons.size(); i++) {
				allButtons.get(i).setText(buttons[i]);
				Log.d("CUSTOM", "------------------------------" + buttons[i]);
			}
		}
	}

	@Override
	public void onInterval() {
		// With the default 10, onFirstStart's direct call drops seconds to 9 and nine more ticks
		// reach 0; a timeout of 1 advances at once. The interval is cleared first so this path
		// calls next() only once.
		seconds--;
		if (seconds == 0) {
			clearInterval();
			next();
		}
	}

	@Override
	protected void onFirstStart() {
		// Clears the base timeout before starting this step's own interval countdown.
		clearTimeout();
		seconds = Integer.parseInt(timeout);
		setInterval(1000);
		onInterval();
		// Both real newlines and literal backslash-n sequences become <br/> so Html.fromHtml keeps
		// the line breaks; a null message shows a fixed failure text instead.
		view.post(new Runnable() {

			@Override
			public void run() {
				if (info != null) {
					view.setText(Html.fromHtml(info.replace("\n", "<br/>")
							.replace("\\n", "<br/>")));
				} else {
					view.setText("交易处理失败,请重试");
				}
			}
		});

		// When waitCardOut is set, removing the contactless card also advances; the waiter stops
		// once the activity is finishing, and onCardOut hands next() to the UI thread.
		if (waitCardOut) {

			new CardOutWaiter() {
				@Override
				protected void onCardOut() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							next();
						}
					});
				}
				@Override
				protected boolean isAbort() {
					return isFinishing();
				}
			}.waitRFCardOut(0);
		}

		if(!noBeep){
			BeepSound.getInstance().beep();
		}
		
		super.onStart();
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		getWindow().setType(2009);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Any key press, Back included, advances to the next step and is consumed.
		next();
		return true;
	}

}
