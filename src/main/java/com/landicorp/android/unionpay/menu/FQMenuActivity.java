/*
 * Builds the installment menu: a 30 timeout, one grid page and three transaction items for
 * installment purchase, its void and a refund. The refund context is marked as an installment
 * refund.
 */
package com.landicorp.android.unionpay.menu;

import android.os.Bundle;

import com.landicorp.android.finance.transaction.DefaultTransactionContext;
import com.landicorp.android.unionpay.R;
import com.landicorp.android.unionpay.base.CommonMenuActivity;

public class FQMenuActivity extends CommonMenuActivity{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimeout(30);
		setContentView(R.layout.main);
		setMenuName("FQMenu");
		enableShortcut();
		setMenuTitle("其他", "分期付款");

		addNewPage();
		addTransactionItem("分期付款消费", "1.分期付款消费", R.drawable.main_purchase_state);
		addTransactionItem("分期付款消费撤销", "2.分期付款消费撤销",
				R.drawable.main_cancel_state);
		addTransactionItem("退货", "3.分期退货", R.drawable.main_refund_state);
	}

	@Override
	protected void onNormalItemClick(String clickedItem) {}

	public void addNewPage(){
		addGridView(R.id.menu_pager, R.layout.menu_page, R.id.menu, R.layout.menu_item, R.id.item_image, R.id.item_text);
	}

	@Override
	protected void onTransactionContextCreate(int resId, String transType, DefaultTransactionContext transContext) {
		// For resId 2, switchFlag "fqRefund" and transType "分期退货" are set so the refund runs as an
		// installment refund.
		if(resId == 2) {
			transContext.setValue("switchFlag", "fqRefund");
			transContext.setValue("transType", "分期退货");
		}
		// The superclass hook runs after the values above are set, for every resId.
		super.onTransactionContextCreate(resId, transType, transContext);
	}
}
