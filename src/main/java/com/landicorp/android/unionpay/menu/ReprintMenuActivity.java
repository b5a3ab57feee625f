/*
 * Builds the reprint menu with five normal items on one page and a 60-second idle timeout.
 * onNormalItemClick matches the clicked label exactly and starts ReprintActivity with an
 * mReprintType extra from 0 to 4, in the same order as the items are listed. One Intent, created
 * in onCreate, is reused for every click, so onCreate must run before any click is handled.
 */
package com.landicorp.android.unionpay.menu;

import android.content.Intent;
import android.os.Bundle;

import com.landicorp.android.unionpay.R;
import com.landicorp.android.unionpay.ReprintActivity;
import com.landicorp.android.unionpay.base.CommonMenuActivity;

/**
 * @Description: 重打印菜单界面
 */
public class ReprintMenuActivity extends CommonMenuActivity{

	/**
	 * Created once in onCreate and reused. Each click overwrites both the target class and the
	 * mReprintType extra, so no value from an earlier click remains.
	 */
	private Intent intent;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		/*设置超时无动作自动关闭时间*/
		setTimeout(60);
		
		/*设置页面布局*/
		setContentView(R.layout.main);
		setMenuName("ReprintMenu");
	
        enableShortcut();
		
		/*设置标题*/
		setMenuTitle("打印");
		
		/* 意图对象 */
        intent = new Intent();
		
        /*添加打印菜单项*/
		addNewPage();
		addNormalItem("1.重打最后一笔", R.drawable.reprint_last_state);
        addNormalItem("2.重打任意一笔",R.drawable.reprint_certain_state);
        addNormalItem("3.打印交易明细",R.drawable.reprint_detail_state);
        addNormalItem("4.打印交易汇总", R.drawable.reprint_total_state);
        addNormalItem("5.重打印结算单", R.drawable.reprint_settle_state);
	}

	@Override
	protected void onNormalItemClick(String buttonName) {
		/*点击事件监听*/
		
		if(buttonName.equals("1.重打最后一笔")){
			intent.setClass(ReprintMenuActivity.this, ReprintActivity.class);
			intent.putExtra("mReprintType", 0);
			startActivity(intent);
			// Passing 0 for both animations turns off the transition. Only this first branch does
			// so; the others keep the default animation.
			overridePendingTransition(0, 0);
		}else if (buttonName.equals("2.重打任意一笔")) {
			intent.setClass(ReprintMenuActivity.this, ReprintActivity.class);
			intent.putExtra("mReprintType", 1);
			startActivity(intent);
		}else if (buttonName.equals("3.打印交易明细")) {
			intent.setClass(ReprintMenuActivity.this, ReprintActivity.class);
			intent.putExtra("mReprintType", 2);
			startActivity(intent);
		}else if (buttonName.equals("4.打印交易汇总")){
			intent.setClass(ReprintMenuActivity.this, ReprintActivity.class);
			intent.putExtra("mReprintType", 3);
			startActivity(intent);
		}else if (buttonName.equals("5.重打印结算单")){
			intent.setClass(ReprintMenuActivity.this, ReprintActivity.class);
			intent.putExtra("mReprintType", 4);
			startActivity(intent);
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
