/*
 * Builds the reserved-purchase menu: a 30 timeout, one grid page and two transaction items,
 * reserved purchase and its void. The transaction contexts are left unchanged.
 */
package com.landicorp.android.unionpay.menu;

import android.os.Bundle;

import com.landicorp.android.unionpay.R;
import com.landicorp.android.unionpay.base.CommonMenuActivity;

public class EdjhMenuActivity extends CommonMenuActivity{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimeout(30);
		setContentView(R.layout.main);
		setMenuName("EdjhMenu");
		enableShortcut();
		setMenuTitle("其他", "预约消费");

		addNewPage();
		addTransactionItem("预约消费", "1.预约消费", R.drawable.edjh_state);
		addTransactionItem("预约消费撤销", "2.预约消费撤销",
				R.drawable.main_cancel_state );
	}

	@Override
	protected void onNormalItemClick(String clickedItem) {}

	public void addNewPage() {
		addGridView(R.id.menu_pager, R.layout.menu_page, R.id.menu,
				R.layout.menu_item, R.id.item_image, R.id.item_text);
	}
	
	/**
	 * Overridden with an empty body, so page scrolls cause no action in this menu.
	 */
	@Override
	public void onPageScrolled(int page, float positionOffset,
			int positionOffsetPixels) {}
}
