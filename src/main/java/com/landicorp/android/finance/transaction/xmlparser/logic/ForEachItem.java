package com.landicorp.android.finance.transaction.xmlparser.logic;

import android.database.Cursor;

import com.landicorp.android.finance.transaction.printer.CursorContextProxy;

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
			LogicContext rowContext = new CursorContextProxy(context, cursor);
			while (rows.next() != null) {
				for (LogicItem item : children) {
					item.excute(rowContext);
				}
			}
		} finally {
			cursor.close();
		}
	}
}
