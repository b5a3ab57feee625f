/*
 * Runs a SQL view through the table logic: createTable and dropTable issue view statements, and
 * after setup init appends every column name of the view, including the leading count(0) column,
 * to fields.
 */
package com.landicorp.android.finance.transaction.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DatabaseView extends DatabaseTable {
	private String createViewSql;

	@Override
	public void init(SQLiteDatabase db) {
		super.init(db);

		// The count(0) aggregate returns one row even for an empty view, so the column names are
		// still read.
		Cursor cur = db.rawQuery("select count(0),* from " + getName(), null);
		if (cur.moveToNext()) {
			int fieldCount = cur.getColumnCount();
			for (int i = 0; i < fieldCount; i++) {
				addField(cur.getColumnName(i));
			}
		}
		cur.close();
	}

	@Override
	protected void createTable() {
		execSQL("create view " + getName() + " as " + createViewSql);
	}

	@Override
	protected void dropTable() {
		execSQL("drop view "+getName() );
	}

	void setCreateViewSql(String createViewSql) {
		this.createViewSql = createViewSql;
	}
}
