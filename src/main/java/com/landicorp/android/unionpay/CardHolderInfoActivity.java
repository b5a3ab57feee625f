/*
 * Asks the operator to check one cardholder detail and end the step with "OK", "ERR" or "CANCEL",
 * chosen by the three buttons or by keys 1/Enter, 3 and 2. A countdown ticking once a second
 * starts from the timeout parameter and calls onTimeout when it reaches zero. Home, Back and Clear
 * keys quit, and onFinish sets "im_pin" to "2" in the context.
 */
package com.landicorp.android.unionpay;

import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.landicorp.android.unionpay.base.BaseStepActivity;

public class CardHolderInfoActivity extends BaseStepActivity {

	private TextView typeTv;
	private TextView infoTv;
	private String info;
	private String infoName;
	private Button buttonError;
	private Button buttonCancel;
	private Button buttonRight;
	private String title;

	/**
	 * Decides whether onBackPressed quits the transaction or steps back.
	 */
	private boolean allowGoBack = true;
	private String holderInfo;
	private int seconds;
	/**
	 * Seconds held as a string and parsed in onStart; a non-numeric value makes Integer.parseInt
	 * throw there.
	 */
	private String timeout = "10";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.card_holder_info);
		// Falls back to the transaction's "name" attribute when no title is set.
		if (title == null) {
			title = getTransactionContext().getAttribute("name");
		}
		((TextView) findViewById(R.id.text_title)).setText(title);
		typeTv = (TextView) findViewById(R.id.text_check_type);
		infoTv = (TextView) findViewById(R.id.text_holder_info);

		buttonRight = (Button) findViewById(R.id.button_right);
		buttonRight.setOnClickListener(new OnRightButtonClick());

		buttonError = (Button) findViewById(R.id.button_error);
		buttonError.setOnClickListener(new OnErrorButtonClick());

		buttonCancel = (Button) findViewById(R.id.button_cancel);
		buttonCancel.setOnClickListener(new OnCancelButtonClick());

	}

	@Override
	protected void onStart() {
		super.onStart();
		// This runs in onStart, so the detail and the countdown are refreshed each time the screen
		// becomes visible. The title is shown again once the parameters are read.
		grantParametersFromContext();
		((TextView) findViewById(R.id.text_title)).setText(title);

		// infoName goes into the prompt, and info is shown centred below it.
		typeTv.setText("请核对持卡人" + infoName + ":");
		infoTv.setText(info);
		infoTv.setGravity(Gravity.CENTER);

		// seconds is reset on each onStart, so returning to the screen restarts the full
		// countdown.
		clearTimeout();
		seconds = Integer.parseInt(timeout);
		setInterval(1000);
		onInterval();
	}

	@Override
	public void onInterval() {
		// "10" times out after nine more 1000 ms ticks, the first having run from onStart.
		seconds--;
		// The interval is stopped before onTimeout, so it does not fire again afterwards.
		if (seconds == 0) {
			clearInterval();
			onTimeout();
		}
	}

	@Override
	public void onBackPressed() {
		if (!allowGoBack)
			quit();
		else
			back();
		super.onBackPressed();
	}

	@Override
	protected String onFinish(String result) {
		// Written whenever onFinish runs, whatever the result string.
		setContextValue("im_pin", "2");
		return super.onFinish(result);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		boolean handled;
		switch (keyCode) {
		// Keys mirror the buttons: 1 or Enter is OK, 2 is CANCEL and 3 is ERR. They are handled on
		// key down, unlike the key-up handling of the other step screens here.
		case KeyEvent.KEYCODE_1:
		case KeyEvent.KEYCODE_ENTER:
			finish("OK");
			handled = true;
			break;
		case KeyEvent.KEYCODE_2:
			finish("CANCEL");
			handled = true;
			break;
		case KeyEvent.KEYCODE_3:
			finish("ERR");
			handled = true;
			break;	
		case KeyEvent.KEYCODE_HOME:
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_CLEAR:
			quit();
			handled = true;
			break;
		default:
			handled = super.onKeyDown(keyCode, keyEvent);
		}
		return handled;
	}
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		Window window = getWindow();
		window.setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
	}
	private class OnRightButtonClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			finish("OK");
		}

	}

	private class OnErrorButtonClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			finish("ERR");
		}

	}

	private class OnCancelButtonClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			finish("CANCEL");
		}

	}

}
