/*
 * Runs settlement steps. saveSettleInfo totals the transaction table by card type and settle type
 * into four shared slots, imports a sum record into settle_data and writes a 62-character summary
 * to "settleInfo". saveHostSettleInfo splits the host's settlement string into columns of the last
 * settle record, then replaces the table's contents with that record. clear empties the
 * transaction table and marks settleStep "FIN". chooseStep picks the next step, and
 * incBatchAndChangeStep saves the new step and advances batchNo. All persistence changes are
 * synced before returning.
 */
package com.landicorp.android.unionpay.executable;

import android.database.Cursor;

import com.landicorp.android.finance.transaction.TransactionContext;
import com.landicorp.android.finance.transaction.database.DBRecord;
import com.landicorp.android.finance.transaction.database.DatabaseManager;
import com.landicorp.android.finance.transaction.database.DatabaseTable;
import com.landicorp.android.finance.transaction.util.FieldTypeUtil;
import com.landicorp.android.unionpay.util.SettleSumUtil;

public class Settle {

    private String table = "transaction_data";
    private String settleTable = "settle_data";
    private String output = "settleInfo";

    /**
     * Slot order: 0 is card type 1 with settle type 1, 1 is card 1 with settle 2, 2 is card 2 with
     * settle 1, 3 is card 2 with settle 2. A slot with no matching group keeps its old value,
     * which is 0 on a new instance.
     */
    private long[] amount = new long[4];
    private int[] num = new int[4];

    public String clear(TransactionContext context) {
        DatabaseManager dbm = context.getDBManager();
        DatabaseTable dt = dbm.getTable(table);
        dt.clear();

        // batchStatus is removed and settleStep set to "FIN" after the table is cleared;
        // syncPersistenceValues then stores both changes together.
        context.removePersistenceValue("batchStatus");
        context.setPersistenceValue("settleStep", "FIN");
        context.syncPersistenceValues();

        return SUCCESS;
    }

    private static final String ERROR = "error";
    private static final String SUCCESS = "success";

    int iccCount = 0;


    public String saveSettleInfo(TransactionContext context) {
        // The query leaves out rows with status '!', rows with isAdjust '*' and groups with a null
        // cardType or settleType. Each row gives one total and count per pair.
        Cursor c = context
                .getDBManager()
                .query("select cardType, settleType, sum(amount), count(0) from transaction_data where status!='!' and (isAdjust is null or isAdjust!='*') group by cardType, settleType having cardType is not null and settleType is not null");

        while (c.moveToNext()) {
            int cardtype = c.getInt(0);
            switch (cardtype) {
                case 1: // 借
                    switch (c.getInt(1)) {
                        case 1:
                            amount[0] = c.getLong(2);
                            num[0] = c.getInt(3);
                            break;
                        case 2:
                            amount[1] = c.getLong(2);
                            num[1] = c.getInt(3);
                            break;
                        default:
                            break;
                    }
                    break;
                case 2: // 贷
                    switch (c.getInt(1)) {
                        case 1:
                            amount[2] = c.getLong(2);
                            num[2] = c.getInt(3);
                            break;
                        case 2:
                            amount[3] = c.getLong(2);
                            num[3] = c.getInt(3);
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
        c.close();
        // The sum record is imported before the summary is built, so an import failure returns
        // "error" and leaves "settleInfo" unset.
        if(!SettleSumUtil.importSumRecordToTable(context, settleTable)) {
            context.setValue(ERROR, "结算数据存储失败");
            return ERROR;
        }
        String info = makeSettleInfo();

        // Four slots of 12+3 digits plus two pad zeros make 62. A total above 12 digits or a count
        // above 3 digits widens the text, and the step then fails here.
        if (info.length() !=  62) {
            context.setValue(ERROR, "统计金额出错");
            return ERROR;
        }

        context.setValue(output, info);
        return SUCCESS;
    }

    private String makeSettleInfo() {
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < amount.length; ++i) {
            // %012d and %03d only set a minimum width with zero padding; for example amount 1500
            // and count 3 give "000000001500003".
            buf.append(String.format("%012d%03d", amount[i], num[i]));
            // A "0" is added after slots 1 and 3 only, so the text is two 31-character halves.
            if ((i & 0x1) == 1) {
                buf.append("0");
            }
        }
        return buf.toString();
    }

    public String saveHostSettleInfo(TransactionContext context) {
        String info = context.getParameter("hostSettleInfo");
        final DatabaseTable settleDBTable = context.getDBManager().getTable(
                settleTable);
        final DBRecord record = settleDBTable.getLastRecord();
        // Host totals need an existing settle record, normally the one imported by saveSettleInfo.
        if (record == null)
        {
            context.setValue(ERROR, "主机结算数据保存失败!");
            return ERROR;
        }

        // The first half uses characters 0-12 for debit amount, 12-15 for debit count, 15-27 for
        // credit amount and 27-30 for credit count. Character 30 is skipped, and the second half
        // repeats this layout from index 31 for the _w columns. A string shorter than 61
        // characters makes substring throw.
        record.set("host_debit_amount", info.substring(0, 12));
        record.set("host_debit_num", info.substring(12, 15));
        record.set("host_credit_amount", info.substring(15, 27));
        record.set("host_credit_num", info.substring(27, 30));

        info = info.substring(31);
        record.set("host_debit_amount_w", info.substring(0, 12));
        record.set("host_debit_num_w", info.substring(12, 15));
        record.set("host_credit_amount_w", info.substring(15, 27));
        record.set("host_credit_num_w", info.substring(27, 30));
        // The table is cleared and the updated record added in one database transaction, so the
        // table ends with only this record.
        context.getDBManager().startDBTransaction(new DatabaseManager.DBTransaction() {

            @Override
            public boolean excute() {
                settleDBTable.clear();
                settleDBTable.addRecord(record);
                return true;
            }
        });

        return SUCCESS;
    }

    public String chooseStep(TransactionContext context) {
        String stepNo = context.getParameter("stepNo");
        String resume = context.getParameter("resume");

        // Example: with stepNo null or "FIN", resume "true" gives "quit" and any other resume
        // value gives "none"; any other stepNo is returned as it is.
        if (stepNo == null || stepNo.equals("FIN")) {
            stepNo = ("true".equals(resume)) ? "quit" : "none";
        }

        return stepNo;
    }

    public void incBatchAndChangeStep(TransactionContext context) {
        String batchNo = context.getPersistenceValue("batchNo");
        String step = context.getParameter("step");
        // The step and the advanced batchNo are set first and then stored together by one sync.
        context.setPersistenceValue("settleStep", step);
        context.setPersistenceValue("batchNo", FieldTypeUtil
                .increaseValue(batchNo));

        context.syncPersistenceValues();
    }
}
