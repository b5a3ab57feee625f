/*
 * Holds flow steps that record an offline transaction or mark an existing transaction record by
 * its trace id; every step first calls grantParameters on this object and then reads the private
 * fields. saveOfflineRecord starts an offline transaction and passes it a UI that answers every
 * prompt by itself. It stamps the context with icResult, date and time, then asks the controller
 * to save the record. The other steps fetch one record by trace, change flag columns and write it
 * back. The steps return "success", or "error" from saveOfflineRecord when the save fails.
 */
package com.landicorp.android.unionpay.executable;

import com.landicorp.android.finance.app.FinanceApplication;
import com.landicorp.android.finance.transaction.TransactionContext;
import com.landicorp.android.finance.transaction.TransactionController;
import com.landicorp.android.finance.transaction.database.DBRecord;
import com.landicorp.android.finance.transaction.database.DatabaseTable;
import com.landicorp.android.unionpay.util.ToastUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SaveRecord {

    private String tradeName;
    private String amount;
    /**
     * tradeName, amount and trace are never assigned in this class, so they stay null unless
     * grantParameters fills them.
     */
    private String trace;

    /**
     * table and offlineTable default to the same table, so the four record steps all change
     * "transaction_data" unless parameters override these names.
     */
    private String table = "transaction_data";
    private String offlineTable = "transaction_data";

    public String saveOfflineRecord(final TransactionContext context) {
        context.grantParameters(this);

        // FakeUI lets the controller run with no screen: any key wait receives -1 and any
        // confirmation is approved at once.
        context.getController().startOfflineTransaction(
                (FinanceApplication) context.getTopActivity().getApplication(),
                new FakeUI());
        context.setValue("icResult", "TC");
        // nothing answers an offline record: its date and time are the terminal's own
        Date now = new Date();
        // Both values come from one Date, so date and time describe the same instant; for example
        // 14:05:09 on 3 March gives "0303" and "140509".
        context.setValue("date", new SimpleDateFormat("MMdd").format(now));
        context.setValue("time", new SimpleDateFormat("HHmmss").format(now));

        // A false result becomes an "error" outcome with a message in context "error"; the values
        // set above stay in the context.
        if (!context.getController().saveOfflineRecord()) {
            context.setValue("error", "写流水故障,交易失败!");
            return "error";
        }
        return "success";
    }

    /**
     * Answers the controller's callbacks with no user: it shows info as a toast, runs UI work
     * inline on the calling thread and ignores communication, step and request callbacks. A
     * request handler is never called, so a request gets no reply.
     */
    class FakeUI implements TransactionController.UIController {

        @Override
        public void waitKey(int timeout, TransactionController.KeyHandler hander) {
            // -1 is the only key ever fed to the handler.
            hander.input(-1);
        }

        @Override
        public void showInfo(String info) {
            ToastUtil.toast(info);
        }

        @Override
        public void runOnUi(Runnable runnable) {
            runnable.run();
        }

        @Override
        public void onCommunicationStateChanged(int step) {
        }

        @Override
        public void onCommunicationFinish(int error, String response) {
        }

        @Override
        public void finishStep(String step) {
        }

        @Override
        public void confirm(TransactionController.ConfirmHandler handler) {
            handler.confirm();
        }

        @Override
        public void request(int requestId, TransactionController.RequestHandler handler) {
        }
    }

    /**
     * Marks the record whose id is trace with adjust "*" in table; adjustUpdateRecord makes the
     * same change.
     */
    public String offlineAdjust(TransactionContext context) {
        context.grantParameters(this);
        DatabaseTable dt = context.getDBManager().getTable(table);
        DBRecord dr = dt.findRecordById(trace);
        dr.set("adjust", "*");
        dt.modifyRecord(dr);

        return "success";
    }

    /**
     * Unlike the "*" steps, this sets adjust to "@" and overwrites the stored amount with the
     * amount parameter, in offlineTable.
     */
    public String adjustUpdateOfflineRecord(TransactionContext context) {
        context.grantParameters(this);
        DatabaseTable dt = context.getDBManager().getTable(offlineTable);
        DBRecord dr = dt.findRecordById(trace);
        dr.set("adjust", "@");
        dr.set("amount", amount);
        dt.modifyRecord(dr);

        return "success";
    }

    public String adjustUpdateRecord(TransactionContext context) {
        context.grantParameters(this);
        DatabaseTable dt = context.getDBManager().getTable(table);
        DBRecord dr = dt.findRecordById(trace);
        dr.set("adjust", "*");
        dt.modifyRecord(dr);

        return "success";
    }

    /**
     * Sets upload to "*" on the trace record in offlineTable and leaves the other columns as they
     * are.
     */
    public String uploadIccUpdateOfflineRecord(TransactionContext context) {
        context.grantParameters(this);
        DatabaseTable dt = context.getDBManager().getTable(offlineTable);
        DBRecord dr = dt.findRecordById(trace);
        dr.set("upload", "*");
        dt.modifyRecord(dr);

        return "success";
    }

}
