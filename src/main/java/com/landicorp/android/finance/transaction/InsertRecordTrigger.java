/*
 * Builds a database record from the trigger's data configurations, evaluated against the given
 * DataManager, and appends it to a table. The table is the one named by the table-name getter, or
 * the default table when none was set. It returns false when the lookup yields no table, otherwise
 * the result of addRecord.
 */
package com.landicorp.android.finance.transaction;

import com.landicorp.android.finance.transaction.data.ValueGetter;
import com.landicorp.android.finance.transaction.data.ValueGetterCreator;
import com.landicorp.android.finance.transaction.database.DBRecord;
import com.landicorp.android.finance.transaction.database.DatabaseTable;
import com.landicorp.android.finance.transaction.step.DataConfig;

class InsertRecordTrigger extends RecordTrigger {

	/**
	 * Null until setTableName is called; the name is resolved against the context on each execute,
	 * not when it is set.
	 */
	private ValueGetter tableName;

	@Override
	public boolean execute(DataManager context){
		DBRecord record = new DBRecord();
		// Each configuration adds one id and value pair, in configuration order.
		for (DataConfig data : getDataConfigs()) {
			record.add(data.getId(), data.getValue(context));
		}
		DatabaseTable table;
		if(tableName!=null)
			table = context.getDBManager().getTable(tableName.getValue(context));
		else{
			table = context.getDBManager().getDefaultTable();
		}
		return table==null?false:table.addRecord(record);
	}

	public void setTableName(String tableName){
		this.tableName = ValueGetterCreator.create(tableName);
	}

}
