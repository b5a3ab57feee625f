/*
 * Binds one labeled text field to a named application parameter: the constructor builds the field
 * and loads its stored value through initView, and savePara writes the text back. checkValue
 * accepts any text. The key listener turns a released Enter, back or clear into the item
 * listener's enter or cancel call when the keyboard hide request reports false, consumes releases
 * of up and down, and consumes presses of back and clear so they do not reach the activity.
 */
package com.landicorp.android.unionpay.setup;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.landicorp.android.finance.app.FinanceApplication;
import com.landicorp.android.unionpay.base.EditView;

public class EditItem extends SettingItem {

	private String label;
	private String parameter;

	public EditItem(Context context, FinanceApplication application, String label, String parameter,
			String color) {
		this.label = label;
		this.parameter = parameter;
		setApplication(application);

		EditView editView = new EditView(context, label, "EditText",color);
		setEditView(editView);
		
		editView.getInputEt().setOnKeyListener(
				new EnterKeyListener());

		initView();
	}

	protected void setEditProperty(int inType, int maxLength) {
		getEditView().setEditProperty(inType, maxLength);
	}

	@Override
	public void initView() {
		// Reads from the application parameters, not the communication parameters, and runs from
		// the constructor once the edit view is set.
		getEditView().getInputEt().setText(
				getApplication().getApplicationParameter(parameter));
	}

	@Override
	public boolean checkValue() {
		return true;
	}

	@Override
	public void savePara() {
		getApplication().setApplicationParameter(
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
				case KeyEvent.KEYCODE_DPAD_DOWN:
				case KeyEvent.KEYCODE_DPAD_UP:

					return result;
				default:
					break;
				}
			}

			// Back and clear presses are consumed so only their releases, handled above, act; all
			// other events return false and go on to normal handling.
			if (KeyEvent.ACTION_DOWN == event.getAction()) {
				if (KeyEvent.KEYCODE_BACK == keyCode
						|| KeyEvent.KEYCODE_CLEAR == keyCode) {
					return result;
				}
			}

			return false;

		}
	}

}
