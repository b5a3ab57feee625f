/*
 * Base for setup screens with a left menu pane and a right detail pane, giving key handling, back
 * navigation between the panes and screen transitions. Enter runs the checkValue hook that
 * subclasses override, CLEAR acts as back, and other keys go to the parent class.
 */
package com.landicorp.android.unionpay.setup;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.landicorp.android.finance.app.BaseMenuActivity;
import com.landicorp.android.finance.app.FinanceApplication;
import com.landicorp.android.unionpay.R;

public class BaseSetupActivity extends BaseMenuActivity {
	private SetupUIHandler handler;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		if (KeyEvent.KEYCODE_ENTER == keyCode) {
			checkValue();
		} else if (KeyEvent.KEYCODE_CLEAR == keyCode) {
			this.onBackPressed();
		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	protected void checkValue() {

	}

	public void savePara() {
		FinanceApplication mApplication = (FinanceApplication) getApplication();
		mApplication.syncApplicationParameters();
	}

	@Override
	public void onTimeout() {
		finish();
		overridePendingTransition("back");
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		this.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
	}
	@Override
	public void onBackPressed() {
		// Reads the field that getHandler sets, so getHandler must have been called before back is
		// pressed. From the right pane, back first returns to the left pane; only a second back
		// leaves the screen.
		if (handler.isLeftShown()) {
			super.onBackPressed();
			overridePendingTransition("back");
		} else {
			handler.hideLayRight();
		}
	}

	@Override
	public void openSubMenu(Class<? extends BaseMenuActivity> menuClass) {
		super.openSubMenu(menuClass);
		overridePendingTransition("next");
	}

	@Override
	protected void onAfterFinish() {
		super.onAfterFinish();
		// 返回上一级
		overridePendingTransition("back");
	}
	
	/**
	 * Each call loads the four slide animations and replaces the stored handler with a new one,
	 * which onBackPressed then uses.
	 */
	protected SetupUIHandler getHandler() {
		Animation layLeftIn = AnimationUtils.loadAnimation(this, R.anim.dync_in_from_left);
		Animation layLeftOut = AnimationUtils.loadAnimation(this, R.anim.dync_out_to_left);
		Animation layRightIn = AnimationUtils.loadAnimation(this, R.anim.dync_in_from_right);
		Animation layRightOut = AnimationUtils.loadAnimation(this, R.anim.dync_out_to_right);

		handler = new P990SetupUIHandler(layLeftIn, layRightIn, layLeftOut, layRightOut);
		return handler; 
	}
}
