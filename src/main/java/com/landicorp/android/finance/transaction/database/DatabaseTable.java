/*
 * Maps one SQLite table to a list of column names in a fixed order, and builds its insert, update
 * and delete statements from those names. Rows are read back either as DBRecord name/value pairs
 * or as objects filled by reflection through DataBuilder. The column order in fields decides
 * cursor indexes, so setName, addField and setPrimaryKey must run before init. init then creates
 * the table, or drops and recreates it when its columns differ from fields. Every column is
 * created and read as text through getString.
 */
package com.landicorp.android.finance.transaction.database;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Pair;

import com.landicorp.android.eptapi.utils.Log;
import com.landicorp.android.finance.transaction.util.DataBuilder;
import com.landicorp.android.finance.transaction.util.DataFactory;
import com.landicorp.android.finance.transaction.util.LogUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

public class DatabaseTable {
	private SQLiteDatabase db;

	private String name;
	private String objectClass;
	private String primaryKey;
	/**
	 * Declared column names, appended by addField or FieldConfig; the index of a name here equals
	 * its column index in every cursor this class opens.
	 */
	private List<String> fields;
	/**
	 * Names of fields whose escape attribute was "true"; filled only by
	 * FieldConfig.addEscapeField.
	 */
	private List<String> escapes;

	protected List<String> getFields() {
		return fields;
	}

	protected void execSQL(String sql) {
		db.execSQL(sql);
	}

	//init
	public void init(SQLiteDatabase db){
		// The handle must be stored first, because exists and isCurrentTableOld both query through
		// it.
		this.db = db;
		if(!exists()){
			createTable();
		}else if(isCurrentTableOld()) {
			// Drop and recreate discards every existing row whenever the column set no longer
			// matches fields.
			dropTable();
			createTable();
		}
	}

	//clear
	public void clear(){
		db.execSQL("delete from "+name);
	}

	/**
	 * Returns false and closes the cursor when no row matches; otherwise the handler owns the open
	 * cursor, and it is closed only once the handler's next runs past the last row.
	 */
	public boolean foreachRecord(String condition, EachRecordHandler handler) {
		Cursor cur = db.query(name, getFieldNameArray(), condition, null, null, null, null);

		if(cur == null || cur.getCount() == 0){
			if(cur != null){
				cur.close();
			}
			return false;
		}

		handler.setCursor(cur);
		handler.setFields(fields);
		// Only the first row is delivered here; the handler must call next itself to advance.
		handler.next();

		return true;
	}

	public Cursor query(String[] columns, String condition){
		return db.query(name, columns, condition, null, null, null, null);
	}

	//average DBRecord opeartions
	public List<DBRecord> readRecord(int offset, int maxSize){
		// A negative offset reads the whole table; otherwise offset 10 and maxSize 5 give the
		// selection "rowid >= 10 LIMIT 5", which the query places after WHERE.
		boolean hasOffset = offset >= 0;

		String limit = (hasOffset ? " rowid >= "+offset+" LIMIT "+maxSize : null);
		Cursor cur = db.query(name, getFieldNameArray(), limit, null, null, null, null);

		List<DBRecord> results = new ArrayList<DBRecord>();

		while(cur.moveToNext()){
			DBRecord record = new DBRecord();
			for(int i=0 ; i < fields.size() ;i ++){
				record.add(fields.get(i), cur.getString(i));
			}
			results.add(record);
		}
		cur.close();

		return results;
	}

	public DBRecord findRecordById(String id) {
		// The id is bound as a parameter rather than concatenated, so quotes in it need no
		// escaping.
		Cursor cur = db.query(name, getFieldNameArray(), primaryKey + " = ?", new String[]{String.valueOf(id)}, null, null, null);

		if(cur == null || cur.getCount() == 0){
			if(cur != null){
				cur.close();
			}
			return null;
		}

		cur.moveToFirst();

		DBRecord record = new DBRecord();

		for(int i=0 ; i < fields.size() ;i ++){
			record.add(fields.get(i), cur.getString(i));
		}
		cur.close();

		return record;
	}

	public List<DBRecord> findRecords(String condition) {
		Cursor cur = db.query(name, getFieldNameArray(), condition, null, null, null, null);

		List<DBRecord> results = new ArrayList<DBRecord>();

		while(cur.moveToNext()){
			DBRecord record = new DBRecord();
			for(int i=0 ; i < fields.size() ;i ++){
				record.add(fields.get(i), cur.getString(i));
			}
			results.add(record);
		}
		cur.close();

		return results;
	}

	public boolean contains(String condition) {
		return getRecordCount(condition) > 0;
	}

	public boolean addRecord(DBRecord record) {
		try {
			// For an empty record makeInsertSql returns null, so nothing runs and the method
			// returns false.
			List<Pair<String,String>> info = makeFieldData(record);
			String sql = makeInsertSql(info);
			Log.d("ADD RECORD", sql);
			if(sql != null){
				// The arguments come from the same pair list as the statement, so each value lines
				// up with its placeholder.
				db.execSQL(sql, makeInsertArgs(info));
				return true;
			}
		}catch (SQLException e) {
			LogUtil.printStackTrace("DatabaseTable", e);
		}
		return false;
	}

	public boolean modifyRecord(DBRecord record) {
		boolean result;
		try {
			List<Pair<String,String>> info = makeFieldData(record);
			String sql = makeUpdateSql(info);
			// When the primary key is unset, makeUpdateSql returns null and no statement runs, but
			// result is still true.
			if(sql != null){
				db.execSQL(sql, makeUpdateArgs(info));
			}
			result = true;
		}catch (SQLiteException e) {
			LogUtil.printStackTrace("DatabaseTable", e);
			result = false;
		}

		return result;
	}

	//average object record operations
	public <T> List<T> readObjectRecord(int offset, int maxSize){
		boolean hasOffset = offset >= 0;

		String limit = (hasOffset ? " rowid >= "+offset+" LIMIT "+maxSize : null);
		Cursor cur = db.query(name, getFieldNameArray(), limit, null, null, null, null);

		List<T> results = new ArrayList<T>();

		// For each row, createData makes a new instance of objectClass, and setMember is then
		// given every column by field name.
		DataBuilder builder = new DataBuilder();
		try {
			while(cur.moveToNext()){
				@SuppressWarnings("unchecked")
				T ins = (T) builder.createData(objectClass);
				for(int i=0 ; i < fields.size() ;i ++){
					builder.setMember(fields.get(i), cur.getString(i));
				}
				results.add(ins);
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} finally {
			cur.close();
		}

		return results;
	}

	public <T> T findObjectRecordById(String id) {
		Cursor cur = db.query(name, getFieldNameArray(), primaryKey + " = ?", new String[]{String.valueOf(id)}, null, null, null);

		// moveToFirst is false for an empty result, which gives null without touching the builder.
		if(!cur.moveToFirst()){
			cur.close();
			return null;
		}

		DataBuilder builder = new DataBuilder();
		try {
			@SuppressWarnings("unchecked")
			T ins = (T) builder.createData(objectClass);
			for(int i=0 ; i < fields.size() ;i ++){
				builder.setMember(fields.get(i), cur.getString(i));
			}
			return ins;
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} finally {
			cur.close();
		}

		return null;
	}

	public boolean addObjectRecord(Object record) {
		boolean result;
		try {
			List<Pair<String,String>> info = makeFieldData(record);
			String sql = makeInsertSql(info);
			if(sql != null){
				db.execSQL(sql, makeInsertArgs(info));
			}
			result = true;
		}catch (SQLiteException e) {
			LogUtil.printStackTrace("DatabaseTable", e);
			result = false;
		}

		return result;
	}

	public boolean modifyObjectRecord(Object record) {
		boolean result;
		try {
			List<Pair<String,String>> info = makeFieldData(record);
			String sql = makeUpdateSql(info);
			if(sql != null){
				db.execSQL(sql, makeUpdateArgs(info));
			}
			result = true;
		}catch (SQLiteException e) {
			LogUtil.printStackTrace("DatabaseTable", e);
			result = false;
		}

		return result;
	}

	public boolean deleteRecord(String id) {
		boolean result = false;
		// Without a primary key no statement is built and the method returns false.
		if(primaryKey != null) {
			List<Pair<String,String>> fields = new ArrayList<Pair<String,String>>();
			fields.add(new Pair<String,String>(primaryKey, id));

			try {
				String sql = makeDeleteSql(fields);
				if(sql != null){
					db.execSQL(sql, makeDeleteArgs(fields));
				}
				result = true;
			}catch (SQLiteException e) {
				LogUtil.printStackTrace("DatabaseTable", e);
			}
		}

		return result;
	}

	public boolean deleteRecord(DBRecord record) {
		boolean result;
		try {
			// Every field of the record becomes an equality condition, so only rows matching all
			// of the values are deleted.
			List<Pair<String,String>> info = makeFieldData(record);
			String sql = makeDeleteSql(info);
			if(sql != null){
				db.execSQL(sql, makeDeleteArgs(info));
			}
			result = true;
		}catch (SQLiteException e) {
			LogUtil.printStackTrace("DatabaseTable", e);
			result = false;
		}

		return result;
	}

	public boolean deleteObjectRecord(Object record) {
		boolean result;
		try {
			List<Pair<String,String>> info = makeFieldData(record);
			String sql = makeDeleteSql(info);
			if(sql != null){
				db.execSQL(sql, makeDeleteArgs(info));
			}
			result = true;
		}catch (SQLiteException e) {
			LogUtil.printStackTrace("DatabaseTable", e);
			result = false;
		}

		return result;
	}

	//getter and setter
	public String getName() {
		return name;
	}

	void setName(String name) {
		this.name = name;
	}

	void setObjectRecordClass(String objectClass) {
		this.objectClass = objectClass;
	}

	public String getPrimaryKey() {
		return primaryKey;
	}

	void setPrimaryKey(String primaryKey) {
		this.primaryKey = primaryKey;
	}

	void addField(String field) {
		if(fields == null){
			fields = new ArrayList<String>();
		}

		fields.add(field);
	}

	/*
	 * local methods
	 */
	private boolean exists() {
		// Counts the sqlite_master entries for this table name; the loop reads only the first,
		// single row of that count.
		Cursor cur = db.rawQuery("select count(0) from sqlite_master where type = 'table' and tbl_name = '"+name+"'", null);

		boolean result = false;

		while(cur.moveToNext()) {
			int count = cur.getInt(0);
			if(count > 0) {
				result = true;
			}else{
				result = false;
			}
			break;
		}
		cur.close();

		return result;
	}

	private boolean isCurrentTableOld() {
		boolean result;

		try {
			// The declared columns plus count(0): the query throws if any declared column is
			// missing, and the catch below treats that as outdated.
			String[] fieldList = new String[fields.size()+1];
			fields.toArray(fieldList);
			fieldList[fields.size()]="count(0)";

			Cursor cur = db.query(name, fieldList, null, null, null, null, null);

			if(cur == null || cur.getCount() == 0){
				result = true;
			}else {
				cur.close();
				// Catches extra columns: with fields id,amt the array has 3 entries, and a table
				// with id,amt,memo yields "*" plus count(0) = 4 columns, so 4 != 3 marks it old.
				cur = db.query(name, new String[]{"*", "count(0)"}, null, null, null, null, null);
				result = cur.getColumnCount() != fieldList.length;
			}
			if(cur != null) {
				cur.close();
			}
		} catch (Exception e) {
			Log.w("DatabaseTable", "field changed ! ");
			result = true;
		}

		return result;
	}

	protected void createTable() {
		// Columns are given without types, only names, with " primary key" after the key column.
		db.execSQL("create table " + name + "(" + makeFieldConfigSql() + ");");
	}

	protected void dropTable() {
		db.execSQL("drop table " + name);
	}

	/**
	 * A DBRecord gives its own name/value pairs in foreachField order; any other object is read
	 * through DataFactory.getStringMembers, and a reflection error there gives null.
	 */
	private List<Pair<String, String>> makeFieldData(Object obj) {
		if(obj instanceof DBRecord){
			final List<Pair<String, String>> info = new ArrayList<Pair<String, String>>();
			((DBRecord) obj).foreachField(new DBRecord.FieldHandler() {
				@Override
				public boolean handle(String fieldId, String fieldValue) {
					info.add(new Pair<String, String>(fieldId, fieldValue));
					return false;
				}
			});
			return info;
		}else{
			try {
				return DataFactory.getStringMembers(obj);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}

		return null;
	}

	private String makeInsertSql(List<Pair<String,String>> info) {
		if(info.size() != 0) {
			StringBuilder fieldList = new StringBuilder();
			StringBuilder valueList = new StringBuilder();

			for(Pair<String,String> f : info) {
				String fieldId = f.first;

				fieldList.append(fieldId);
				fieldList.append(",");
				valueList.append("?");
				valueList.append(",");
			}

			// Trims the trailing comma, which is safe because the list is known to be non-empty;
			// fields id,amt give "insert into T(id,amt) values (?,?);".
			fieldList.setLength(fieldList.length()-1);
			valueList.setLength(valueList.length()-1);

			StringBuilder sql = new StringBuilder("insert into "+name);
			sql.append("(");
			sql.append(fieldList);
			sql.append(") values (");
			sql.append(valueList);
			sql.append(");");

			return sql.toString();
		}
		return null;
	}

	private String makeUpdateSql(List<Pair<String,String>> info) {
		if(info.size() != 0 && primaryKey != null){
			StringBuilder sql = new StringBuilder("update "+name+" set ");
			for(Pair<String,String> r : info) {
				String fieldId = r.first;

				// The key is matched case-insensitively and kept out of the SET list; fields
				// id,amt with key id give "update T set amt=? where id = ?;".
				if(!fieldId.equalsIgnoreCase(primaryKey)) {
					sql.append(fieldId);
					sql.append("=");
					sql.append("?");
					sql.append(",");
				}
			}

			sql.setLength(sql.length()-1);
			sql.append(" where ");
			sql.append(primaryKey);
			sql.append(" = ");
			sql.append("?");
			sql.append(";");

			return sql.toString();
		}

		return null;
	}

	private String makeDeleteSql(List<Pair<String,String>> info) {
		if(info.size() != 0){
			StringBuilder sql = new StringBuilder("delete from "+name+" where ");
			for(Pair<String,String> r : info) {
				String fieldId = r.first;
				String fieldValue = r.second;

				// A null value cannot be bound with "=", so it becomes "is null" and
				// makeDeleteArgs leaves it out of the arguments.
				if(fieldValue != null) {
					sql.append(fieldId);
					sql.append("=");
					sql.append("?");
				}else{
					sql.append(fieldId);
					sql.append(" is null ");
				}

				sql.append(" and ");
			}

			//delete last and
			sql.setLength(sql.length()-5);

			sql.append(";");

			return sql.toString();
		}

		return null;
	}

	private Object[] makeInsertArgs(List<Pair<String,String>> info) {
		List<Object> args = new ArrayList<Object>();
		for(Pair<String,String> f : info) {
			args.add(f.second);
		}
		return args.toArray();
	}

	private Object[] makeUpdateArgs(List<Pair<String,String>> info) {
		List<Object> args = new ArrayList<Object>();
		String pkValue = null;
		for(Pair<String,String> r : info) {
			// The key's value is held back and appended last, to match the "where key = ?"
			// placeholder at the end of the update statement; if the record has no key, null is
			// bound there.
			if(r.first.equalsIgnoreCase(primaryKey)) {
				pkValue = r.second;
			}else{
				args.add(r.second);
			}
		}
		args.add(pkValue);
		return args.toArray();
	}

	private Object[] makeDeleteArgs(List<Pair<String,String>> info) {
		List<Object> args = new ArrayList<Object>();
		for(Pair<String,String> r : info) {
			if(r.second != null) {
				args.add(r.second);
			}
		}
		return args.toArray();
	}

	/**
	 * Doubles single quotes for use inside a quoted SQL literal: "O'K" becomes "O''K"; null stays
	 * null.
	 */
	private String getEscapedValue(String fieldValue) {
		if(fieldValue == null) {
			return null;
		}

		if(fieldValue.contains("'")) {
			Log.w("EscapeValue", "["+fieldValue+"]");
			fieldValue = fieldValue.replace("'", "''");
		}

		return fieldValue;
	}

	private String makeFieldConfigSql() {
		// An empty field list gives null rather than a column list; id,amt with key id give "id
		// primary key,amt".
		if(fields.size() != 0){
			StringBuilder sql = new StringBuilder();
			for(String field : fields){
				sql.append(field);

				if(primaryKey != null && field.equalsIgnoreCase(primaryKey)){
					sql.append(" primary key");
				}

				sql.append(",");
			}

			sql.setLength(sql.length()-1);
			return sql.toString();
		}

		return null;
	}

	/**
	 * Walks a cursor one row at a time at the subclass's pace: handleRecord gets each row as a
	 * DBRecord, onBeforeNext gets the previous row before the cursor advances, and onDone runs
	 * once after the last row.
	 */
	public abstract static class EachRecordHandler {
		private Cursor cur;
		private DBRecord currentRecord;
		private List<String> fields;

		private void setCursor(Cursor cur) {
			this.cur = cur;
		}

		private void setFields(List<String> fields) {
			this.fields = fields;
		}

		protected int getCount( ) {
			return this.cur.getCount();
		}

		protected int getPosition() {
			return this.cur.getPosition();
		}

		public void next() {
			if(currentRecord != null) {
				onBeforeNext(currentRecord);
			}

			// Once the rows are exhausted cur is null, so any further next throws, after
			// onBeforeNext has run once more with the last record.
			if(cur == null) {
				throw new IllegalStateException();
			}

			if(cur.moveToNext()){
				currentRecord = new DBRecord();
				for(int i=0 ; i < fields.size() ;i ++){
					currentRecord.add(fields.get(i), cur.getString(i));
				}
				handleRecord(currentRecord);
			}else{
				cur.close();
				cur = null;
				fields = null;
				onDone();
			}
		}

		protected void onBeforeNext(DBRecord record) {

		}

		protected abstract void handleRecord(DBRecord record);

		protected void onDone() {

		}
	}

	public DBRecord getLastRecord() {
		// Fetches the row with the largest rowid, which is null for an empty table.
		Cursor cur = db.query(name, getFieldNameArray(), "rowid = (select max(rowid) from "+name+")", null, null, null, null);

		if(cur == null || cur.getCount() == 0){
			if(cur != null){
				cur.close();
			}
			return null;
		}

		cur.moveToFirst();

		DBRecord record = new DBRecord();

		for(int i=0 ; i < fields.size() ;i ++){
			record.add(fields.get(i), cur.getString(i));
		}
		cur.close();

		return record;
	}

	private String[] getFieldNameArray() {
		String[] fieldNames = new String[fields.size()];
		for (int i = 0; i < fieldNames.length; i++) {
			fieldNames[i] = fields.get(i);
		}
		return fieldNames;
	}

	public int getRecordCount() {
		return getRecordCount(null);

	}

	public int getRecordCount(String condition) {
		// count(0) with no GROUP BY yields one row even when nothing matches, so -1 is returned
		// only if the cursor has no row.
		Cursor cur = db.query(name, new String[]{"count(0)"}, condition, null, null, null, null);
		try {
			if(cur.moveToNext()){
				return cur.getInt(0);
			}
			return -1;
		} finally {
			cur.close();
		}
	}

	public boolean refreshObject(String id, Object obj) {
		DataBuilder builder = DataBuilder.forData(obj);
		try {
			String[] fieldList = new String[fields.size()];
			fields.toArray(fieldList);
			// The row is matched on a column literally named "id", whatever primaryKey is set to;
			// a missing row returns false and leaves obj unchanged.
			Cursor cur = db.query(name, fieldList, "id=?", new String[]{String.valueOf(id)}, null, null, null);
			try {
				if(cur.moveToNext()) {
					for(int i = 0; i < fields.size(); i++){
						builder.setMember(fields.get(i), cur.getString(i));
					}
					return true;
				}
			} finally {
				cur.close();
			}
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return false;
	}

	public FieldConfig createFieldConfig() {
		return new FieldConfig();
	}

	/**
	 * Inner class, so its methods append to the enclosing table's fields and escapes lists.
	 */
	class FieldConfig {
		void addField(String field) {
			if(fields == null){
				fields = new ArrayList<String>();
			}

			fields.add(field);
		}

		void addEscapeField(String field, String escape) {
			if(escapes == null){
				escapes = new ArrayList<String>();
			}

			if("true".equals(escape)) {
				escapes.add(field);
			}
		}
	}
}
