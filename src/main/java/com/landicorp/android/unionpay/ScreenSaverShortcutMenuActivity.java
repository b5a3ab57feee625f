/*
 * Builds a one-page shortcut menu titled "快捷菜单" under the menu name "ECashMenu". It holds a sale
 * item that starts a transaction and a load item that opens ECLoadMenuActivity, and it times out
 * after 30 in the base class's units. When the sale item creates its transaction context, the
 * context gets the terminal's e-cash support flag, PBOC-first handling and contact as the primary
 * input method.
 */
package com.landicorp.android.unionpay;

import android.os.Bundle;

import com.landicorp.android.finance.transaction.DefaultTransactionContext;
import com.landicorp.android.unionpay.base.CommonMenuActivity;
import com.landicorp.android.unionpay.menu.ECLoadMenuActivity;

public class ScreenSaverShortcutMenuActivity extends CommonMenuActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTimeout(30);
        setContentView(R.layout.main);
        setMenuName("ECashMenu");
        enableShortcut();
        setMenuTitle("快捷菜单");
        // 新建一页
        addNewPage();

        // 消费
        addTransactionItem("消费", "1.消费", R.drawable.ic_purchase_state);

        // 圈存
        addMenuItem("2.圈存", R.drawable.load_state, ECLoadMenuActivity.class);
    }

    @Override
    protected void onNormalItemClick(String itemName) {
    }

    public void addNewPage() {
        // 向页面中添加GridView
        addGridView(R.id.menu_pager, R.layout.menu_page, R.id.menu,
                R.layout.menu_item, R.id.item_image, R.id.item_text);
    }

    @Override
    public void onPageScrolled(int pageNo, float pageOffset,
                               int pageOffsetPixels) {

    }

    @Override
    protected void onTransactionContextCreate(int position, String itemName,
                                              DefaultTransactionContext ctx) {
        // Position 0 is the sale item, the first one added; the load item opens an activity and
        // gets no context values here.
        if (position == 0) {
            // The result of isSupport is turned into its string form because context values are
            // strings.
            ctx.setValue("supportEC", isSupport("ecSupport") + "");
            ctx.setValue("supportPBOCFirst", "true");
            ctx.setValue("primIM", "接触");
        }
    }
}
