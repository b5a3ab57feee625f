/*
 * Builds the mobile chip submenu of nine transaction items covering purchase, void, refund, the
 * pre-auth family and balance query. It overrides no context hook, so it adds no context values of
 * its own, and it has no plain items to handle.
 */
package com.landicorp.android.unionpay.menu;

import android.os.Bundle;

import com.landicorp.android.unionpay.R;
import com.landicorp.android.unionpay.base.CommonMenuActivity;

/**
 * 手机菜单
 */
public class MobileMenuActivity extends CommonMenuActivity{

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
	
		setTimeout(30);
		setContentView(R.layout.main);
		setMenuName("MobileMenu");
		enableShortcut();
		setMenuTitle("其他","手机芯片");
		addNewPage();
		addTransactionItem("手机消费","1.手机芯片消费", R.drawable.moto_state);	
		addTransactionItem("手机消费撤销", "2.手机芯片消费撤销", R.drawable.mobile_cancel_state);
		addTransactionItem("手机退货", "3.手机芯片退货", R.drawable.jf_refund_state);
		addTransactionItem("手机预授权", "4.手机预授权", R.drawable.main_preauth_state);
		addTransactionItem("手机预授权撤销", "5.手机预授权撤销", R.drawable.auth_void_state);
		addTransactionItem("手机预授权完成（请求）", "6.手机预授权完成请求", R.drawable.auth_confirm_state);
		addTransactionItem("手机预授权完成（通知）", "7.手机预授权完成通知", R.drawable.auth_confirm_off_state);
		addTransactionItem("手机预授权完成撤销", "8.手机预授权完成撤销", R.drawable.main_cancel_state);
		addTransactionItem("手机余额查询", "9.手机余额查询", R.drawable.query_state);
	}

	
	@Override
	protected void onNormalItemClick(String buttonName){
		
	}
	
	public void addNewPage(){
		// Uses the sub_menu_item layout for each cell, where the other menus here use menu_item.
		addGridView(R.id.menu_pager, R.layout.menu_page, R.id.menu, R.layout.sub_menu_item,
				R.id.item_image, R.id.item_text); 
	}
}
