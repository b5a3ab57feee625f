/*
 * Builds the pre-authorization menu: a 30 timeout, one grid page and five transaction items, each
 * with a label and icon. When a transaction context is created for resId 2, it is marked with
 * switchFlag "offConfirm".
 */
package com.landicorp.android.unionpay.menu;

import android.os.Bundle;

import com.landicorp.android.finance.transaction.DefaultTransactionContext;
import com.landicorp.android.unionpay.R;
import com.landicorp.android.unionpay.base.CommonMenuActivity;

public class AuthMenuActivity extends CommonMenuActivity{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimeout(30);
		setContentView(R.layout.main);
		setMenuName("AuthMenu");
		enableShortcut();
		setMenuTitle("预授权");

		addNewPage();
		addTransactionItem("预授权", "1.预授权", R.drawable.main_preauth_state);
		addTransactionItem("预授权完成（请求）", "2.预授权完成请求",R.drawable.auth_confirm_state);
		addTransactionItem("预授权完成（通知）", "3.预授权完成通知", R.drawable.auth_confirm_off_state);
		addTransactionItem("预授权撤销", "4.预授权撤销", R.drawable.auth_void_state);
		addTransactionItem("预授权完成撤销", "5.预授权完成撤销", R.drawable.main_cancel_state);
	}

	/**
	 * Left empty because this menu adds only transaction items.
	 */
	@Override
	protected void onNormalItemClick(String clickedItem) {}

	public void addNewPage() {
		addGridView(R.id.menu_pager, R.layout.menu_page, R.id.menu,
				R.layout.menu_item, R.id.item_image, R.id.item_text);
	}

	@Override
	protected void onTransactionContextCreate(int resId, String transType, DefaultTransactionContext transContext) {
		// No other resId changes the new context, and the superclass hook is not called here.
		if(resId == 2) {
			transContext.setValue("switchFlag", "offConfirm");
		}
	}

}
