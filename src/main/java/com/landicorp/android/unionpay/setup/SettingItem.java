/*
 * Base for one settings row. It keeps the row's EditView, its last validation message, the
 * application object used to read and write parameters, and a key listener. Subclasses build the
 * view in initView, validate in checkValue and persist in savePara, setting an error message when
 * a check fails.
 */
package com.landicorp.android.unionpay.setup;

import com.landicorp.android.finance.app.FinanceApplication;
import com.landicorp.android.unionpay.base.EditView;

public abstract class SettingItem
{
	private EditView view;
	private String error;
	private FinanceApplication mApplication;
	private SettingItemListener listener;

	public abstract void initView();

	public abstract boolean checkValue();

	public abstract void savePara();

	public void setErrorInfo(String info)
	{
		error = info;
	}

	public String getErrorInfo()
	{
		return error;
	}

	protected void setEditView(EditView view)
	{
		this.view = view;
	}

	public EditView getEditView()
	{
		return view;
	}

	public void setApplication(FinanceApplication application)
	{
		this.mApplication = application;
	}

	public FinanceApplication getApplication()
	{
		return mApplication;
	}

	interface SettingItemListener
	{
		void onKeyEnterPressed();

		void onKeyCancelPressed();
	}

	public void setListener(SettingItemListener listener)
	{
		this.listener = listener;
	}

	public SettingItemListener getItemListener()
	{
		return listener;
	}
}
