/*
 * Builds the magnetic-card recharge submenu with two transaction items, cash recharge and account
 * recharge, on one grid page; it sets no context values of its own.
 */
package com.landicorp.android.unionpay.menu;

import android.os.Bundle;

import com.landicorp.android.unionpay.R;
import com.landicorp.android.unionpay.base.CommonMenuActivity;

public class MagCardRechargeMenuActivity extends CommonMenuActivity{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTimeout(30);
		setContentView(R.layout.main);
		setMenuName("MagCardRechargeMenu");
		enableShortcut();
		setMenuTitle("其他", "磁条卡充值");
		addNewPage();
		addTransactionItem("磁条卡现金充值(入口)", "1.现金充值", R.drawable.ec_state);
		addTransactionItem("磁条卡帐户充值(入口)", "2.账户充值", R.drawable.mag_load_state);
	}

	@Override
	protected void onNormalItemClick(String buttonName) {}
	
	public void addNewPage(){
		addGridView(R.id.menu_pager, R.layout.menu_page, R.id.menu, R.layout.menu_item,
				R.id.item_image, R.id.item_text); 
	}
	
}
