/*
 * Builds the points trading menu: the first two entries open the purchase and void submenus, and
 * the last two start transactions directly. Only keys 2 and 3, which match the third and fourth
 * entries, write a switchFlag and a transType into the context; keys 0 and 1 belong to submenu
 * entries and set nothing here.
 */
package com.landicorp.android.unionpay.menu;

import android.os.Bundle;

import com.landicorp.android.finance.transaction.DefaultTransactionContext;
import com.landicorp.android.unionpay.R;
import com.landicorp.android.unionpay.base.CommonMenuActivity;

/**
 * 积分交易菜单
 */
public class JFMenuActivity extends CommonMenuActivity{

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
	
		setTimeout(30);
		setContentView(R.layout.main);
		setMenuName("JFMenu");
		enableShortcut();
		setMenuTitle("其他","积分交易");
		addNewPage();
		addMenuItem("1.积分消费", R.drawable.main_purchase_state,JFPurchaseMenuActivity.class);
		addMenuItem("2.积分消费撤销", R.drawable.main_cancel_state,JFCancelMenuActivity.class);
		// The first argument is the generic query name, while the specific points query name
		// reaches the context as transType in onTransactionContextCreate.
		addTransactionItem("余额查询", "3.联盟积分查询", R.drawable.query_state);
		addTransactionItem("退货", "4.联盟积分退货", R.drawable.jf_refund_state);
	}
	
	@Override
	protected void onNormalItemClick(String buttonName){
		
	}
	
	public void addNewPage(){
		addGridView(R.id.menu_pager, R.layout.menu_page, R.id.menu, R.layout.menu_item,
				R.id.item_image, R.id.item_text); 
	}
	
	@Override
	protected void onTransactionContextCreate(int pressedKey, String menuName,
            DefaultTransactionContext context)	{
		if(pressedKey == 2)	{
			context.setValue("switchFlag", "yljfQuery");
			context.setValue("transType","联盟积分查询");
		}else if(pressedKey ==3)	{
			context.setValue("switchFlag", "yljfRefund");
			context.setValue("transType","联盟积分退货");
		}
	}
}
