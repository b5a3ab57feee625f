/*
 * Builds the offline settlement menu: a 30-second idle timeout, the main layout, the menu name and
 * title, then one grid page holding two transaction items. Clicks on normal items are ignored, and
 * this class adds no transaction context values of its own.
 */
package com.landicorp.android.unionpay.menu;

import android.os.Bundle;

import com.landicorp.android.unionpay.R;
import com.landicorp.android.unionpay.base.CommonMenuActivity;

/**
 * @description 离线结算菜单
 */
public class OfflineMenuActivity extends CommonMenuActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTimeout(30);
        setContentView(R.layout.main);
        
        setMenuName("OfflineMenu");
        enableShortcut();
        
        setMenuTitle("离线");
        addNewPage();
        
        addTransactionItem("离线结算","1 离线结算", R.drawable.offline_settle_state);
        addTransactionItem("结算调整","2 离线调整",R.drawable.offline_adjust_state);
    }

    @Override
    protected void onNormalItemClick(String buttonName) {
    }
    
    public void addNewPage(){
        addGridView(R.id.menu_pager, R.layout.menu_page, R.id.menu, R.layout.menu_item,
                R.id.item_image, R.id.item_text);
    }
}
