/*
 * Builds the points purchase submenu from the itemTexts array and, on a press, copies the matching
 * array entry into transType and sets a separate switchFlag for each entry.
 */
package com.landicorp.android.unionpay.menu;

import android.os.Bundle;

import com.landicorp.android.finance.transaction.DefaultTransactionContext;
import com.landicorp.android.unionpay.R;
import com.landicorp.android.unionpay.base.CommonMenuActivity;

/**
 * 积分消费菜单
 */
public class JFPurchaseMenuActivity extends CommonMenuActivity{
	
	/**
	 * Shared by the labels in onCreate and the transType in onTransactionContextCreate, so an
	 * entry's index links its label to the transType it sends. A new entry would get a label but
	 * no switchFlag, since only keys 0 and 1 are handled.
	 */
	private String[] itemTexts={"发卡行积分消费","联盟积分消费"};
	
	

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
	
		setTimeout(30);
		setContentView(R.layout.main);
		setMenuName("JFPurchaseMenu");
		enableShortcut();
		setMenuTitle("其他","积分交易","积分消费");
		addNewPage();
		
		for(int i=0;i<itemTexts.length;i++){
			// Labels are numbered from 1, so i = 0 gives "1.发卡行积分消费".
			addTransactionItem("积分消费", (i+1)+"."+itemTexts[i], R.drawable.main_purchase_state);
		}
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
		
		// Keeps the array index within the two entries.
		if((pressedKey )==0||(pressedKey)==1){
			context.setValue("transType",itemTexts[pressedKey]);
		}
		if(pressedKey==0){
			context.setValue("switchFlag", "jfSale");
		}
		if(pressedKey==1){
			context.setValue("switchFlag", "yljfSale");
		}
	}
}
