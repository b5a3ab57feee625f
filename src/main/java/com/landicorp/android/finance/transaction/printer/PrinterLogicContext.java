package com.landicorp.android.finance.transaction.printer;

import android.content.Context;

import com.landicorp.android.finance.transaction.DataManager;
import com.landicorp.android.finance.transaction.TransactionContext;
import com.landicorp.android.finance.transaction.database.DatabaseManager;
import com.landicorp.android.finance.transaction.xmlparser.logic.LogicContext;
import com.landicorp.android.finance.transaction.xmlparser.logic.LogicIterator;

import java.util.HashMap;
import java.util.Map;

/**
 * The context a template prints in. "$name" reads a value set during this print first, then the
 * transaction data's value of that name. The printer itself is supplied by the template while it
 * prints, so getExtraParameter is null here.
 */
public class PrinterLogicContext implements LogicContext {
	private Context context;
	private TransactionContext data;
	private DatabaseManager db;
	private Map<String, String> values = new HashMap<String, String>();

	/**
	 * db may be null; the transaction data's database manager is used then.
	 */
	public PrinterLogicContext(Context act, TransactionContext data, DatabaseManager db) {
		this.context = act;
		this.data = data;
		this.db = db;
	}

	public LogicIterator getList(String name) {
		return null;
	}

	public String getValue(String name) {
		if (values.containsKey(name)) {
			return values.get(name);
		}
		return data.getValue(name);
	}

	public void setValue(String name, String value) {
		values.put(name, value);
	}

	public DataManager getDataManager() {
		return data;
	}

	public DatabaseManager getDBManager() {
		return db != null ? db : data.getDBManager();
	}

	public Context getBaseContext() {
		return context;
	}

	public Object getExtraParameter() {
		return null;
	}
}
