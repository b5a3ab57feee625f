/*
 * Shows a points-void submenu with two transaction items on one grid page, and fills the
 * transaction context when one is pressed so the later flow knows which void to run. The branch
 * for key 0 carries the same labels as the first item added, and the branch for key 1 carries
 * those of the second.
 */
package com.landicorp.android.unionpay.menu;

import android.os.Bundle;

import com.landicorp.android.finance.transaction.DefaultTransactionContext;
import com.landicorp.android.unionpay.R;
import com.landicorp.android.unionpay.base.CommonMenuActivity;

/**
 * 积分消费撤销菜单
 */
public class JFCancelMenuActivity extends CommonMenuActivity{

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
	
		setTimeout(30);
		setContentView(R.layout.main);
		setMenuName("JFCancelMenu");
		enableShortcut();
		setMenuTitle("其他","积分交易","积分消费撤销");
		addNewPage();
		addTransactionItem("积分消费撤销", "1.发卡行积分消费撤销", R.drawable.main_cancel_state);
		addTransactionItem("积分消费撤销", "2.联盟积分消费撤销", R.drawable.main_cancel_state);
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
            DefaultTransactionContext context){
		// Any other key value leaves the context untouched.
		if(pressedKey == 0){
			context.setValue("transType","发卡行积分消费撤销");
			// oldTransType names the purchase that this void reverses, which is the transType text
			// without the trailing 撤销.
			context.setValue("oldTransType","发卡行积分消费");
			context.setValue("switchFlag", "jfVoid");
		}else if(pressedKey == 1){
			context.setValue("transType","联盟积分消费撤销");
			context.setValue("oldTransType","联盟积分消费");
			context.setValue("switchFlag", "yljfVoid");
		}
	}
}
