/*
 * Row whose value is the selected position of a drop-down, stored as the index in string form. The
 * constructor calls initView at once, so a subclass must set its entries before calling
 * super.initView.
 */
package com.landicorp.android.unionpay.setup;

import android.content.Context;
import android.widget.Spinner;

import com.landicorp.android.finance.app.FinanceApplication;
import com.landicorp.android.unionpay.base.EditView;

public class SpinnerItem extends SettingItem
{
	private String label;
	private String parameter;
	private Spinner spinner;

	public SpinnerItem(Context context, FinanceApplication mApplication, String label, String parameter, String color)
	{
		this.label = label;
		this.parameter = parameter;
		setApplication(mApplication);
		EditView view = new EditView(context, label, "Spinner", color);
		setEditView(view);
		initView();
	}

	@Override
	public void initView()
	{
		spinner = getEditView().getSpinner();
		spinner.setSelection(Integer.parseInt(getApplication().getApplicationParameter(parameter)));
		spinner.setFocusable(false);
	}

	public void setSpinnerItems(String[] items)
	{
		getEditView().setSpinnerItems(items);
	}

	@Override
	public boolean checkValue()
	{
		return true;
	}

	@Override
	public void savePara()
	{
		getApplication().setApplicationParameter(parameter, String.valueOf(spinner.getSelectedItemPosition()));
	}

}
