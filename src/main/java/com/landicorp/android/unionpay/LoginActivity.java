/*
 * Operator login screen for the terminal: a two-digit operator number and a numeric password are
 * checked against the operator table or an application parameter. A passing login leads to the
 * manager screen, the setup menu or the main menu. On creation, an operator already marked logged
 * in today skips straight to the main menu. The layout and listeners are rebuilt on every start,
 * and the hardware Enter, Back and Clear keys reach the same OK and cancel handlers as the
 * buttons.
 */
package com.landicorp.android.unionpay;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import com.landicorp.android.eptapi.DeviceService;
import com.landicorp.android.eptapi.utils.Log;
import com.landicorp.android.finance.app.BaseMenuActivity;
import com.landicorp.android.finance.app.FinanceApplication;
import com.landicorp.android.finance.transaction.Transaction;
import com.landicorp.android.finance.transaction.communicate.Communication;
import com.landicorp.android.unionpay.base.InputView;
import com.landicorp.android.unionpay.menu.MainMenuActivity;
import com.landicorp.android.unionpay.menu.SetUpMenuActivity;
import com.landicorp.android.unionpay.service.FinanceServiceManager;
import com.landicorp.android.unionpay.setup.OperManageActivity;
import com.landicorp.android.unionpay.util.ToastUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LoginActivity extends BaseMenuActivity implements View.OnKeyListener
{
	private static final String TAG = "LoginActivity";

	protected InputView operIv;
	protected InputView passwordIv;
	protected Button okBtn;
	protected Button cancelBtn;
	
	/**
	 * Application object that holds the global values (login flag, current operator), the stored
	 * parameters and the database; it is set in onCreate before anything else reads it.
	 */
	protected FinanceApplication mApplication;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        mApplication = (FinanceApplication) getApplication();
        // Skips the login form when an earlier login is still valid for today.
        if(isLogin())
	    	openSubMenu(MainMenuActivity.class);
	}
    protected boolean isLogin(){
    	// True only when the global isLogin value is the string "true" and no daily online sign-in
    	// is pending.
    	return  "true".equals(mApplication.getGlobalValue("isLogin"))&&(!needToLoginOnline());
    }
    protected boolean needToLoginOnline(){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
    	String curDate = sdf.format(new Date());
    	// Compares yyyyMMdd strings lexicographically, which matches date order for eight-digit
    	// values: a stored loginDate from any earlier day sorts before today's string and forces a
    	// new online sign-in. The loginDate parameter must not be null.
    	return mApplication.getApplicationParameter("loginDate").compareTo(curDate)<0;
    }
	public void init()
	{
		setContentView(R.layout.login);
		setMenuName("login");

		operIv = (InputView) findViewById(R.id.inputview_oper);
		passwordIv = (InputView) findViewById(R.id.inputview_password);
		// Both fields send their key events through onKey, so Enter acts like the OK button.
		operIv.getInputEt().setOnKeyListener(this);
		passwordIv.getInputEt().setOnKeyListener(this);
		// 设置可输入字符
		operIv.getInputEt().setInputType(InputType.TYPE_CLASS_NUMBER);
		// Operator numbers are exactly two digits; the OK handler rejects any other length.
		operIv.getInputEt().setFilters(new InputFilter[] { new InputFilter.LengthFilter(2) });
		// The password length limit is chosen from the operator number when this field loses
		// focus.
		operIv.getInputEt().setOnFocusChangeListener(new MyFocusChangeListener());
		passwordIv.getInputEt().setInputType(InputType.TYPE_CLASS_NUMBER);
		passwordIv.getInputEt().setTransformationMethod(PasswordTransformationMethod.getInstance());
		okBtn = (Button) findViewById(R.id.button_ok);
		cancelBtn = (Button) findViewById(R.id.button_cancel);
		okBtn.setOnClickListener(new OkClickListener());
		cancelBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onCanceled();
			}
		});

	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Calling init from onStart inflates the layout again each time the activity becomes
		// visible, so returning from a submenu shows empty fields.
		init();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		Communication.getInstance().hangUp();
	}

	@Override
	protected void onTimeout()
	{
		// Overrides the base timeout handling with no action.
		return;
	}
	
	protected void clearEdit(){
		operIv.getInputEt().setText("");
		passwordIv.getInputEt().setText("");
		// Moving focus back to the operator field fires the focus listener, which clears again and
		// sets numeric input; the field then already has focus, so no further callback follows.
		operIv.getInputEt().requestFocus();
	}

	@Override
	protected boolean onSubMenuTimeout(String subMenuName, String srcMenuName)
	{
			return true;
	}
	
	
	protected void managerLogin(){

		// Operator 00 is the manager and is stored under that fixed name before operator
		// management opens.
		mApplication.setGlobalValue("operator.username", "00");
		openSubMenu(OperManageActivity.class);
		overridePendingTransition("next");
	}
	
	protected void operLogin(){
		mApplication.setGlobalValue("operator.username", operIv.getInputEt().getText().toString());
		// On the first login of a new day the sign-in transaction runs; the fields are cleared
		// when it finishes, and the main menu opens only if the result is "success".
		if(needToLoginOnline()){
			mApplication.setGlobalValue("operator.username", operIv.getInputEt().getText().toString());
			mApplication.executeTransaction("签到", LoginActivity.this, null,new Transaction.OnTransactionFinishListener(){
				public void onTransactionFinish(String finalResult) {
					clearEdit();
					if("success".equals(finalResult))
						openSubMenu(MainMenuActivity.class);
				}});
		}else{
			// Already signed in today, so the session is marked logged in and later onCreate calls
			// can skip the form.
			mApplication.setGlobalValue("isLogin", "true");
			openSubMenu(MainMenuActivity.class);
			overridePendingTransition("next");
		}
	}

	protected void onCanceled(){
		// 如果可以退出程序
		if (isTrue("isAppQuitable"))
		{
			// Before finishing, it shows the status bar again by broadcast, restores
			// communication, stops the waiting LED and logs out of the device service.
			Intent intent = new Intent();
			intent.setAction("com.landi.android.showstatusbar");
			sendBroadcast(intent);
			Communication.getInstance().restore();
			FinanceServiceManager.stopWaitingLED();
			// 向服务注销本程序
			DeviceService.logout();
			finish();
		}
	}
	@Override
	public void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		Window mWindow = this.getWindow();
		// Uses the same keyguard-dialog window type as LockDialog.
		mWindow.setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
	}
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent keyEvent){
		Log.i(TAG,String.valueOf(keyCode));
        // Back and Clear cancel; D-pad up and down, Menu and Home are consumed with no action;
        // every other key goes to the base class.
        switch(keyCode){
        case KeyEvent.KEYCODE_BACK:
        case KeyEvent.KEYCODE_CLEAR:
        	onCanceled();
        	return true;
        case KeyEvent.KEYCODE_DPAD_UP:
        case KeyEvent.KEYCODE_DPAD_DOWN:
        case KeyEvent.KEYCODE_MENU:
        case KeyEvent.KEYCODE_HOME:
        	return true;
        default:
        	return super.onKeyDown(keyCode, keyEvent);
        }	
	}
	/**
	 * Called when a hardware key is dispatched to a view. This allows listeners to
	 * get a chance to respond before the target view.
	 */
	@Override
	public boolean onKey(View v,int keyCode,KeyEvent event){
		boolean isConsumed = true;
		// Only the release of Enter triggers OK; the Enter press and all other keys return false
		// and keep their default handling.
		if ((keyCode == KeyEvent.KEYCODE_ENTER)&& (event.getAction() == KeyEvent.ACTION_UP)){
			new OkClickListener().onClick(okBtn);
		}
		else
			isConsumed = false;
		return isConsumed;
	}
	
	
	private class MyFocusChangeListener implements View.OnFocusChangeListener{
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
	    	// When the operator field loses focus with text in it, the password limit follows the
	    	// operator: 00 parses to 0 and allows 6 digits, 99 allows 8, and any other number,
	    	// such as 07 (parsed as 7), allows 4.
	    	if(!hasFocus && operIv.getInputEt().getText().length()!=0){
	    		Log.i(TAG,"operNoEt lose the focus");
		    	switch (Integer.parseInt(operIv.getInputEt().getText()
	                    .toString())){
	    		case 0:
	    			passwordIv.getInputEt().setFilters(new InputFilter[] { new InputFilter.LengthFilter(6) });
	    			break;
	    			
	    		case 99:
	    			passwordIv.getInputEt().setFilters(new InputFilter[] { new InputFilter.LengthFilter(8) });
	    			break;
	    			
    			default:
    				passwordIv.getInputEt().setFilters(new InputFilter[] { new InputFilter.LengthFilter(4) });;
    				break;
	    		}
			}else if(hasFocus){
				// Coming back to the operator field starts a fresh attempt with both fields
				// cleared and the numeric keyboard.
				clearEdit();
				InputMethodManager mInputMethodManager = (InputMethodManager)operIv.getContext().getSystemService(INPUT_METHOD_SERVICE);
				InputView.setInputMethodPara(mInputMethodManager, InputType.TYPE_CLASS_NUMBER, null);
			}
		}
    }
	protected class OkClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View arg0){
			String password;
			// With the operator field focused, OK first checks the operator: it must be exactly
			// two digits and either appear in the operator table or equal 99.
			if (operIv.getInputEt().isFocused()){
				if (operIv.getInputEt().getText().length() != 2)
					return;

				boolean userExist = false;
				Cursor cursor = mApplication.getDatabaseManager().query("select username from operator ");
				cursor.moveToPosition(-1);
				while (cursor.moveToNext()){
					if (cursor.getString(0).equals(operIv.getInputEt().getText().toString())){
						userExist = true;
						break;
					}
				}
				cursor.close();
				// 99号操作员进入设置菜单
				if (operIv.getInputEt().getText().toString().equals("99"))
					userExist = true;
				if (!userExist)
				{
					clearEdit();
					ToastUtil.toast("无此操作员", 0, 0, 320);
					return;
				}
				else if (passwordIv.getInputEt().getText().length() == 0){
					passwordIv.getInputEt().requestFocus();
					return;
				}
			}
			if (passwordIv.getInputEt().isFocused())
			{
				// With the password field focused, an operator number that is not two digits
				// clears both fields, and an empty password waits for more input.
				if (operIv.getInputEt().getText().length() != 2)
				{
					clearEdit();
					return;
				}
				else if (passwordIv.getInputEt().getText().length() == 0)
				{
					return;
				}

			}
			// 判断密码
			switch (Integer.parseInt(operIv.getInputEt().getText().toString()))
			{
			case 0:
				Cursor cursor = mApplication.getDatabaseManager().query("select password from operator where username = '00'");
				// Expects a row for user 00 to exist.
				cursor.moveToFirst();
				password = cursor.getString(0);
				cursor.close();
				if (password.equals(passwordIv.getInputEt().getText().toString())){
					managerLogin();
				}
				else{
					clearEdit();
					ToastUtil.toast("密码错误", 0, 0, 320);
				}
				break;
			case 99:
				password = mApplication.getApplicationParameter("setPwd");
				if (password.equals(passwordIv.getInputEt().getText().toString())){
					openSubMenu(SetUpMenuActivity.class);
					overridePendingTransition("next");
				}
				else{
					clearEdit();
					ToastUtil.toast("密码错误", 0, 0, 320);
				}
				break;
			default:
				// 转义单引号，防止 SQL 注入
				cursor = mApplication.getDatabaseManager().query(
						"select count(0) from operator " + "where username = '" + operIv.getInputEt().getText().toString().replace("'", "''") + "' and password='"
								+ passwordIv.getInputEt().getText().toString().replace("'", "''") + "'");
				cursor.moveToFirst();
				int count = cursor.getInt(0);
				cursor.close();
				// Any matching row counts as a valid login, so duplicate rows for the same
				// operator do not change the result.
				if (count > 0){
					operLogin();
				}
				else
				{
					clearEdit();
					ToastUtil.toast("密码错误", 0, 0, 320);
				}
				break;
			}
		}
	}
	protected boolean isTrue(String  str)
	{
		FinanceApplication app = (FinanceApplication) getApplication();
		// Any parameter value other than the exact string "true", null included, reads as false.
		return "true".equals(app.getApplicationParameter(str));
	}
}
