package com.landicorp.android.finance.transaction.xmlparser.logic;

import android.content.Context;
import android.database.Cursor;

import com.landicorp.android.finance.transaction.DataManager;
import com.landicorp.android.finance.transaction.database.DatabaseManager;

import java.util.ArrayList;
import java.util.List;

/**
 * &lt;foreach sql="select ..."&gt;: runs its children once for each row of the query, in order;
 * there "$column" reads the row's column, and every other name the enclosing context.
 */
class ForEachItem implements LogicItemGroup {
	private String sql;
	private List<LogicItem> children = new ArrayList<LogicItem>();

	ForEachItem(String sql) {
		this.sql = sql;
	}

	public void addChild(LogicItem item) {
		children.add(item);
	}

	public void excute(final LogicContext context) throws Exception {
		Cursor cursor = context.getDBManager().query(sql);
		if (cursor == null) {
			return;
		}
		try {
			SqlIterator rows = new SqlIterator(cursor);
			LogicData row;
			while ((row = rows.next()) != null) {
				LogicContext rowContext = new RowContext(context, row);
				for (LogicItem item : children) {
					item.excute(rowContext);
				}
			}
		} finally {
			cursor.close();
		}
	}

	private static class RowContext implements LogicContext {
		private LogicContext context;
		private LogicData row;

		RowContext(LogicContext context, LogicData row) {
			this.context = context;
			this.row = row;
		}

		public LogicIterator getList(String name) {
			return context.getList(name);
		}

		public String getValue(String name) {
			String v = row.getValue(name);
			return v != null ? v : context.getValue(name);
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
			return context.getExtraParameter();
		}
	}
}
