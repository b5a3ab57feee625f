/*
 * Declares what a running logic item reads and writes: named values, lists, both managers, the
 * Android context and one extra parameter.
 */
package com.landicorp.android.finance.transaction.xmlparser.logic;

import android.content.Context;

import com.landicorp.android.finance.transaction.DataManager;
import com.landicorp.android.finance.transaction.database.DatabaseManager;

/**
 * What logic items (printer templates) read and write while they run.
 */
public interface LogicContext {
	public LogicIterator getList(String name);
	public String getValue(String name);
	public void setValue(String name, String value);
	public DataManager getDataManager();
	/**
	 * ForEachItem sends its foreach query here.
	 */
	public DatabaseManager getDBManager();
	public Context getBaseContext();
	public Object getExtraParameter();
}
