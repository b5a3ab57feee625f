/*
 * Runs the online communication step of a transaction and serves as the controller's UI callback.
 * onFirstStart checks for a controller, starts a one-second countdown and passes this activity to
 * startOnlineTransaction. The controller then calls back through showInfo,
 * onCommunicationStateChanged, waitKey, request and finishStep to update the two info lines,
 * restart the countdown, hold a pending key handler and end the step. headInfo and processInfo are
 * shared by showInfo, onCommunicationStateChanged and refreshInfo, and keyHandler is shared by
 * waitKey, onKeyDown and keyTimeout. When the card transaction uses QPBOC, LED 2 blinks on each
 * tick and finishStep signals the result with beeps and LEDs.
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
import com.landicorp.android.finance.transaction.database.DatabaseTable;
import com.landicorp.android.unionpay.base.BaseStepActivity;
import com.landicorp.android.unionpay.transaction.RecordUploader;
import com.landicorp.android.unionpay.util.BeepSound;
import com.landicorp.android.unionpay.util.ToastUtil;

public class SettleCommunicateActivity extends BaseStepActivity implements TransactionController.UIController {

	private TextView infoView;
	private TextView infoView2;
	private boolean isLightOn;
	CustomDialog mDialog;
	private String sql;
	private static final String TAG = "CommunicateActivity";
	private TransactionController.KeyHandler keyHandler;
	/**
	 * Countdown value shown in showTime; onInterval decrements it and recountTimes reloads it from
	 * the communication parameters.
	 */
	private int seconds;
	/**
	 * Starting countdown for onFirstStart, parsed with Integer.parseInt, so it must stay numeric.
	 */
	private String timeout = "60";
	private TextView showTime;
	private String headInfo;
	private String processInfo;
	private String title;
	private String hint;

	/**
	 * Read from the persisted "signDataUploadTimes" value in request, with a missing value treated
	 * as 0.
	 */
	private int maxSigndataUploadCount;
	private String SIGNDATA_SEND_NUM_INVALID;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.progress);
		hint = getTransactionContext().getParameter("hint");
		title = getParameterFromContext("title", getTransactionName());

		init();

	}

	@Override
	protected void onFirstStart() {
		// Without a controller there is nothing to drive the step, so it ends with "error" before
		// any timer starts.
		TransactionController controller = getCurrentTransaction()
				.getController();

		if (controller == null) {
			ToastUtil.toast("交易流程异常!");
			finish("error");
			return;
		}

		clearTimeout();
		// Seeds the countdown, and the direct onInterval call shows the first value at once
		// instead of after one second.
		seconds = Integer.parseInt(timeout);
		setInterval(1000);
		onInterval();
		controller.startOnlineTransaction(
				(FinanceApplication) getApplication(), this);
		super.onStart();
	}

	private boolean isQPBOC(){
		return getTransactionContext().getPBOCTransaction() != null 
				&& getTransactionContext().getPBOCTransaction().isUseQPBOC();
	}
	@Override
	public void onInterval() {
		if(isQPBOC()){
			isLightOn = !isLightOn;
			if(isLightOn) {
				RFCardReader.getInstance().trunOnLed((byte)2);
			}else {
				RFCardReader.getInstance().trunOffLed((byte)2);
			}
		}
		if (seconds > 0) {
			showTime.setText(String.valueOf(seconds--));

		} else {
			seconds = 0;
		}
	}

	private void init() {
		infoView = (TextView) this.findViewById(R.id.text_info);
		infoView2 = (TextView) this.findViewById(R.id.text_info2);
		showTime = (TextView) this.findViewById(R.id.show_time);
		showTime.setVisibility(View.VISIBLE);

		TextView textView = (TextView) findViewById(R.id.text_title);
		textView.setText("通讯(" + title + ")");
	}

	/**
	 * Back does not close the screen; it aborts the running communication and lets the controller
	 * finish the step.
	 */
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
		// While a key handler is pending, every key is consumed and passed to it. Once the handler
		// returns true, it is dropped and its timeout is cancelled.
		if (keyHandler != null) {
			if (keyHandler.input(keyCode)) {
				keyHandler = null;
				handler.removeCallbacks(keyTimeout);
			}
			return true;
		}
		switch (keyCode) {
		// Without a pending handler, Home, Back and Clear abort the communication instead of
		// leaving the activity.
		case KeyEvent.KEYCODE_HOME:
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_CLEAR:
			Communication.getInstance().abort();
			return true;

		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void confirm(final TransactionController.ConfirmHandler handler) {
	}

	@Override
	public void onCommunicationFinish(int result, String message) {

	}

	@Override
	public void onCommunicationStateChanged(int newState) {
		// States 2, 3, 4 and 7 restart the countdown and set a progress message. State 8 sets a
		// message but keeps the countdown running. State 16711681 only restarts the countdown. Any
		// other state just refreshes the current text.
		switch (newState) {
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
		}
		refreshInfo();
	}

	/**
	 * Reloads seconds from the communication "timeout" parameter, which must parse as an integer,
	 * and restarts the tick timer so each new phase gets a full countdown.
	 */
	private void recountTimes() {
		seconds = Integer.parseInt(Communication.getInstance().getParameter(
				"timeout"));
		clearInterval();
		setInterval(1000);
		onInterval();
	}

	@Override
	public void showInfo(final String info) {
		// The update is posted to the idle handler, so the fields and views change there, not on
		// the caller's thread.
		getIdleHandler().post(new Runnable() {
			@Override
			public void run() {
				// For text with a newline, the first part becomes the header and the second part
				// the progress line; "A\nB" gives head "A" and process "B". Text without a newline
				// replaces only the header and leaves the progress line as it was.
				if (info.indexOf('\n') > -1) {
					String[] parts = info.split("\\n");
					headInfo = parts[0];
					if (parts.length > 1) {
						processInfo = parts[1];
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

	/**
	 * With both lines set, each view shows one. With only one set, the top view is cleared and
	 * that line goes in the lower view. With neither set, the views are left unchanged.
	 */
	private void refreshInfo() {
		if (headInfo != null && processInfo != null) {
			infoView.setText(headInfo);
			infoView2.setText(processInfo);
		} else if (headInfo != null) {
			infoView.setText("");
			infoView2.setText(headInfo);
		} else if (processInfo != null) {
			infoView.setText("");
			infoView2.setText(processInfo);
		}
	}

	@Override
	public void runOnUi(Runnable runnable) {
		getIdleHandler().post(runnable);
	}

	@Override
	public void finishStep(String result) {
		// Sets "noBeep" in the context so the following balance and error screens skip their own
		// beep. result must be non-null, since equals is called on it.
		if(isQPBOC()){
			
			setContextValue("noBeep", "true");
			if (result.equals("success")) {
				BeepSound.getInstance().beep();
				RFCardReader.getInstance().trunOnLed((byte) 2);
			} else {
				// On failure it double-beeps, switches off LEDs 0 to 2 and switches on LED 3.
				BeepSound.getInstance().doubleBeep();
				RFCardReader.getInstance().trunOffLed((byte) 0);
				RFCardReader.getInstance().trunOffLed((byte) 1);
				RFCardReader.getInstance().trunOffLed((byte) 2);
				RFCardReader.getInstance().trunOnLed((byte) 3);
			}
		}
		finish(result);
	}

	private Handler handler = new Handler();

	/**
	 * Fired by waitKey's delayed post; it passes key 0 to the pending handler and clears it so
	 * later keys go back to normal handling.
	 */
	private Runnable keyTimeout = new Runnable() {

		@Override
		public void run() {
			if (keyHandler != null) {
				keyHandler.input(0);
				keyHandler = null;
			}
		}
	};
	private TransactionController.RequestHandler requestHandler;
	private RecordUploader.NextStepInvoker nextInvoker;

	@Override
	public void waitKey(int timeout, TransactionController.KeyHandler handler) {
		if (keyHandler != null) {
			throw new IllegalStateException();
		}
		keyHandler = handler;

		if (timeout > 0) {
			this.handler.postDelayed(keyTimeout, timeout);
		}
	}

	/**
	 * 请求
	 */
	@Override
	public void request(int requestCode, final TransactionController.RequestHandler handler) {
		// Request 0 keeps the handler so quit can complete it later. It builds a query for records
		// whose signDataStatus is '!', that have sign data, and whose signDataSend count exceeds
		// maxSigndataUploadCount. It then completes the handler with 0 on the UI handler.
		switch (requestCode) {
		case 0:

			requestHandler = handler;

			String maxSigndataCount = getTransactionContext()
					.getPersistenceValue("signDataUploadTimes");
			if (maxSigndataCount == null)
				maxSigndataCount = "0";
			maxSigndataUploadCount = Integer.parseInt(maxSigndataCount);
			SIGNDATA_SEND_NUM_INVALID = "(" + "signDataSend-0" + ">"
					+ maxSigndataUploadCount + ")";
			sql = "signDataStatus is '!' AND signData is not null AND "
					+ SIGNDATA_SEND_NUM_INVALID;

			getTransactionContext().getDBManager()
					.getDefaultTable().getRecordCount(sql);
			runOnUi(new Runnable() {

				@Override
				public void run() {
					handler.finish(0);
				}
			});

			break;
		}
	}

	/**
	 * Record handler whose next() moves to the following record through runOnUi rather than on the
	 * calling thread.
	 */
	abstract class EachUploadRecordHandler extends DatabaseTable.EachRecordHandler {
		@Override
		public void next() {
			runOnUi(new Runnable() {

				@Override
				public void run() {
					nextInner();
				}
			});
		}

		/**
		 * Gives the posted Runnable a way to reach the base class next().
		 */
		private void nextInner() {
			super.next();
		}
	}

	@Override
	protected void quit() {
		if (requestHandler != null) {
			afterPrint();
		} else {
			super.quit();
		}
	}

	private void afterPrint() {
		requestHandler.finish(0);
	}
}
