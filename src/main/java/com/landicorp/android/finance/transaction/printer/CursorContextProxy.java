/*
 * Lets printer items read the cursor's current row by column name, and passes lists, writes and
 * managers to the wrapped context. It never moves the cursor, so the caller positions the row
 * first.
 */
package com.landicorp.android.finance.transaction.printer;

import android.content.Context;
import android.database.Cursor;

import com.landicorp.android.finance.transaction.DataManager;
import com.landicorp.android.finance.transaction.database.DatabaseManager;
import com.landicorp.android.finance.transaction.xmlparser.logic.LogicContext;
import com.landicorp.android.finance.transaction.xmlparser.logic.LogicIterator;

/**
 * "$name" reads the column of that name in the cursor's current row; a name that is no column,
 * and everything else, goes to the wrapped context.
 */
public class CursorContextProxy implements LogicContext {
	private LogicContext context;
	private Cursor cursor;

	public CursorContextProxy(LogicContext context, Cursor cursor) {
		this.context = context;
		this.cursor = cursor;
	}

	public LogicIterator getList(String name) {
		return context.getList(name);
	}

	public String getValue(String name) {
		int index = cursor.getColumnIndex(name);
		// getColumnIndex returns -1 when no column has the name; only then is the wrapped context
		// asked, so a column shadows a context value of the same name.
		return index == -1 ? context.getValue(name) : cursor.getString(index);
	}

	/**
	 * Writes never touch the cursor row.
	 */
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
		return context.getExtraParameter();
	}
}
