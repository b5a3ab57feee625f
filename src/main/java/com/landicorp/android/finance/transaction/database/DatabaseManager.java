/*
 * Owns one SQLite database handle together with the tables and named statements configured for it,
 * each kept in a map by name that is created on the first add. The loader sets the file name and
 * default table, adds tables and statements, then calls init, which opens or creates the database
 * and hands the handle to each table and statement. query, startDBTransaction, close and the
 * handle that getInnerDB returns all depend on init having run first. Statements are handed out as
 * clones of the registered templates.
 */
package com.landicorp.android.finance.transaction.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.util.HashMap;
import java.util.Map;

/**<p>数据库管理器，<strong>每个数据库管理器管理一个数据库文件。</strong>可根据具体的配置文件来创建数据库管理器，如创建多个数据库，<strong>建议为每个数据库创建一个数据库配置文件。</strong>DatabaseManager提供了基本的一些操作方法，表格级的操作则主要由DatabaseTable提供。</p>
 * @see DatabaseLoader
 * */
public class DatabaseManager {
	private String dbFileName;
	private String defaultTableName;
	
	/**
	 * Null until the first table is added; adding a later table with the same name replaces the
	 * earlier one.
	 */
	private Map<String, DatabaseTable> tables;
	private Map<String, DatabaseStatement> statements;
	
	private SQLiteDatabase db;
	
	/**<p>数据库事务。当多个操作需要保证其原子性时，可将其放入DBTransaction中，在其返回true时事务提交，否则事务回滚。</p>*/
	public interface DBTransaction {
		/**
		 * Return true to commit the work done inside the callback; false rolls it back.
		 */
		boolean excute();
	}

	/**初始化，打开数据库并初始化所有表格和statement。*/
	public void init(Context context) {
		
		// MODE_PRIVATE keeps the database file private to the app, and this one handle is shared
		// by every table and statement initialised below.
		db = context.openOrCreateDatabase(dbFileName,  Context.MODE_PRIVATE, null);
		
		if (tables != null) {
			for (Map.Entry<String, DatabaseTable> mapEntry : tables.entrySet()) {
				mapEntry.getValue().init(db);
			}
		}
		if (statements != null) {
			for (Map.Entry<String, DatabaseStatement> statement : statements.entrySet()) {
				statement.getValue().init(db);
			}
		}
	}
	
	void addTable(DatabaseTable table) {
		if (tables == null)
			tables = new HashMap<String, DatabaseTable>();
		tables.put(table.getName(), table);
	} 
	
	/**获取一个数据库表格的引用，当表名不存在时，将返回null。
	 * 每个表格有唯一的名字，当表格在配置文件中配置时，为其指定一个唯一的名字。
	 * @param name 表名
	 * @return 返回DatabaseTable对象，这是获取一个表格或者说一个数据库操作对象的方法。
	 * @see DatabaseTable
	 * */
	public DatabaseTable getTable(String name) {
		if (tables == null)
			return null;
		return tables.get(name);
	}
	
	/**获取数据库配置文件中指定的默认操作表格。
	 * 如果数据库配置文件中没有指定默认表格且数据库中只包含了一个表格，将返回这个唯一的表格。
	 * @return 返回DatabaseTable对象
	 * */
	public DatabaseTable getDefaultTable() {
		// With no configured default and exactly one table, that table is returned; for example, a
		// config with only a trade table and no defaultTable yields trade. Otherwise the default
		// name is looked up, and a name not in the map yields null.
		if (defaultTableName == null && tables.size() == 1) {
				for (Map.Entry<String, DatabaseTable> mapEntry : tables.entrySet()) {
					return mapEntry.getValue();
				}
		}
		return tables.get(defaultTableName);
	}
	
	/**获取数据库文件名。
	 * 在配置文件中指定的数据库文件名。
	 * @return 返回数据库文件名字符串
	 * */
	public String getDatabaseFileName() {
		return dbFileName;
	}
	
	/**<p>设置数据库文件名</p>
	 * */
	public void setDatabaseFileName(String dbFileName) {
		this.dbFileName = dbFileName;
	}
	
	/**获取默认数据库表格名
	 * @return 返回数据库表格名，在配置文件中指定。
	 * */
	public String getDefaultTableName() {
		return defaultTableName;
	}
	
	/**<p>设置数据库表格名。</p>
	 * */
	public void setDefaultTableName(String tableName) {
		defaultTableName = tableName;
	}

	public void close() {
		db.close();
	}
	
	/**<p>执行一条SQL语句，并获取其结果。在Android中只能执行SELECT之类获取结果的语句。</p>
	 * @param sql 需要执行的SQL语句
	 * @return 执行的结果，如果执行失败可能引发异常
	 * */
	public Cursor query(String sql) {
		return db.rawQuery(sql, null);
	}
	
	/**执行一个数据库事务。
	 * @param trans 需要执行的事务，在事务回调中完成所有的包含在同一个事务中的操作。事务成功可返回true，否则返回false。
	 * @return 事务结果
	 * */
	public boolean startDBTransaction(DBTransaction trans) {
		// Commit happens only if excute returns true, since endTransaction in the finally block
		// rolls back unless setTransactionSuccessful was called. A SQLiteException from the
		// callback is reported as false after rollback; other exceptions still propagate after
		// endTransaction runs.
		db.beginTransaction();
		try {
			if (trans.excute()) {
				db.setTransactionSuccessful();
			} else {
				return false;
			}
		} catch(SQLiteException e) {
			return false;
		} finally {
			db.endTransaction();
		}
		return true;
	}
	/**<p>返回内部的数据库操作对象。</p>
	 * @return 返回内部的数据库操作对象
	 * */
	public SQLiteDatabase getInnerDB() {
		return db;
	}

	void addStatement(DatabaseStatement stmt) {
		if (statements == null)
			statements = new HashMap<String, DatabaseStatement>();
		statements.put(stmt.getName(), stmt);
	}
	
	/**创建一个DatabaseStatement，每次都将返回一个新的DatabaseStatement对象。
	 * 当指定的Statement不存在时，将返回null。
	 * @param name DatabaseStatement的名字
	 * @return 返回一个新的DatabaseStatement对象，当指定的DatabaseStatement不存在时，将返回null。
	 * @see DatabaseStatement
	 * */
	public DatabaseStatement createStatement(String name) {
		DatabaseStatement statement = null;
	
		if (this.statements != null) {
			DatabaseStatement stmt = this.statements.get(name);
			try {
				// Each call returns a shallow clone, so callers get their own object that shares
				// the registered name, SQL and database handle; an unknown name yields null.
				statement = stmt != null ? stmt.clone() : null;
			} catch (CloneNotSupportedException e) {
			}
		}
		
		return statement;
	}
}
