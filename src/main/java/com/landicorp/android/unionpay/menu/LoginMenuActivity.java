/*
 * Builds the sign-in submenu: POS sign-in and cashier points sign-in run as transactions, while
 * operator sign-in is a plain item handled in onNormalItemClick, which returns to the menu named
 * "login".
 */
package com.landicorp.android.unionpay.menu;

import android.os.Bundle;

import com.landicorp.android.unionpay.R;
import com.landicorp.android.unionpay.base.CommonMenuActivity;

/**
 * 签到菜单
 */
public class LoginMenuActivity extends CommonMenuActivity{

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
	
		setTimeout(30);
		setContentView(R.layout.main);
		setMenuName("loginMenu");
		enableShortcut();
		setMenuTitle("管理","签到");
		addNewPage();

		addTransactionItem("签到", "1.POS签到", R.drawable.login_state);
		addNormalItem("2.操作员签到", R.drawable.logout_state);
		addTransactionItem("收银员积分签到", "3.收银员积分签到", R.drawable.mng_query_trans_state);
	}
	
	@Override
	protected void onNormalItemClick(String buttonName){
		// The text must match the label given to addNormalItem exactly, including the "2." prefix.
		if(buttonName.equals("2.操作员签到")){
			backToMenu("login");
		}
	}
	
	public void addNewPage(){
		addGridView(R.id.menu_pager, R.layout.menu_page, R.id.menu, R.layout.menu_item,
				R.id.item_image, R.id.item_text); 
	}
	
}
