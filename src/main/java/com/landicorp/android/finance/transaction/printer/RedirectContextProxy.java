package com.landicorp.android.finance.transaction.printer;

import android.content.Context;

import com.landicorp.android.eptapi.device.Printer;
import com.landicorp.android.finance.transaction.DataManager;
import com.landicorp.android.finance.transaction.database.DatabaseManager;
import com.landicorp.android.finance.transaction.xmlparser.logic.LogicContext;
import com.landicorp.android.finance.transaction.xmlparser.logic.LogicIterator;

/**
 * Hands the items inside append and complex-text another printer; everything else is the
 * wrapped context's.
 */
class RedirectContextProxy implements LogicContext {
	private LogicContext context;
	private Printer printer;

	RedirectContextProxy(LogicContext context, Printer printer) {
		this.context = context;
		this.printer = printer;
	}

	public LogicIterator getList(String name) {
		return context.getList(name);
	}

	public String getValue(String name) {
		return context.getValue(name);
	}

	public void setValue(String name, String value) {
		context.setValue(name, value);
	}

	public DataManager getDataManager() {
		return context.getDataManager();
	}

	public DatabaseManager getDBManager() {
		return context.getDBManager();
	}

	public Context getBaseContext() {
		return context.getBaseContext();
	}

	public Object getExtraParameter() {
		return printer;
	}
}
