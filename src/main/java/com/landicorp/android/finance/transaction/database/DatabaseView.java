package com.landicorp.android.finance.transaction.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DatabaseView extends DatabaseTable {
	private String createViewSql;
	private SQLiteDatabase viewDb;

	@Override
	public void init(SQLiteDatabase db) {
		viewDb = db;
		super.init(db);

		// Column names are read from the view itself after super.init and appended to fields; the
		// leading count(0) column, which only makes the query return a row, is left out.
		Cursor cur = db.rawQuery("select count(0),* from " + getName(), null);
		if (cur.moveToNext()) {
			int fieldCount = cur.getColumnCount();
			for (int i = 1; i < fieldCount; i++) {
				addField(cur.getColumnName(i));
			}
		}
	}

	@Override
	protected void createTable() {
		// The base class looks only for tables, so a view made on an earlier start is kept here.
		Cursor cur = viewDb.rawQuery("select name from sqlite_master where type = 'view' and name = ?", new String[] { getName() });
		boolean exists = cur.moveToNext();
		cur.close();
		if (!exists) {
			execSQL("create view " + getName() + " as " + createViewSql);
		}
	}

	@Override
	protected void dropTable() {
		execSQL("drop view "+getName() );
	}

	void setCreateViewSql(String createViewSql) {
		this.createViewSql = createViewSql;
	}
}
