/*
 * Shows the original transaction's name, trace, time, reference number, amount and card number so
 * the operator can continue or quit. The formatted original amount is also written to the
 * transaction context for later steps. Confirm and Enter call next(), while Cancel, Home, Back and
 * Clear call quit().
 */
package com.landicorp.android.unionpay;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.landicorp.android.finance.transaction.util.FieldTypeUtil;
import com.landicorp.android.finance.transaction.util.StringUtil;
import com.landicorp.android.unionpay.base.BaseStepActivity;

public class AdjustInfoActivity extends BaseStepActivity {

	/**
	 * Defaults of "" keep setText from receiving null for any field left unset.
	 */
	private String transName = "";
	private String trace = "";
	private String time = "";
	private String referenceNo = "";
	private String amount = "";
	private String pan = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Runs before the views are filled, so whatever it assigns to the fields is in place when
		// setText reads them.
		grantParametersFromContext();
		
		setContentView(R.layout.adjust_info);
		
		TextView textViewTranName = (TextView) findViewById(R.id.textview_trans_name);
		TextView textViewTrace = (TextView) findViewById(R.id.textview_trace);
		TextView textViewTime = (TextView) findViewById(R.id.textview_time);
		TextView textViewReference = (TextView) findViewById(R.id.textview_reference);
		TextView textViewAmount = (TextView) findViewById(R.id.textview_amount);
		TextView textViewPan = (TextView) findViewById(R.id.textview_pan);
		
		textViewTranName.setText(transName);
		textViewTrace.setText(trace);
		textViewTime.setText(StringUtil.formatString(time, "xx:xx:xx", true));//hhmmss->hh:mm:ss
		textViewReference.setText(referenceNo);
		textViewAmount.setText(FieldTypeUtil.getDigitAmount(amount));
		textViewPan.setText(pan);
		// Stored under "oldAmount" with a label meaning original transaction amount, so steps
		// after this one can read it.
		getTransactionContext().setValue("oldAmount", "原交易金额：" + FieldTypeUtil.getDigitAmount(amount + ""));	//保留2位小数表示
		
		//确认
		Button buttonOk = (Button)findViewById(R.id.button_ok);
		buttonOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				next();
			}
		});
		//返回
		Button buttonCancel = (Button)findViewById(R.id.button_cancel);
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				quit();
			}
		});
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {

		boolean handled;
		switch (keyCode) {
		case KeyEvent.KEYCODE_HOME:
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_CLEAR:
			quit();
			handled = true;
			break;
		case KeyEvent.KEYCODE_ENTER:
			next();
			handled = true;
			break;
		default:
			// Other keys fall through to the base step handling.
			handled = super.onKeyUp(keyCode, keyEvent);
		}
		return handled;
	}
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		Window window = getWindow();
		// Sets the keyguard dialog window type once the window is attached, as the other step
		// screens here also do.
		window.setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
	}
}
