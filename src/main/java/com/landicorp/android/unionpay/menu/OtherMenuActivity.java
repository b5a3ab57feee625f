/*
 * Builds the 其他 menu as a single grid page of nine entries. Eight entries open sub-menu activities
 * through addMenuItem, and one, the balance query, is a transaction item.
 * onTransactionContextCreate adds the query settings for that single transaction item, and clicks
 * on normal items are ignored.
 */
package com.landicorp.android.unionpay.menu;

import android.os.Bundle;

import com.landicorp.android.finance.transaction.DefaultTransactionContext;
import com.landicorp.android.unionpay.R;
import com.landicorp.android.unionpay.base.CommonMenuActivity;

public class OtherMenuActivity extends CommonMenuActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTimeout(30);
        setContentView(R.layout.main);
        
        setMenuName("OtherMenu");
        enableShortcut();
        
        setMenuTitle("其他");
        addNewPage();
        
        
        // addMenuItem takes a label, an icon state drawable and the activity class opened for that
        // entry, so each numbered entry leads to its own sub-menu screen.
        addMenuItem("1.电子现金",R.drawable.ec_state,ECashMenuActivity.class);
        addMenuItem("2.电子钱包", R.drawable.ep_state, EPMenuActivity.class);
        addMenuItem("3.分期付款", R.drawable.fq_state, FQMenuActivity.class);
        addTransactionItem("余额查询", "4.余额查询", R.drawable.query_state);
        addMenuItem("5.积分交易", R.drawable.jf_state, JFMenuActivity.class);
        addMenuItem("6.手机芯片", R.drawable.mobile_state, MobileMenuActivity.class);
        addMenuItem("7.预约消费", R.drawable.edjh_state, EdjhMenuActivity.class);
        addMenuItem("8.订购交易", R.drawable.moto_state, MotoMenuActivity.class);
        addMenuItem("9.磁条卡充值", R.drawable.magcard_state, MagCardRechargeMenuActivity.class);
    }

    @Override
    protected void onNormalItemClick(String buttonName) {

    }

    
    public void addNewPage(){
        addGridView(R.id.menu_pager, R.layout.menu_page, R.id.menu, R.layout.sub_menu_item,
                R.id.item_image, R.id.item_text);
    }

	@Override
	protected void onTransactionContextCreate(int index, String buttonName,
			DefaultTransactionContext mContext) {
		// Index 3 lines up with 余额查询, the fourth entry, when all entries added above are counted
		// from zero. switchFlag "query" together with qPBOCType CHECK_BALANCE marks the context as
		// a balance check. Any other index adds nothing.
		switch(index){
		case 3:mContext.setValue("switchFlag", "query");
			  mContext.setValue("qPBOCType", "CHECK_BALANCE");
			  break;
		}
		
	}

}
