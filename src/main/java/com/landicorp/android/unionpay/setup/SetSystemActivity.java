/*
 * Builds a settings screen for system parameters as a vertical list of rows, each a SettingItem
 * bound to one stored parameter key, and puts their views into one layout. onCreate prepares the
 * layout, the list, the application object and the UI handler, then initView fills the list
 * through addItems and makes a click on any row bring in the right-hand panel. When Enter is
 * pressed in any row, checkValue validates every row in list order and stops at the first failure
 * with a toast. Only if all rows pass does savePara have each row write its value. Several rows
 * override validation or saving to check ranges, derive other parameters or write to a different
 * parameter store.
 */
package com.landicorp.android.unionpay.setup;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.landicorp.android.finance.app.FinanceApplication;
import com.landicorp.android.unionpay.R;
import com.landicorp.android.unionpay.base.EditView;
import com.landicorp.android.unionpay.util.PosStatusUtil;
import com.landicorp.android.unionpay.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class SetSystemActivity extends CommonSetupActivity
{
	/**
	 * Rows in display order; validation, saving and getItems all walk this same list in the same
	 * order.
	 */
	private List<SettingItem> items;
	private LinearLayout layout, layoutLeft;
	private FinanceApplication mApplication;
	private View mainView;
	private LayoutInflater inflater;
	private SetupUIHandler handler;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		inflater = LayoutInflater.from(this);
		mainView = inflater.inflate(R.layout.set_normal_layout, null);
		layout = (LinearLayout)mainView.findViewById(R.id.layout);
		items = new ArrayList<SettingItem>();
		mApplication = (FinanceApplication)getApplication();
		handler = getHandler();
		// Runs last because addItems needs layout, items and mApplication to be set already.
		initView();
	}

	@Override
	protected void onResume()
	{
		// Dismisses any toast still pending from ToastUtil before the screen resumes.
		ToastUtil.cancel();
		super.onResume();
	}

	@Override
	protected void initView()
	{
		setTitle("系统参数设置");
		addItems();
		addImage(new Integer[] { R.drawable.set_system_para_normal }, new Integer[] { R.drawable.set_system_para_hover }, new Integer[] { R.drawable.set_system_para_state });
		setLayRight(mainView);
		// A click on any row only shows the right-hand panel; the position is not used.
		setListener(new ItemClickListener()
		{
			@Override
			public void clickItem(int postion)
			{
				handler.showLayRight();
			}
		});
		super.initView();
	}

	private void addItems()
	{
		// items alternate between the first two colours
		int i = 0;
		items.add(new EditItem(this, mApplication, "流水号：", "traceNo", EditView.COLOR[i++ % 2])
		{
			@Override
			public boolean checkValue()
			{
				boolean res = false;
				if (getEditView().getInputEt().getText().length() != 6) {
					setErrorInfo("请输入6位流水号");
				} else {
					String oldTraceNo = mApplication.getApplicationParameter("traceNo");
					String newTraceNo = getEditView().getInputEt().getText().toString();
					if (PosStatusUtil.getTransRecordNum(mApplication) > 0 && !oldTraceNo.equals(newTraceNo)) {
						setErrorInfo("未结算，流水号修改失败");
						getEditView().getInputEt().setText(oldTraceNo);
					} else {
						res = super.checkValue();
					}
				}
				return res;
			}

			@Override
			public void initView()
			{
				// Numeric keyboard with at most 6 characters, matching the length check above.
				setEditProperty(InputType.TYPE_CLASS_NUMBER, 6);
				super.initView();
			}
		});
		items.add(new EditItem(this, mApplication, "批次号：", "batchNo", EditView.COLOR[i++ % 2])
		{
			@Override
			public boolean checkValue()
			{
				boolean res = true;
				if (getEditView().getInputEt().getText().length() != 6) {
					res = false;
					setErrorInfo("请输入6位批次号");
				} else {
					res = super.checkValue();
				}
				return res;
			}

			@Override
			public void initView()
			{
				setEditProperty(InputType.TYPE_CLASS_NUMBER, 6);
				super.initView();
			}
		});

		items.add(new SwitchButtonItem(this, mApplication, "是否打印中文收单行", "acqNameFlag", EditView.COLOR[i++ % 2]));
		items.add(new SwitchButtonItem(this, mApplication, "是否打印中文发卡行", "issuerNameFlag", EditView.COLOR[i++ % 2]));
		items.add(new SpinnerItem(this, mApplication, "套打签购单样式", "printMode", EditView.COLOR[i++ % 2])
		{
			@Override
			public void initView()
			{
				setSpinnerItems(new String[] { "新签购单", "旧签购单", "空白签购单" });
				super.initView();
			}
		});
		items.add(new EditItem(this, mApplication, "热敏打印联数：", "printNum", EditView.COLOR[i++ % 2])
		{
			@Override
			public boolean checkValue()
			{
				String num = getEditView().getInputEt().getText().toString();
				boolean res = true;
				if (!(num.length() == 1 && Integer.parseInt(num) <= 3 && Integer.parseInt(num) != 0)) {
					res = false;
					setErrorInfo("请正确输入打印联数");
				} else {
					res = super.checkValue();
				}
				return res;
			}

			@Override
			public void initView()
			{
				setEditProperty(InputType.TYPE_CLASS_NUMBER, 1);
				super.initView();
			}

			@Override
			public void savePara()
			{
				int type = Integer.parseInt(getEditView().getInputEt().getText().toString());
				switch (type) {
					case 1:
						mApplication.setApplicationParameter("sheets", "商户存根");
						break;
					case 2:
						mApplication.setApplicationParameter("sheets", "商户存根|顾客存根");
						break;
					case 3:
						mApplication.setApplicationParameter("sheets", "商户存根|银行存根|顾客存根");
						break;
				}
				super.savePara();
			}
		});
		items.add(new SwitchButtonItem(this, mApplication, "签购单是否打印英文", "printEnglish", EditView.COLOR[i++ % 2]));
		items.add(new EditItem(this, mApplication, "冲正重发次数(1-3次)：", "reversalMaxTimes", EditView.COLOR[i++ % 2])
		{
			@Override
			public boolean checkValue()
			{
				boolean res = true;
				String num = getEditView().getInputEt().getText().toString();
				// The empty check comes before parseInt so it never throws on blank input. Only 1,
				// 2 or 3 pass.
				if (num.length() == 0 || Integer.parseInt(num) == 0 || Integer.parseInt(num) > 3) {
					res = false;
					setErrorInfo("请正确输入冲正重发次数");
				} else {
					res = super.checkValue();
				}
				return res;
			}

			@Override
			public void initView()
			{
				setEditProperty(InputType.TYPE_CLASS_NUMBER, 1);
				super.initView();
			}
		});
		items.add(new EditItem(this, mApplication, "最大交易笔数：", "maxTransNum", EditView.COLOR[i++ % 2])
		{

			@Override
			public boolean checkValue()
			{
				String num = getEditView().getInputEt().getText().toString();
				boolean res = true;
				if (num.length() == 0 || Integer.parseInt(num) == 0) {
					res = false;
					setErrorInfo("请正确输入最大交易笔数");
				} else {
					res = super.checkValue();
				}
				return res;
			}

			@Override
			public void initView()
			{
				setEditProperty(InputType.TYPE_CLASS_NUMBER, 3);
				super.initView();
			}
		});
		items.add(new SpinnerItem(this, mApplication, "内外置密码键盘", "pinpad.type", EditView.COLOR[i++ % 2])
		{
			@Override
			public void initView()
			{
				setSpinnerItems(new String[] { "内置密码键盘", "外置密码键盘" });
				Spinner spinner = getEditView().getSpinner();
				spinner.setSelection(mApplication.getApplicationParameter("pinpad.type").equals("IPP") ? 0 : 1);
				spinner.setFocusable(false);
			}

			@Override
			public void savePara()
			{
				String type;
				if (getEditView().getSpinner().getSelectedItemPosition() == 0) {
					type = "IPP";
				} else {
					type = "COM_EPP";
				}
				mApplication.setApplicationParameter("pinpad.type", type);
				if (type.equals("IPP")) {
					mApplication.setKapId(2);
				} else {
					mApplication.setKapId(0);
				}
				mApplication.setCurrentPinpad(type);
			}
		});
		items.add(new EditItem(this, mApplication, "小费比例：", "feeRate", EditView.COLOR[i++ % 2])
		{
			@Override
			public boolean checkValue()
			{
				String num = getEditView().getInputEt().getText().toString();
				boolean res = true;
				if (num.length() == 0) {
					res = false;
					setErrorInfo("请正确输入小费比例");
				} else {
					res = super.checkValue();
				}
				return res;
			}

			@Override
			public void initView()
			{
				setEditProperty(InputType.TYPE_CLASS_NUMBER, 2);
				super.initView();
			}
		});
		items.add(new SwitchButtonItem(this, mApplication, "撤销/退货类交易金额是否打印负号", "printVoidMinus", EditView.COLOR[i++ % 2]));

		items.add(new EditItem(this, mApplication, "签到重发次数：", "nLoginNums", EditView.COLOR[i++ % 2])
		{
			@Override
			public boolean checkValue()
			{
				String num = getEditView().getInputEt().getText().toString();
				boolean res = true;
				if (num.length() == 0) {
					res = false;
					setErrorInfo("请正确输入签到重发次数");
				} else {
					res = super.checkValue();
				}
				return res;
			}

			@Override
			public void initView()
			{
				setEditProperty(InputType.TYPE_CLASS_NUMBER, 1);
				super.initView();
			}
		});
		items.add(new CommEditItem(this, mApplication, "拨号重试次数：", "modem.recallTimes", EditView.COLOR[i++ % 2])
		{

			@Override
			public boolean checkValue()
			{
				String num = getEditView().getInputEt().getText().toString();
				boolean res = true;
				if (num.length() == 0) {
					res = false;
					setErrorInfo("请正确输入拨号重试次数");
				} else {
					res = super.checkValue();
				}
				return res;
			}

			@Override
			public void savePara()
			{
				mApplication.setCommunicationParameter("modem.recallTimes", getEditView().getInputEt().getText().toString());
			}

			@Override
			public void initView()
			{
				setEditProperty(InputType.TYPE_CLASS_NUMBER, 1);
				super.initView();
			}
		});

		// Enter in any row runs the screen-wide validation below, not just that row's own check,
		// and Cancel leaves the screen. Each view is added in list order.
		for (int j = 0; j < items.size(); j++) {
			items.get(j).setListener(new SettingItem.SettingItemListener()
			{
				@Override
				public void onKeyEnterPressed()
				{
					checkValue();
				}

				@Override
				public void onKeyCancelPressed()
				{
					onBackPressed();
				}
			});
			layout.addView(items.get(j).getEditView());
		}
	}

	@Override
	protected void checkValue()
	{
		if (handler.isRightShown()) {
			for (int i = 0; i < items.size(); i++) {
				if (!items.get(i).checkValue()) {
					ToastUtil.toast(items.get(i).getErrorInfo());
					return;
				}
			}
			savePara();
		}
	}

	@Override
	public void savePara()
	{
		for (int i = 0; i < items.size(); i++) {
			items.get(i).savePara();
		}
		super.savePara();
		ToastUtil.toast("系统参数修改成功");
	}

	@Override
	protected List<SettingItem> getItems()
	{
		return items;
	}

}
