package com.landicorp.android.unionpay;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.landicorp.android.eptandapi.pboc.PBOCTransaction.PinConfirmHandler;
import com.landicorp.android.eptandapi.pinpad.Pinpad;
import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.unionpay.base.BaseStepActivity;
import com.landicorp.android.unionpay.base.InputView;
import com.landicorp.android.unionpay.util.ToastUtil;

/**
 * 输入密码<br>
 * Runs PIN entry on the transaction's Pinpad (PIN key Pinpad.KEYOFFSET_PINKEY, the PAN in the PIN
 * block; allowed lengths 0 and 4 to maxPinLen) and shows one '*' per key pressed.<br>
 * As a transaction step: an entered PIN gives context "pin" (the encrypted block, hex) and
 * im_pin "1", no PIN gives im_pin "2"; both end with "success". Cancel ends with "quit", a pad
 * error shows its text and ends with "quit", the step's timeout with "timeout".<br>
 * As InputCardActivity's local child (forEmvProcess="true") it answers the PinConfirmHandler
 * instead: confirm(pin) for a PIN (an online PIN also goes to "pin"/im_pin), cancel() for no PIN
 * (the card's bypass), or confirm(null) when nonePinConfirm="true". Cancel, errors and timeout
 * end the card step with "quit" ("timeout" on the step's timeout), or with nonePinConfirm tell
 * the handler cancel().<br>
 * Parameters: pan (else context "pan"), hint, title, offline, forEmvProcess, nonePinConfirm.
 */
public class InputPinActivity extends BaseStepActivity {

	private static final int MAX_PIN_LEN = 12;

	private String pan;
	private String hint = "请输入密码";
	private String title;
	private String offline;
	private String forEmvProcess;
	private String nonePinConfirm;

	private Pinpad pinpad;
	private PinConfirmHandler pinConfirmHandler;
	private InputView pinView;
	private boolean waiting;
	private boolean answered;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.input_pin);
		grantParametersFromContext();
		if (pan == null) {
			pan = getTransactionContext().getValue("pan");
		}
		if (title == null) {
			title = getTransactionName();
		}
		((TextView) findViewById(R.id.text_title)).setText(title);
		((TextView) findViewById(R.id.text_hint1)).setText(hint);
		String amount = getTransactionContext().getValue("amount");
		if (amount != null && amount.matches("[0-9]+")) {
			long cents = Long.parseLong(amount);
			TextView amountTv = (TextView) findViewById(R.id.text_hint0);
			amountTv.setText("金额：" + (cents / 100) + "." + String.format("%02d", cents % 100));
			amountTv.setVisibility(View.VISIBLE);
		}
		pinView = (InputView) findViewById(R.id.input_view);
		pinView.setIMEnabled(false);
		pinView.getInputEt().setFocusable(false);

		findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onOkPressed();
			}
		});
		findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCancelPressed();
			}
		});

		pinpad = getTransactionContext().getPinpad();
	}

	public void setPinConfirmHandler(PinConfirmHandler handler) {
		this.pinConfirmHandler = handler;
	}

	@Override
	protected void onStart() {
		super.onStart();
		answered = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!waiting && !answered) {
			startPinEntry();
		}
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
	}

	private boolean isEmv() {
		return "true".equals(forEmvProcess);
	}

	private boolean isOffline() {
		return "true".equals(offline);
	}

	private void startPinEntry() {
		pinView.getInputEt().setText("");
		if (!pinpad.open()) {
			ToastUtil.toast("密码键盘打开失败," + pinpad.getErrorDescription(pinpad.getLastError()));
			abort("quit");
			return;
		}
		pinpad.setOnPinInputListener(new PinInputListener());
		pinpad.setPinLengthLimit(makeLengthLimit());
		waiting = true;
		if (isOffline()) {
			pinpad.inputOfflinePin();
		} else {
			pinpad.inputOnlinePin(makePanBlock(pan), Pinpad.KEYOFFSET_PINKEY);
		}
	}

	/**
	 * 0 (no PIN) and 4 to maxPinLen digits.
	 */
	private byte[] makeLengthLimit() {
		int max = MAX_PIN_LEN;
		try {
			max = Math.min(MAX_PIN_LEN, Integer.parseInt(getTransactionContext().getPersistenceValue("maxPinLen")));
		} catch (NumberFormatException e) {
		}
		max = Math.max(max, 4);
		byte[] lens = new byte[max - 2];
		lens[0] = 0;
		for (int i = 4; i <= max; i++) {
			lens[i - 3] = (byte) i;
		}
		return lens;
	}

	/**
	 * ANSI X9.8 account block: 0000 and the 12 PAN digits left of the check digit. Zeros when
	 * there is no PAN.
	 */
	static byte[] makePanBlock(String pan) {
		String digits = pan == null ? "" : pan.replaceAll("[^0-9]", "");
		String account = "";
		if (digits.length() > 1) {
			account = digits.substring(Math.max(0, digits.length() - 13), digits.length() - 1);
		}
		while (account.length() < 12) {
			account = "0" + account;
		}
		return BytesUtil.hexString2Bytes("0000" + account);
	}

	private void onOkPressed() {
		if (waiting) {
			pinpad.sendKey(Pinpad.KEY_ENTER);
		}
	}

	private void onCancelPressed() {
		if (!waiting) {
			return;
		}
		if (pinpad.isIpp()) {
			pinpad.sendKey(Pinpad.KEY_CANCEL);
		} else {
			pinpad.cancelInput();
			onPinCancel();
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_ENTER:
			onOkPressed();
			return true;
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_CLEAR:
		case KeyEvent.KEYCODE_HOME:
			onCancelPressed();
			return true;
		default:
			return super.onKeyUp(keyCode, event);
		}
	}

	@Override
	public void onTimeout() {
		if (waiting) {
			pinpad.cancelInput();
			waiting = false;
		}
		abort("timeout");
	}

	private void onPinConfirm(byte[] pin, boolean isNoPin) {
		waiting = false;
		boolean hasPin = !isNoPin && pin != null && pin.length > 0;
		if (hasPin && !isOffline()) {
			setContextValue("pin", new String(pin));
			setContextValue("im_pin", "1");
		} else if (!hasPin && !isEmv()) {
			setContextValue("im_pin", "2");
			getTransactionContext().removeValue("pin");
		}
		if (isEmv()) {
			if (pinConfirmHandler != null && !answered) {
				answered = true;
				if (hasPin) {
					pinConfirmHandler.confirm(pin);
				} else if ("true".equals(nonePinConfirm)) {
					pinConfirmHandler.confirm(null);
				} else {
					pinConfirmHandler.cancel();
				}
			}
		} else {
			answered = true;
			next();
		}
	}

	private void onPinCancel() {
		waiting = false;
		abort("quit");
	}

	private void onPinError(int errorCode) {
		waiting = false;
		ToastUtil.toast(pinpad.getErrorDescription(errorCode));
		abort("quit");
	}

	/**
	 * Ends the entry without a PIN: the EC-load handler (nonePinConfirm) is told cancel and quits
	 * itself; otherwise the step ends with result.
	 */
	private void abort(String result) {
		if (answered) {
			return;
		}
		answered = true;
		if (isEmv() && "true".equals(nonePinConfirm) && pinConfirmHandler != null) {
			pinConfirmHandler.cancel();
		} else {
			finish(result);
		}
	}

	private class PinInputListener extends Pinpad.OnPinInputListener {
		@Override
		protected void onInput(final int len, int key) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					StringBuilder stars = new StringBuilder();
					for (int i = 0; i < len; i++) {
						stars.append('*');
					}
					pinView.getInputEt().setText(stars);
				}
			});
		}

		@Override
		protected void onConfirm(final byte[] pin, final boolean isNoPin) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					onPinConfirm(pin, isNoPin);
				}
			});
		}

		@Override
		protected void onCancel() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					onPinCancel();
				}
			});
		}

		@Override
		protected void onError(final int errorCode) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					onPinError(errorCode);
				}
			});
		}
	}
}
