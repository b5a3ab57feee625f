/*
 * Copies the stored EMV script record into the context, one "script."-prefixed key per field, for
 * later flow steps to read, and returns "success".
 */
package com.landicorp.android.unionpay.executable;

import com.landicorp.android.finance.transaction.TransactionContext;
import com.landicorp.android.finance.transaction.database.DBRecord;
import com.landicorp.android.unionpay.data.EmvScriptManager;

public class ExportEMVScriptData {
    public String execute(final TransactionContext context)  {
        final DBRecord rec = EmvScriptManager.getInstance().asRecord();
        rec.foreachField(new DBRecord.FieldHandler() {
            public boolean handle(final String fieldId, final String fieldValue) {
                // Null fields are skipped, so any value already in the context under that key is
                // left unchanged.
                if (fieldValue != null) {
                    context.setValue("script." + fieldId, fieldValue);
                }
                return false;
            }
        });
        return "success";
    }
}
