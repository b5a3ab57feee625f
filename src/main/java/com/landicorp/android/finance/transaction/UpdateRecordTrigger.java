/*
 * Updates one database record when the trigger runs. It reads the record id through a value getter
 * and puts each data config's id and current value into a DBRecord. It then adds the id under the
 * table's primary key and passes the record to modifyRecord. The setters turn configuration
 * strings into value getters, which are resolved against the DataManager only during execute.
 */
package com.landicorp.android.finance.transaction;

import com.landicorp.android.finance.transaction.data.ValueGetter;
import com.landicorp.android.finance.transaction.data.ValueGetterCreator;
import com.landicorp.android.finance.transaction.database.DBRecord;
import com.landicorp.android.finance.transaction.database.DatabaseTable;
import com.landicorp.android.finance.transaction.step.DataConfig;

class UpdateRecordTrigger extends RecordTrigger
{
	private ValueGetter recordId;
	private ValueGetter tableName;
	@Override
	public boolean execute(DataManager dataManager)
	{
		// Stays false when no id was set, the id resolves to null, or no table is found; otherwise
		// it is the result of modifyRecord.
		boolean result = false;
		if(recordId != null)
		{
			String id = recordId.getValue(dataManager);
			if(id != null)
			{
				DBRecord record = new DBRecord();
				for(DataConfig dc : getDataConfigs())
				{
					record.add(dc.getId(), dc.getValue(dataManager));
				}
				DatabaseTable tb;
				// Without a configured table name, the manager's default table is used.
				if(tableName !=null)
				{
					tb = dataManager.getDBManager().getTable(tableName.getValue(dataManager));
				}
				else
				{
					tb = dataManager.getDBManager().getDefaultTable();
				}
				if(tb != null)
				{
					record.add(tb.getPrimaryKey(), id);
					result = tb.modifyRecord(record);
				}
			}
		}
		return result;
	}
	public void setRecordId(String recordId)
	{
		this.recordId = ValueGetterCreator.create(recordId);
	}
	public void setTableName(String tableName)
	{
		this.tableName = ValueGetterCreator.create(tableName);
	}
}
