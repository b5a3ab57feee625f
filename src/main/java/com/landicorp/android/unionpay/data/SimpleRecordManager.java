package com.landicorp.android.unionpay.data;

import com.landicorp.android.finance.transaction.database.DBRecord;
import com.landicorp.android.finance.transaction.database.DatabaseTable;

import java.util.List;

public class SimpleRecordManager
{
    protected static final String DEFAULT_ID = "0";

    private DatabaseTable table;
    private boolean hasRecord;
    
    public void init(final DatabaseTable table) {
        this.table = table;
        // Loads the record with id "0" into this object's fields.
        this.table.refreshObject("0", this);
        // This flag decides whether sync updates the record or inserts it. A successful insert sets
        // it; clear resets it so the next sync inserts again.
        this.hasRecord = (this.table.getRecordCount() > 0);
    }
    
    public void sync() {
        if (this.hasRecord) {
            this.table.modifyObjectRecord(this);
        }
        else {
            this.hasRecord = this.table.addObjectRecord(this);
        }
    }
    
    public void clear() {
        this.hasRecord = false;
        this.table.clear();
    }
    
    public boolean hasRecord() {
        return this.table.getRecordCount() > 0;
    }
    
    public DBRecord asRecord() {
        final List<DBRecord> records = this.table.readRecord(0, 1);
        // Only the first record is read, and null is returned when the table is empty.
        return records.isEmpty() ? null : records.get(0);
    }
}
