/*
 * Builds the transaction query menu with four normal items on one page and a 30-second idle
 * timeout. onNormalItemClick maps each label to a screen. The detail, voucher-number and
 * card-number queries all open TransDetailActivity with a queryType extra naming the query, while
 * the totals query opens TransTotalActivity. A single Intent field, created in onCreate, is reused
 * for every click.
 */
package com.landicorp.android.unionpay.menu;

import android.content.Intent;
import android.os.Bundle;

import com.landicorp.android.unionpay.R;
import com.landicorp.android.unionpay.TransDetailActivity;
import com.landicorp.android.unionpay.TransTotalActivity;
import com.landicorp.android.unionpay.base.CommonMenuActivity;

/**
 * @Description: 交易查询界面Activity类
 */
public class TradeQueryMenuActivity extends CommonMenuActivity{

	private Intent intent;
	/**
	 * Holds the last query type chosen; it is set just before being put into the intent.
	 */
	private String queryType; // 交易查询类型

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/*设置超时无动作自动关闭时间*/
		setTimeout(30);

		/*设置页面布局*/
		setContentView(R.layout.main);
		setMenuName("tradeQueryMenu");

        enableShortcut();

		/*设置标题*/
		setMenuTitle("管理", "交易查询");

		/* 意图对象 */
        intent = new Intent();

		addNewPage();

		addNormalItem("1.查询交易明细", R.drawable.reprint_detail_state); // 查询交易明细
        addNormalItem("2.查询交易汇总", R.drawable.reprint_total_state); // 查询交易汇总
        addNormalItem("3.按凭证号查询", R.drawable.query_byvoucher_state); // 凭证查询
        addNormalItem("4.按卡号查询", R.drawable.query_bycardno_state); // 卡号查询
	}

	@Override
	protected void onNormalItemClick(String buttonName) {
		/*点击事件监听*/
		if (buttonName.equals("1.查询交易明细")) {
			queryType = "查询交易明细";
			intent.setClass(TradeQueryMenuActivity.this, TransDetailActivity.class);
			intent.putExtra("queryType", queryType);
			startActivity(intent);

			overridePendingTransition("next");
		} else if (buttonName.equals("3.按凭证号查询")) {
			queryType = "按凭证号查询";
			intent.setClass(TradeQueryMenuActivity.this, TransDetailActivity.class);
			intent.putExtra("queryType", queryType);
			startActivity(intent);
			overridePendingTransition("next");
		} else if (buttonName.equals("4.按卡号查询")) {
			queryType = "按卡号查询";
			intent.setClass(TradeQueryMenuActivity.this, TransDetailActivity.class);
			intent.putExtra("queryType", queryType);
			startActivity(intent);
			overridePendingTransition("next");
		}else if (buttonName.equals("2.查询交易汇总")) {
			// No queryType is put here. The shared intent still carries any queryType left by an
			// earlier detail query, since extras are never removed.
			intent.setClass(TradeQueryMenuActivity.this, TransTotalActivity.class);
			startActivity(intent);
			overridePendingTransition("next");
		}

	}

	/**
	 * Empty override, so page scroll events do nothing in this menu.
	 */
	@Override
    public void onPageScrolled(int pageNo, float arg1, int arg2){
	}

    public void addNewPage(){
        addGridView(R.id.menu_pager, R.layout.menu_page, R.id.menu, R.layout.menu_item,
                R.id.item_image, R.id.item_text);
    }
}
