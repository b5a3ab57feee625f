/*
 * Builds the electronic cash menu: one grid page with six transaction items and a "3.圈存" item that
 * opens ECLoadMenuActivity. Two items get an adjusted transaction context: normal payment is set
 * up as a contact payment that supports electronic cash, and the refund is set to electronic cash
 * only. The "消费" item starts only when isSupport("ecSupport") allows it; otherwise a toast is
 * shown.
 */
package com.landicorp.android.unionpay.menu;

import android.os.Bundle;

import com.landicorp.android.finance.transaction.DefaultTransactionContext;
import com.landicorp.android.unionpay.R;
import com.landicorp.android.unionpay.base.CommonMenuActivity;
import com.landicorp.android.unionpay.util.ToastUtil;

public class ECashMenuActivity extends CommonMenuActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTimeout(30);
        setContentView(R.layout.main);
        setMenuName("ECashMenu");
        enableShortcut();
        setMenuTitle("其他", "电子现金");

        addNewPage();
        addTransactionItem("快速支付", "1.快速支付", R.drawable.qpboc_state);
        addTransactionItem("消费", "2.普通支付", R.drawable.ic_purchase_state);
        addMenuItem("3.圈存", R.drawable.load_state, ECLoadMenuActivity.class);
        addTransactionItem("电子现金余额查询", "4.余额查询",
                R.drawable.query_state);
        addTransactionItem("明细查询", "5.明细查询", R.drawable.mng_query_trans_state);
        addTransactionItem("退货", "6.脱机退货", R.drawable.ec_refund_state);
        addTransactionItem("圈存日志", "7.圈存日志", R.drawable.load_log_state);
    }

    @Override
    protected void onNormalItemClick(String clickedItem) {
    }

    /**
     * Only resId 1 and 5 change the context, and the superclass hook is not called.
     */
    @Override
    protected void onTransactionContextCreate(int resId, String transType, DefaultTransactionContext transContext) {
        if (resId ==  1) {// 普通支付
            transContext.setValue("supportEC", "true");
            transContext.setValue("title", "普通支付");
            // For "普通支付", supportEC "true", the title and primIM "接触" go with switchFlag
            // "ecSupport".
            transContext.setValue("switchFlag", "ecSupport");
            transContext.setValue("primIM", "接触");
        } else if(resId ==5) {
            // transType is replaced with "电子现金退货" so the refund runs as an electronic cash refund,
            // with switchFlag "ecRefund".
            transContext.setValue("transType", "电子现金退货");
            transContext.setValue("switchFlag", "ecRefund");
            // 指定电子现金
            transContext.setValue("onlySupportEC", "true");
        }
    }

    @Override
    protected boolean onTransactionItemClick(String buttonName) {
        // A false return stops "消费" from starting; every other button, and "消费" when ecSupport is
        // on, goes to the superclass.
        if (buttonName.equals("消费") && !isSupport("ecSupport")) {
            ToastUtil.toast("暂不支持该交易");
            return false;
        } else {
            return super.onTransactionItemClick(buttonName);
        }
    }

    /**
     * Overridden with an empty body, so page scrolls cause no action in this menu.
     */
    @Override
    public void onPageScrolled(int page, float positionOffset, int positionOffsetPixels) {
    }

    public void addNewPage() {
        addGridView(R.id.menu_pager, R.layout.menu_page, R.id.menu, R.layout.menu_item, R.id.item_image, R.id.item_text);
    }

}
