/*
 * Confirmation screen for one step of a transaction flow. It shows the transaction name, card
 * number, amount, original voucher number and reference number, then goes on with next() or leaves
 * with quit(). The five fields are read only after grantParametersFromContext runs at the start of
 * onCreate.
 */
package com.landicorp.android.unionpay;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.landicorp.android.finance.transaction.util.FieldTypeUtil;
import com.landicorp.android.unionpay.base.BaseStepActivity;

public class TransInfoActivity extends BaseStepActivity {
	private String transName;
	private String cardNo;
	private String amount;
	private String oldCheckNo;
	private String refrenceNo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		grantParametersFromContext();

		setContentView(R.layout.trans_info);

		TextView transNameView = (TextView) findViewById(R.id.textview_trans_name);
		TextView cardNoView = (TextView) findViewById(R.id.textview_cardno);
		TextView amountView = (TextView) findViewById(R.id.textview_amount);
		TextView checkNoView = (TextView) findViewById(R.id.textview_check_num);
		TextView refrenceNoView = (TextView) findViewById(R.id.textview_reference);

		transNameView.setText(transName);
		cardNoView.setText(cardNo);
		// The raw amount is formatted by getDigitAmount and given a unit suffix; the field keeps
		// the formatted text from then on.
		amount = FieldTypeUtil.getDigitAmount(amount) + " 元";
		amountView.setText(amount);
		checkNoView.setText(oldCheckNo);
		refrenceNoView.setText(refrenceNo);

		Button ok = (Button) findViewById(R.id.button_ok);
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				next();
			}
		});

		Button cancel = (Button) findViewById(R.id.button_back);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				quit();
			}
		});
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// handled starts true, so CLEAR, BACK, HOME and ENTER are consumed here; only other keys
		// reach the base class.
		boolean handled = true;
		switch (keyCode) {
			case KeyEvent.KEYCODE_CLEAR :
			case KeyEvent.KEYCODE_BACK :
			case KeyEvent.KEYCODE_HOME :
				quit();
				break;

			case KeyEvent.KEYCODE_ENTER :
				next();
				break;

			default :
				handled = super.onKeyUp(keyCode, event);
				break;
		}
		return handled;
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		this.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);// 2009
	}
}
