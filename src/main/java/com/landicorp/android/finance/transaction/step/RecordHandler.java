/*
 * Saves one record per call inside a database transaction. Before-triggers run first, then each
 * data config adds an id/value column to a DBRecord that is written to the configured table, and
 * then after-triggers run. Any trigger returning false makes the transaction callback return false
 * at that point. When a before-trigger fails, no record is built or saved.
 */
package com.landicorp.android.finance.transaction.step;

import com.landicorp.android.finance.transaction.DataManager;
import com.landicorp.android.finance.transaction.RecordTrigger;
import com.landicorp.android.finance.transaction.database.DBRecord;
import com.landicorp.android.finance.transaction.database.DatabaseManager;

import java.util.ArrayList;
import java.util.List;

public class RecordHandler {
	private String dbTableName;
	private List<DataConfig> dataConfigs;
	private List<RecordTrigger> afterTriggers;
	private List<RecordTrigger> beforeTriggers;
	private String name;
	public boolean saveRecord(final DataManager context){
		return context.getDBManager().startDBTransaction(new DatabaseManager.DBTransaction() {
			@Override
			public boolean excute() {
				if(beforeTriggers != null){
					for (RecordTrigger t : beforeTriggers) {
						if(!t.execute(context)){
							return false;
						}
					}
				}
				// Columns follow the order the configs were registered, and a null value from a
				// config is still added as a column.
				DBRecord record = new DBRecord();
				for (DataConfig data : dataConfigs) {
					record.add(data.getId(), data.getValue(context));
				}
				boolean b = context.saveRecord(dbTableName, record);
				// After-triggers run only when the save reported success; a failing one turns the
				// callback's result false after the save call has already returned true.
				if(b){
					if(afterTriggers != null){
						for (RecordTrigger t : afterTriggers) {
							if(!t.execute(context)){
								return false;
							}
						}
					}
				}
				return b;
		}});
	}

	public String getDatabaseTableName(){
		return dbTableName;
	}
	
	public void setDatabaseTableName(String dbTable){
		this.dbTableName = dbTable;
	}

	public void addDataConfig(DataConfig config) {
		if (dataConfigs == null) {
			dataConfigs = new ArrayList<DataConfig>();
		}
		dataConfigs.add(config);
	}
	
	public void addTrigger(RecordTrigger t){
		// 0 marks a trigger that runs after the record is saved
		if (t.getWhen() == 0) {
			if (afterTriggers == null) {
				afterTriggers = new ArrayList<RecordTrigger>();
			}
			afterTriggers.add(t);
		} else {
			if (beforeTriggers == null) {
				beforeTriggers = new ArrayList<RecordTrigger>();
			}
			beforeTriggers.add(t);
		}
	}
	
	public String getName(){
		return name;
	}
	public void setName(String name){
		this.name  = name;
	}
}
