/*
 * Holds a named SQL string and the database handle given by init, and runs that SQL either as a
 * command through execSQL or as a query through rawQuery with bound arguments. Its setters and
 * init are package-private, so only code in this package configures it, and init must run before
 * exec or query.
 */
package com.landicorp.android.finance.transaction.database;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

/**<p>数据库Statement。</p>
 * */
public class DatabaseStatement implements Cloneable {
	private String name;
	private String sql;
	private SQLiteDatabase db;
	
	void setSql(String sql) {
		this.sql = sql;
	}
	
	void setName(String name) {
		this.name = name;
	}
	
	void init(SQLiteDatabase db) {
		this.db = db;
	}

	/**<p>执行数据库操作，数据库操作中应该是一个确定动作的SQL语句，查询等应使用query(String[]);</p>
	 * @param bindArgs 绑定变量值
	 * @see DatabaseStatement#query(String[])
	 * @throws SQLException
	 * */
	public void exec(Object[] bindArgs) throws SQLException {
		db.execSQL(sql, bindArgs);
	}
	
	/**<p>查询的结果将被存于Cursor中。</p>
	 * @param selectionArgs 绑定变量值
	 * @return 返回一个Cursor查询结果集
	 * @see Cursor
	 * */
	public Cursor query(String[] selectionArgs) {
		return db.rawQuery(sql, selectionArgs);
	}
	public String getName() {
		return name;
	}
	
	@Override
	public DatabaseStatement clone() throws CloneNotSupportedException {
		// Object.clone copies fields as they are, so the copy refers to the same SQL text and
		// database handle.
		return (DatabaseStatement) super.clone();
	}
}
