/*
 * Setting row that wraps an EditView built in "Button" mode with the given label and color and
 * keeps the label. It accepts any value, saves nothing, and leaves behavior to subclasses through
 * initView, which the constructor calls last.
 */
package com.landicorp.android.unionpay.setup;

import android.content.Context;

import com.landicorp.android.finance.app.FinanceApplication;
import com.landicorp.android.unionpay.base.EditView;

public class NormalButtonItem extends SettingItem
{

	private String label;

	private String parameter;

	private boolean switchState;

	public NormalButtonItem(Context context, FinanceApplication app, String label, String parameter, String color)
	{
		super();
		this.label = label;
		this.parameter = parameter;
		this.setApplication(app);
		EditView editView = new EditView(context, label, "Button", color);
		setEditView(editView);
		initView();
	}

	@Override
	public void initView()
	{
	}

	@Override
	public boolean checkValue()
	{
		return true;
	}

	@Override
	public void savePara()
	{

	}

	public String getLabel()
	{
		return label;
	}
}
