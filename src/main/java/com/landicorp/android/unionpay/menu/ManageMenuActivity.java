/*
 * Builds the management menu of submenus, transactions and one plain item, and handles two button
 * names by hand. The teller name starts the operator screen with the current operator name. The
 * outside-line name opens a password dialog and, only after the entry matches the password stored
 * for operator "00", opens the prefix setting screen with the same Intent.
 */
package com.landicorp.android.unionpay.menu;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import com.landicorp.android.finance.app.FinanceApplication;
import com.landicorp.android.unionpay.CustomDialog;
import com.landicorp.android.unionpay.LockActivity;
import com.landicorp.android.unionpay.R;
import com.landicorp.android.unionpay.SetPrefixActivity;
import com.landicorp.android.unionpay.VersionActivity;
import com.landicorp.android.unionpay.base.CommonMenuActivity;
import com.landicorp.android.unionpay.setup.OperManageActivity;
import com.landicorp.android.unionpay.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 管理菜单
 */
public class ManageMenuActivity extends CommonMenuActivity{

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
	
		setTimeout(30);
		setContentView(R.layout.main);
		setMenuName("manageMenu");
		enableShortcut();
		setMenuTitle("管理");
		addNewPage();
		addMenuItem("1.签 到", R.drawable.login_state,LoginMenuActivity.class);
		addTransactionItem("签退", "2.签 退", R.drawable.logout_state);
		addMenuItem("3.交易查询", R.drawable.mng_query_trans_state,TradeQueryMenuActivity.class);
		addMenuItem("4.柜 员", R.drawable.oper_state,OperManageActivity.class);
		addNormalItem("5.外线号码", R.drawable.mng_outline_state);
		addTransactionItem("结算", "6.结 算", R.drawable.offline_settle_state);
		addMenuItem("7.锁定终端", R.drawable.mng_lock_state,LockActivity.class);
		addMenuItem("8.版 本", R.drawable.mng_version_state,VersionActivity.class);
	}
	
	@Override
	protected void onNormalItemClick(String buttonName){
		// Declared final so the dialog listener below can reuse it to start SetPrefixActivity.
		final Intent intent=new Intent();
		if(buttonName.equals("4.柜 员")){
			intent.setClass(this, OperManageActivity.class);
			// The receiving screen gets the current operator name under the key "oper".
			intent.putExtra("oper", ((FinanceApplication) getApplication())
				.getGlobalValue("operator.username"));
			startActivity(intent);
		}
		// This is a separate if rather than an else-if, but the two names differ, so at most one
		// branch runs per click.
		if(buttonName.equals("5.外线号码")){
			final CustomDialog mDialog=new CustomDialog(this,1);
			mDialog.setEditProperty(0,3,6);
			mDialog.setOffset(182, 0);
			List<String> texts=new ArrayList<String>();
			texts.add("请输入主管密码：");
			mDialog.setLabelText(texts);
			mDialog.show();
			mDialog.setOnClickListener(new CustomDialog.OnClickListener(){

				@Override
				public void onOkClicked() {
					String password=mDialog.getInputEt(0).getText().toString();
					// An empty entry keeps the dialog open with a prompt instead of querying the
					// database.
					if(password.length()==0){
						ToastUtil.toast("请输入主管密码",0,0,320);
						mDialog.getInputEt(0).setText("");
						return;
					}
					else{
						FinanceApplication app=(FinanceApplication) ManageMenuActivity.this.getApplication();
						Cursor cursor=app.getDatabaseManager().query("select password from operator where username = '00'");
						cursor.moveToFirst();
						String sqlStr=cursor.getString(0);
						// The cursor is closed before comparing, since only the first column of
						// the first row is needed.
						cursor.close();
						if(password.equals(sqlStr)){
							intent.setClass(ManageMenuActivity.this, SetPrefixActivity.class);
							ManageMenuActivity.this.startActivity(intent);
							ManageMenuActivity.this.overridePendingTransition("next");
							// The dialog is dismissed only on a match; a wrong password clears the
							// field and leaves the dialog open for another try.
							mDialog.dismiss();
						}
						else{
							mDialog.getInputEt(0).setText("");
							ToastUtil.toast("主管密码输入错误",0,0,320);
						}
					}
				}

				@Override
				public void onCancelClicked() {
					mDialog.dismiss();
				}
				
			});
		}
	}
	
	public void addNewPage(){
		addGridView(R.id.menu_pager, R.layout.menu_page, R.id.menu, R.layout.menu_item,
				R.id.item_image, R.id.item_text); 
	}
	
	public void onPageScrolled(int position, float positionOffset,
            int positionOffsetPixels){}
}
