/*
 * Builds a settings panel where the user picks one of nine transaction categories from an icon
 * pager and then sees SwitchButtonItem rows for that category's transactions. The constructor
 * inflates a main layout and three menu pages, places nine clickable icons across them, and hands
 * the pages to a ViewPager through MenuPagerAdapter. Clicking an icon maps it back to its index
 * with where and calls the matching add method. That method first goes through upDateView to clear
 * the shared items list and the row containers and to highlight that icon, then fills items and
 * the left column. setApplication must run after construction, since it stores the application
 * object every row needs and loads the first category.
 */
package com.landicorp.android.unionpay.setup;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landicorp.android.finance.app.FinanceApplication;
import com.landicorp.android.unionpay.R;
import com.landicorp.android.unionpay.base.EditView;

import java.util.ArrayList;
import java.util.List;

public class SetSwitchLayout extends LinearLayout{
	/**
	 * Passed to every SwitchButtonItem; it stays null until setApplication is called, so rows
	 * built by a click before that receive null.
	 */
	private FinanceApplication mApplication;
	private TextView transTypeTv;
	/**
	 * Every add method puts all rows in layoutLeft and hides layoutRight, so the right column is
	 * only ever emptied or hidden, never filled.
	 */
	private LinearLayout layoutLeft;
	private LinearLayout layoutRight;

	private LayoutInflater inflater;
	private View mainView;
	private ViewPager viewPager;// 页卡内容
	/**
	 * Created when the field is initialized so addPage can fill it in the constructor before the
	 * pager is given it.
	 */
	private MenuPagerAdapter adapter = new MenuPagerAdapter();
	
	private View page1;
	private View page2;
	private View page3;
	/**
	 * Read once in the constructor; it decides icons per row (2 or 4) and whether page3 is added.
	 */
	private boolean isP990;
	
	/**
	 * Scratch reference reused for each icon while building; imageViews keeps the lasting
	 * references.
	 */
	private ImageView imageView;
	/**
	 * Five slots: the top and bottom rows of page1 and page2, plus the top row of page3; the
	 * bottom row of page3 is not used.
	 */
	private LinearLayout[] pageLayout;
	/**
	 * Indexed 0 to 8 in the same order as the two drawable arrays and the click switch, so an
	 * icon's index names its category.
	 */
	private ImageView[] imageViews;
	/**
	 * Shared list of the rows currently shown; each add method refills it after upDateView, and
	 * getItems hands out this same list.
	 */
	private List<SettingItem> items;
	private Button nextBtn;
	// * 1. 传统类（交易类型选择）
	// * 2. 电子现金类（交易类型选择）
	// * 3. 电子钱包类（交易类型选择）
	// * 4. 分期付款类（交易类型选择）
	// * 5. 积分类（交易类型选择）
	// * 6. 手机消费类（交易类型选择）
	// * 7. 预约类（交易类型选择）
	// * 8. 订购类（交易类型选择）
	// * 9. 其它类（交易类型选择）

	//1.9个未选中状态图片
	private Integer[] mResourceNormal = {
			R.drawable.set_trans_switch_traditional_normal,
			R.drawable.set_trans_switch_ec_normal, 
			R.drawable.set_trans_switch_ep_normal,
			R.drawable.set_trans_switch_fq_normal, 
			R.drawable.set_trans_switch_jf_normal,
			R.drawable.set_trans_switch_mobile_normal, 
			R.drawable.set_trans_switch_yuyue_normal,
			R.drawable.set_trans_switch_order_normal, 
			R.drawable.set_trans_switch_other_normal};

	//2.9个选中状态图片
	private Integer[] mResourceHover = {
			R.drawable.set_trans_switch_traditional_hover,
			R.drawable.set_trans_switch_ec_hover, 
			R.drawable.set_trans_switch_ep_hover,
			R.drawable.set_trans_switch_fq_hover, 
			R.drawable.set_trans_switch_jf_hover,
			R.drawable.set_trans_switch_mobile_hover, 
			R.drawable.set_trans_switch_yuyue_hover,
			R.drawable.set_trans_switch_order_hover, 
			R.drawable.set_trans_switch_other_hover};

	/**
	 * View lookups read from mainView or a page, not from this LinearLayout, and mainView is not
	 * added to this layout here; callers get it through getView.
	 */
	public SetSwitchLayout(Context context) {
		super(context);
		this.inflater = LayoutInflater.from(context);
		mainView = inflater.inflate(R.layout.set_trans_traditional, null);
		layoutLeft = (LinearLayout) mainView.findViewById(R.id.layout_switch_left);
		layoutRight = (LinearLayout) mainView.findViewById(R.id.layout_switch_right);
		transTypeTv = (TextView) mainView.findViewById(R.id.tv_trans_type);
		viewPager = (ViewPager) mainView.findViewById(R.id.menu_pager);
		
		//不同机型布局不一样
		isP990 = TerminalInfo.getInstance().isPortDevice();

        // Fixed sizes: five row slots and nine icons, matching the nine drawables in each resource
        // array.
        pageLayout = new LinearLayout[5];
        imageViews = new ImageView[9];
		
//------------------------------------1.第一页资源--------------------------------------------------------       
		page1 = inflater.inflate(R.layout.set_transtype_menu, null);
        // All three pages inflate the same menu layout, so each one brings its own top and bottom
        // row.
        pageLayout[0] = (LinearLayout) page1.findViewById(R.id.layout_menu_top);
        pageLayout[1] = (LinearLayout) page1.findViewById(R.id.layout_menu_bottom);
        
//------------------------------------2.第二页资源--------------------------------------------------------  	    
		page2 = inflater.inflate(R.layout.set_transtype_menu, null);
        pageLayout[2] = (LinearLayout) page2.findViewById(R.id.layout_menu_top);
        pageLayout[3] = (LinearLayout) page2.findViewById(R.id.layout_menu_bottom);
        
//------------------------------------3.第三页资源--------------------------------------------------------  
		page3 = inflater.inflate(R.layout.set_transtype_menu, null);
        // Only the top row of page3 is needed, since nine icons at two per row fill slots 0 to 4.
        pageLayout[4] = (LinearLayout) page3.findViewById(R.id.layout_menu_top); 

//------------------------------------4.各页图标--------------------------------------------------------  		
		for(int i = 0; i<mResourceNormal.length; i++){
			// Icon size comes from integer resources and is used as a pixel size, as are the
			// margins below; the values are read again on every pass.
			Resources res = getResources();
			int width = res.getInteger(R.integer.width_switch_type_image);
			int height = res.getInteger(R.integer.height_switch_type_image);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
			lp.setMargins(4, 3, 4, 3);
			// Later in this pass the icon goes into pageLayout[i / 2] on port devices or
			// pageLayout[i / 4] otherwise: icon 8 lands in slot 4 (page3 top) on a port device and
			// in slot 2 (page2 top) elsewhere, and icons 0 to 3 share slot 0 when there are four
			// per row.
			imageView = new ImageView(getContext());
			imageView.setLayoutParams(lp);
			imageViews[i] = imageView;
			// The first category starts highlighted to match the rows that setApplication loads.
			if(i == 0){
				imageViews[i].setBackgroundResource(mResourceHover[i]);
			}else{
				imageViews[i].setBackgroundResource(mResourceNormal[i]);
			}
			imageViews[i].setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Looks the clicked view up by reference; -1 matches no case below, so a click
					// on a view not in the array does nothing.
					int currentResource = where(imageViews, (ImageView) v);
					// Case numbers must stay in step with the drawable arrays and with the pos
					// that each add method passes to upDateView.
					switch(currentResource){
					case 0:
						addTraItems();
						break;
					case 1:
						addECItems();
						break;
					case 2:
						addEPItems();
						break;
					case 3:
						addInstallItems();
						break;
					case 4:
						addBondsItems();
						break;
					case 5:
						addMobileItems();
						break;
					case 6:
						addEdjhItems();
						break;
					case 7:
						addMotoItems();
						break;
					case 8:
						addOtherItems();
						break;
					}
				}
				
			});
			// 竖屏机型每行2个图标，否则每行4个
			pageLayout[i/(isP990?2 : 4)].addView(imageViews[i]);
		}
//------------------------------------5.添加页面--------------------------------------------------------  
		addPage(page1);
		// page3 is only added on port devices; with four icons per row its row would stay empty.
		addPage(page2);
		if(isP990){
			addPage(page3);
		}
		// Set once more after all pages are in, so the pager shows the final page count.
		viewPager.setAdapter(adapter);
		viewPager.setOnPageChangeListener(new GuidePageChangeListener());
		// The list exists only from here on, so the first rows come from setApplication, not from
		// construction.
		items = new ArrayList<SettingItem>();
	}

	/**
	 * Returns the live list, not a copy, so its contents change whenever another category is
	 * picked.
	 */
	public List<SettingItem> getItems() {
		return items;
	}
	/**
	 * Passes the shared list to CommonSetupActivity.clearItems and drops the left column's views;
	 * the right column is not touched here.
	 */
	public void clearItems() {
		CommonSetupActivity.clearItems(items);
		layoutLeft.removeAllViews();
	}
	public View getView() {
		return mainView;
	}
	/**
	 * Call after construction and before any icon click so that rows get the application; it also
	 * shows the first category.
	 */
	public void setApplication(FinanceApplication application) {
		mApplication = application;
		
		addTraItems();
	}
	
	/**
	 * Loads the first category again and, like setApplication, relies on items and mApplication
	 * already being set.
	 */
	protected void initView() {
		addTraItems();
	}
	// 添加其它选项
	private void addOtherItems() {
		// Index 8 highlights the last icon before its two rows are built.
		upDateView(8);
		transTypeTv.setText("\u5176\u4ed6\u7c7b\u4ea4\u6613");
		// Row counter for alternating colors: i++ % 2 yields 0, 1, 0, 1, so the rows alternate
		// between the first two entries of EditView.COLOR.
		int i = 0;
		items.add(new SwitchButtonItem(getContext(), mApplication, 
				"\u78c1\u6761\u5361\u73b0\u91d1\u5145\u503c",
				"magLoadCash",EditView.COLOR[i++%2]));
		items.add(new SwitchButtonItem(getContext(), mApplication, 
				"\u78c1\u6761\u5361\u8d26\u6237\u5145\u503c",
				"magLoadTrans",EditView.COLOR[i++%2]));
		// Adds every row in items to the left column; hiding layoutRight sits inside the loop, so
		// with an empty list the right column keeps its current visibility.
		for(int j = 0;j<items.size();j++){
			layoutLeft.addView(items.get(j).getEditView());
			layoutRight.setVisibility(View.GONE);
		}		
	}
	// * 8. 订购类								(motoSale)
	private void addMotoItems() {
		// Index 7; nine rows, so the counter ends at i = 8 and the last row takes the first color.
		upDateView(7);
		transTypeTv.setText("\u8ba2\u8d2d\u7c7b\u4ea4\u6613");
		int i = 0;
		items.add(new SwitchButtonItem(getContext(), mApplication, 
				"\u8ba2\u8d2d\u6d88\u8d39",
				"motoSale",EditView.COLOR[i++%2]));
		items.add(new SwitchButtonItem(getContext(), mApplication, 
				"\u8ba2\u8d2d\u6d88\u8d39\u64a4\u9500",
				"motoVoid",EditView.COLOR[i++%2]));
		items.add(new SwitchButtonItem(getContext(), mApplication, 
				"\u8ba2\u8d2d\u9000\u8d27",
				"motoRefund",EditView.COLOR[i++%2]));
		items.add(new SwitchButtonItem(getContext(), mApplication, 
				"\u8ba2\u8d2d\u9884\u6388\u6743",
				"motoPreAuth",EditView.COLOR[i++%2]));
		items.add(new SwitchButtonItem(getContext(), mApplication, 
				"\u8ba2\u8d2d\u9884\u6388\u6743\u64a4\u9500",
				"motoAuthVoid",EditView.COLOR[i++%2]));
		items.add(new SwitchButtonItem(getContext(), mApplication, 
				"\u8ba2\u8d2d\u9884\u6388\u6743\u5b8c\u6210\uff08\u8bf7\u6c42\uff09",
				"motoConfirm",EditView.COLOR[i++%2]));
		items.add(new SwitchButtonItem(getContext(), mApplication, 
				"\u8ba2\u8d2d\u9884\u6388\u6743\u5b8c\u6210\uff08\u901a\u77e5\uff09",
				"motoConfirmOff",EditView.COLOR[i++%2]));
		items.add(new SwitchButtonItem(getContext(), mApplication, 
				"\u8ba2\u8d2d\u9884\u6388\u6743\u5b8c\u6210\u64a4\u9500",
				"motoConfirmVoid",EditView.COLOR[i++%2]));
		items.add(new SwitchButtonItem(getContext(), mApplication, 
				"\u8ba2\u8d2d\u6301\u5361\u4eba\u8eab\u4efd\u9a8c\u8bc1",
				"motoCardholderVerify",EditView.COLOR[i++%2]));
		for(int j = 0;j<items.size();j++){
			layoutLeft.addView(items.get(j).getEditView());
			layoutRight.setVisibility(View.GONE);
		}	
	}

	// * 7. 预约类(预约缴费)					(edjh)
	private void addEdjhItems() {
		// Like the other add methods, this depends on upDateView having cleared items first; rows
		// left in the list would be added to the column again by the loop below.
		upDateView(6);
		transTypeTv.setText("\u9884\u7ea6\u7c7b\u4ea4\u6613");
		int i = 0;
		items.add(new SwitchButtonItem(getContext(), mApplication, 
				"\u9884\u7ea6\u6d88\u8d39",
				"edjh",EditView.COLOR[i++%2]));
		items.add(new SwitchButtonItem(getContext(), mApplication, 
				"\u9884\u7ea6\u6d88\u8d39\u64a4\u9500",
				"edjhVoid",EditView.COLOR[i++%2]));
		for(int j = 0;j<items.size();j++){
			layoutLeft.addView(items.get(j).getEditView());
			layoutRight.setVisibility(View.GONE);
		}	
	}
	//  * 6. 手机消费类							(mbSale)
	private void addMobileItems() {
		// Index 5; the ninth row, with i = 8, takes the first color.
		upDateView(5);
		transTypeTv.setText("\u624b\u673a\u6d88\u8d39\u7c7b\u4ea4\u6613");
		int i = 0;
		items.add(new SwitchButtonItem(getContext(), mApplication, 
				"\u624b\u673a\u6d88\u8d39",
				"mbSale",EditView.COLOR[i++%2]));
		items.add(new SwitchButtonItem(getContext(), mApplication, 
				"\u624b\u673a\u6d88\u8d39\u64a4\u9500",
				"mbVoid",EditView.COLOR[i++%2]));
		items.add(new SwitchButtonItem(getContext(), mApplication, 
				"\u624b\u673a\u82af\u7247\u9000\u8d27",
				"mbRefund",EditView.COLOR[i++%2]));
		items.add(new SwitchButtonItem(getContext(), mApplication, 
				"\u624b\u673a\u82af\u7247\u9884\u6388\u6743",
				"mbPreAuth",EditView.COLOR[i++%2]));
		items.add(new SwitchButtonItem(getContext(), mApplication, 
				"\u624b\u673a\u82af\u7247\u9884\u6388\u6743\u64a4\u9500",
				"mbAuthVoid",EditView.COLOR[i++%2]));
		items.add(new SwitchButtonItem(getContext(), mApplication, 
				"\u624b\u673a\u82af\u7247\u9884\u6388\u6743\u5b8c\u6210\uff08\u8bf7\u6c42\uff09",
				"mbConfirm",EditView.COLOR[i++%2]));
		items.add(new SwitchButtonItem(getContext(), mApplication, 
				"\u624b\u673a\u82af\u7247\u9884\u6388\u6743\u5b8c\u6210\uff08\u901a\u77e5\uff09",
				"mbConfirmOff",EditView.COLOR[i++%2]));
		items.add(new SwitchButtonItem(getContext(), mApplication, 
				"\u624b\u673a\u82af\u7247\u9884\u6388\u6743\u5b8c\u6210\u64a4\u9500",
				"mbConfirmVoid",EditView.COLOR[i++%2]));
		items.add(new SwitchButtonItem(getContext(), mApplication, 
				"\u624b\u673a\u82af\u7247\u4f59\u989d\u67e5\u8be2",
				"mbQuery", EditView.COLOR[i++%2]));
		for(int j = 0;j<items.size();j++){
			layoutLeft.addView(items.get(j).getEditView());
			layoutRight.setVisibility(View.GONE);
		}	
	}
	//  * 5. 积分类							(jf)
	private void addBondsItems() {
		// Index 4; six rows, so the last one, with i = 5, takes the second color.
		upDateView(4);
		transTypeTv.setText("\u79ef\u5206\u7c7b\u4ea4\u6613");
		int i = 0;
		items.add(new SwitchButtonItem(getContext(), mApplication, 
				"\u8054\u76df\u79ef\u5206\u6d88\u8d39",
				"yljfSale",EditView.COLOR[i++%2]));
		items.add(new SwitchButtonItem(getContext(), mApplication, 
				"\u53d1\u5361\u884c\u79ef\u5206\u6d88\u8d39",
				"jfSale",EditView.COLOR[i++%2]));
		items.add(new SwitchButtonItem(getContext(), mApplication, 
				"\u8054\u76df\u79ef\u5206\u6d88\u8d39\u64a4\u9500",
				"yljfVoid",EditView.COLOR[i++%2]));
		items.add(new SwitchButtonItem(getContext(), mApplication, 
				"\u53d1\u5361\u884c\u79ef\u5206\u6d88\u8d39\u64a4\u9500",
				"jfVoid",EditView.COLOR[i++%2]));
		items.add(new SwitchButtonItem(getContext(), mApplication, 
				"\u8054\u76df\u79ef\u5206\u67e5\u8be2",
				"yljfQuery",EditView.COLOR[i++%2]));
		items.add(new SwitchButtonItem(getContext(), mApplication, 
				"\u8054\u76df\u79ef\u5206\u9000\u8d27",
				"yljfRefund",EditView.COLOR[i++%2]));
		for(int j = 0;j<items.size();j++){
			layoutLeft.addView(items.get(j).getEditView());
			layoutRight.setVisibility(View.GONE);
		}	
	}
	
	// * 4. 分期付款类							(fq) 
	private void addInstallItems() {
		// Index 3; the third row, with i = 2, reuses the first color.
		upDateView(3);
		transTypeTv.setText("\u5206\u671f\u4ed8\u6b3e\u7c7b\u4ea4\u6613");
		int i = 0;
		items.add(new SwitchButtonItem(getContext(), mApplication, 
				"\u5206\u671f\u4ed8\u6b3e\u6d88\u8d39",
				"fqSale",EditView.COLOR[i++%2]));
		items.add(new SwitchButtonItem(getContext(), mApplication, 
				"\u5206\u671f\u4ed8\u6b3e\u6d88\u8d39\u64a4\u9500",
				"fqVoid",EditView.COLOR[i++%2]));
		items.add(new SwitchButtonItem(getContext(), mApplication, 
				"\u5206\u671f\u9000\u8d27",
				"fqRefund",EditView.COLOR[i++%2]));
		for(int j = 0;j<items.size();j++){
			layoutLeft.addView(items.get(j).getEditView());
			layoutRight.setVisibility(View.GONE);
		}	
	}
	
	// * 3. 电子钱包类							(ep)
	private void addEPItems() {
		// Index 2; four rows alternate first, second, first, second color.
		upDateView(2);
		transTypeTv.setText("\u7535\u5b50\u94b1\u5305\u7c7b\u4ea4\u6613");
		int i = 0;
		items.add(new SwitchButtonItem(getContext(), mApplication, 
				"\u7535\u5b50\u94b1\u5305\u6d88\u8d39",
				"epSale",EditView.COLOR[i++%2]));
		items.add(new SwitchButtonItem(getContext(), mApplication, 
				"\u7535\u5b50\u94b1\u5305\u6307\u5b9a\u8d26\u6237\u5708\u5b58",
				"epLoad", EditView.COLOR[i++%2]));
		items.add(new SwitchButtonItem(getContext(), mApplication, 
				"\u7535\u5b50\u94b1\u5305\u975e\u6307\u5b9a\u8d26\u6237\u5708\u5b58",
				"epLoadU",EditView.COLOR[i++%2]));
		items.add(new SwitchButtonItem(getContext(), mApplication, 
				"\u7535\u5b50\u94b1\u5305\u73b0\u91d1\u5145\u503c",
				"epLoadCash", EditView.COLOR[i++%2]));
		for(int j = 0;j<items.size();j++){
			layoutLeft.addView(items.get(j).getEditView());
			layoutRight.setVisibility(View.GONE);
		}	
	}

	// * 2. 电子现金类							(ec)
	private void addECItems() {
		// Index 1; the seventh row, with i = 6, takes the first color.
		upDateView(1);
		transTypeTv.setText("\u7535\u5b50\u73b0\u91d1\u7c7b\u4ea4\u6613");
		int i = 0;
		items.add(new SwitchButtonItem(getContext(), mApplication, 
				"\u63a5\u89e6\u5f0f\u7535\u5b50\u73b0\u91d1\u6d88\u8d39",
				"ecSupport",EditView.COLOR[i++%2]));
		items.add(new SwitchButtonItem(getContext(), mApplication, 
				"\u975e\u63a5\u5feb\u901f\u652f\u4ed8\u6d88\u8d39",
				"qpbocSale",EditView.COLOR[i++%2]));
		items.add(new SwitchButtonItem(getContext(), mApplication, 
				"\u7535\u5b50\u73b0\u91d1\u6307\u5b9a\u8d26\u6237\u5708\u5b58",
				"ecLoad",EditView.COLOR[i++%2]));
		items.add(new SwitchButtonItem(getContext(), mApplication, 
				"\u7535\u5b50\u73b0\u91d1\u975e\u6307\u5b9a\u8d26\u6237\u5708\u5b58",
				"ecLoadU", EditView.COLOR[i++%2]));
		
		items.add(new SwitchButtonItem(getContext(), mApplication, 
				"\u7535\u5b50\u73b0\u91d1\u73b0\u91d1\u5145\u503c",
				"ecLoadCash",EditView.COLOR[i++%2]));
		items.add(new SwitchButtonItem(getContext(), mApplication, 
				"\u7535\u5b50\u73b0\u91d1\u5145\u503c\u64a4\u9500",
				"ecLoadCashVoid",EditView.COLOR[i++%2]));
		items.add(new SwitchButtonItem(getContext(), mApplication, 
				"\u7535\u5b50\u73b0\u91d1\u8131\u673a\u9000\u8d27",
				"ecRefund",EditView.COLOR[i++%2]));
		
		for(int j = 0;j<items.size();j++){
			layoutLeft.addView(items.get(j).getEditView());
			layoutRight.setVisibility(View.GONE);
		}	
	}
	// * 1. 传统类								(sale)
	private void addTraItems() {
		// Index 0, the category that setApplication and initView load and that the constructor
		// highlights; thirteen rows, so the last one, with i = 12, takes the first color.
		upDateView(0);
		transTypeTv.setText("\u4f20\u7edf\u7c7b\u4ea4\u6613");
		int i = 0;
		items.add(new SwitchButtonItem(getContext(), mApplication, 
				"\u6d88\u8d39",
				"sale",EditView.COLOR[i++%2]));
		items.add(new SwitchButtonItem(getContext(), mApplication, 
				"\u6d88\u8d39\u64a4\u9500",
				"cancel", EditView.COLOR[i++%2]));
		items.add(new SwitchButtonItem(getContext(), mApplication, 
				"\u9000\u8d27",
				"refund",EditView.COLOR[i++%2]));
		items.add(new SwitchButtonItem(getContext(), mApplication, 
				"\u4f59\u989d\u67e5\u8be2",
				"query", EditView.COLOR[i++%2]));
		
		items.add(new SwitchButtonItem(getContext(), mApplication, 
				"\u9884\u6388\u6743",
				"preAuth",EditView.COLOR[i++%2]));
		items.add(new SwitchButtonItem(getContext(), mApplication, 
				"\u9884\u6388\u6743\u64a4\u9500",
				"authVoid", EditView.COLOR[i++%2]));
		items.add(new SwitchButtonItem(getContext(), mApplication, 
				"\u9884\u6388\u6743\u5b8c\u6210\uff08\u8bf7\u6c42\uff09",
				"confirm",EditView.COLOR[i++%2]));
		items.add(new SwitchButtonItem(getContext(), mApplication, 
				"\u9884\u6388\u6743\u5b8c\u6210\uff08\u901a\u77e5\uff09",
				"offConfirm", EditView.COLOR[i++%2]));
		
		items.add(new SwitchButtonItem(getContext(), mApplication, 
				"\u9884\u6388\u6743\u5b8c\u6210\u64a4\u9500",
				"confirmVoid",EditView.COLOR[i++%2]));
		items.add(new SwitchButtonItem(getContext(), mApplication, 
				"\u79bb\u7ebf\u7ed3\u7b97",
				"offlinePur", EditView.COLOR[i++%2]));
		items.add(new SwitchButtonItem(getContext(), mApplication, 
				"\u7ed3\u7b97\u8c03\u6574",
				"adjust",EditView.COLOR[i++%2]));
		items.add(new SwitchButtonItem(getContext(), mApplication, 
				"\u5c0f\u8d39",
				"fee", EditView.COLOR[i++%2]));
		items.add(new SwitchButtonItem(getContext(), mApplication, 
				"\u5c0f\u989d\u4ee3\u6388\u6743",
				"lowAmtAuth",EditView.COLOR[i++%2]));
		
		for(int j = 0;j<items.size();j++){
			layoutLeft.addView(items.get(j).getEditView());
			layoutRight.setVisibility(View.GONE);
		}
	}

	// 清空列表并高亮选中的类别图标
	private void upDateView(int pos){
		// Clears state before a category's rows are built; layoutLeft is emptied both inside
		// clearItems and on the next line.
		clearItems();
		layoutLeft.removeAllViews();
		layoutRight.removeAllViews();
		// Sets every icon to its normal image except pos, which gets the hover image, so exactly
		// one icon is highlighted for pos 0 to 8 and none for any other value.
		for (int i = 0; i < mResourceNormal.length; i++) {
			if(i != pos){
				imageViews[i].setBackgroundResource(mResourceNormal[i]);
			}else{
				imageViews[i].setBackgroundResource(mResourceHover[i]);
			}
		}
	}
	
	// 查找所在位置，未找到返回-1
	public int where(ImageView[] r, ImageView key) {
		// Compares by reference rather than equals, so only the exact ImageView instance matches,
		// and the first match wins.
		int idx = -1;
		for (int i = 0; i < r.length; i++) {
			if (r[i] == key) {
				idx = i;
				break;
			}
		}
		return idx;
	}
	/**
	 * Serves a list of prebuilt page views; pages are only ever appended to the list, never
	 * removed from it.
	 */
	class MenuPagerAdapter extends PagerAdapter {
		private ArrayList<View> pageViews;
		public MenuPagerAdapter() {
			super();
			pageViews = new ArrayList<View>();
		}
		@Override
		public int getCount() {
			return pageViews.size();
		}
		public void addView(View v) {
			pageViews.add(v);
		}
		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// Works because instantiateItem returns the page view itself as the key.
			return arg0 == arg1;
		}
		@Override
		public int getItemPosition(Object object) {
			// Defers to PagerAdapter, which treats every page as unchanged.
			return super.getItemPosition(object);
		}
		/**
		 * Detaches the page by position rather than through the passed object; both refer to the
		 * same view here.
		 */
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(pageViews.get(position));
		}
		/**
		 * Attaches the stored page for this position and returns it as the key; the page is
		 * reused, not rebuilt.
		 */
		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(pageViews.get(position));
			return pageViews.get(position);
		}
	}

	// 页面切换监听器
	class GuidePageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}
		/**
		 * Every page falls to the default branch, so a page change alters neither the category nor
		 * the icons.
		 */
		@Override
		public void onPageSelected(int arg0) {
			switch (viewPager.getCurrentItem()) {
			default:
				return;
			}
		}
	}

	/**
	 * Appends the page and sets the adapter again, so the pager picks up the new count without a
	 * notifyDataSetChanged call.
	 */
	private void addPage(View page){
		adapter.addView(page);
		viewPager.setAdapter(adapter);
	}
}
