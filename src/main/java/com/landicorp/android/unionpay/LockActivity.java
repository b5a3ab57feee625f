/*
 * Holds the terminal on a locked screen until the signed-on operator's password is typed. onCreate
 * reads the operator name and shows a full-screen dialog that cannot be cancelled. That dialog
 * opens the password dialog on Enter, and isOperatorPassword checks the input against the operator
 * table. A match dismisses both dialogs and finishes the activity.
 */
package com.landicorp.android.unionpay;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;

import com.landicorp.android.finance.app.BaseMenuActivity;
import com.landicorp.android.finance.app.FinanceApplication;
import com.landicorp.android.unionpay.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 锁定终端: a full-screen lock that no key, timeout or Back leaves. Enter asks for the signed-on
 * operator's password (table operator); the right one unlocks and returns to the Manage menu.
 */
public class LockActivity extends BaseMenuActivity {

	private LockDialog lockDialog;
	private CustomDialog pwdDialog;
	private String oper;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setMenuName("lock");
		// Back and the activity's own key handling are shut off too, so the lock dialog's key
		// listener is the only way forward.
		setCancelEnabled(false);
		// Repeated in onResume so that coming back to this screen does not bring a timeout back.
		clearTimeout();
		oper = ((FinanceApplication) getApplication()).getGlobalValue("operator.username");
		lockDialog = new LockDialog(this, R.style.Dialog_Fullscreen);
		lockDialog.setInfoText("终端已锁定\n按确认键输入操作员密码解锁");
		lockDialog.setCancelable(false);
		lockDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
					showPasswordDialog();
				}
				// Every key is consumed, not only Enter on key-up, so no other key can dismiss or
				// get past the lock.
				return true;
			}
		});
		lockDialog.show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		clearTimeout();
	}

	@Override
	public void onBackPressed() {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return true;
	}

	private void showPasswordDialog() {
		// Guards against a second Enter stacking another password dialog on top of one that is
		// already open.
		if (pwdDialog != null && pwdDialog.isShowing()) {
			return;
		}
		pwdDialog = new CustomDialog(this, CustomDialog.EDIT_DIALOG);
		List<String> labels = new ArrayList<String>();
		labels.add("请输入操作员" + oper + "密码：");
		pwdDialog.setLabelText(labels);
		// Operator "00" gets a 6-character field; every other operator gets 4.
		pwdDialog.setEditProperty(0, CustomDialog.PASSWORD, "00".equals(oper) ? 6 : 4);
		pwdDialog.setCancelable(false);
		pwdDialog.setOnClickListener(new CustomDialog.OnClickListener() {
			@Override
			public void onOkClicked() {
				if (isOperatorPassword(pwdDialog.getInputEt(0).getText().toString())) {
					pwdDialog.dismiss();
					lockDialog.dismiss();
					finish();
				} else {
					// A wrong password clears the field and leaves both dialogs up for another
					// try.
					pwdDialog.getInputEt(0).setText("");
					ToastUtil.toast("密码错误", 0, 0, 320);
				}
			}

			@Override
			public void onCancelClicked() {
				pwdDialog.dismiss();
			}
		});
		pwdDialog.show();
	}

	/**
	 * Whether pwd is the password of the signed-on operator.
	 */
	protected boolean isOperatorPassword(String pwd) {
		// With no operator signed on, nothing unlocks, because every input is rejected here.
		if (oper == null || pwd.length() == 0) {
			return false;
		}
		Cursor cursor = ((FinanceApplication) getApplication()).getDatabaseManager().getInnerDB()
				.rawQuery("select password from operator where username = ?", new String[] { oper });
		try {
			// An operator with no row in the table gives an empty cursor, and moveToFirst then
			// makes the result false.
			return cursor.moveToFirst() && pwd.equals(cursor.getString(0));
		} finally {
			cursor.close();
		}
	}
}
