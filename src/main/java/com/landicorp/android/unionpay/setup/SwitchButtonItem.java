/*
 * On/off settings row whose parameter is stored as the string "true" or "false". The constructor
 * runs initView, which loads the stored value into the switch and keeps a copy in switchState.
 * Toggling updates only that copy and calls the onButtonSwitch hook; nothing is written until
 * savePara.
 */
package com.landicorp.android.unionpay.setup;

import android.content.Context;

import com.landicorp.android.finance.app.FinanceApplication;
import com.landicorp.android.unionpay.MySwitchButton;
import com.landicorp.android.unionpay.base.EditView;

public class SwitchButtonItem extends SettingItem
{
	private String label;
	private String parameter;
	private boolean switchState;

	public SwitchButtonItem(Context context, FinanceApplication mApplication, String label, String parameter, String color)
	{
		this.label = label;
		this.parameter = parameter;
		setApplication(mApplication);
		EditView view = new EditView(context, label, "SwitchButton", color);
		setEditView(view);
		initView();
	}

	@Override
	public void initView()
	{
		MySwitchButton switchButton = getEditView().getSwitchButton();
		// A missing parameter is written as "true" right away, so the row defaults to on and the
		// equals call below never sees null.
		if (getParameterValue(parameter) == null) {
			setParameterValue(parameter, "true");
		}
		// Any stored value other than exactly "true" counts as off.
		switchState = ("true".equals(getParameterValue(parameter))) ? true : false;
		if (getParameterValue(parameter).equals("true")) {
			switchButton.setSwitchState(true);
		} else {
			switchButton.setSwitchState(false);
		}
		getEditView().setOnSwitchListener(new MySwitchButton.OnSwitchListener()
		{
			@Override
			public void onSwitched(boolean isSwitchOn)
			{
				switchState = isSwitchOn;
				onButtonSwitch(switchState);
			}
		});
	}

	@Override
	public boolean checkValue()
	{
		return true;
	}

	@Override
	public void savePara()
	{
		setParameterValue(parameter, switchState + "");
	}

	/**
	 * Hook for subclasses; it does nothing here.
	 */
	public void onButtonSwitch(boolean isSwitchOn)
	{
	}

	public boolean getSwitchButtonState()
	{
		return switchState;
	}

	public String getParameterValue(String pa)
	{
		return getApplication().getApplicationParameter(pa);
	}

	public void setParameterValue(String pa, String vl)
	{
		getApplication().setApplicationParameter(pa, vl);
	}

}
