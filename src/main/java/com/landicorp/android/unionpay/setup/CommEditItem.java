/*
 * Binds one labeled text field to a named communication parameter of the application: the
 * constructor builds the field and loads its stored value, and savePara writes the edited text
 * back. checkIp and checkPort validate address and port fields, while checkValue accepts any text.
 * A key listener on the field turns released Enter, back or clear keys into item-listener calls.
 */
package com.landicorp.android.unionpay.setup;

import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.landicorp.android.finance.app.FinanceApplication;
import com.landicorp.android.unionpay.base.EditView;

import org.apache.http.conn.util.InetAddressUtils;

public class CommEditItem extends SettingItem {

	private String label;
	private String parameter;

	public CommEditItem(Context context, FinanceApplication application, String label, String parameter,
			String color) {
		this.label = label;
		this.parameter = parameter;
		setApplication(application);

		EditView editView = new EditView(context, label, "EditText",color);
		setEditView(editView);
		
		editView.getInputEt().setOnKeyListener(
				new EnterKeyListener());

		// Runs last, after the edit view exists, because initView writes into its input field.
		initView();
	}

	protected void setEditProperty(int inType, int maxLength) {
		getEditView().setEditProperty(inType, maxLength);
	}

	@Override
	public void initView() {
		getEditView().getInputEt().setText(
				getApplication().getCommunicationParameter(parameter));
	}

	@Override
	public boolean checkValue() {
		return true;
	}

	public boolean checkIp() {
		boolean result = false;

		String value = getEditView().getInputEt().getText().toString();
		if (value != null && !value.isEmpty()) {
			result = InetAddressUtils.isIPv4Address(value);
		}

		return result;
	}
	public boolean checkPort() {
		boolean result = false;

		String value = getEditView().getInputEt().getText().toString();
		if (value != null && !value.isEmpty()) {
			try {
				// Text such as 8080 passes. 70000 and -1 fail the range check, and abc or a number
				// too large for an int throws NumberFormatException and fails.
				int port = Integer.parseInt(value);

				if(port >= 0 && port <= 65535)
					result = true;
			} catch (NumberFormatException e) {
				// not a valid number, port stays invalid
			}
		}
		
		return result;
	}

	@Override
	public void savePara() {
		getApplication().setCommunicationParameter(
				parameter,
				getEditView().getInputEt().getText().toString());
	}

	private class EnterKeyListener implements View.OnKeyListener {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			boolean result = true;
			if (KeyEvent.ACTION_UP == event.getAction()) {
				switch (keyCode) {
				case KeyEvent.KEYCODE_ENTER: {
					InputMethodManager manager = (InputMethodManager) v
							.getContext().getSystemService(
									Context.INPUT_METHOD_SERVICE);
					boolean success = manager.hideSoftInputFromWindow(
							v.getApplicationWindowToken(), 0);

					// Enter reaches the item listener only when the keyboard hide call reports
					// false; otherwise the release only hides the keyboard.
					if (!success) {
						getItemListener().onKeyEnterPressed();
					}

					return result;
				}
				case KeyEvent.KEYCODE_BACK:
				case KeyEvent.KEYCODE_CLEAR: {
					InputMethodManager manager = (InputMethodManager) v
							.getContext().getSystemService(
									Context.INPUT_METHOD_SERVICE);
					boolean success = manager.hideSoftInputFromWindow(
							v.getApplicationWindowToken(), 0);

					if (!success) {
						getItemListener().onKeyCancelPressed();
					}

					return result;
				}
				// Releases of up and down are consumed here, while their presses fall through to
				// return false.
				case KeyEvent.KEYCODE_DPAD_DOWN:
				case KeyEvent.KEYCODE_DPAD_UP:
					return result;
				default:
					break;
				}
			}
			
			if (KeyEvent.ACTION_DOWN == event.getAction()) {
				// Consuming back and clear presses keeps the activity's own key handling from
				// acting on them; the matching release above handles cancel.
				if(KeyEvent.KEYCODE_BACK == keyCode ||KeyEvent.KEYCODE_CLEAR == keyCode  ){
					return result;
				}
			}
			return false;
		}

	}

	private class IMMResult extends ResultReceiver {
		public int result = -1;

		public IMMResult() {
			super(null);
		}

		@Override
		public void onReceiveResult(int resultCode, Bundle resultData) {
			result = resultCode;

		}

		/**
		 * Polls every 100 ms for at most 200 ms; if onReceiveResult has not run by then, -1 is
		 * returned.
		 */
		public int getResult() {
			int sleep = 0;
			try {
				while (result == -1 && sleep < 200) {
					Thread.sleep(100);
					sleep += 100;
				}
			} catch (InterruptedException e) {
				Log.e("IMMResult", e.getMessage());
			}
			return result;
		}
	}

}
