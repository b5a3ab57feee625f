/*
 * Record trigger that deletes, from the transaction_data table, the record keyed by response field
 * 11, the trace number, and returns true for any response.
 */
package com.landicorp.android.unionpay.executable;

import com.landicorp.android.finance.transaction.DataManager;
import com.landicorp.android.finance.transaction.RecordTrigger;
import com.landicorp.android.finance.transaction.database.DatabaseTable;

public class DeleteRecordTrigger extends RecordTrigger {
    private String offlineTable = "transaction_data";

    public boolean execute(DataManager dm) {
        String trace = dm.getResponseField("11");
        DatabaseTable dt = dm.getDBManager().getTable(offlineTable);
        dt.deleteRecord(trace);
        return true;
    }
}
