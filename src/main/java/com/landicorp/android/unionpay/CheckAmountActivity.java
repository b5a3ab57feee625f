/*
 * Shows an amount for confirmation: OK or Enter continues, Cancel or Clear goes back, and Home
 * quits. For a refund, an amount above the "maxRefundAmt" application parameter instead stores an
 * error message in the context and finishes with "error".
 */
package com.landicorp.android.unionpay;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.landicorp.android.eptapi.utils.Log;
import com.landicorp.android.finance.app.FinanceApplication;
import com.landicorp.android.finance.transaction.util.FieldTypeUtil;
import com.landicorp.android.unionpay.base.BaseStepActivity;

public class CheckAmountActivity extends BaseStepActivity {

	private Button okButton;
	private Button cancelButton;
	private TextView textLimit;
	private TextView textAmount;
	private TextView textStepHint;
	private String amount;
	private String title;
	FinanceApplication mApplication;
	private String rawAmount;
	/**
	 * Only the exact string "true" turns on the refund limit check.
	 */
	private String isRefundTrans = "false";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.input_recharge_amount);
		
		// Runs after setContentView here, and before the amount is read below.
		grantParametersFromContext();
		mApplication = (FinanceApplication)getApplication();
		
		if (title == null) {
			title = getTransactionContext().getAttribute("name");
		}
		
		((TextView) findViewById(R.id.text_title)).setText(title);
		
		textLimit = (TextView) findViewById(R.id.text_info_0);
		textAmount = (TextView) findViewById(R.id.text_info_1);
		textStepHint = (TextView) findViewById(R.id.text_info_2);
		

	    if(amount != null){
	    	// rawAmount keeps the unformatted value for the numeric limit check, while amount
	    	// becomes display text; a missing amount gives "0" and "0.00".
	    	rawAmount = amount;
	    	amount = FieldTypeUtil.getDigitAmount(amount);
	    }else{
	    	rawAmount = "0";
	    	amount = "0.00";
	    }
		
		textStepHint.setText("按【取消】键修改");
		cancelButton = (Button) findViewById(R.id.button_cancel);
		cancelButton.setVisibility(View.VISIBLE);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
			}
		});
		okButton = (Button) findViewById(R.id.button_ok);
		okButton.setVisibility(View.VISIBLE);
		okButton.setOnClickListener(new View.OnClickListener() {  
			@Override
			public void onClick(View v) {
				// Both values go through Long.parseLong, so they must be plain integers or a
				// NumberFormatException is thrown. The limit itself is allowed: raw 100000 against
				// a limit of 100000 passes, while 100001 fails.
				if(isRefundTrans.equals("true") && Long.parseLong(rawAmount) > Long.parseLong(mApplication.getApplicationParameter("maxRefundAmt"))){
					// The message reads invalid amount, over the refund limit.
					getTransactionContext().setValue("error", "输入金额无效\n超退货额度");
					finish("error");
				}else{
					next();
				}
			}
		});
		textLimit.setVisibility(View.GONE); 
		textAmount.setText("请确认金额："+amount);
		
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
		Log.i("inputRechargeAmount", "onKeyUp"); 
		boolean handled;
		switch (keyCode) {
			case KeyEvent.KEYCODE_ENTER:
				// Same check as the OK button; change both together.
				if(isRefundTrans.equals("true") && Long.parseLong(rawAmount) > Long.parseLong(mApplication.getApplicationParameter("maxRefundAmt"))){
					getTransactionContext().setValue("error", "输入金额无效\n超退货额度");
					finish("error");
				}else{
					next();
				}
				handled = true;
				break;
			case KeyEvent.KEYCODE_CLEAR:
				back();
				handled = true;
				break;
			// Back is not handled here and reaches the base class.
			case KeyEvent.KEYCODE_HOME:
				quit();
				handled = true;
				break;
			default:
				handled = super.onKeyUp(keyCode, keyEvent);
		}
		return handled;
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only logs before normal dispatch.
		Log.i("inputRechargeAmount", "dispatchKeyEvent");
		return super.dispatchKeyEvent(event);
	}
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		Window window = getWindow();
		window.setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
	}
}
