/*
 * Collects a transaction amount from a digits-only field that reformats itself on every change,
 * checks it, and stores it in the transaction context before moving to the next step. A text
 * watcher rebuilds the shown text from the typed digits. It keeps lastAmount as the last accepted
 * value, so an overlong entry snaps back to it. The OK button and the Enter key share one
 * OkClickListener, which rejects zero, amounts above 2000000000 and amounts that would exceed the
 * settlement total, then saves the value and calls next(). Cancel, Clear and Home all leave
 * through quit().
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

import com.landicorp.android.eptapi.utils.Log;
import com.landicorp.android.finance.transaction.util.FieldTypeUtil;
import com.landicorp.android.unionpay.base.BaseStepActivity;
import com.landicorp.android.unionpay.base.InputView;
import com.landicorp.android.unionpay.util.PosStatusUtil;
import com.landicorp.android.unionpay.util.ToastUtil;

/**
 * 输入金额<br>
 * 抽象的功能，涉及到文本定制信息等需要在外获取，采用参数化的方式 <br>
 * 参数列表：<br>
 * title: 界面标题 <br>
 * hint：提示信息<br>
 * hint0: 顶部小提示信息<br>
 * outputAmount: 结果输出field <br>
 */
public class InputAmountActivity extends BaseStepActivity {
	private String title;
	private EditText edit;
	// 最后请求输入的金额
	private String lastAmount = "0.00";
	private String hint0;
	private String hint = "请输入金额";
	private String outputAmount = "amount";


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.input_amount);
		grantParametersFromContext();

		// 如果没有指定标题，以交易上下文中的交易名称作为标题
		if (title == null) {
			title = getTransactionContext().getAttribute("name");
		}
		((TextView) findViewById(R.id.text_title)).setText(title);

		InputView input = (InputView) findViewById(R.id.input_view);
		edit = input.getInputEt();
		// The twelve-character cap counts every shown character, the dot included, not just the
		// digits.
		edit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(12) });
		edit.setInputType(InputType.TYPE_CLASS_NUMBER);
		edit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence text, int st, int lc, int rc) {
			}

			@Override
			public void onTextChanged(CharSequence text, int st, int bc, int lc) {
				// Keeps only the characters 0-9, so a shown 1.23 with a 4 typed after it becomes
				// 1234 before reformatting.
				String txt = "";
				for (int i = 0; i < text.length(); i++) {
					if (text.charAt(i) <= '9' && text.charAt(i) >= '0') {
						txt += text.charAt(i);
					}
				}

				// Ten or more digits are rejected by showing lastAmount again instead of the new
				// text.
				if (txt.length() > 9) {
					txt = lastAmount;
				} else {
					txt = FieldTypeUtil.getDigitAmount(txt);
					lastAmount = txt;
				}

				// The listener is detached around setText so that this setText does not re-enter
				// onTextChanged; the caret then goes to the end so new digits append.
				edit.removeTextChangedListener(this);
				edit.setText(txt);
				edit.addTextChangedListener(this);
				edit.setSelection(txt.length());
			}

			@Override
			public void afterTextChanged(Editable arg0) {
			}
		});
        edit.setOnKeyListener(new View.OnKeyListener(){
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                Log.i("InputAmountActivity", "onKey");
                // Only key-up events are handled; key-down events and other keys return false and
                // get default handling.
                if(KeyEvent.ACTION_UP == event.getAction()){
                    if(keyCode == KeyEvent.KEYCODE_ENTER){
                        new OkClickListener().onClick(edit);
                        return true;
                    }else if(keyCode == KeyEvent.KEYCODE_CLEAR){
                        quit();
                        return true;
                    }
                }
                return false;
            }

        });
		if (hint0 != null) {
			((TextView) findViewById(R.id.text_hint0)).setText(hint0);
			((TextView) findViewById(R.id.text_hint0)).setVisibility(View.VISIBLE);
		}

		((TextView) findViewById(R.id.text_hint1)).setText(hint);

		findViewById(R.id.button_ok).setOnClickListener(new OkClickListener());
		findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    quit();
			}
		});
	}

	@Override
	protected void onFirstResume() {
		super.onResume();
		// Resets the field and lastAmount together, so the watcher's fallback matches what is
		// shown.
		edit.setText(lastAmount = "0.00");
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

	private class OkClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			String amountStr = edit.getText().toString();
			amountStr = FieldTypeUtil.makeFieldAmount(amountStr);
			// The field form of the amount is parsed as a long; a zero amount shows the hint as a
			// prompt.
			long amount = Long.parseLong(amountStr);
			if (amount == 0) {
				ToastUtil.toast(hint, 0, 0, 320);
			} else if (amount > 2000000000) {
				ToastUtil.toast("金额过大，超过系统处理范围!", 0, 0, 320);
			} else {
				// 获取结算类型(AttributeTable里取,没有再有FieldValue表里取)
				String settleType = getTransactionContext().getAttribute("settleType");
				// The attribute table is checked first, and the field value table only when the
				// attribute is absent.
				if (settleType == null){
					settleType = getTransactionContext().getValue("settleType");
				}

				// With no settle type found, the settlement-total check is skipped; a settle type
				// of 1 is passed on as true, any other value as false.
				if (settleType != null) {
					// 金额如果超出范围,提示结算
					if (PosStatusUtil.isSettleAmountExceeded(getTransactionContext().getDBManager().getDefaultTable(),
							amountStr, "1".equals(settleType))) {
						ToastUtil.toast("超过结算总额，请先结算!", 0, 0, 320);
						return;
					}
				}
				// Stores the amount as the current field value, under outputAmount when that is
				// set, and as the amount of any active PBOC transaction.
				getTransactionContext().saveFieldValue(amountStr);
				if (outputAmount != null) {
					getTransactionContext().setValue(outputAmount, amountStr);
					if (getTransactionContext().getPBOCTransaction() != null)
						getTransactionContext().getPBOCTransaction().setTransAmount((int) amount);
				}
				next();
			}
		}
	}


	@Override
	protected void back() {
		quit();
	}

}
