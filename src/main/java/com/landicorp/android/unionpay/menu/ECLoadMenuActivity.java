/*
 * Builds the electronic cash load menu: a 30 timeout, a three-level title, one grid page and four
 * transaction items for cash load, account loads and cash load void. The transaction contexts are
 * not changed here.
 */
package com.landicorp.android.unionpay.menu;

import android.os.Bundle;

import com.landicorp.android.unionpay.R;
import com.landicorp.android.unionpay.base.CommonMenuActivity;

public class ECLoadMenuActivity extends CommonMenuActivity{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimeout(30);
		setContentView(R.layout.main);
		setMenuName("ECLoadMenu");
		enableShortcut();
		setMenuTitle("其他", "电子现金", "圈存");

		addNewPage();
		addTransactionItem("电子现金现金充值", "1.现金充值 ",
				R.drawable.mag_load_state);
		addTransactionItem("电子现金指定账户圈存", "2.指定账户圈存",
				R.drawable.ec_load_state);
		addTransactionItem("电子现金非指定账户圈存", "3.非指定账户圈存",
				R.drawable.ec_load_u_state);
		addTransactionItem("电子现金现金充值撤销", "4.现金充值撤销", R.drawable.auth_void_state);
	}

	@Override
	protected void onNormalItemClick(String clickedItem) {}

	public void addNewPage() {
		addGridView(R.id.menu_pager, R.layout.menu_page, R.id.menu,
				R.layout.menu_item, R.id.item_image, R.id.item_text);
	}
}
