/*
 * Builds the MOTO (订购) transaction menu. onCreate sets a 30-second idle timeout, the layout, the
 * menu name and the title, then creates one grid page through addNewPage and fills it with nine
 * transaction items in display order. onTransactionContextCreate lets this class add values to the
 * transaction context of chosen items by index. Clicks on normal items are ignored.
 */
package com.landicorp.android.unionpay.menu;

import android.os.Bundle;

import com.landicorp.android.finance.transaction.DefaultTransactionContext;
import com.landicorp.android.unionpay.R;
import com.landicorp.android.unionpay.base.CommonMenuActivity;

public class MotoMenuActivity extends CommonMenuActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTimeout(30);
        setContentView(R.layout.main);
        
        setMenuName("MotoMenu");
        enableShortcut();
        
        setMenuTitle("其他", "订购交易");
        addNewPage();
        
        // Each item takes a transaction name, the numbered label shown on screen and a drawable
        // state resource for its icon.
        addTransactionItem("订购消费", "1.订购消费", R.drawable.moto_state);
        addTransactionItem("订购消费撤销","2.订购消费撤销", R.drawable.mobile_cancel_state);
        addTransactionItem("退货", "3.订购退货",R.drawable.jf_refund_state);
        addTransactionItem("订购预授权","4.订购预授权", R.drawable.main_preauth_state);
        addTransactionItem("订购预授权撤销","5.订购预授权撤销", R.drawable.auth_void_state);
        addTransactionItem("订购预授权完成（请求）","6.订购预授权完成请求",R.drawable.auth_confirm_state);
        addTransactionItem("预授权完成（通知）","7.订购预授权完成通知",R.drawable.auth_confirm_off_state);
        addTransactionItem("订购预授权完成撤销","8.订购预授权完成撤销",R.drawable.main_cancel_state);
        addTransactionItem("订购持卡人身份验证","9.订购持卡人身份验证",R.drawable.card_holder_state);
    }

    @Override
    protected void onNormalItemClick(String buttonName) {
    }
    
    /**
     * Uses sub_menu_item as the cell layout, as the other-menu screen does, whereas the offline
     * and reprint menus use menu_item.
     */
    public void addNewPage(){
        addGridView(R.id.menu_pager, R.layout.menu_page, R.id.menu, R.layout.sub_menu_item,
                R.id.item_image, R.id.item_text);
    }
    @Override
    protected void onTransactionContextCreate(int index, String buttonName, DefaultTransactionContext mContext) {
        // Only indices 2 and 6 get extra values. Counted from zero in the order added above, these
        // are the 退货 and 预授权完成（通知） items, whose first argument lacks the 订购 wording. For them,
        // switchFlag, transType and the English name engName are set to MOTO values here. Any
        // other index leaves the context as it was.
        switch(index){
        case 2:mContext.setValue("switchFlag", "motoRefund");
                mContext.setValue("transType", "订购退货");
                mContext.setValue("engName", "MOTO REFUND");
                break;
        case 6:mContext.setValue("switchFlag", "motoConfirmOff");
                 mContext.setValue("transType", "订购预授权完成（通知）");
                 mContext.setValue("engName", "MOTO AUTH SETTLEMENT");
                 break;
        
        }
        
    }
}
