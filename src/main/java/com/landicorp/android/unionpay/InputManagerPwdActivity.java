/*
 * Asks for the supervisor password and checks it against the stored password of the operator whose
 * username is 00 before the transaction continues. OK and the Enter key share OkClickListener,
 * while Cancel, Clear, Home and Back all leave through quit(). The outcome is written into the
 * transaction context as enter or error, under the key held in clickBtn.
 */
package com.landicorp.android.unionpay;

import android.database.Cursor;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.landicorp.android.eptapi.utils.Log;
import com.landicorp.android.finance.app.FinanceApplication;
import com.landicorp.android.unionpay.base.BaseStepActivity;
import com.landicorp.android.unionpay.base.InputView;
import com.landicorp.android.unionpay.util.ToastUtil;

/**
 * 输入主管密码
 *
 */

public class InputManagerPwdActivity extends BaseStepActivity{


	private TextView titleView;
	private InputView managerPwdEdit;
	private Button ok, cancel;
	String title;
	private static final String YES = "enter";// 确定
	private static final String NO = "cancel";// 取消
	private static final String ERROR = "error";// 出错
	/**
	 * Names the context key under which the result is stored; nothing in this class reassigns it.
	 */
	private String clickBtn = NO;
	private FinanceApplication mApplication;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.input_manager_pwd);
		mApplication = (FinanceApplication) getApplication();
		title = getParameterFromContext("title", getTransactionName());
		grantParametersFromContext();
		managerPwdEdit = (InputView) findViewById(R.id.input_view);
		// Entry is limited to six masked numeric characters.
		managerPwdEdit.getInputEt().setInputType(InputType.TYPE_CLASS_NUMBER);
		managerPwdEdit.getInputEt().setTransformationMethod(PasswordTransformationMethod.getInstance());
		managerPwdEdit.getInputEt().setFilters(new InputFilter[] { new InputFilter.LengthFilter(6) });
		managerPwdEdit.getInputEt().setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (KeyEvent.ACTION_UP == event.getAction()) {
					if (keyCode == KeyEvent.KEYCODE_ENTER) {
						new OkClickListener().onClick(managerPwdEdit.getInputEt());
					} else if (keyCode == KeyEvent.KEYCODE_CLEAR) {
						quit();
					}
					// 抬起事件一律消费
					return true;
				}
				return false;
			}

		});
		ok = (Button) findViewById(R.id.button_ok);
		cancel = (Button) findViewById(R.id.button_cancel);
		titleView = (TextView) findViewById(R.id.textview_transname);


		titleView.setText(title);



		ok.setOnClickListener(new OkClickListener());
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    quit();
			}
		});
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
		case KeyEvent.KEYCODE_BACK:
			quit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}


	private class OkClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			// Reads the first row of the result; password is the only column selected, hence index
			// 0.
			Cursor cursor = mApplication.getDatabaseManager().query("select password from operator where username = '00'");
			cursor.moveToFirst();
			String managerPwd = cursor.getString(0);
			cursor.close();
			// A match stores YES and advances. A mismatch stores ERROR, clears the field and keeps
			// focus there, so the user can try again without leaving the step.
			if (managerPwdEdit.getInputEt().getText().toString().equals(managerPwd)) {
				getTransactionContext().setValue(clickBtn, YES);
				Log.i("InputManagerPwdActivity", "next()");
				next();
			} else {
				getTransactionContext().setValue(clickBtn, ERROR);
				managerPwdEdit.getInputEt().setText("");
				managerPwdEdit.getInputEt().requestFocus();
				ToastUtil.toast("主管密码输入错误", 0, 0, 320);
			}
		}
	}

}
