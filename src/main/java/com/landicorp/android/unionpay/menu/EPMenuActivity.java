/*
 * Builds the electronic wallet menu with four plain items on one grid page; none of them starts a
 * transaction.
 */
package com.landicorp.android.unionpay.menu;

import android.os.Bundle;

import com.landicorp.android.unionpay.R;
import com.landicorp.android.unionpay.base.CommonMenuActivity;
import com.landicorp.android.unionpay.util.ToastUtil;

public class EPMenuActivity extends CommonMenuActivity{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimeout(30);
		setContentView(R.layout.main);
		setMenuName("EPMenu");
		enableShortcut();
    	setMenuTitle("其他", "电子钱包");
    	
    	addNewPage();
    	addNormalItem("1.消费", R.drawable.main_purchase_state);
    	addNormalItem("2.圈存", R.drawable.load_state);
    	addNormalItem("3.余额查询", R.drawable.query_state);
    	addNormalItem("4.明细查询", R.drawable.mng_query_trans_state);
	}

	@Override
	protected void onNormalItemClick(String clickedItem) {
		ToastUtil.toast("暂不支持该交易");
	}
	
	public void addNewPage(){
		addGridView(R.id.menu_pager, R.layout.menu_page, R.id.menu, R.layout.menu_item, R.id.item_image, R.id.item_text);
	}

	
}
