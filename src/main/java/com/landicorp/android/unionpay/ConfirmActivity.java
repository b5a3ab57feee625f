/*
 * Yes/no confirmation step. It reads its settings from the context, shows a CustomDialog with OK
 * and Cancel buttons, and stores "YES" or "NO" under the output key before calling next(). Back
 * stores "NO", and the step timeout stores the default value.
 */
package com.landicorp.android.unionpay;

import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.landicorp.android.unionpay.base.BaseStepActivity;

public class ConfirmActivity extends BaseStepActivity {
	private String output;
	private String hint;
	private String buttons;
	private String defaultValue;
	private String timeout;
	private CustomDialog mDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onFirstStart() {
		super.onStart();
		output = getParameterFromContext("output", "confirmResult");
		// Turns literal backslash-n pairs from the parameter into real line breaks.
		hint = getParameterFromContext("hint", "").replace("\\n", "\n");
		buttons = getParameterFromContext("buttons", "OK|CANCEL");
		defaultValue = getParameterFromContext("default", "YES");
		timeout = getParameterFromContext("timeout", "30");
		setTimeout(Integer.parseInt(timeout));
		showDialog(0);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog mDialog;
		switch (id) {
		case 0:
			this.mDialog = new CustomDialog(this, 0) {
				@Override
				public boolean dispatchKeyEvent(KeyEvent event) {
					// Keys are swallowed while this step's UI is not the active one in the
					// transaction context.
					return !ConfirmActivity.this.getTransactionContext().isUIActive(ConfirmActivity.this) ? true
							: super.dispatchKeyEvent(event);
				}
			};
			this.mDialog.setOffset(182, 0);
			this.mDialog.setInfoText(hint);
			// contains is a substring test, so "OK" alone hides Cancel and "CANCEL" alone hides
			// OK.
			this.mDialog.setButtonHidden(!buttons.contains("OK"), !buttons.contains("CANCEL"));
			this.mDialog.show();
			this.mDialog.setOnClickListener(new CustomDialog.OnClickListener() {

				@Override
				public void onOkClicked() {
					setContextValue(output, "YES");
					next();
				}

				@Override
				public void onCancelClicked() {
					setContextValue(output, "NO");
					next();
				}
			});

			mDialog = this.mDialog;
			break;
		default:
			mDialog = super.onCreateDialog(id);
			break;
		}
		return mDialog;
	}

	@Override
	public void onTimeout() {
		// This is "YES" when no default parameter was given.
		setContextValue(output, defaultValue);
		next();
	}

	@Override
	public void onBackPressed() {
		setContextValue(output, "NO");
		next();
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
	}
}
