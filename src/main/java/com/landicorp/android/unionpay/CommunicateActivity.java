/*
 * Progress screen for the online stage of a transaction. It passes itself to
 * TransactionController.startOnlineTransaction as the UI callback, then shows status text and a
 * countdown while communication runs. State changes and showInfo text update the two info lines.
 * States that call recountTimes restart the countdown from the communication timeout. Key presses
 * go first to a KeyHandler registered by waitKey; without one, Home, Back and Clear abort the
 * communication. For QPBOC transactions each tick also blinks LED 2, and finishStep signals the
 * outcome with beeps and LEDs before finishing.
 */
package com.landicorp.android.unionpay;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.landicorp.android.eptapi.device.RFCardReader;
import com.landicorp.android.finance.app.FinanceApplication;
import com.landicorp.android.finance.transaction.TransactionController;
import com.landicorp.android.finance.transaction.communicate.Communication;
import com.landicorp.android.unionpay.base.BaseStepActivity;
import com.landicorp.android.unionpay.util.BeepSound;
import com.landicorp.android.unionpay.util.ToastUtil;

public class CommunicateActivity extends BaseStepActivity implements TransactionController.UIController {
	private static final String TAG = "CommunicateActivity";
	private String title;
	private TextView infoView;
	private TextView infoView2;
	private String headInfo;
	private String processInfo;
	private TextView showTime;
	private String hint;
	/**
	 * Starting countdown length, parsed as an integer in onFirstStart.
	 */
	private String timeout = "60";
	private int seconds;
	private TransactionController.KeyHandler keyHandler;
	private Handler handler = new Handler();
	/**
	 * Runs when a waitKey timeout expires: it feeds key code 0 to the pending handler and then
	 * drops that handler.
	 */
	private Runnable keyTimeout = new Runnable() {
		public void run() {
			if (keyHandler != null) {
				keyHandler.input(0);
				keyHandler = null;
			}
		}
	};
	private boolean isLightOn;

	/** Called when the activity is first created. */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.progress);
		hint = getTransactionContext().getParameter("hint");
		title = getParameterFromContext("title", getTransactionName());
		init();
	}

	protected void onFirstStart() {
		TransactionController controller = getCurrentTransaction().getController();
		if (controller == null) {
			// Without a controller the step ends with result "error" and the online transaction
			// never starts.
			ToastUtil.toast("交易流程异常!");
			finish("error");
		} else {
			clearTimeout();
			seconds = Integer.parseInt(timeout);
			setInterval(1000);
			// Called once directly so the first number appears at once instead of after a full
			// interval.
			onInterval();
			controller.startOnlineTransaction(((FinanceApplication) getApplication()), this);
			super.onStart();
		}
	}

	private boolean isQPBOC() {
		return getTransactionContext().getPBOCTransaction() != null
				&& getTransactionContext().getPBOCTransaction().isUseQPBOC();
	}

	@Override
	public void onInterval() {
		if (isQPBOC()) {
			isLightOn = !isLightOn;
			if (isLightOn)
				RFCardReader.getInstance().trunOnLed(2);
			else
				RFCardReader.getInstance().trunOffLed(2);
		}
		if (seconds > 0) {
			// The post-decrement shows the current value first: 60 displays "60" and leaves 59,
			// and at zero the display stops changing.
			showTime.setText(seconds-- + "");
		} else {
			seconds = 0;
		}
	}

	private void init() {
		infoView = (TextView) findViewById(R.id.text_info);
		infoView2 = (TextView) findViewById(R.id.text_info2);
		showTime = (TextView) findViewById(R.id.show_time);
		showTime.setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.text_title)).setText("通讯(" + title + ")");
	}

	@Override
	public void onBackPressed() {
		Communication.getInstance().abort();
	}

	@Override
	public void onAttachedToWindow() {
		getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
		super.onAttachedToWindow();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyHandler != null) {
			// A handler that returns false stays pending; true clears it and cancels its pending
			// timeout.
			if (keyHandler.input(keyCode)) {
				keyHandler = null;
				handler.removeCallbacks(keyTimeout);
			}
		} else {
			switch (keyCode) {
			case KeyEvent.KEYCODE_HOME:
			case KeyEvent.KEYCODE_BACK:
			case KeyEvent.KEYCODE_CLEAR:
				Communication.getInstance().abort();
				break;
			default:
				return super.onKeyDown(keyCode, event);
			}
		}
		return true;
	}

	@Override
	public void onCommunicationStateChanged(int state) {
		switch (state) {
		case 2:
			recountTimes();
			processInfo = "连接中，请稍候...";
			break;
		case 3:
			recountTimes();
			processInfo = "发送中，请稍候...";
			break;
		case 4:
			recountTimes();
			processInfo = "接收中，请稍候...";
			break;
		case 7:
			recountTimes();
			processInfo = "传输中，请稍候...";
			break;
		case 8:
			processInfo = "正在连接，请稍候...";
			break;
		case 16711681:
			recountTimes();
			break;
		default:
			break;
		}
		refreshInfo();
	}

	private void recountTimes() {
		// Throws NumberFormatException if the communication timeout parameter is not an integer.
		seconds = Integer.parseInt(Communication.getInstance().getParameter("timeout"));
		clearInterval();
		setInterval(1000);
		onInterval();
	}

	@Override
	public void onCommunicationFinish(int result, String msg) {

	}

	@Override
	public void showInfo(final String info) {
		getIdleHandler().post(new Runnable() {
			public void run() {
				// Example: "Paying\nConnecting" sets head "Paying" and process "Connecting".
				// "Paying\n" splits to one element because trailing empties are dropped, so
				// process becomes null. Text without a newline replaces only the head.
				if (info.indexOf('\n') > -1) {
					String[] i = info.split("\\n");
					headInfo = i[0];
					if (i.length > 1) {
						processInfo = i[1];
					} else {
						processInfo = null;
					}
				} else {
					headInfo = info;
				}
				refreshInfo();
			}
		});

	}

	private void refreshInfo() {
		// When both are set, head goes on the first line and process on the second; with only one
		// set, the first line is blanked and that text goes on the second.
		if (headInfo != null && processInfo != null) {
			infoView.setText(headInfo);
			infoView2.setText(processInfo);
			return;
		}
		if (headInfo != null) {
			infoView.setText("");
			infoView2.setText(headInfo);
		} else if (processInfo != null) {
			infoView.setText("");
			infoView2.setText(processInfo);
		}
	}

	public void confirm(TransactionController.ConfirmHandler h) {
	}

	@Override
	public void request(int requestCode, TransactionController.RequestHandler h) {
	}

	@Override
	public void runOnUi(Runnable runnable) {
		getIdleHandler().post(runnable);
	}

	@Override
	public void finishStep(String result) {
		// Success gives one beep and turns LED 2 on; any other result gives a double beep, turns
		// LEDs 0 to 2 off and turns LED 3 on.
		if (isQPBOC()) {
			setContextValue("noBeep", "true");
			if (result.equals("success")) {
				BeepSound.getInstance().beep();
				RFCardReader.getInstance().trunOnLed(2);
			} else {
				BeepSound.getInstance().doubleBeep();
				RFCardReader.getInstance().trunOffLed(0);
				RFCardReader.getInstance().trunOffLed(1);
				RFCardReader.getInstance().trunOffLed(2);
				RFCardReader.getInstance().trunOnLed(3);
			}
		}
		finish(result);
	}

	@Override
	public void waitKey(int timeout, TransactionController.KeyHandler handler) {
		if (keyHandler != null) {
			// Only one key wait may be pending; a second call before the first resolves throws.
			throw new IllegalStateException();
		} else {
			keyHandler = handler;
			if (timeout > 0) {
				// The timeout goes to postDelayed, so it is in milliseconds; zero or less waits
				// with no limit.
				this.handler.postDelayed(keyTimeout, timeout);
			}
		}
	}
}
