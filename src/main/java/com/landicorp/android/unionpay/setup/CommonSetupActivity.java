/*
 * Hosts a two-pane setup screen: a grid of item images on the left and one settings view on the
 * right, with save and cancel buttons. A subclass supplies images with addImage, its right-hand
 * view with setLayRight and a click listener with setListener, then calls initView; the grid must
 * be built after addImage because it reads those lists. A grid click updates the highlighted image
 * when isPortDevice is false and passes the position to the listener. On destroy, items returned
 * by getItems are released through clearItems.
 */
package com.landicorp.android.unionpay.setup;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.landicorp.android.finance.app.BaseMenuActivity;
import com.landicorp.android.finance.app.FinanceApplication;
import com.landicorp.android.unionpay.MySwitchButton;
import com.landicorp.android.unionpay.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CommonSetupActivity extends BaseMenuActivity {
	private FinanceApplication mApplication;

	private LinearLayout layoutItems;
	private View settingView;

	private LinearLayout layoutLeft;
	private LinearLayout layoutRight;
	private TextView titleTv;
	
	private List<Integer> mNormal;
	private List<Integer> mHover;
	private List<Integer> mState;
	
	private ArrayList<HashMap<String, Object>> lstImageItem;
	private SimpleAdapter saImageItems;
	
	private SetupUIHandler handler;
	
	/**
	 * Null or empty lists are ignored; each switch item's bitmaps are recycled, every item is
	 * detached from its edit view and the list is emptied.
	 */
	public static void clearItems(List<SettingItem> items){
		if(items!=null&&items.size()>0){
			for(int i=0;i<items.size();i++){
				if(items.get(i) instanceof SwitchButtonItem){
					SwitchButtonItem switchButtonItem = (SwitchButtonItem)items.get(i);
					MySwitchButton msb = switchButtonItem.getEditView().getSwitchButton();
					if(msb!=null){
						msb.bitmapRecycle();
					}
				}
				items.get(i).setEditView(null);
			}
			items.clear();
		}
	}
	protected List<SettingItem> getItems(){
		return null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.common_setup);

		layoutLeft = (LinearLayout) findViewById(R.id.layout_left);
		layoutRight = (LinearLayout) findViewById(R.id.layout_right);
		layoutItems = (LinearLayout) findViewById(R.id.layout_items);
		titleTv = (TextView) findViewById(R.id.setup_title);

		mApplication = (FinanceApplication) getApplication();

		// Must run before setLayout and before any back press, since both use the handler it
		// obtains.
		initHandler();
		
		handler.setLayout(layoutLeft, layoutRight);
	
		mNormal = new ArrayList<Integer>();
		mHover = new ArrayList<Integer>();
		mState = new ArrayList<Integer>();

		Button save = (Button) findViewById(R.id.setup_save);
		save.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				checkValue();
			}
		});
		Button cancel = (Button) findViewById(R.id.setup_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cancel leaves the screen the same way as a timeout: finish with the back
				// transition, without calling savePara.
				onTimeout();
			}
		});
	}
	
	protected void setTitle(String title) {
		titleTv.setText(title);
	}

	protected void initView() {
		initGridView();
		initLayRight();
	}

	protected void initLayRight() {
		// Clears the pane first so repeated initView calls show a single settings view.
		layoutItems.removeAllViews();
		layoutItems.addView(settingView);
	}
	// 判断设备类型，初始化两种不同的界面
	protected void initGridView() {
		GridView gridview = (GridView) findViewById(R.id.gridview);
		lstImageItem = new ArrayList<HashMap<String, Object>>();

		// On port devices the grid shows one entry per mState image. Otherwise the first entry is
		// the hover image and the rest are normal, e.g. three items give hover 0, normal 1, normal
		// 2; an empty mHover list throws IndexOutOfBoundsException here.
		if(TerminalInfo.getInstance().isPortDevice()){
			for (int i = 0; i < mState.size(); i++) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("ItemImage", mState.get(i));
				lstImageItem.add(map);
			}
		}else{
			
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("ItemImage", mHover.get(0));
			lstImageItem.add(map);
			for (int i = 1; i < mNormal.size(); i++) {
				HashMap<String, Object> map1 = new HashMap<String, Object>();
				map1.put("ItemImage", mNormal.get(i));
				lstImageItem.add(map1);
			}
		}
		
		saImageItems = new SimpleAdapter(this, lstImageItem, R.layout.set_para_item,
				new String[] { "ItemImage" }, new int[] { R.id.item_image });
		gridview.setAdapter(saImageItems);

		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				updateLayLeft(position);
				// setListener must have been called before the first click, since the listener is
				// called directly.
				listener.clickItem(position);
			}
		});
	}
	
	protected void updateLayLeft(int position){
		if(!TerminalInfo.getInstance().isPortDevice()){
			// Rebuilds the same list object the adapter holds and then notifies it, so the grid
			// redraws without a new adapter; clicking position 2 of three gives normal 0, normal
			// 1, hover 2.
			lstImageItem.clear();
			for (int i = 0; i < mNormal.size(); i++) {//点击某一个后状态的变化 
				if (i != position) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("ItemImage", mNormal.get(i));
					lstImageItem.add(map);
				} else {
					HashMap<String, Object> map1 = new HashMap<String, Object>();

					map1.put("ItemImage", mHover.get(i));
					lstImageItem.add(map1);
				}
			}
			saImageItems.notifyDataSetChanged();// 数据改变
		}
	}
	
	public void addImage(Integer[] mNormal,Integer[] mHover,Integer[] mState){//增加图片
	
		this.mNormal.clear();
		this.mHover.clear();
		this.mState.clear();
		
		// Loops over the length of the normal array, so the hover and state arrays must be at
		// least as long; earlier contents are discarded first.
		for(int i=0;i<mNormal.length;i++){
			this.mNormal.add(mNormal[i]);
			this.mHover.add(mHover[i]);
			this.mState.add(mState[i]);
		}
	}
	
	public void setLayRight(View view){
		settingView = view;
	}
	
	public void setListener(ItemClickListener listener) {
		this.listener = listener;
	}
	
	public ItemClickListener getListener() {
		return listener;
	}
	
	private ItemClickListener listener;
	
	interface ItemClickListener{
		void clickItem(int position);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		if (KeyEvent.KEYCODE_ENTER == keyCode) {
			checkValue();
		} else if (KeyEvent.KEYCODE_BACK == keyCode || KeyEvent.KEYCODE_CLEAR == keyCode) {
			this.onBackPressed();
		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	protected void checkValue() {

	}

	public void savePara() {
		FinanceApplication mApplication = (FinanceApplication) getApplication();
		mApplication.syncApplicationParameters();
	}

	@Override
	public void onTimeout() {
		finish();
		overridePendingTransition("back");
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
	}
	@Override
	public void onBackPressed() {
		// From the right pane, back hides that pane; only with the left pane shown does it leave
		// the activity.
		if (handler.isLeftShown()) {
			// finish
			super.onBackPressed();
			overridePendingTransition("back");
		} else {
			handler.hideLayRight();
		}
	}

	@Override
	public void openSubMenu(Class<? extends BaseMenuActivity> menuClass) {
		super.openSubMenu(menuClass);
		overridePendingTransition("next");
	}

	@Override
	protected void onAfterFinish() {
		super.onAfterFinish();
		// 返回上一级
		overridePendingTransition("back");
	}
	
	protected SetupUIHandler getHandler() {
		return handler;
	}
	
	/**
	 * TerminalInfo picks the UI handler for this activity; getHandler returns this same instance.
	 */
	private void initHandler(){
		handler = TerminalInfo.getInstance().getUIHandler(this);
	}
	@Override
	protected void onDestroy() {
		// getItems returns null by default, in which case nothing is released.
		List<SettingItem> items = getItems();
		if(items!=null){
			clearItems(items);
		}
		super.onDestroy();
	}
}
