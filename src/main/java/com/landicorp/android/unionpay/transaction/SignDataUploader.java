/*
 * Uploads stored transactions from the "transaction_data" table in three flows: offline
 * transactions, electronic signature data, and a multi-phase batch upload whose phases depend on a
 * BatchMode code. Each phase scans matching records with foreachRecord and starts a silent
 * transaction, per record or per packed group of up to eight. It advances through NextStepInvoker
 * callbacks, so phases are chained as nested continuations rather than loops. Results are written
 * back to status columns ("*" success, "#" rejected, "!" failed) and to retry counters compared
 * with the persisted upOfflineCount limit. A public entry method must set ui, and batchup must
 * also set batchMode, before any handler runs; each flow ends in onSuccess, finish or
 * finishOnError.
 */
package com.landicorp.android.unionpay.transaction;

import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.eptapi.utils.Log;
import com.landicorp.android.finance.transaction.SimpleTransactionController;
import com.landicorp.android.finance.transaction.Transaction;
import com.landicorp.android.finance.transaction.TransactionContext;
import com.landicorp.android.finance.transaction.TransactionController;
import com.landicorp.android.finance.transaction.database.DBRecord;
import com.landicorp.android.finance.transaction.database.DatabaseManager;
import com.landicorp.android.finance.transaction.database.DatabaseTable;
import com.landicorp.android.finance.transaction.util.StringUtil;
import com.landicorp.android.finance.transaction.util.TLVDataList;

import java.util.ArrayList;
import java.util.List;

public abstract class SignDataUploader {

    /**
     * Running counter shown as the record number in uploadAllMagOffline and uploadAllICOffline;
     * only uploadOfflineBeforeSettle resets it, so the IC phase keeps counting on from the
     * magnetic-stripe phase.
     */
    private int uploadCount;
    /**
     * Outer instance for every SilenceTransactionHandler created in this class.
     */
    private SimpleTransactionController controller;
    /**
     * Set by each public entry method before any work; all messages, waits, runOnUi posts and
     * finishStep calls go through it, so finishOnError and the handlers need an entry method to
     * have run first.
     */
    private TransactionController.UIController ui;
    private TransactionContext context;
    /**
     * Built once in the constructor from maxUploadCount and spliced into the magnetic-stripe
     * offline query so that records whose send count is over the limit are not selected.
     */
    private String IS_SEND_NUM_VALID;
    /**
     * Same limit as IS_SEND_NUM_VALID, but applied to the signDataSend counter in the type 4
     * signature query.
     */
    private String IS_SIGNDATA_SEND_NUM_VALID;
    /**
     * Retry limit: a record is marked "!" once its counter, after incrementing, is greater than
     * this value. With a limit of 2, counts 1 and 2 leave the record pending and count 3 marks it,
     * so a record gets up to limit + 1 attempts.
     */
    private int maxUploadCount;
    /**
     * Set only by batchup; addUploadCardTypeCondition and the onPrepareContext hooks read it, so
     * they rely on batchup having stored it first.
     */
    private BatchMode batchMode;

    /**
     * Two-character code: the first character describes cardType '1' records and the second
     * describes cardType '2' records. '2' or '3' counts as unbalanced and '3' also as an error;
     * for example "13" gives isNCardUnbalance false, isWCardUnbalance true and hasError true.
     * Every method except hasException and toString indexes the string directly, so a shorter
     * string makes charAt throw.
     */
    public static class BatchMode {
        private String mode;

        public BatchMode(String bmode) {
            this.mode = bmode;
        }

        boolean isNCardUnbalance() {
            return mode.charAt(0) == '2' || mode.charAt(0) == '3';
        }

        boolean isWCardUnbalance() {
            return mode.charAt(1) == '2' || mode.charAt(1) == '3';
        }

        /**
         * True when either position is '3', for example "31" or "13"; "22" is unbalanced but gives
         * false.
         */
        public boolean hasError() {
            return mode.charAt(0) == '3' || mode.charAt(1) == '3';
        }

        /**
         * True for anything other than exactly two characters each in 1–3, so "14", "1" and "123"
         * all give true. It is the only check here that never indexes the string.
         */
        public boolean hasException() {
            return !mode.matches("^[1-3][1-3]$");
        }

        /**
         * Combines both sides; among codes that pass hasException, only "11" gives false.
         */
        boolean isUnbalance() {
            return isNCardUnbalance() || isWCardUnbalance();
        }

        @Override
        public String toString() {
            return mode;
        }
    }

    private static final String IS_NOT_PBOC_IC = "(icResult is null OR field55 is null)";

    private static final String IS_W_CARD = "(cardType='2')";

    private static final String IS_N_CARD = "(cardType='1')";

    private static final String IS_OFFLINE_MAG_TRANS =
            "(name='离线结算' OR name='调整小费')";

    /**
     * Identical to the condition batchupMagOnline builds inline, minus the batchStatus clause.
     */
    private static final String IS_ONLINE_MAG_TRANS =
            "((icResult is null OR field55 is null) AND name not like '%退货' AND name not like '%通知%'" +
                    " AND name!='离线结算' AND name!='调整小费' " +
                    "AND (name='订购预授权' OR name not like '%预授权')" +
                    " AND (name='订购预授权撤销' OR name not like '%预授权撤销')" +
                    " AND name!='磁条卡账户充值')";

    private static final String IS_INFORM_TRANS =
            "(name not like '订购%' AND (name like '%退货' OR name like '%通知%') )";

    /**
     * Reads the retry limit from the persisted "upOfflineCount" value; when it is missing the
     * limit is 0, so the first failure already exceeds it. A non-numeric value makes parseInt
     * throw NumberFormatException here.
     */
    public SignDataUploader(SimpleTransactionController simpleTransactionController, TransactionContext ctx) {
        controller = simpleTransactionController;
        context = ctx;
        String limitS = ctx.getPersistenceValue("upOfflineCount");
        if (limitS == null) limitS = "0";

        maxUploadCount = Integer.parseInt(limitS);
        // Subtracting 0 makes the stored counter compare as a number rather than as text; with a
        // limit of 3 this yields "(send-0<=3)".
        IS_SEND_NUM_VALID = "(send-0<=" + maxUploadCount + ")";
        IS_SIGNDATA_SEND_NUM_VALID = "(signDataSend-0<=" + maxUploadCount + ")";
    }

    public interface NextStepInvoker {
        public void invoke();
    }

    /**
     * Uploads signature data for pending records, one transaction at a time. uploadType picks the
     * records: 1 and 2 split pending records by whether they are offline-type (TC results or the
     * two offline magnetic-stripe names), 3 takes all pending records, and 4 retries records
     * earlier marked "!" whose signDataSend is still within the limit.
     */
    public void upLoadSigndata(final TransactionController.UIController ui, int uploadType) {
        this.ui = ui;
        DatabaseTable table = context.getDBManager().getTable("transaction_data");
        if (table == null) {
            finishOnError("数据表不存在!");
            return;
        }

        String sql = null;
        // Any uploadType other than 1 to 4 leaves sql null before it is passed to foreachRecord.
        switch (uploadType) {
            case 1:
                sql = "signDataStatus is null AND signData is not null AND (icResult!='TC' AND icResult!='ARQC_OFFLINE_TC' or icResult is null) AND name!='离线结算' AND name!='调整小费'";
                break;
            case 2:
                sql = "signDataStatus is null AND signData is not null AND (icResult='TC' or icResult='ARQC_OFFLINE_TC' or name='离线结算' or name='调整小费')";
                break;
            case 3:
                sql = "signDataStatus is null AND signData is not null";
                break;
            case 4://上送上传电子签名失败的交易
                sql = "signDataStatus is '!' AND " + "signData is not null AND "
                                + IS_SIGNDATA_SEND_NUM_VALID;
                break;
        }
        // foreachRecord calls handleRecord for each match; the handler advances with next() and
        // onDone runs after the last record.
        boolean result = table.foreachRecord(sql, new EachUploadRecordHandler() {
            @Override
            protected void handleRecord(final DBRecord record) {
                // Moves to the next matched record through EachUploadRecordHandler.next, which
                // posts the step via ui.runOnUi.
                NextStepInvoker nextInvoker = new NextStepInvoker() {
                    public void invoke() {
                        next();
                    }
                };
                // Used by UploadSignDataHandler.redo: instead of moving on within this scan, it
                // starts a fresh type 4 scan on the UI runner, which picks up every record
                // currently marked "!" and within the limit.
                NextStepInvoker redoInvoker = new NextStepInvoker() {

                    @Override
                    public void invoke() {
                        ui.runOnUi(new Runnable() {

                            @Override
                            public void run() {

                                SignDataUploader.this.upLoadSigndata(ui, 4);


                            }
                        });
                    }
                };
                NextStepInvoker uploadInvoker = new NextStepInvoker() {
                    public void invoke() {
                        uploadOnlineSigndata(record, nextInvoker, redoInvoker);
                    }
                };
                // Goes through the inner helper below so the progress message is shown before the
                // transaction starts.
                uploadOnlineSigndata(record, nextInvoker, redoInvoker);
            }

            private void uploadOnlineSigndata(final DBRecord record,
                                              final NextStepInvoker nextInvoker, final NextStepInvoker redoInvoker) {
                // getPosition() is zero-based, so the first record shows as 1.
                ui.showInfo("正在上送电子签字\n上送第[" + (getPosition() + 1) + "]笔");
                // The upload starts from the waitKey handler after the message has been displayed;
                // the key id is ignored and true is returned.
                ui.waitKey(500, new TransactionController.KeyHandler() {
                    @Override
                    public boolean input(int keyid) {
                        SignDataUploader.this.uploadOnlineSigndata(record, nextInvoker, redoInvoker);
                        return true;
                    }
                });
            }

            @Override
            protected void onDone() {
                // Type 3 continues into type 4 so the failures from this pass are retried before
                // onSuccess; the other types finish here.
                if (uploadType == 3)
                    SignDataUploader.this.upLoadSigndata(ui, 4);
                else
                    onSuccess();
            }
        });
        // When foreachRecord returns false, the same continuation onDone would take is run
        // directly.
        if (!result) {
            if (uploadType == 3)
                upLoadSigndata(ui, 4);
            else
                onSuccess();
        }
    }

    /**
     * Wraps one record in an UploadSignDataHandler that writes signDataStatus and signDataSend
     * according to the outcome.
     */
    private void uploadOnlineSigndata(DBRecord record, NextStepInvoker next, NextStepInvoker redoInvoker) {
        new UploadSignDataHandler(record, next, redoInvoker, controller, "电子签字数据上送").start();
    }

    /**
     * Uploads pending offline transactions one by one, rescanning after each full pass until a
     * scan returns false, then calls onSuccess.
     */
    public void uploadOffline(final TransactionController.UIController ui) {
        this.ui = ui;
        DatabaseTable table = context.getDBManager().getTable("transaction_data");
        if (table == null) {
            finishOnError("脱机数据表不存在!");
            return;
        }

        // The outer parentheses make "uploadStatus is null" apply to everything; inside, AND binds
        // tighter than OR, so a record matches if it is an IC record with a TC result named
        // '电子现金消费' or '消费', or if it is named '离线结算' or '调整小费'.
        String sql = "uploadStatus is null AND ((icResult='TC' or icResult='ARQC_OFFLINE_TC') AND (name='电子现金消费' or name='消费') or name='离线结算' or name='调整小费')";
        boolean result = table.foreachRecord(sql, new EachUploadRecordHandler() {
            @Override
            protected void handleRecord(final DBRecord record) {
                NextStepInvoker nextInvoker = new NextStepInvoker() {
                    public void invoke() {
                        next();
                    }
                };
                ui.showInfo("正在上送离线交易\n上送第[" + (getPosition() + 1) + "]笔");
                ui.waitKey(500, new TransactionController.KeyHandler() {
                    @Override
                    public boolean input(int keyid) {
                        String transactionName = record.get("name");
                        // The name decides which upload message is used; any other name is skipped
                        // with no upload.
                        if (transactionName.equals("电子现金消费") || transactionName.equals("消费")) {
                            SignDataUploader.this.uploadOfflineIC(record, nextInvoker);
                        } else if (transactionName.equals("离线结算") || transactionName.equals("调整小费")) {
                            // 磁条卡
                            SignDataUploader.this.uploadOfflineMag(record, nextInvoker);
                        } else {
                            nextInvoker.invoke();
                        }
                        return true;
                    }
                });
            }

            @Override
            protected void onDone() {
                // Rescans after a pass. The loop ends because every attempt either marks the
                // record "*", "#" or "!" or increments its send counter toward the limit; with
                // limit 0 a single timeout marks it "!".
                SignDataUploader.this.uploadOffline(ui);
            }
        });
        if (!result) onSuccess();
    }

    /**
     * Magnetic-stripe offline upload. For '离线结算' records with result 0 or 7 and response code
     * "00", it copies the reference number (field 37) and authorization code (field 38) from the
     * response into the record.
     */
    private void uploadOfflineMag(final DBRecord record, NextStepInvoker next) {
        new UploadTransactionHandler(record, next, controller, "离线上送报文(磁条卡)") {
            @Override
            public void onTransferFinish(int result, String msg) {
                // Result 7 also copies the fields, but the base handler's switch then treats 7 as
                // a failure through its default branch.
                if ((result == 0 || result == 7) && record.get("name").equals("离线结算")) {
                    String respcode = getContext().getResponseField("39");
                    if ("00".equals(respcode)) {
                        String referenceNo = getContext().getResponseField("37");
                        // Null checks leave an existing stored value in place when the response
                        // omits the field.
                        if (referenceNo != null) {
                            record.set("referenceNo", referenceNo);
                        }
                        String authoriseCode = getContext().getResponseField("38");
                        if (authoriseCode != null) {
                            record.set("oldAuthorizationCode", authoriseCode);
                        }
                        getContext().getResponseField("38");
                    }
                }
                // Must run after the set() calls, because the base handler's update() is what
                // writes those copied fields to the table.
                super.onTransferFinish(result, msg);
            }
        }.start();
    }

    private void uploadOfflineIC(DBRecord record, NextStepInvoker next) {
        // Plain IC offline upload; the outcome goes to uploadStatus and send through
        // UploadTransactionHandler.
        new UploadTransactionHandler(record, next, controller, "离线上送报文(IC卡)").start();
    }

    /**
     * Runs three stages in order: magnetic-stripe offline records until none remain, then IC
     * offline records until none remain, then signature upload type 3, which itself moves on to
     * type 4 and then onSuccess.
     */
    public void uploadOfflineBeforeSettle(final TransactionController.UIController ui) {
        this.ui = ui;
        DatabaseTable table = context.getDBManager().getTable("transaction_data");
        if (table == null) {
            finishOnError("数据表不存在!");
            return;
        }
        // Reset so the on-screen numbering starts at 1 for this run.
        uploadCount = 0;
        // 上送磁条卡离线交易
        SignDataUploader.this.uploadAllMagOffline(table, ui, new NextStepInvoker() {
            // 上送IC离线交易
            public void invoke() {
                uploadAllICOffline(table, ui, new NextStepInvoker() {
                    public void invoke() {
                        SignDataUploader.this.upLoadSigndata(ui, 3);
                    }
                });
            }
        });
    }

    private void uploadAllMagOffline(final DatabaseTable table, final TransactionController.UIController ui, final NextStepInvoker nextStep) {
        // Unlike the IC query, this one also requires the send counter to be within the limit.
        String sql = "(name='离线结算' OR name='调整小费') AND " + IS_SEND_NUM_VALID + " AND uploadStatus is null";
        boolean result = table.foreachRecord(sql, new EachUploadRecordHandler() {
            @Override
            protected void handleRecord(final DBRecord record) {
                Log.d("UPLOAD", "-------uploadAllMagOffline-add------" + record.get("name") + "--------" + record.get("trace") + "----------------------------");
                // Increments before showing, so the first record shows as 1; the count keeps
                // growing across rescans.
                uploadCount++;
                ui.showInfo("正在上送离线交易\n上送第[" + uploadCount + "]笔");
                ui.waitKey(200, new TransactionController.KeyHandler() {
                    @Override
                    public boolean input(int keyid) {
                        SignDataUploader.this.uploadOfflineMag(record, new NextStepInvoker() {
                            public void invoke() {
                                next();
                            }
                        });


                        return true;
                    }
                });
            }

            @Override
            protected void onDone() {
                Log.d("UPLOAD", "-------uploadAllMagOffline------end------------------------------------");
                // Rescans until foreachRecord returns false; only then does nextStep run.
                SignDataUploader.this.uploadAllMagOffline(table, ui, nextStep);
            }
        });
        if (!result) nextStep.invoke();
    }

    private void uploadAllICOffline(final DatabaseTable table, final TransactionController.UIController ui, final NextStepInvoker nextStep) {
        // No send-count clause here; records leave the selection only once uploadStatus is set,
        // which happens on success, rejection, or a failure past the limit.
        String sql = "(name='电子现金消费' or name='消费') AND uploadStatus is null AND (icResult='TC' or icResult='ARQC_OFFLINE_TC')";
        boolean result = table.foreachRecord(sql, new EachUploadRecordHandler() {
            @Override
            protected void handleRecord(final DBRecord record) {
                Log.d("UPLOAD", "-------uploadAllICOffline------" + record.get("name") + "------------------------------------");
                uploadCount++;
                ui.showInfo("正在上送离线交易\n上送第[" + uploadCount + "]笔");
                ui.waitKey(200, new TransactionController.KeyHandler() {
                    @Override
                    public boolean input(int keyid) {
                        SignDataUploader.this.uploadOfflineIC(record, new NextStepInvoker() {
                            public void invoke() {
                                next();
                            }
                        });
                        return true;
                    }
                });
            }

            @Override
            protected void onDone() {
                SignDataUploader.this.uploadAllICOffline(table, ui, nextStep);
            }
        });
        // nextStep is invoked before the log line, so the log appears after the whole following
        // chain has been started.
        if (!result) {
            nextStep.invoke();
            Log.d("UPLOAD", "-------uploadAllICOffline------end------------------------------------");
        }
    }

    /**
     * Template for one batch-upload phase: it iterates the records matched by sql, skips those
     * failing filter, and sends each through a BatchUpTransactionHandler named transName.
     * Subclasses customise the phase by overriding onPrepareContext, filter and getProcessName.
     */
    private class BatchupProcessHandler {
        private String sql;
        private DatabaseTable table;
        private DBRecord currentRecord;
        private String transName;

        public BatchupProcessHandler(DatabaseTable table, String condition, String transactionName) {
            sql = condition;
            this.table = table;
            this.transName = transactionName;
        }

        /**
         * When b is true, adds the card-type restriction from addUploadCardTypeCondition; this
         * reads batchMode, so the object must be built after batchup has set it.
         */
        public BatchupProcessHandler(DatabaseTable table, String sql, String transactionName, boolean b) {
            this.sql = addUploadCardTypeCondition(sql, b);
            this.table = table;
            this.transName = transactionName;
        }

        public String getProcessName() {
            return "undefined batchup";
        }

        /**
         * Unlike the offline loops, each phase makes one pass and then calls nextStep; retrying
         * records left pending is done by BatchUpProcess restarting the whole sequence.
         */
        public void start(final TransactionController.UIController ui, final NextStepInvoker nextStep) {
            Log.d("UPLOAD", "####process ========" + getProcessName() + "===================start-------------------");
            boolean result = table.foreachRecord(sql, new EachUploadRecordHandler() {

                @Override
                protected void handleRecord(final DBRecord record) {
                    // Records that fail filter are stepped over without a transaction and keep
                    // batchStatus null.
                    if (!filter(record)) {
                        next();
                        return;
                    }
                    ui.showInfo("正在批上送");
                    Log.d("UPLOAD", "process ========" + getProcessName() + "===================" + record.get("name") + "=========" + record.get("trace"));
                    // Stored before the transaction starts so that onPrepareContext can read the
                    // record through getCurrentRecord.
                    currentRecord = record;
                    new BatchUpTransactionHandler(record, new NextStepInvoker() {
                        public void invoke() {
                            next();
                        }
                    }, controller, transName) {

                        @Override
                        public void onBeforeExecuted(Transaction transaction, TransactionContext context) {
                            // super runs first so the record's fields and msgId are already in the
                            // context; values set by onPrepareContext then override them.
                            super.onBeforeExecuted(transaction, context);
                            BatchupProcessHandler.this.onPrepareContext(transaction, context);
                        }

                    }.start();
                }

                @Override
                protected void onDone() {
                    Log.d("UPLOAD", "####process ========" + getProcessName() + "===================done-------------------");
                    nextStep.invoke();
                }


            });

            if (!result) {
                Log.d("UPLOAD", "####process ========" + getProcessName() + "===================empty-------------------");
                // foreachRecord returned false, so the phase is skipped and the chain continues.
                nextStep.invoke();
            }
        }

        /**
         * Hook for per-phase context values; the base version adds nothing.
         */
        protected void onPrepareContext(Transaction transaction, TransactionContext context) {

        }

        public boolean filter(DBRecord record) {
            return true;
        }

        protected DBRecord getCurrentRecord() {
            return currentRecord;
        }
    }

    /**
     * Makes next() post the advance through ui.runOnUi instead of calling the base next() inline,
     * so the next handleRecord runs from the UI runner rather than inside the transaction callback
     * that called next().
     */
    abstract class EachUploadRecordHandler extends DatabaseTable.EachRecordHandler {
        @Override
        public void next() {
            ui.runOnUi(new Runnable() {

                @Override
                public void run() {
                    EachUploadRecordHandler.this.nextInner();

                }
            });
        }

        private void nextInner() {
            super.next();

        }
    }

    /**
     * Sends one packed group of records as a single transaction and applies the outcome to every
     * record in the group. The subclass in batchupMagOnline supplies the packed data.
     */
    class DetailUploadTransactionHandler extends SimpleTransactionController.SilenceTransactionHandler {

        private DBRecord[] recordList;
        private NextStepInvoker next;

        public DetailUploadTransactionHandler(DBRecord[] recordList, NextStepInvoker invoker, SimpleTransactionController context, String name) {
            context.super(name);
            this.recordList = recordList;
            next = invoker;
        }

        @Override
        public void onTransferFinish(int result, String msg) {
            // default sits before cases 6, 8, 9, 11 and 12, but Java matches explicit case labels
            // first, so those values still reach their own branches and only other results fall
            // into default.
            switch (result) {
                case 0:
                    String respCode = getContext().getResponseField("39");
                    // Code "00" marks the whole group "*"; any other response code marks it "#".
                    // Both outcomes continue with the next step.
                    if (respCode.equals("00")) {
                        // All record updates for the group run inside one database transaction.
                        getContext().getDBManager().startDBTransaction(new DatabaseManager.DBTransaction() {
                            public boolean excute() {
                                for (DBRecord dbRecord : recordList) {
                                    dbRecord.set("batchStatus", "*");
                                    update(dbRecord);
                                }
                                return true;
                            }
                        });
                        next();


                    } else {
                        getContext().getDBManager().startDBTransaction(new DatabaseManager.DBTransaction() {
                            public boolean excute() {
                                for (DBRecord dbRecord : recordList) {
                                    dbRecord.set("batchStatus", "#");
                                    update(dbRecord);
                                }
                                return true;
                            }
                        });

                        next();

                    }
                    break;
                default:
                    getContext().getDBManager().startDBTransaction(new DatabaseManager.DBTransaction() {
                        public boolean excute() {
                            for (DBRecord dbRecord : recordList) {
                                // Each record's batchSend is increased by one; records past the
                                // limit become "!", and the others keep batchStatus null so a
                                // later restart retries them.
                                if (maxUploadCount < increase(dbRecord, "batchSend")) {
                                    dbRecord.set("batchStatus", "!");
                                }
                                update(dbRecord);
                            }
                            return true;
                        }
                    });

                    next();
                    break;
                case 6:
                case 8:
                case 9:
                case 11:
                    // These results stop the whole flow with an error; next() is not called, so
                    // the chain does not continue.
                    SignDataUploader.this.finishOnError(msg);
                    break;
                case 12:
                    SignDataUploader.this.finish("quit");
                    break;
            }

        }

        public DatabaseTable getTable() {
            return getContext().getDBManager().getTable("transaction_data");
        }

        public boolean update(DBRecord dbRecord) {
            return getTable().modifyRecord(dbRecord);
        }

        /**
         * Treats a missing counter as 0: null becomes "1" and "2" becomes "3". The new value is
         * stored in the record but not written to the table; callers persist it with update.
         */
        public int increase(DBRecord dbRecord, String field) {
            String valueStr = dbRecord.get(field);
            if (valueStr == null) {
                valueStr = "1";
            } else {
                int value = Integer.parseInt(valueStr) + 1;
                valueStr = value + "";
            }
            dbRecord.set(field, valueStr);
            return Integer.parseInt(valueStr);
        }

        public void next() {
            next.invoke();

        }

        public void start() {
            // Batch handlers start with (false, false, true), while the single-record upload
            // handlers use (true, false, false).
            start(false, false, true);
        }


    }

    /**
     * Uploads one record's signature data and records the outcome in signDataStatus and
     * signDataSend, then continues through next, next(msg) or redo.
     */
    class UploadSignDataHandler
            extends SimpleTransactionController.SilenceTransactionHandler {
        private NextStepInvoker redo;
        private DBRecord record;
        private NextStepInvoker next;

        public UploadSignDataHandler(DBRecord r, NextStepInvoker next, NextStepInvoker redo, SimpleTransactionController context, String transName) {
            context.super(transName);
            record = r;
            this.next = next;
            this.redo = redo;
        }

        @Override
        public void onBeforeExecuted(Transaction transaction, TransactionContext context) {
            // Copies every non-null field of the record into the transaction context before the
            // message is built.
            if (record != null)
                importOldRecord(record, context);
        }

        public String getRecordName() {
            return record.get("name");
        }

        public String getRecordData(String fieldId) {
            return record.get(fieldId);
        }

        public void onTransferFinish(int result, String msg) {
            switch (result) {
                case 0: //成功
                    String respCode = getContext().getResponseField("39");
                    // Response codes "00" and "94" both count as success; any other code is
                    // treated as a failure, not a rejection.
                    if (respCode.equals("00") || respCode.equals("94")) {
                        onUploadSuccess();
                    } else {
                        onUploadFail();
                    }
                    break;
                case 8:
                case 9:
                    // Results 8 and 9 abort the flow; unlike UploadTransactionHandler, 6 and 11
                    // fall into default and count as failures.
                    SignDataUploader.this.finishOnError(msg);
                    break;

                case 12:
                    SignDataUploader.this.finish("quit");
                    break;
                default:
                    onUploadFail();
            }
        }

        public void start() {
            start(true, false, false);
        }

        public DatabaseTable getTable() {
            return getContext().getDBManager().getTable("transaction_data");
        }

        public boolean update() {
            return getTable().modifyRecord(record);
        }

        public void modify(String field, String value) {
            record.set(field, value);
        }

        public int increase(String field) {
            String valueStr = record.get(field);
            if (valueStr == null) {
                valueStr = "1";
            } else {
                int value = Integer.parseInt(valueStr);
                valueStr = "" + (value + 1);
            }
            record.set(field, valueStr);
            return Integer.parseInt(valueStr);
        }

        public void next() {
            next.invoke();
        }

        /**
         * Shows a retry message and, after the wait, runs the redo invoker, which starts a new
         * type 4 scan.
         */
        public void redo() {
            ui.showInfo("上送失败\n重新上送");
            ui.waitKey(500, new TransactionController.KeyHandler() {
                public boolean input(int keyid) {
                    redo.invoke();
                    return true;
                }
            });
        }

        public void onUploadSuccess() {
            modify("signDataStatus", "*");
            update();
            next();
        }

        /**
         * Marks the record "#" so that neither the pending nor the type 4 query selects it again.
         */
        public void onUploadReject() {
            modify("signDataStatus", "#");
            update();
            next("上送失败\n服务器拒绝");
        }

        /**
         * A record failing for the first time (status still null) is marked "!" and skipped, to be
         * picked up by type 4. A record already marked "!" triggers redo while its count stays
         * within the limit. Example with limit 3: a record with status "!" and signDataSend 1 goes
         * to 2, and 3 < 2 is false, so it is retried.
         */
        public void onUploadFail() {
            boolean isFirst = record.get("signDataStatus") == null;
            modify("signDataStatus", "!");
            // Incremented and persisted on every failure, including the first, so the type 4 query
            // sees the current count.
            boolean isMax = maxUploadCount < increase("signDataSend");
            update();

            if (!isFirst && !isMax) {
                redo();
            } else {
                next("上送失败");
            }
        }

        /**
         * Displays msg and continues with next() once waitKey calls back.
         */
        public void next(String msg) {
            ui.showInfo(msg);
            ui.waitKey(500, new TransactionController.KeyHandler() {
                public boolean input(int keyid) {
                    next();
                    return true;
                }
            });
        }

    }

    /**
     * Uploads one stored record as a transaction and records the outcome in uploadStatus and send;
     * the batch handler reuses it and redirects the outcome to the batch columns.
     */
    class UploadTransactionHandler
            extends SimpleTransactionController.SilenceTransactionHandler {
        private DBRecord record;
        private NextStepInvoker next;

        public UploadTransactionHandler(DBRecord r, NextStepInvoker next, SimpleTransactionController context, String transName) {
            context.super(transName);
            record = r;
            this.next = next;
        }

        @Override
        public void onBeforeExecuted(Transaction transaction, TransactionContext context) {
            if (record != null) {
                importOldRecord(record, context);
                // Stored card types '1' and '2' become "00" and "01" in the context, overriding
                // the value that importOldRecord copied; other values are left as copied.
                String cardType = record.get("cardType");
                if ("1".equals(cardType)) {
                    context.setValue("cardType", "00");
                }
                if ("2".equals(cardType)) {
                    context.setValue("cardType", "01");
                }
            }
        }

        public String getRecordName() {
            return record.get("name");
        }

        public String getRecordData(String fieldId) {
            return record.get(fieldId);
        }

        public void onTransferFinish(int result, String msg) {
            switch (result) {
                case 0: //成功
                    String respCode = getContext().getResponseField("39");
                    // Success is "00" or "94"; any other response code is a rejection ("#"),
                    // unlike the signature handler, which treats it as a failure.
                    if (respCode.equals("00") || respCode.equals("94")) {
                        onUploadSuccess();
                    } else {
                        onUploadReject();
                    }
                    break;
                case 6:
                case 8:
                case 9:
                // These results abort the whole flow through finishOnError without calling next.
                case 11:
                    SignDataUploader.this.finishOnError(msg);
                    break;

                case 12:
                    SignDataUploader.this.finish("quit");
                    break;
                default:
                    onUploadFail();
            }
        }

        public void start() {
            start(true, false, false);
        }

        public DatabaseTable getTable() {
            return getContext().getDBManager().getTable("transaction_data");
        }

        public boolean update() {
            return getTable().modifyRecord(record);
        }

        public void modify(String field, String value) {
            record.set(field, value);
        }

        public int increase(String field) {
            String valueStr = record.get(field);
            if (valueStr == null) {
                valueStr = "1";
            } else {
                int value = Integer.parseInt(valueStr);
                valueStr = "" + (value + 1);
            }
            record.set(field, valueStr);
            return Integer.parseInt(valueStr);
        }

        public void next() {
            next.invoke();
        }

        public void onUploadSuccess() {
            modify("uploadStatus", "*");
            update();
            next();
        }

        public void onUploadReject() {
            modify("uploadStatus", "#");
            update();
            next("上送失败\n服务器拒绝");
        }

        /**
         * Increments send and marks "!" only once it exceeds the limit; below that, uploadStatus
         * stays null so a rescan retries the record. Either way the timeout message is shown and
         * the flow continues.
         */
        public void onUploadFail() {
            boolean isMax = maxUploadCount < increase("send");
            if (isMax) {
                modify("uploadStatus", "!");
            }
            update();
            next("上送失败\n连接超时");
        }

        public void next(String text) {
            ui.showInfo(text);
            ui.waitKey(500, new TransactionController.KeyHandler() {
                public boolean input(int keyid) {
                    next();
                    return true;
                }
            });
        }
    }

    private void batchupMagOffline(DatabaseTable table, TransactionController.UIController ui, final NextStepInvoker nextStep) {

        // Phase for magnetic-stripe offline records, restricted by card type when only one side is
        // unbalanced.
        new BatchupProcessHandler(table, "(name='离线结算' OR name='调整小费') AND batchStatus is null", "离线上送报文(磁条卡)", true) {
            @Override
            protected void onPrepareContext(Transaction transaction, TransactionContext context) {
                // Repeats the "0320" that BatchUpTransactionHandler already sets.
                context.setValue("msgId", "0320");
            }

            @Override
            public String getProcessName() {
                return "batchupMagOffline";
            }
        }.start(ui, nextStep);

    }


    /**
     * Phase for records whose names match the notice or refund patterns, excluding names starting
     * with '订购'. funcCode and f60Addition are chosen from the record's name, and netManage from
     * the batch mode.
     */
    private void batchupInform(DatabaseTable table, TransactionController.UIController ui, NextStepInvoker nextStep) {
        String sql = "(name not like '订购%' AND (name like '%退货' OR name like '%通知%') ) AND batchStatus is null";
        new BatchupProcessHandler(table, sql, "批上送通知交易", true) {
            @Override
            protected void onPrepareContext(Transaction transaction, TransactionContext context) {
                String transName = getCurrentRecord().get("name");
                // Order matters: '电子现金退货' must be tested before the general '退货' suffix. Example:
                // a name ending in '积分退货' gets funcCode "25" and f60Addition "1065"; other '退货'
                // names get "25" and "1".
                if (transName.equals("预授权完成（通知）")) {
                    context.setValue("funcCode", "24");

                } else if (transName.equals("电子现金退货")) {
                    context.setValue("funcCode", "27");
                    context.setValue("f60Addition", "1");
                } else if (transName.endsWith("退货")) {
                    context.setValue("funcCode", "25");
                    String f60addition = "1";
                    if (transName.endsWith("积分退货")) {
                        f60addition += "065";
                    }
                    context.setValue("f60Addition", f60addition);
                } else {
                    context.setValue("funcCode", "24");
                }
                // "206" when either side is unbalanced, otherwise "204".
                if (batchMode.isUnbalance()) {
                    context.setValue("netManage", "206");
                } else {
                    context.setValue("netManage", "204");
                }
            }

            @Override
            public String getProcessName() {
                return "batchupInform";
            }
        }.start(ui, nextStep);
    }

    /**
     * Packs matching magnetic-stripe online records into groups of up to eight and sends each
     * group as one DetailUploadTransactionHandler transaction, with the packed details in f48.
     */
    private void batchupMagOnline(final DatabaseTable table, final TransactionController.UIController ui, final NextStepInvoker nextStep) {

        final StringBuilder details = new StringBuilder();
        final List<DBRecord> detailsRecords = new ArrayList<DBRecord>();
        String condition = "((icResult is null OR field55 is null)" +
                " AND name not like '%退货' AND name not like '%通知%'" +
                " AND name!='离线结算' AND name!='调整小费' " +
                "AND (name='订购预授权' OR name not like '%预授权')" +
                " AND (name='订购预授权撤销' OR name not like '%预授权撤销')" +
                " AND name!='磁条卡账户充值') AND batchStatus is null";
        condition = addUploadCardTypeCondition(condition, true);
        boolean result = table.foreachRecord(condition, new EachUploadRecordHandler() {
            @Override
            protected void handleRecord(final DBRecord record) {
                Log.d("UPLOAD", "-------batchupMagOnline-add------" + record.get("name") + "--------" + record.get("trace") + "----------------------------");
                detailsRecords.add(record);
                details.append(makeDetail(record));
                // 每满 8 笔打包上送一次
                if (detailsRecords.size() < 8) {
                    next();
                    return;
                }
                // Prefixes the group with its record count as one byte in hex, so a full group
                // begins with "08".
                details.insert(0, BytesUtil.bytes2HexString(new byte[]{(byte) (detailsRecords.size() & 0xFF)}));

                String detailInfo = details.toString();
                // Buffers are cleared before the upload is started, so records collected after it
                // begin a new group.
                details.setLength(0);
                DBRecord[] aDetailsRecords = new DBRecord[detailsRecords.size()];
                detailsRecords.toArray(aDetailsRecords);
                detailsRecords.clear();
                // For a full group, the scan moves on to the next record only after the upload
                // finishes.
                uploadMagOnlineDetail(aDetailsRecords, ui, detailInfo, new NextStepInvoker() {
                    @Override
                    public void invoke() {
                        next();
                    }
                });
            }

            @Override
            protected void onDone() {
                // Sends the leftover partial group. For example, 19 records go out as 8, 8 and
                // then 3 with prefix "03"; with exactly 16 nothing is left over and nextStep runs
                // directly.
                if (!detailsRecords.isEmpty()) {

                    details.insert(0, BytesUtil.bytes2HexString(new byte[]{(byte) (detailsRecords.size() & 0xFF)}));

                    String detailInfo = details.toString();
                    details.setLength(0);
                    DBRecord[] aDetailsRecords = new DBRecord[detailsRecords.size()];
                    detailsRecords.toArray(aDetailsRecords);
                    detailsRecords.clear();
                    // nextStep is passed straight to the last upload, so the next phase starts
                    // only after that upload completes.
                    uploadMagOnlineDetail(aDetailsRecords, ui, detailInfo, nextStep);
                } else {
                    Log.d("UPLOAD", "-------batchupMagOnline------end------------------------------------");
                    nextStep.invoke();
                }
            }

            // One detail entry: "00" for cardType "1" and "01" for anything else, then trace, then
            // pan left-padded with '0' to 20 characters (empty when null), then amount.
            private String makeDetail(DBRecord dbRecord) {
                String cardType = dbRecord.get("cardType");
                String traceNo = dbRecord.get("trace");
                String pan = dbRecord.get("pan");
                String amount = dbRecord.get("amount");
                if (pan == null) {
                    pan = "";
                }

                StringBuilder info = new StringBuilder();
                info.append(cardType.equals("1") ? "00" : "01").append(traceNo);
                info.append(StringUtil.addLeftPadding(pan, '0', 20)).append(amount);
                return info.toString();
            }

            private void uploadMagOnlineDetail(final DBRecord[] aDetailsRecords, TransactionController.UIController ui2, final String detailInfo, NextStepInvoker nextStep) {
                new DetailUploadTransactionHandler(aDetailsRecords, nextStep, controller, "批上送金融交易") {
                    @Override
                    public void onBeforeExecuted(Transaction transaction, TransactionContext context) {
                        // Only f48 and netManage "201" are set; no record fields are imported for
                        // a group upload.
                        context.setValue("f48", detailInfo);
                        context.setValue("netManage", "201");
                    }
                }.start();
            }
        });
        if (!result) {
            nextStep.invoke();
        }
    }

    /**
     * Phase for IC records with an ONLINE_TC result whose field55 lacks tag "AE".
     * batchupICARPCError selects the same records and keeps only those that contain it, so the two
     * phases split them between them.
     */
    private void batchupICOnlineSuccess(DatabaseTable table, TransactionController.UIController ui, final NextStepInvoker nextStep) {
        String sql = "field55 is not null AND icResult='ONLINE_TC' AND (settleType is not null or name like '%预授权') AND batchStatus is null";
        new BatchupProcessHandler(table, sql, "批上送(IC卡联机成功)") {
            @Override
            protected void onPrepareContext(Transaction transaction, TransactionContext context) {
                // "205" when unbalanced, otherwise "203".
                if (batchMode.isUnbalance()) {
                    context.setValue("netManage", "205");
                } else {
                    context.setValue("netManage", "203");
                }
            }

            @Override
            public boolean filter(DBRecord record) {
                TLVDataList dataList = TLVDataList.fromBinary(record.get("field55"));
                return !dataList.contains("AE");
            }

            @Override
            public String getProcessName() {
                return "batchupICOnlineSuccess";
            }
        }.start(ui, nextStep);
    }

    /**
     * Phase for IC records that ended with AAC or ARQC_OFFLINE_AAC.
     */
    private void batchupICOfflineError(DatabaseTable table, TransactionController.UIController ui, NextStepInvoker nextStep) {
        String sql = "field55 is not null AND (icResult='AAC' OR icResult='ARQC_OFFLINE_AAC') AND batchStatus is null";
        new BatchupProcessHandler(table, sql, "批上送(IC脱机失败)") {

            @Override
            protected void onPrepareContext(Transaction transaction, TransactionContext context) {
                // icResult is present in the context because super.onBeforeExecuted imported the
                // record's fields before this hook ran. "AAC" gives arc "11"; ARQC_OFFLINE_AAC
                // gives "13".
                if (context.getValue("icResult").equals("AAC")) {
                    context.setValue("arc", "11");
                } else {
                    context.setValue("arc", "13");
                }

                if (batchMode.isUnbalance()) {
                    context.setValue("netManage", "206");
                } else {
                    context.setValue("netManage", "204");
                }
            }

            @Override
            public String getProcessName() {
                return "batchupICOfflineError";
            }
        }.start(ui, nextStep);
    }

    /**
     * Takes the ONLINE_TC records whose field55 contains "AE", the complement of
     * batchupICOnlineSuccess.
     */
    private void batchupICARPCError(DatabaseTable table, TransactionController.UIController ui, NextStepInvoker nextStep) {
        String sql = "field55 is not null AND (settleType is not null or name like '%预授权') AND icResult='ONLINE_TC' AND batchStatus is null";
        new BatchupProcessHandler(table, sql, "批上送(IC ARPC错)") {
            @Override
            protected void onPrepareContext(Transaction transaction, TransactionContext context) {
                if (batchMode.isUnbalance()) {
                    context.setValue("netManage", "206");
                } else {
                    context.setValue("netManage", "204");
                }
            }

            @Override
            public boolean filter(DBRecord record) {
                TLVDataList dataList = TLVDataList.fromBinary(record.get("field55"));
                return dataList.contains("AE");
            }

            @Override
            public String getProcessName() {
                return "batchupICARPCError";
            }
        }.start(ui, nextStep);
    }

    /**
     * Batch variant of UploadTransactionHandler: it sends message "0320" without MAC and writes
     * outcomes to batchStatus and batchSend instead of uploadStatus and send.
     */
    class BatchUpTransactionHandler extends UploadTransactionHandler {
        public BatchUpTransactionHandler(DBRecord record, NextStepInvoker next, SimpleTransactionController context, String transName) {
            super(record, next, context, transName);
        }

        @Override
        public void onBeforeExecuted(Transaction transaction, TransactionContext context) {
            super.onBeforeExecuted(transaction, context);
            // Set after super so these values override any msgId or noMac imported from the
            // record.
            context.setValue("msgId", "0320");
            context.setValue("noMac", "true");
        }

        @Override
        public void start() {
            start(false, false, true);
        }

        @Override
        public void onUploadSuccess() {
            modify("batchStatus", "*");
            update();
            next();
        }

        @Override
        public void onUploadFail() {
            // Below the limit, batchStatus stays null and batchSend is not null; BatchUpProcess
            // checks for that combination to decide whether to restart.
            if (maxUploadCount < increase("batchSend")) {
                modify("batchStatus", "!");
            }

            update();
            next("上送失败\n连接超时");
        }

        @Override
        public void onUploadReject() {
            modify("batchStatus", "#");
            update();
            next("上送失败\n服务器拒绝");
        }
    }

    /**
     * Sends the closing message with the count of records that have any batchStatus, then runs
     * nextStepInvoker on result 0 or finishOnError otherwise.
     */
    private void batchupEnd(DatabaseTable table, TransactionController.UIController ui, final NextStepInvoker nextStepInvoker) {
        String sql = "batchStatus is not null";
        // Counted once before the message is sent; for example 37 records become batchCount
        // "0037".
        final int count = table.getRecordCount(sql);
        ui.showInfo("正在上送结束报文...");
        controller.new SilenceTransactionHandler("批上送结束") {
            @Override
            public void onBeforeExecuted(Transaction transaction, TransactionContext context) {
                context.setValue("batchCount", StringUtil.addLeftPadding(count + "", '0', 4));
                // "202" when unbalanced, otherwise "207".
                if (batchMode.isUnbalance()) {
                    context.setValue("netManage", "202");
                } else {
                    context.setValue("netManage", "207");
                }
            }

            @Override
            public void onTransferFinish(int result, String message) {
                if (result == 0) {

                    nextStepInvoker.invoke();
                } else {
                    SignDataUploader.this.finishOnError(message);
                }
            }
        }.start(false, false, true);
    }

    /**
     * Stores the text under "error" in the shared context before finishing the step with "error".
     */
    public void finishOnError(String error) {
        context.setValue("error", error);
        ui.finishStep("error");
    }

    public void finish(String msg) {
        ui.finishStep(msg);
    }

    /**
     * Called once a flow completes without aborting; subclasses decide what follows.
     */
    public abstract void onSuccess();

    private void batchupICOffline(DatabaseTable table, TransactionController.UIController ui, final NextStepInvoker nextStep) {
        String condition = "(name='电子现金消费' or name='消费') AND batchStatus is null AND (icResult='TC' or icResult='ARQC_OFFLINE_TC')";
        // No onPrepareContext override, so only the values set by BatchUpTransactionHandler and
        // the imported record fields are used.
        new BatchupProcessHandler(table, condition, "离线上送报文(IC卡)", true) {

            @Override
            public String getProcessName() {
                return "batchupICOffline";
            }
        }.start(ui, nextStep);
    }

    /**
     * Entry point for the batch upload. It stores ui and batchMode first because every phase and
     * hook reads them; an empty table finishes at once with onSuccess.
     */
    public void batchup(TransactionController.UIController ui2, BatchMode batchMode) {
        this.ui = ui2;
        this.batchMode = batchMode;

        DatabaseTable transTable = context.getDBManager().getTable("transaction_data");
        if (transTable == null) {
            finishOnError("数据表不存在!");
            return;
        }

        if (transTable.getRecordCount() == 0) {
            onSuccess();
            return;
        }
        ui.showInfo("正在批上送");

        new BatchUpProcess(transTable).start();
    }

    /**
     * Runs the batch phases in sequence. When unbalanced, magnetic-stripe offline, IC offline,
     * magnetic-stripe online and notice phases run first; the IC phases then always run, followed
     * by either a restart or the end message.
     */
    class BatchUpProcess implements NextStepInvoker {
        private DatabaseTable transTable;

        public BatchUpProcess(DatabaseTable transTable) {
            this.transTable = transTable;
        }

        public void start() {
            invoke();
        }

        @Override
        public void invoke() {
            final NextStepInvoker batchupOnBalance = new NextStepInvoker() {

                @Override
                public void invoke() {
                    batchupICOnlineSuccess(transTable, ui, new NextStepInvoker() {

                        @Override
                        public void invoke() {
                            batchupICOfflineError(transTable, ui, new NextStepInvoker() {
                                @Override
                                public void invoke() {
                                    batchupICARPCError(transTable, ui, new NextStepInvoker() {
                                        @Override
                                        public void invoke() {
                                            // A record with batchSend set but no batchStatus
                                            // failed below the limit, so the whole sequence is
                                            // repeated. Each failure increases batchSend until the
                                            // record is marked "!", which ends the repeats.
                                            if (transTable.getRecordCount("batchStatus is null and batchSend is not null") > 0)
                                                start();
                                            else
                                                batchupEnd(transTable, ui, new NextStepInvoker() {

                                                    @Override
                                                    public void invoke() {
                                                        onSuccess();
                                                    }
                                                });
                                        }
                                    });
                                }
                            });
                        }
                    });
                }
            };

            // With "11" only the IC phases run; any '2' or '3' adds the four earlier phases.
            if (batchMode.isUnbalance()) {
                batchupMagOffline(transTable, ui, new NextStepInvoker() {
                    @Override
                    public void invoke() {
                        batchupICOffline(transTable, ui, new NextStepInvoker() {
                            @Override
                            public void invoke() {
                                batchupMagOnline(transTable, ui, new NextStepInvoker() {
                                    @Override
                                    public void invoke() {
                                        batchupInform(transTable, ui, new NextStepInvoker() {
                                            @Override
                                            public void invoke() {
                                                batchupOnBalance.invoke();
                                            }
                                        });
                                    }
                                });
                            }
                        });
                    }
                });
            } else {
                batchupOnBalance.invoke();
            }
        }
    }

    /**
     * Copies every non-null record field into the context under the same key, so context values
     * such as icResult and cardType start from the stored record.
     */
    private void importOldRecord(DBRecord record, final TransactionContext context) {
        record.foreachField(new DBRecord.FieldHandler() {
            @Override
            public boolean handle(String fieldId, String value) {
                if (value != null) {
                    context.setValue(fieldId, value);
                }
                return false;
            }
        });
    }

    /**
     * When b is true and exactly one side is unbalanced, the query is limited to that card type:
     * "21" adds cardType='1' and "12" adds cardType='2'. "22", "33" and "11" add nothing, and b
     * false leaves sql unchanged.
     */
    private String addUploadCardTypeCondition(String sql, boolean b) {
        if (b && (!batchMode.isNCardUnbalance() || !batchMode.isWCardUnbalance())) {
            if (batchMode.isNCardUnbalance()) {
                sql += " AND " + IS_N_CARD;
            } else if (batchMode.isWCardUnbalance()) {
                sql += " AND " + IS_W_CARD;
            }
        }
        return sql;
    }
}
