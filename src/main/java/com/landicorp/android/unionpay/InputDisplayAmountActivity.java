/*
 * Shows a fixed, read-only amount beside an editable amount field, then stores the entered amount
 * in the transaction context and moves to the next step. The typed text is rebuilt from its digits
 * on each change. lastAmount is kept as the fallback for overlong input and is carried through
 * saved instance state. OK rejects an all-zero amount and, when a PBOC transaction will receive
 * the amount, any amount that does not fit in an int.
 */
package com.landicorp.android.unionpay;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.landicorp.android.finance.transaction.util.FieldTypeUtil;
import com.landicorp.android.unionpay.base.BaseStepActivity;
import com.landicorp.android.unionpay.base.InputView;
import com.landicorp.android.unionpay.util.ToastUtil;

/**
 * 输入以及显示的金额<br>
 * 抽象的功能，涉及到文本定制信息等需要在外获取，采用参数化的方式 <br>
 * 参数列表：<br>
 * title: 界面标题 <br>
 * hint：提示信息<br>
 * inputText：输入金额的标签 <br>
 * displayText：显示金额的标签 <br>
 * outputAmount: 结果输出field <br>
 * displayAmount: 显示的金额
 *
 */
public class InputDisplayAmountActivity extends BaseStepActivity {
	private String title;
	private EditText edit;
	// 最后请求输入的金额
	private String lastAmount = "0.00";
	private String hint = "请输入金额";
	private String inputText = "显示金额";
	private String displayText = "金额";
	private String displayAmount = "0.00";
	private String outputAmount = "amount";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.input_display_amount);
		grantParametersFromContext();
		//如果没有指定标题，以交易上下文中的交易名称作为标题
		if (title == null) {
			title = getTransactionContext().getAttribute("name");
		}
		// 显示金额
		displayAmount = FieldTypeUtil.getDigitAmount(displayAmount);
		((TextView) findViewById(R.id.text_title)).setText(title);
		InputView tv = (InputView)findViewById(R.id.input_display);
		tv.getInputEt().setEnabled(false);
		tv.getInputEt().setText(displayAmount);
		tv.getLabelTv().setText(displayText);
		InputView input = (InputView) findViewById(R.id.input_input);
		((InputView)findViewById(R.id.input_input)).getLabelTv().setText(inputText);
		
		edit = input.getInputEt();
		edit.requestFocus();
		edit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(12) });
		edit.setInputType(InputType.TYPE_CLASS_NUMBER);
		edit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence text, int st, int lc, int rc) {
			}

			@Override
			public void onTextChanged(CharSequence text, int st, int bc, int lc) {
				String txt = "";
				for (int i = 0; i < text.length(); i++) {
					if (text.charAt(i) <= '9' && text.charAt(i) >= '0') {
						txt += text.charAt(i);
					}
				}

				// Up to twelve digits are accepted here; a thirteenth brings back lastAmount.
				if (txt.length() > 12) {
					txt = lastAmount;
				} else {
					txt = FieldTypeUtil.getDigitAmount(txt);
					lastAmount = txt;
				}

				// Detaching the watcher around setText keeps the reformatted text from triggering
				// this method again.
				edit.removeTextChangedListener(this);
				edit.setText(txt);
				edit.addTextChangedListener(this);
				edit.setSelection(txt.length());
			}

			@Override
			public void afterTextChanged(Editable arg0) {
			}
		});
		((TextView)findViewById(R.id.text_hint)).setText(hint);
		findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				String amount = edit.getText().toString();
				amount = FieldTypeUtil.makeFieldAmount(amount);
				// A field form of twelve zeros counts as no amount. Values above Integer.MAX_VALUE
				// (2147483647) are refused only when they would go to the PBOC transaction,
				// because Integer.parseInt below would throw for them.
				if (amount.equals("000000000000")) {
					ToastUtil.toast(hint);
				} else if (outputAmount != null && getTransactionContext().getPBOCTransaction() != null
						&& Long.parseLong(amount) > Integer.MAX_VALUE) {
					ToastUtil.toast(hint);
				} else {

					// Saves the amount as the field value, under outputAmount when that is set,
					// and as the PBOC transaction amount when one exists.
					getTransactionContext().saveFieldValue(amount);
					if (outputAmount != null) {
						getTransactionContext().setValue(outputAmount, amount);
						if (getTransactionContext().getPBOCTransaction() != null)
							getTransactionContext().getPBOCTransaction().setTransAmount(Integer.parseInt(amount));
					}
					next();
				}
			}
		});
	}

	protected void onSaveInstanceState(Bundle outState) {
		// Keeps lastAmount across activity recreation so the watcher's fallback survives it.
		outState.putString("lastAmount", lastAmount);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		lastAmount = savedInstanceState.getString("lastAmount");
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
    public void onAttachedToWindow() {
	    super.onAttachedToWindow();
    	getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_HOME:
			quit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void back() {
		quit();
	}
}
