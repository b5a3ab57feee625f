/*
 * Presents a two-tab password-change screen. Tab 0 edits the 8-digit administrator password stored
 * under "setPwd", and tab 1 edits the 6-digit security password stored under "safePwd". Choosing a
 * tab clears the item list and views, sets passwordLen, and rebuilds three input items (old, new,
 * confirm) whose checks read that length. Pressing Enter on any item runs the activity's
 * checkValue, which validates the items in order and, only if all of them pass, lets each item
 * save and shows a success toast. The three EditText fields are shared between the items so that
 * the checks and clearEdit can read and reset each other's input.
 */
package com.landicorp.android.unionpay.setup;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.landicorp.android.finance.app.FinanceApplication;
import com.landicorp.android.unionpay.R;
import com.landicorp.android.unionpay.base.EditView;
import com.landicorp.android.unionpay.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class SetPwdActivity extends CommonSetupActivity{
	
	private LayoutInflater inflater;
	private View mainView;
	private LinearLayout layout;
	private LinearLayout layoutLeft;
	private List<SettingItem> items;
	private FinanceApplication mApplication;
	private SetupUIHandler handler;
	/**
	 * Each of these three fields is assigned in the matching item's initView. clearEdit and the
	 * confirm item's equality check read all three, so every item must have been initialised
	 * before any check runs.
	 */
	private EditText oldPwdEt;
	private EditText newPwdEtF;
	private EditText newPwdEtS;
	//密码长度
	private int passwordLen;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		inflater = LayoutInflater.from(this);
		mainView = inflater.inflate(R.layout.set_normal_layout, null);
		layout = (LinearLayout) mainView.findViewById(R.id.layout);
	
		items = new ArrayList<SettingItem>();
		mApplication = (FinanceApplication) getApplication();
		handler = getHandler();
		initView();
	}
	@Override
	protected void onResume() {
		// Dismisses any toast still showing, such as an error or success message from an earlier
		// visit.
		ToastUtil.cancel();
		super.onResume();
	}
	
	@Override
	protected void initView() {

		setTitle("密码管理");
		
		addImage(new Integer[] { R.drawable.set_pwd_admin_normal, R.drawable.set_pwd_security_normal },
				new Integer[] { R.drawable.set_pwd_admin_hover, R.drawable.set_pwd_security_hover },
				new Integer[] { R.drawable.set_pwd_admin_state, R.drawable.set_pwd_security_state });
		
		setLayRight(mainView);
		//默认显示管理员密码（8位）
		passwordLen=8;
		// Builds the administrator tab first. passwordLen has to be set before this call because
		// each item's initView and checkValue read it.
		addPwdItems();
		
		setListener(new ItemClickListener() {
			
			@Override
			public void clickItem(int postion) {
			
			// The old items are cleared before the switch sets the new length, so the rebuilt
			// items pick up 8 or 6. Any other position keeps the previous length.
			updateUI(postion);
			switch (postion) {
			case 0:
				passwordLen=8;
				break;
			case 1:
				passwordLen=6;
				break;
			default:
				break;
			}
			addPwdItems();
				handler.showLayRight();
			}
		});
		super.initView();
	}
	
	/**
	 * desc：向布局中添加修改密码的输入项
	 */
	private void addPwdItems() {
		
		// Compares the entered old password with the stored value for the current tab. A mismatch
		// reports an error, empties all three fields and returns false without calling the base
		// check.
		items.add(new EditItem(this,mApplication,"请输入原密码：","",EditView.COLOR[0]) {

			@Override
			public boolean checkValue() {
				boolean bReturn = false;
				switch (passwordLen) {
				case 8:
					String oldPwd=mApplication.getApplicationParameter("setPwd");
					if(!oldPwd.equals(oldPwdEt.getText().toString())){
						setErrorInfo("原密码不正确");
						clearEdit();
						return bReturn;
					}
					break;
				case 6:
					String oldSafePwd=mApplication.getApplicationParameter("safePwd");
					if(!oldSafePwd.equals(oldPwdEt.getText().toString())){
						
						setErrorInfo("原密码不正确");
						clearEdit();
						return bReturn;
					}
					break;
				default:
					break;
				}
				return super.checkValue();

			}

			@Override
			public void initView() {

				oldPwdEt = this.getEditView().getInputEt();
				
				// passwordLen is passed here so that the field follows the current tab's length.
				this.setEditProperty(3, passwordLen);
				oldPwdEt.setOnKeyListener(new View.OnKeyListener() {
					
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
							
						boolean bReturn = true;
						
						// Only the release of the CLEAR key is consumed, and it leaves the screen
						// through onBackPressed. Returning false for every other key lets that key
						// reach the field's normal handling.
						if(event.getAction() == KeyEvent.ACTION_UP && KeyEvent.KEYCODE_CLEAR == keyCode){
							SetPwdActivity.this.onBackPressed();
						}else{
							bReturn = false;
						}
						return bReturn;
					}
				});
			}

			@Override
			public void savePara() {


			}

			});
		items.add(new EditItem(this, mApplication, "请输入新密码：", "",
				EditView.COLOR[1]) {

			@Override
			public boolean checkValue() {
				boolean bReturn = false;
				// For example, on the administrator tab a 7-character entry fails here, the
				// message asks for 8 digits of administrator password, and all fields are cleared.
				if(newPwdEtF.getText().length()!=passwordLen){
					setErrorInfo("请输入"+passwordLen+"位"+(passwordLen==6?"安全密码":"管理员密码"));
					clearEdit();
					return bReturn;
				}
					
					return super.checkValue();
			}

			@Override
			public void initView() {

				newPwdEtF = this.getEditView().getInputEt();
				this.setEditProperty(3, passwordLen);
				newPwdEtF.setOnKeyListener(new View.OnKeyListener() {
					
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
							
						boolean bReturn = true;
						
						if(event.getAction() == KeyEvent.ACTION_UP && KeyEvent.KEYCODE_CLEAR == keyCode){
							SetPwdActivity.this.onBackPressed();
						}else{
							bReturn = false;
						}
						return bReturn;
					}
				});
			}

			@Override
			public void savePara() {


			}

		});
		items.add(new EditItem(this, mApplication, "请再次输入新密码：", "",EditView.COLOR[0]) {

			@Override
			public boolean checkValue() {

				boolean bReturn = false;
				if(newPwdEtS.getText().length()!=passwordLen){
					setErrorInfo("请输入"+passwordLen+"位"+(passwordLen==6?"安全密码":"管理员密码"));
					clearEdit();
					return bReturn;
				}
				// Length is checked before equality, so a short confirmation reports the length
				// error rather than the mismatch.
				if(!newPwdEtF.getText().toString().equals(newPwdEtS.getText().toString())){
					setErrorInfo("两次密码输入不一致");
					clearEdit();
					return bReturn;
				}
				return super.checkValue();

			}

			@Override
			public void initView() {

				newPwdEtS = this.getEditView().getInputEt();
				this.setEditProperty(3, passwordLen);
			}

			@Override
			public void savePara() {
				// Only this item writes anything: the text of the first new-password entry goes to
				// the key for the current length, and the other two items' savePara do nothing.
				switch (passwordLen) {
				case 8:
					mApplication.setApplicationParameter("setPwd", newPwdEtF.getText().toString());
					break;
				case 6:
					mApplication.setApplicationParameter("safePwd",newPwdEtF.getText().toString());
					break;
				default:
					break;
				}
				


			}

		});
		for (int i = 0; i < items.size(); i++) {
			final int a=i;
			items.get(a).setListener(new SettingItem.SettingItemListener() {
				
				@Override
				public void onKeyEnterPressed() {
					// This calls the activity's checkValue, which validates and saves all three
					// items together, not just this one.
					checkValue();
				}
				
				@Override
				public void onKeyCancelPressed() {
					onBackPressed();
				}
			});
			layout.addView(items.get(i).getEditView());
		}
	}
	
	private void updateUI(int pos){
		clearItems(items);
		layout.removeAllViews();
	}
	@Override
	protected void checkValue() {
		// Nothing is validated or saved unless the right-hand pane is showing.
		if(handler.isRightShown()){
			for (int i = 0; i < items.size(); i++) {
				// Stops at the first failing item in list order (old, new, confirm) and toasts its
				// error, so no item saves.
				if (!items.get(i).checkValue()) {
					ToastUtil.toast(items.get(i).getErrorInfo());
					return;
				}
			}
			savePara();
		}
	}
	@Override
	public void savePara() {
		for (int i = 0; i < items.size(); i++) {
			items.get(i).savePara();
		}
		super.savePara();
		ToastUtil.toast("密码修改成功");
	}
	
	@Override
	protected List<SettingItem> getItems() {
		return items;
	}
	
	/**
	 * Resets all three inputs and returns focus to the old-password field, so any failed check
	 * requires the whole form to be entered again.
	 */
	private void clearEdit(){
		oldPwdEt.setText("");
		newPwdEtF.setText("");
		newPwdEtS.setText("");
		oldPwdEt.requestFocus();
	}
	
}
