/*
 * Hosts a six-tab settings screen for transaction options: the switch list, PIN prompts, card
 * reading, settlement, offline upload and other settings. Each tab builder first calls updateUI,
 * which clears the current items, records the tab index in mCurrentUI and empties the right-hand
 * layout. It then adds SettingItems bound to application parameter keys and inserts their views.
 * Tab 0 is different: its items and view come from a SetSwitchLayout, so checkValue re-reads that
 * layout's list when mCurrentUI is 0. Enter on any item runs checkValue, which validates all
 * current items in order and saves them only when every one passes.
 */
package com.landicorp.android.unionpay.setup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.landicorp.android.finance.app.FinanceApplication;
import com.landicorp.android.unionpay.R;
import com.landicorp.android.unionpay.base.EditView;
import com.landicorp.android.unionpay.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class SetSwitchActivity extends CommonSetupActivity{
	
	private LayoutInflater inflater;
	private View mainView;
	private LinearLayout layout;
	private LinearLayout layoutLeft;
	private List<SettingItem> items;
	private SetSwitchLayout switchLayout;
	private FinanceApplication mApplication;
	private SetupUIHandler handler;
	private View view;
	/**
	 * Holds the index of the tab whose items are shown, from 0 to 5, and is set by updateUI.
	 * checkValue uses it to tell the switch-layout tab apart from the others.
	 */
	private int mCurrentUI;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		inflater = LayoutInflater.from(this);
		mainView = inflater.inflate(R.layout.set_trans_manage, null);
		layout = (LinearLayout) mainView.findViewById(R.id.layout);
	
		items = new ArrayList<SettingItem>();
		mApplication = (FinanceApplication) getApplication();
		handler = getHandler();
		initView();
	}
	@Override
	protected void onResume() {
		ToastUtil.cancel();
		super.onResume();
	}
	
	@Override
	protected void initView() {

		setTitle("交易管理设置");
		// Builds tab 0 before the tab images and the click listener are registered, so the switch
		// list fills the layout when the screen opens.
		addSwitchItems();
		
		addImage(new Integer[] { R.drawable.set_trans_switch_normal, 
				R.drawable.set_trans_inputpin_normal,
				R.drawable.set_trans_inputcard_normal,
				R.drawable.set_trans_settle_normal,
				R.drawable.set_trans_offline_normal,
				R.drawable.set_trans_other_normal 
			},

				new Integer[] {R.drawable.set_trans_switch_hover, 
				R.drawable.set_trans_inputpin_hover,
				R.drawable.set_trans_inputcard_hover,
				R.drawable.set_trans_settle_hover,
				R.drawable.set_trans_offline_hover,
				R.drawable.set_trans_other_hover 
			},
			
				new Integer[] { R.drawable.set_trans_switch_state, 
				R.drawable.set_trans_inputpin_state,
				R.drawable.set_trans_inputcard_state,
				R.drawable.set_trans_settle_state,
				R.drawable.set_trans_offline_state,
				R.drawable.set_trans_other_state 
			});
		setLayRight(mainView);
		
		setListener(new ItemClickListener() {
			
			@Override
			public void clickItem(int postion) {
				// Each case rebuilds the right-hand layout from scratch. A position outside 0-5
				// leaves the current content in place but still shows the pane.
				switch (postion) {
				case 0:
					addSwitchItems();
					break;
				case 1:
					addInputPinItems();
					break;
				case 2:
					addInputCardItems();
					break;
				case 3:
					addSettleItems();
					break;
				case 4:
					addOfflineItems();
					break;
				case 5:
					addOtherItems();
					break;
				default:
					break;
				}
				handler.showLayRight();
			}
		});
		super.initView();
	}
	
	/**
	 * desc： 其他设置
	 */
	protected void addOtherItems() {
		updateUI(5);
		
		items.add(new SwitchButtonItem(this,mApplication,"是否输入主管密码","managerAuth",EditView.COLOR[0]));
		items.add(new SwitchButtonItem(this,mApplication,"是否允许手输卡号","handInput",EditView.COLOR[1]));
		items.add(new SpinnerItem(this,mApplication,"默认刷卡交易","defaultTrans",EditView.COLOR[0]) {
			
			/**
			 * 初始化
			 */
			@Override
			public void initView() {
				// The choices are supplied before super.initView() so that they exist when the
				// base initialisation runs.
				setSpinnerItems(new String[] { "消费", "预授权" });
				super.initView();
			}

		});
		items.add(new EditItem(this,mApplication,"退货限额：","maxRefundAmt",EditView.COLOR[1]) {
			public boolean checkValue(){
				String temp = this.getEditView().getInputEt().getText().toString();
				
				// Rejects only an empty field or the exact text "0"; anything else goes on to the
				// base check.
				if(temp.length() == 0 || "0".equals(temp)){
					setErrorInfo("最大退货金额输入有误");
					
					return false;
				}
				
				return super.checkValue();
			}
			
			public void savePara(){
				// Dots are removed before storing, so an entry of "100.00" is saved as "10000".
				// The text in the field itself is not changed.
				String temp = this.getEditView().getInputEt().getText().toString().replace(".", "");
				getApplication().setApplicationParameter("maxRefundAmt", temp);
			}
			
			public void initView(){
				setEditProperty(6, 9);
				
				super.initView();
			}

		});
		items.add(new SwitchButtonItem(this,mApplication,"磁道是否加密","encryptTrack",EditView.COLOR[0]));
		items.add(new SwitchButtonItem(this,mApplication,"预授权是否允许手输卡号","preAuthHandInput",EditView.COLOR[1]));
		
		// Binds Enter to a full validation and save of every item on the tab, and Cancel to
		// leaving the screen. It then adds each item's view in list order.
		for(int i = 0; i < items.size(); i++){
			final int a=i;
			items.get(a).setListener(new SettingItem.SettingItemListener() {
				
				@Override
				public void onKeyEnterPressed() {
					checkValue();
				}
				
				@Override
				public void onKeyCancelPressed() {
					onBackPressed();
				}
			});
			layout.addView(items.get(i).getEditView());
		}
	}
	
	/**
	 * desc：离线设置 
	 */
	protected void addOfflineItems() {
		updateUI(4);
		items.add(new SpinnerItem(this,mApplication,"离线上送方式","upOfflineFlag",EditView.COLOR[0]) {
			
			/**
			 * 初始化
			 */
			@Override
			public void initView() {
				setSpinnerItems(new String[] { "联机前", "结算前" });
				super.initView();
			}

		});
		// The label names the range 1-9, but the check here only refuses empty input and "0".
		items.add(new EditItem(this,mApplication,"离线上送重发次数（1-9）：","upOfflineCount",EditView.COLOR[1]) {
			public boolean checkValue(){
				String temp = this.getEditView().getInputEt().getText().toString();
				
				if(temp.length() == 0 || "0".equals(temp)){
					setErrorInfo("离线上送次数输入错误");
					
					return false;
				}
				
				return super.checkValue();
			}
			
			public void initView(){
				setEditProperty(2, 1);
				
				super.initView();
			}
			
		});
		
		items.add(new EditItem(this,mApplication,"自动上送累计笔数：","offAutoUploadNums",EditView.COLOR[0]) {
			public boolean checkValue(){
				String temp = this.getEditView().getInputEt().getText().toString();
				
				if(temp.length() == 0 || "0".equals(temp)){
					setErrorInfo("自动上送累计笔数输入错误");
					
					return false;
				}
				
				return super.checkValue();
			}
			
			public void initView(){
				setEditProperty(2, 3);
				
				super.initView();
			}

		});
		for(int i = 0; i < items.size(); i++){
			final int a=i;
			items.get(a).setListener(new SettingItem.SettingItemListener() {
				
				@Override
				public void onKeyEnterPressed() {
					checkValue();
				}
				
				@Override
				public void onKeyCancelPressed() {
					onBackPressed();
				}
			});
			layout.addView(items.get(i).getEditView());
		}
	}
	
	/**
	 * desc：结算设置
	 */
	protected void addSettleItems() {
		// This tab holds switch items only. None of them overrides checkValue here, so their
		// validation rests entirely on SwitchButtonItem.
		updateUI(3);
		items.add(new SwitchButtonItem(this,mApplication,"结算是否自动签退","autoLogout",EditView.COLOR[0]));
		items.add(new SwitchButtonItem(this,mApplication,"结算是否打印明细","promptPrintWater",EditView.COLOR[1]));
		items.add(new SwitchButtonItem(this,mApplication,"是否提示打印失败明细","promptPrintFailWater",EditView.COLOR[0]));
		for(int i = 0; i < items.size(); i++){
			final int a=i;
			items.get(a).setListener(new SettingItem.SettingItemListener() {
				
				@Override
				public void onKeyEnterPressed() {
					checkValue();
				}
				
				@Override
				public void onKeyCancelPressed() {
					onBackPressed();
				}
			});
			layout.addView(items.get(i).getEditView());
		}
	}
	
	/**
	 * desc：读卡管理
	 */
	protected void addInputCardItems() {
		updateUI(2);
		items.add(new SwitchButtonItem(this,mApplication,"消费撤销是否刷卡","cancelReadCardFlag",EditView.COLOR[0]));
		items.add(new SwitchButtonItem(this,mApplication,"预授权完成撤销是否刷卡","confirmVoidReadCardFlag",EditView.COLOR[1]));
		
		for(int i = 0; i < items.size(); i++){
			final int a=i;
			items.get(a).setListener(new SettingItem.SettingItemListener() {
				
				@Override
				public void onKeyEnterPressed() {
					checkValue();
				}
				
				@Override
				public void onKeyCancelPressed() {
					onBackPressed();
				}
			});
			layout.addView(items.get(i).getEditView());
		}
	}

	/**
	 * desc：输密设置
	 */
	protected void addInputPinItems() {
		updateUI(1);
		items.add(new SwitchButtonItem(this,mApplication,"消费撤销是否输密","cancelPin",EditView.COLOR[0]));
		items.add(new SwitchButtonItem(this,mApplication,"预授权撤销是否输密","authCancelPin",EditView.COLOR[1]));
		items.add(new SwitchButtonItem(this,mApplication,"预授权完成撤销是否输密","confirmCancelPin",EditView.COLOR[0]));
		items.add(new SwitchButtonItem(this,mApplication,"预授权完成（请求）是否输密","confirmPin",EditView.COLOR[1]));
		
		for(int i = 0; i < items.size(); i++){
			final int a=i;
			items.get(a).setListener(new SettingItem.SettingItemListener() {
				
				@Override
				public void onKeyEnterPressed() {
					checkValue();
				}
				
				@Override
				public void onKeyCancelPressed() {
					onBackPressed();
				}
			});
			layout.addView(items.get(i).getEditView());
		}
	}

	private void addSwitchItems() {
		updateUI(0);
		// A new SetSwitchLayout is built on every visit to tab 0. Instead of being filled here,
		// items is replaced by the layout's list, and the layout's single view is added.
		switchLayout = new SetSwitchLayout(this);
		switchLayout.setApplication(mApplication);
		view = switchLayout.getView();
		items = switchLayout.getItems();
		layout.addView(view);
	}
	
	private void updateUI(int pos){
		// Clears the previous tab's items before mCurrentUI and the views change, so each tab
		// starts from an empty layout.
		clearItems(items);
		mCurrentUI = pos;
		layout.removeAllViews();
	}
	
	@Override
	protected void checkValue() {
		if(handler.isRightShown()){
			switch (mCurrentUI) {
			case 0:
				// For tab 0 the list is fetched again from the switch layout so that the checks
				// cover its current items.
				items = switchLayout.getItems();
				break;
			default:
				break;
			}
			for (int i = 0; i < items.size(); i++) {
				// The first failing item's error is toasted and the loop stops, so one bad entry
				// blocks saving every item on the tab.
				if (!items.get(i).checkValue()) {
					ToastUtil.toast(items.get(i).getErrorInfo());
					return;
				}
			}
			savePara();
		}
	}
	@Override
	public void savePara() {
		// Each item writes its own parameter before the base save and the success toast.
		for (int i = 0; i < items.size(); i++) {
			items.get(i).savePara();
		}
		super.savePara();
		ToastUtil.toast("交易设置修改成功");
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onDestroy() {
		// switchLayout is assigned during onCreate through initView and addSwitchItems. Its items
		// are cleared here before the activity is torn down.
		switchLayout.clearItems();
		super.onDestroy();
	}
	
	@Override
	protected List<SettingItem> getItems() {
		return items;
	}
}
