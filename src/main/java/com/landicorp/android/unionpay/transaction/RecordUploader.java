/*
 * Uploads stored card transactions to the host: offline transactions, electronic-signature data,
 * and the batch upload that precedes settlement. Each pass runs a SQL condition through
 * DatabaseTable.foreachRecord and handles matching records one at a time. For each record, or each
 * group of up to eight records, it starts a silent transaction. That transaction writes a status
 * mark ("*", "#" or "!") and a send counter back into the record. Passes are chained through
 * NextStepInvoker callbacks, and each move to the next record is posted to the UI thread. A public
 * entry point must set ui first, and batchup must set batchMode before any card-type condition is
 * built.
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

/**
 * Subclasses supply only onSuccess. Flows report completion through onSuccess, through finish or
 * finishOnError, or through a NextStepInvoker passed in by the caller.
 */
public abstract class RecordUploader {

    /**
     * Card-type filters appended by addUploadCardTypeCondition: cardType '1' is the side described
     * by BatchMode's first character, and '2' the side described by its second.
     */
    private static final String IS_N_CARD = "(cardType='1')";
    private static final String IS_W_CARD = "(cardType='2')";
    /**
     * Selects the three magnetic-stripe offline transaction names. The same three literals recur
     * in other SQL strings here, in isOfflineRecord and in uploadOffline's dispatch, so a change
     * to one must be made in all of them.
     */
    private static final String IS_OFFLINE_MAG_TRANS = "(name='离线结算' OR name='调整小费' OR name='结算调整')";
    private static final String IS_NOT_PBOC_IC = "(icResult is null OR field55 is null)";
    /**
     * Non-IC records (icResult or field55 missing), minus returns, notifications, the three
     * offline names and magnetic-card top-ups. Names ending in 预授权 or 预授权撤销 are also excluded,
     * except the exact names 订购预授权 and 订购预授权撤销.
     */
    private static final String IS_ONLINE_MAG_TRANS = "((icResult is null OR field55 is null) AND name not like '%退货' AND name not like '%通知%' AND name!='离线结算' AND name!='调整小费' AND name!='结算调整' AND (name='订购预授权' OR name not like '%预授权') AND (name='订购预授权撤销' OR name not like '%预授权撤销') AND name!='磁条卡账户充值')";
    /**
     * Notification-type records: names ending in 退货 or containing 通知, unless the name starts with
     * 订购. batchupInform uploads these.
     */
    private static final String IS_INFORM_TRANS = "(name not like '订购%' AND (name like '%退货' OR name like '%通知%') )";

    /**
     * Replaced by every public entry point; the inner handlers read it later for messages, waits
     * and UI-thread posting, so it must be set before any upload starts.
     */
    private TransactionController.UIController ui;
    /**
     * 1-based position shown during a type-4 signature pass. uploadAllSignData resets it to 1, and
     * each completed record increments it.
     */
    private int uploadSigndataCount = 0;
    /**
     * Running count shown by uploadOfflineBeforeSettle across both its magnetic and IC passes. A
     * record that is retried is counted again.
     */
    private int uploadCount = 0;
    /**
     * Set only by batchup and read by addUploadCardTypeCondition and the netManage choices. Batch
     * helpers used before batchup runs would find it null.
     */
    private BatchMode batchMode;
    private SimpleTransactionController controller;
    private TransactionContext context;
    private String uploadSignDataHint;
    /**
     * Retry limit for offline and batch uploads: a record is marked '!' once its send or batchSend
     * counter exceeds this value.
     */
    private int maxUploadCount;
    /**
     * SQL clause limiting uploadAllMagOffline to records whose send counter is still within
     * maxUploadCount.
     */
    private String IS_SEND_NUM_VALID;
    /**
     * Retry limit for signature uploads, compared against the signDataSend counter.
     */
    private int maxSigndataUploadCount;
    private String IS_SIGNDATA_SEND_NUM_VALID;
    private int offlineSignDataNum;

    public RecordUploader(SimpleTransactionController controller, TransactionContext context) {
        this.controller = controller;
        this.context = context;
        // A missing persisted value means a limit of 0. A non-numeric value makes Integer.parseInt
        // throw, so construction fails.
        String maxCount = context.getPersistenceValue("upOfflineCount");
        if (maxCount == null) {
            maxCount = "0";
        }
        this.maxUploadCount = Integer.parseInt(maxCount);
        // Subtracting 0 makes SQL compare send as a number rather than as text. With a stored
        // limit of 3 the clause reads (send-0<=3).
        this.IS_SEND_NUM_VALID = "(send-0<=" + maxUploadCount + ")";

        maxCount = context.getPersistenceValue("signDataUploadTimes");
        if (maxCount == null) {
            maxCount = "0";
        }
        this.maxSigndataUploadCount = Integer.parseInt(maxCount);
        // Built the same way from signDataUploadTimes; type-4 signature passes use it to select
        // retryable records.
        this.IS_SIGNDATA_SEND_NUM_VALID = "(signDataSend-0<=" + maxSigndataUploadCount + ")";
    }

    /**
     * 上送电子签字数据
     */
    public void upLoadSigndata(final TransactionController.UIController ui, int uploadType, String tableName, final NextStepInvoker nextStep) {
        // Stored so the nested invokers and UploadSignDataHandler can reach the UI of this call.
        this.ui = ui;

        DatabaseManager dbManager = context.getDBManager();
        final DatabaseTable table = dbManager.getTable(tableName);
        String sql = null;
        // With no such table the step ends with an error message in context, and nextStep is never
        // invoked.
        if (table == null) {
            finishOnError("数据表不存在!");
        } else {
            uploadSignDataHint = "";
            // Type 1 selects online signatures, type 2 offline ones, and type 3 every unsent
            // signature. Type 4 selects signatures that failed before ('!') and are still under
            // the retry limit. Types 1–3 require signDataStatus to be null, so a record with any
            // mark is not picked again by them.
            switch (uploadType) {
                case 1:
                    uploadSignDataHint = "（联机）";
                    // The record for the trace number currently in context is left out of an
                    // online pass.
                    sql = "signDataStatus is null AND signData is not null" +
                            " AND (icResult!='TC' AND icResult!='ARQC_OFFLINE_TC' or icResult is null)" +
                            " AND name!='离线结算' AND name!='调整小费' AND name!='结算调整'" +
                            " AND trace!='" + context.getValue("currentTraceNo")+"'";
                    break;
                case 2:
                    uploadSignDataHint = "（脱机）";
                    sql = "signDataStatus is null AND signData is not null" +
                            " AND (icResult='TC' or icResult='ARQC_OFFLINE_TC' or name='离线结算' or name='调整小费' or name='结算调整')";
                    break;
                case 3:
                    sql = "signDataStatus is null AND signData is not null";
                    break;
                case 4:
                    sql = "signDataStatus is '!' AND signData is not null AND " + this.IS_SIGNDATA_SEND_NUM_VALID;
                    break;
            }
            // Copied into finals so the anonymous handler below can read them.
            final int finalUploadType = uploadType;
            final String tabelName = tableName;
            boolean result = table.foreachRecord(sql, new EachUploadRecordHandler() {
                @Override
                protected void handleRecord(final DBRecord record) {
                    // Runs when a record's upload is over. Incrementing the counter before next()
                    // keeps the type-4 position label one ahead for the following record.
                    final NextStepInvoker nextInvoker = new NextStepInvoker() {
                        public void invoke() {
                            uploadSigndataCount++;
                            next();
                        }
                    };
                    // Used by UploadSignDataHandler.redo. It posts a fresh type-4 pass over
                    // transaction_data to the UI thread, and that pass ends in
                    // printFailedSigndata. It does not call next(), so the current pass does not
                    // advance.
                    final NextStepInvoker redoInvoker = new NextStepInvoker() {
                        public void invoke() {
                            ui.runOnUi(new Runnable() {
                                @Override
                                public void run() {
                                    upLoadSigndata(ui, 4, "transaction_data", new NextStepInvoker() {
                                        @Override
                                        public void invoke() {
                                            printFailedSigndata(ui);
                                        }
                                    });
                                }
                            });
                        }
                    };
                    // The upload starts only from the waitKey callback, so the progress text is
                    // shown before the transaction runs.
                    ui.showInfo(getInfo(record));
                    ui.waitKey(500, new TransactionController.KeyHandler() {
                        @Override
                        public boolean input(int keyid) {
                            uploadOnlineSigndata(record, nextInvoker, redoInvoker,tabelName);
                            return true;
                        }
                    });
                }

                @Override
                protected int getPosition() {
                    if (finalUploadType == 4) {
                        return uploadSigndataCount;
                    } else {
                        return super.getPosition() + 1;
                    }
                }

                private String getInfo(DBRecord record) {
                    String info = "";
                    // Recomputed per record, so a type-3 pass labels each record online or offline
                    // by its own fields rather than by the pass type.
                    uploadSignDataHint = isOfflineRecord(record) ? "（脱机）" : "（联机）";
                    switch (finalUploadType) {
                        case 1:
                        case 2:
                        case 3:
                            info = "正在上送电子签字" + uploadSignDataHint + "\n上送第[" + getPosition() + "]笔";
                            break;
                        case 4:
                            info = "上送未成功电子签字\n上送第[" + getPosition() + "]笔";
                            break;
                    }
                    return info;
                }

                // Same offline rule as the type-2 SQL: icResult TC or ARQC_OFFLINE_TC, or one of
                // the three offline magnetic names.
                private boolean isOfflineRecord(DBRecord record) {
                    return "TC".equals(record.get("icResult")) || "ARQC_OFFLINE_TC".equals(record.get("icResult"))
                            || "离线结算".equals(record.get("name")) || "调整小费".equals(record.get("name"))
                            || "结算调整".equals(record.get("name"));
                }

                @Override
                protected void onDone() {
                    nextStep.invoke();
                }

            });

            // When foreachRecord returns false the chain continues here. When it returns true,
            // onDone continues it after the last record.
            if (!result) {
                nextStep.invoke();
            }
        }
    }

    /**
     * First sends every unsent signature (type 3), then retries the failed ones (type 4), then
     * ends through printFailedSigndata, which calls onSuccess.
     */
    private void uploadAllSignData() {
        upLoadSigndata(ui, 3, "transaction_data", new NextStepInvoker() {
            @Override
            public void invoke() {
                // Reset so the first record of the retry pass is labelled [1] instead of
                // continuing the type-3 count.
                uploadSigndataCount = 1;
                upLoadSigndata(ui, 4, "transaction_data", new NextStepInvoker() {
                    @Override
                    public void invoke() {
                        printFailedSigndata(ui);
                    }
                });
            }
        });
    }

    private void printFailedSigndata(TransactionController.UIController ui) {
        // Whatever code the request finishes with, the flow ends in onSuccess.
        ui.request(0, new TransactionController.RequestHandler() {
            @Override
            public void finish(int code) {
                onSuccess();
            }
        });
    }

    private int getOfflineSignDataCount(int uploadType) {
        // Counts pending offline signatures in the default table. Any uploadType other than 2
        // returns 0 regardless of the count.
        int offlineNum = context.getDBManager().getDefaultTable().getRecordCount(
                "signDataStatus is null AND signData is not null" +
                        " AND (icResult='TC' or icResult='ARQC_OFFLINE_TC' or name='离线结算' " +
                        "or name='调整小费' or name='结算调整')");
        if (uploadType != 2) {
            offlineNum = 0;
        }
        return offlineNum;

    }

    private void uploadOnlineSigndata(DBRecord record, NextStepInvoker next, NextStepInvoker redoInvoker,String tabelName) {
        // Every signature record, whatever the pass type, goes through the same
        // UploadSignDataHandler, which writes into the table named by tabelName.
        new UploadSignDataHandler(record, next, redoInvoker,tabelName, controller, "电子签字数据上送").start();
    }

    /**
     * 上送脱机数据
     */
    public void uploadOffline(final TransactionController.UIController ui) {
        // Entry point for uploading offline transactions alone; it repeats full passes until the
        // query finds nothing, then calls onSuccess.
        this.ui = ui;
        DatabaseManager dbManager = context.getDBManager();
        DatabaseTable table = dbManager.getTable("transaction_data");
        String sql = null;
        if (table == null) {
            finishOnError("脱机数据表不存在!");
        } else {
            // Offline IC purchases (two names, with icResult TC or ARQC_OFFLINE_TC) and the three
            // offline magnetic names, limited to records with no uploadStatus yet.
            sql = "uploadStatus is null AND (((name='电子现金消费' or name='消费') AND (icResult='TC' or icResult='ARQC_OFFLINE_TC')) or name='离线结算' or name='调整小费' or name='结算调整')";

            boolean result = table.foreachRecord(sql, new EachUploadRecordHandler() {
                @Override
                protected void handleRecord(final DBRecord record) {
                    final NextStepInvoker nextInvoker = new NextStepInvoker() {
                        public void invoke() {
                            next();
                        }
                    };
                    // getPosition is zero-based here, so one is added for display. Each repeated
                    // pass starts again at [1].
                    ui.showInfo("正在上送离线交易\n" + "上送第[" + (getPosition() + 1) + "]笔");
                    ui.waitKey(500, new TransactionController.KeyHandler() {
                        @Override
                        public boolean input(int keyid) {
                            // The SQL admits only the five names checked below. The final else
                            // simply moves on without uploading.
                            String transactionName = record.get("name");
                            // The IC and magnetic-stripe groups use different messages.
                            if (transactionName.equals("电子现金消费") || transactionName.equals("消费")) {
                                uploadOfflineIC(record, nextInvoker);
                            } else if (transactionName.equals("离线结算") || transactionName.equals("调整小费") || transactionName.equals("结算调整")) {
                                uploadOfflineMag(record, nextInvoker);
                            } else {
                                nextInvoker.invoke();
                            }
                            return true;
                        }
                    });
                }

                @Override
                protected void onDone() {
                    // Re-running the whole pass retries records that failed but stayed under the
                    // limit. With maxUploadCount 2, a record failing every time is sent three
                    // times: send reaches 1, then 2, then 3, and only at 3 does it get '!'. After
                    // that it leaves the query, so the loop ends.
                    uploadOffline(ui);
                }
            });

            if (!result) {
                // Reached when a pass finds nothing to walk; this is the only exit of
                // uploadOffline that reports success.
                onSuccess();
            }
        }
    }

    private void uploadOfflineMag(final DBRecord record, NextStepInvoker next) {
        // Sends one offline magnetic record and copies host response fields into it before the
        // base handler marks and saves it.
        new UploadTransactionHandler(record, next, controller, "离线上送报文(磁条卡)") {
            @Override
            public void onTransferFinish(int result, String msg) {
                switch (result) {
                    case 0:
                    // Results 0 and 7 both reach the field copy. For result 7 the base handler
                    // then takes its default branch, so the attempt is counted as a failure.
                    case 7: {
                        String name = record.get("name");
                        if (name.equals("离线结算")) {
                            // Only an offline settlement (离线结算) with response field 39 "00" takes
                            // values back from the response.
                            String resp = getContext().getResponseField("39");
                            if ("00".equals(resp)) {
                                String field37 = getContext().getResponseField("37");
                                if (field37 != null) {
                                    record.set("referenceNo", field37);
                                }
                                String field38 = getContext().getResponseField("38");
                                if (field38 != null) {
                                    record.set("oldAuthorizationCode", field38);
                                }
                                String field44 = getContext().getResponseField("44");
                                if (field44 != null) {
                                    // Field 44 is split at character 11: the first 11 characters
                                    // become issuerId and the rest become acqId. A field shorter
                                    // than 11 characters makes substring throw.
                                    record.set("issuerId", field44.substring(0, 11));
                                    record.set("acqId", field44.substring(11));
                                }
                                String field14 = getContext().getResponseField("14");
                                if (field14 != null) {
                                    record.set("expiredDate", field14);
                                }
                                String field15 = getContext().getResponseField("15");
                                if (field15 != null) {
                                    record.set("settleDate", field15);
                                }
                                String field49 = getContext().getResponseField("49");
                                if (field49 != null) {
                                    record.set("currency", field49);
                                }
                                String field63 = getContext().getResponseField("63");

                                if (field63 != null) {
                                    // Field 63 is cut into 20-character slices from offset 3, and
                                    // each slice is stored only if the field is long enough. A
                                    // 50-character field fills issuerMsg (3–23) and cupMsg (23–43)
                                    // but not aquMsg, which needs 63 characters.
                                    int length = field63.length();
                                    if (length >= 23) {
                                        record.set("issuerMsg", field63.substring(3, 23));
                                        if (length >= 43) {
                                            record.set("cupMsg", field63.substring(23, 43));
                                            if (length >= 63) {
                                                record.set("aquMsg", field63.substring(43, 63));
                                            }
                                        }
                                    }
                                }

                                getContext().getResponseField("38");
                            }
                        }
                    }
                }
                // The base handler sets uploadStatus and calls modifyRecord, which also persists
                // the values copied above.
                super.onTransferFinish(result, msg);
            }
        }.start();
    }

    private void uploadOfflineIC(final DBRecord record, NextStepInvoker next) {
        // Same pattern for offline IC purchases. On field 39 "00" it copies the reference number,
        // the issuer/acquirer split at character 11, the settle date, time and date.
        new UploadTransactionHandler(record, next, controller, "离线上送报文(IC卡)") {
            @Override
            public void onTransferFinish(int result, String msg) {
                switch (result) {
                    case 0:
                    case 7: {
                        String resp = getContext().getResponseField("39");
                        if ("00".equals(resp)) {
                            String field37 = getContext().getResponseField("37");
                            if (field37 != null) {
                                record.set("referenceNo", field37);
                            }
                            String field44 = getContext().getResponseField("44");
                            if (field44 != null) {
                                record.set("issuerId", field44.substring(0, 11));
                                record.set("acqId", field44.substring(11));
                            }
                            String field15 = getContext().getResponseField("15");
                            if (field15 != null) {
                                record.set("settleDate", field15);
                            }
                            String field12 = getContext().getResponseField("12");
                            if (field12 != null) {
                                record.set("time", field12);
                            }
                            String field13 = getContext().getResponseField("13");
                            if (field13 != null) {
                                record.set("date", field13);
                            }
                        }
                    }
                }
                super.onTransferFinish(result, msg);
            }
        }.start();
    }

    /**
     * 在结算前上送脱机数据
     */
    public void uploadOfflineBeforeSettle(final TransactionController.UIController ui) {
        // Runs before settlement. It uploads offline magnetic records, then offline IC records,
        // then signatures when isSupportSignData is "true", and onSuccess ends the flow either
        // way.
        this.ui = ui;
        final DatabaseTable table = context.getDBManager().getTable("transaction_data");

        if (table == null) {
            finishOnError("数据表不存在!");
        } else {
            // Reset once here rather than per pass, so the displayed count runs across both the
            // magnetic and IC loops.
            uploadCount = 0;
            this.uploadAllMagOffline(table, ui, new NextStepInvoker() {
                @Override
                public void invoke() {
                    uploadAllICOffline(table, ui, new NextStepInvoker() {
                        @Override
                        public void invoke() {
                            // Only the exact string "true" enables signature upload; a missing or
                            // other value goes straight to onSuccess.
                            if ("true".equals(context.getPersistenceValue("isSupportSignData")) )
                                uploadAllSignData();
                            else
                                onSuccess();

                        }
                    });
                }
            });
        }
    }

    private void uploadAllMagOffline(final DatabaseTable table, final TransactionController.UIController ui, final NextStepInvoker nextStep) {
        // Unlike uploadOffline, this query also applies IS_SEND_NUM_VALID, so records over the
        // retry limit are skipped even before they are marked '!'.
        String sql =   IS_OFFLINE_MAG_TRANS + " AND " + IS_SEND_NUM_VALID + " AND uploadStatus is null";

        boolean result = table.foreachRecord(sql, new EachUploadRecordHandler() {
            @Override
            protected void handleRecord(final DBRecord record) {
                Log.d("UPLOAD", "-------uploadAllMagOffline-add------" + record.get("name") + "--------" + record.get("trace") + "----------------------------");
                uploadCount++;
                ui.showInfo("正在上送离线交易\n" + "上送第[" + uploadCount + "]笔");
                // A 200 ms wait instead of 500 keeps the progress text short during the
                // pre-settlement run.
                ui.waitKey(200, new TransactionController.KeyHandler() {
                    @Override
                    public boolean input(int keyid) {
                        uploadOfflineMag(record, new NextStepInvoker() {
                            @Override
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
                // Re-querying after each pass repeats records that failed but kept a null
                // uploadStatus. The chain moves on only when foreachRecord returns false.
                uploadAllMagOffline(table, ui, nextStep);
            }
        });
        if (!result) {
            nextStep.invoke();
        }
    }

    private void uploadAllICOffline(final DatabaseTable table, final TransactionController.UIController ui, final NextStepInvoker nextStep) {
        // No send-count clause here. A repeatedly failing IC record leaves this query only once
        // UploadTransactionHandler marks it '!' after it exceeds maxUploadCount.
        String sql = "(name='电子现金消费' or name='消费') AND uploadStatus is null AND (icResult='TC' or icResult='ARQC_OFFLINE_TC')";
        boolean result = table.foreachRecord(sql, new EachUploadRecordHandler() {
            @Override
            protected void handleRecord(final DBRecord record) {
                Log.d("UPLOAD", "-------uploadAllICOffline------" + record.get("name") + "------------------------------------");
                uploadCount++;
                ui.showInfo("正在上送离线交易\n" + "上送第[" + uploadCount + "]笔");
                ui.waitKey(200, new TransactionController.KeyHandler() {
                    @Override
                    public boolean input(int keyid) {
                        uploadOfflineIC(record, new NextStepInvoker() {
                            @Override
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
                uploadAllICOffline(table, ui, nextStep);
            }
        });
        if (!result) {
            nextStep.invoke();
            Log.d("UPLOAD", "-------uploadAllICOffline------end------------------------------------");
        }
    }

    /**
     * mode must be set before anything else runs, since the card-type conditions and netManage
     * values built later read batchMode.
     */
    public void batchup(final TransactionController.UIController ui, BatchMode mode) {
        this.ui = ui;
        batchMode = mode;
        DatabaseManager dbManager = context.getDBManager();
        final DatabaseTable transTable = dbManager.getTable("transaction_data");
        if (transTable == null) {
            finishOnError("数据表不存在!");
        } else {
            // An empty table finishes at once, without sending the batch end message.
            if (transTable.getRecordCount() == 0) {
                onSuccess();
            } else {
                ui.showInfo("正在批上送");
                BatchUpProcess process = new BatchUpProcess(transTable);
                process.start();
            }
        }
    }

    private void batchupMagOffline(final DatabaseTable table, final TransactionController.UIController ui, final NextStepInvoker nextStep) {
        // Offline magnetic records not yet batch-sent. The fourth argument adds the card-type
        // condition for the unbalanced side.
        new BatchupProcessHandler(
                table,
                "(name='离线结算' OR name='调整小费' OR name='结算调整') AND batchStatus is null",
                "离线上送报文(磁条卡)",
                true) {
            @Override
            protected void onPrepareContext(Transaction transaction, TransactionContext context) {
                // msgId is already set to "0320" by BatchUpTransactionHandler; it is set again
                // here after that runs.
                context.setValue("msgId", "0320");
            }

            @Override
            public String getProcessName() {
                return "batchupMagOffline";
            }
        }.start(ui, nextStep);
    }

    private void batchupInform(final DatabaseTable table, final TransactionController.UIController ui, final NextStepInvoker nextStep) {
        new BatchupProcessHandler(
                table,
                IS_INFORM_TRANS + " AND batchStatus is null",
                "批上送通知交易",
                true) {
            @Override
            protected void onPrepareContext(Transaction transaction, TransactionContext context) {
                // getCurrentRecord is valid here because BatchupProcessHandler.start stores the
                // record before starting the transaction.
                String transName = getCurrentRecord().get("name");
                // funcCode and f60Addition depend on the name. An electronic-cash return gets "27"
                // and "1". Any other return gets "25" and "1", or "1065" for a name ending in
                // 积分退货. Everything else, including 预授权完成（通知）, gets "24".
                if (transName.equals("预授权完成（通知）")) {
                    context.setValue("funcCode", "24");
                } else if (transName.equals("电子现金退货")) {
                    context.setValue("funcCode", "27");
                    context.setValue("f60Addition", "1");
                } else if (transName.endsWith("退货")) {
                    context.setValue("funcCode", "25");
                    context.setValue("f60Addition", "1" + ((transName.endsWith("积分退货")) ? "065" : ""));
                } else {
                    context.setValue("funcCode", "24");
                }

                // The unbalanced and balanced settlement cases each send their own netManage code.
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

    private void batchupMagOnline(final DatabaseTable table, final TransactionController.UIController ui, final NextStepInvoker nextStep) {
        // Records are grouped eight per message. details accumulates their detail strings, and
        // recordList holds the records the reply will mark.
        final StringBuilder details = new StringBuilder();
        final List<DBRecord> recordList = new ArrayList<DBRecord>();
        String condition = addUploadCardTypeCondition(IS_ONLINE_MAG_TRANS + " AND batchStatus is null", true);
        boolean result = table.foreachRecord(condition, new EachUploadRecordHandler() {
            @Override
            protected void handleRecord(DBRecord record) {
                Log.d("UPLOAD", "-------batchupMagOnline-add------" + record.get("name") + "--------" + record.get("trace") + "----------------------------");
                recordList.add(record);
                details.append(makeDetail(record));
                // The handler advances straight away until eight records are collected, and only
                // then sends them as one message.
                if (recordList.size() < 8) {
                    next();
                } else {
                    // The batch size is prefixed as one byte in hex, so eight records start the
                    // string with "08".
                    details.insert(0, BytesUtil.bytes2HexString(new byte[]{(byte) (recordList.size() & 0xff)}));
                    String detailInfo = details.toString();
                    // The buffers are emptied before the upload starts so the records reached by
                    // the next call to next() begin a new group. The records already collected
                    // travel in their own array.
                    details.setLength(0);
                    DBRecord[] records = new DBRecord[recordList.size()];
                    recordList.toArray(records);
                    recordList.clear();
                    uploadMagOnlineDetail(records, ui, detailInfo, new NextStepInvoker() {
                        @Override
                        public void invoke() {
                            next();
                        }
                    });
                }
            }

            @Override
            protected void onDone() {
                // Flushes the last partial group. With 19 matching records this sends groups of 8
                // and 8 from handleRecord and a group of 3, prefixed "03", from here. That last
                // upload's completion invokes nextStep directly.
                if (!recordList.isEmpty()) {
                    details.insert(0, BytesUtil.bytes2HexString(new byte[]{(byte) (recordList.size() & 0xff)}));
                    String detailInfo = details.toString();
                    details.setLength(0);
                    DBRecord[] records = new DBRecord[recordList.size()];
                    recordList.toArray(records);
                    recordList.clear();
                    uploadMagOnlineDetail(records, ui, detailInfo, nextStep);
                } else {
                    Log.d("UPLOAD", "-------batchupMagOnline------end------------------------------------");
                    nextStep.invoke();
                }
            }

            private String makeDetail(DBRecord record) {
                String cardType = record.get("cardType");
                String traceNo = record.get("trace");
                String pan = record.get("pan");
                String amount = record.get("amount");
                if (pan == null) {
                    pan = "";
                }
                // Each detail is "00" for cardType "1" (anything else gives "01"), then the trace,
                // the PAN padded with '0' to 20 characters, and the amount. A missing PAN is
                // padded from empty.
                return (cardType.equals("1") ? "00" : "01") + traceNo + StringUtil.addLeftPadding(pan, '0', 20) + amount;
            }

            private void uploadMagOnlineDetail(DBRecord[] recordList, TransactionController.UIController ui, final String detailInfo,
                                               NextStepInvoker nextStepInvoker) {
                new DetailUploadTransactionHandler(recordList, nextStepInvoker, controller, "批上送金融交易") {
                    @Override
                    public void onBeforeExecuted(Transaction transaction, TransactionContext context) {
                        // The combined detail string travels in f48 with netManage "201" for every
                        // group.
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

    private void batchupICOnlineSuccess(DatabaseTable table, TransactionController.UIController ui, final NextStepInvoker nextStep) {
        // No fourth argument, so every card type is included. The filter below passes only records
        // whose field55 lacks tag AE.
        new BatchupProcessHandler(
                table,
                "field55 is not null AND icResult='ONLINE_TC' AND im_pan != '07' AND (settleType is not null or name like '%预授权') AND batchStatus is null",
                "批上送(IC卡联机成功)") {
            @Override
            protected void onPrepareContext(Transaction transaction, TransactionContext context) {
                // "205" when a card side is unbalanced, otherwise "203".
                if (batchMode.isUnbalance()) {
                    context.setValue("netManage", "205");
                } else {
                    context.setValue("netManage", "203");
                }
            }

            @Override
            public boolean filter(DBRecord record) {
                // field55 is parsed as binary TLV data; the presence of AE decides between this
                // pass and batchupICARPCError.
                TLVDataList fields = TLVDataList.fromBinary(record.get("field55"));
                return !fields.contains("AE");
            }

            @Override
            public String getProcessName() {
                return "batchupICOnlineSuccess";
            }
        }.start(ui, nextStep);
    }

    private void batchupICOfflineError(DatabaseTable table, TransactionController.UIController ui, final NextStepInvoker nextStep) {
        // Declined IC records (AAC or ARQC_OFFLINE_AAC), for all card types.
        new BatchupProcessHandler(
                table,
                "field55 is not null AND (icResult='AAC' OR icResult='ARQC_OFFLINE_AAC') AND batchStatus is null",
                "批上送(IC脱机失败)") {
            @Override
            protected void onPrepareContext(Transaction transaction, TransactionContext context) {
                // icResult is available in context because BatchupProcessHandler runs the base
                // onBeforeExecuted, which imports the record's fields, before this hook. AAC gives
                // arc "11" and ARQC_OFFLINE_AAC gives "13".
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

    private void batchupICARPCError(DatabaseTable table, TransactionController.UIController ui, final NextStepInvoker nextStep) {
        // Selects online-approved IC records like batchupICOnlineSuccess but without the im_pan
        // condition, and the filter keeps only those whose field55 contains AE. A record with
        // im_pan '07' and no AE passes neither filter and is left with a null batchStatus.
        new BatchupProcessHandler(
                table,
                "field55 is not null AND (settleType is not null or name like '%预授权') AND icResult='ONLINE_TC' AND batchStatus is null",
                "批上送(IC ARPC错)") {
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
                TLVDataList fields = TLVDataList.fromBinary(record.get("field55"));

                return fields.contains("AE");
            }

            @Override
            public String getProcessName() {
                return "batchupICARPCError";
            }
        }.start(ui, nextStep);
    }

    private void batchupEnd(final DatabaseTable transTable, final TransactionController.UIController ui, final NextStepInvoker nextStepInvoker) {
        // Counts every record the batch has marked ("*", "#" or "!"). It is taken before the
        // transaction starts.
        final int count = transTable.getRecordCount("batchStatus is not null");
        ui.showInfo("正在上送结束报文...");
        controller.new SilenceTransactionHandler("批上送结束") {
            @Override
            public void onBeforeExecuted(Transaction transaction, TransactionContext context) {
                // The count is padded with '0' to four digits, so 12 records are sent as "0012".
                context.setValue("batchCount", StringUtil.addLeftPadding(count + "", '0', 4));
                if (batchMode.isUnbalance()) {
                    context.setValue("netManage", "202");
                } else {
                    context.setValue("netManage", "207");
                }
            }

            @Override
            public void onTransferFinish(int result, String msg) {
                // Only result 0 continues to onSuccess; any other result ends the step with the
                // transfer message as the error.
                if (result == 0) {
                    nextStepInvoker.invoke();
                } else {
                    RecordUploader.this.finishOnError(msg);
                }
            }
        }.start(false, false, true);
    }

    private void batchupICOffline(DatabaseTable table, TransactionController.UIController ui, final NextStepInvoker nextStep) {
        // Offline IC purchases not yet batch-sent, restricted by card type. Only
        // BatchUpTransactionHandler's own context values are set, since onPrepareContext is not
        // overridden.
        new BatchupProcessHandler(
                table,
                "(name='电子现金消费' or name='消费') AND batchStatus is null AND (icResult='TC' or icResult='ARQC_OFFLINE_TC')",
                "离线上送报文(IC卡)",
                true) {
            @Override
            public String getProcessName() {
                return "batchupICOffline";
            }
        }.start(ui, nextStep);
    }


    private void importOldRecord(DBRecord record, final TransactionContext context) {
        // Copies every non-null field of the stored record into the transaction context under the
        // same key, so the message is rebuilt from the saved transaction.
        record.foreachField(new DBRecord.FieldHandler() {
            public boolean handle(String key, String valueString) {
                if (valueString != null) {
                    context.setValue(key, valueString);
                }

                return false;
            }
        });
    }

    private String addUploadCardTypeCondition(String sql, boolean uploadUnbalanceOnly) {
        // Both sides unbalanced, or a call that does not ask for the restriction, leaves the
        // condition unchanged. Mode "21" appends cardType='1', and "12" appends cardType='2'. Mode
        // "11" also adds nothing. Needs batchMode to be set.
        if (!uploadUnbalanceOnly || (batchMode.isNCardUnbalance() && batchMode.isWCardUnbalance())) {
            //上传全部
        } else if (batchMode.isNCardUnbalance()) {
            sql += " AND " + IS_N_CARD;
        } else if (batchMode.isWCardUnbalance()) {
            sql += " AND " + IS_W_CARD;
        }
        return sql;
    }

    public void finish(String result) {
        // Ends the UI step with a result code such as "quit".
        ui.finishStep(result);
    }

    public void finishOnError(String error) {
        // The message is stored under "error" before the step finishes with "error", so whatever
        // handles that result can read it.
        context.setValue("error", error);
        ui.finishStep("error");
    }

    public abstract void onSuccess();

    /**
     * Callback used to chain asynchronous passes; each pass invokes the next one when it is done.
     */
    public static interface NextStepInvoker {
        void invoke();
    }

    /**
     * Settlement state as a two-character code: the first character covers cardType '1' records,
     * the second covers cardType '2'. '2' or '3' means that side is unbalanced, and '3' also
     * counts as an error. A code shorter than two characters makes the character checks throw.
     */
    public static class BatchMode {
        private String mode;

        public BatchMode(String mode) {
            this.mode = mode;
        }

        boolean isNCardUnbalance() {
            return mode.charAt(0) == '2' || mode.charAt(0) == '3';
        }

        boolean isWCardUnbalance() {
            return mode.charAt(1) == '2' || mode.charAt(1) == '3';
        }

        boolean hasError() {
            return mode.charAt(0) == '3' || mode.charAt(1) == '3';
        }

        boolean hasException() {
            // True unless the code is exactly two digits from 1 to 3, so "13" is valid while "14"
            // or "1" are exceptions.
            return !mode.matches("^[1-3][1-3]$");
        }

        boolean isUnbalance() {
            // Any unbalanced side makes the whole batch run in unbalanced mode, which adds the
            // extra passes in BatchUpProcess.
            return isNCardUnbalance() || isWCardUnbalance();
        }

        public String toString() {
            return mode;
        }
    }

    /**
     * Record walker whose next() is posted to the UI thread, so each following record is handled
     * there rather than in the transaction callback that finished the previous one.
     */
    abstract class EachUploadRecordHandler extends DatabaseTable.EachRecordHandler {
        @Override
        public void next() {
            ui.runOnUi(new Runnable() {
                public void run() {
                    nextInner();
                }
            });
        }

        /**
         * Lets the posted Runnable reach the superclass next(), which a plain call inside the
         * Runnable could not name.
         */
        private void nextInner() {
            super.next();
        }
    }

    /**
     * Sends one signature record. It writes signDataStatus and signDataSend into the record and
     * saves it to the table named at construction.
     */
    class UploadSignDataHandler extends SimpleTransactionController.SilenceTransactionHandler {
        private DBRecord record;
        private NextStepInvoker next;
        private NextStepInvoker redo;
        private String tabelName;

        public UploadSignDataHandler(DBRecord record, NextStepInvoker next,
                                     NextStepInvoker redo,String tabelName, SimpleTransactionController simpleTransactionController,
                                     String transactionName) {

            simpleTransactionController.super(transactionName);
            this.record = record;
            this.next = next;
            this.redo = redo;
            this.tabelName =tabelName;
        }

        public void onBeforeExecuted(Transaction transaction, TransactionContext context) {
            // Importing the record's fields gives the signature message the original transaction's
            // values.
            if (record != null) {
                importOldRecord(record, context);
            }
        }

        public String getRecordName() {
            return record.get("name");
        }

        public String getRecordData(String key) {
            return record.get(key);
        }

        public void onTransferFinish(int result, String msg) {
            // Field 39 "00" or "94" counts as success, and any other response code is handled like
            // a failed send. Results 8 and 9 end the step with an error, and 12 ends it with
            // "quit". Every other result counts as a failure.
            switch (result) {
                case 0:
                    String resp = getContext().getResponseField("39");
                    if (resp.equals("00") ||
                            resp.equals("94")) {
                        onUploadSuccess();
                    } else {
                        onUploadFail();
                    }
                    break;
                case 8:
                case 9:
                    RecordUploader.this.finishOnError(msg);
                    break;
                case 12:
                    RecordUploader.this.finish("quit");
                    break;
                default:
                    onUploadFail();
                    break;
            }
        }

        public void start() {
            // Upload handlers start with (true, false, false), while the batch handlers use
            // (false, false, true).
            start(true, false, false);
        }

        public DatabaseTable getTable() {
            // Looked up on each call from the table name given at construction, so records from
            // any table the caller named are saved back to that table.
            return getContext().getDBManager().getTable(tabelName);
        }

        public boolean update() {
            return getTable().modifyRecord(record);
        }

        public void modify(String field, String value) {
            record.set(field, value);
        }

        public int increase(String field) {
            // Counters are stored as text. A missing value becomes "1", and "2" becomes "3". The
            // new number is returned for the limit checks.
            String v = record.get(field);

            if (v == null) {
                v = "1";
            } else {
                v = "" + (Integer.parseInt(v) + 1);
            }

            record.set(field, v);
            return Integer.parseInt(v);
        }

        public void next() {
            next.invoke();
        }

        public void redo() {
            // The retry is started from the key handler, so the failure text is shown first.
            ui.showInfo("上送失败\n重新上送");
            ui.waitKey(500, new TransactionController.KeyHandler() {
                public boolean input(int keyid) {
                    redo.invoke();
                    return true;
                }
            });
        }

        public void onUploadSuccess() {
            // '*' takes the record out of every signature query, since types 1–3 need a null
            // status and type 4 needs '!'.
            modify("signDataStatus", "*");
            update();
            next("上送电子签字成功");
        }

        public void onUploadReject() {
            // '#' matches neither the null status of types 1–3 nor the '!' of type 4, so a
            // rejected signature is not sent again.
            modify("signDataStatus", "#");
            update();
            next("上送失败\n服务器拒绝");
        }

        public void onUploadFail() {
            // The first failure only marks the record and moves on; a later type-4 pass picks it
            // up. With a limit of 2, a record failing in pass 3 gets signDataSend 1 and the pass
            // continues. In pass 4 it fails with signDataSend 2, and since 2 is not above 2, redo
            // starts a new type-4 pass. There it fails with signDataSend 3, which is above the
            // limit, so the pass moves on.
            boolean isFirstTime = record.get("signDataStatus") == null;
            modify("signDataStatus", "!");
            boolean maxTimes = maxSigndataUploadCount < increase("signDataSend");
            update();
            if (isFirstTime || maxTimes) {
                next("上送失败");
            } else {
                redo();
            }
        }

        public void next(String msg) {
            // Every outcome except a retry shows a message for 500 ms and then continues through
            // the next invoker.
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
     * Sends one stored transaction from transaction_data. It tracks the outcome in uploadStatus
     * and the send counter.
     */
    class UploadTransactionHandler extends SimpleTransactionController.SilenceTransactionHandler {
        private DBRecord record;
        private NextStepInvoker next;

        public UploadTransactionHandler(DBRecord record, NextStepInvoker next, SimpleTransactionController simpleTransactionController, String transactionName) {
            simpleTransactionController.super(transactionName);
            this.record = record;
            this.next = next;
        }

        public void onBeforeExecuted(Transaction transaction, TransactionContext context) {
            if (record != null) {
                importOldRecord(record, context);
                // The imported cardType is then overwritten: "1" becomes "00" and "2" becomes
                // "01". Other values keep the imported text.
                String value = record.get("cardType");
                if ("1".equals(value)) {
                    context.setValue("cardType", "00");
                }
                if ("2".equals(value)) {
                    context.setValue("cardType", "01");
                }
            }
        }

        public String getRecordName() {
            return record.get("name");
        }

        public String getRecordData(String key) {
            return record.get(key);
        }

        public void onTransferFinish(int result, String msg) {
            // "00" or "94" in field 39 marks success, and any other code marks a rejection.
            // Results 6, 8, 9 and 11 end the step with an error, and 12 with "quit". Any other
            // result counts as a failed attempt.
            switch (result) {
                case 0:
                    String resp = getContext().getResponseField("39");
                    if (resp.equals("00") ||
                            resp.equals("94")) {
                        onUploadSuccess();
                    } else {
                        onUploadReject();
                    }
                    break;
                case 6:
                case 8:
                case 9:
                case 11:
                    RecordUploader.this.finishOnError(msg);
                    break;
                case 12:
                    RecordUploader.this.finish("quit");
                    break;
                default:
                    onUploadFail();
                    break;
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
            String v = record.get(field);

            if (v == null) {
                v = "1";
            } else {
                v = "" + (Integer.parseInt(v) + 1);
            }

            record.set(field, v);
            return Integer.parseInt(v);
        }

        public void next() {
            next.invoke();
        }

        public void onUploadSuccess() {
            // Success moves on without a message; only rejection and failure pause to show one.
            modify("uploadStatus", "*");
            update();
            next();
        }

        public void onUploadReject() {
            // '#' is never retried, because the offline queries all require a null uploadStatus.
            modify("uploadStatus", "#");
            update();
            next("上送失败\n服务器拒绝");
        }

        public void onUploadFail() {
            // The status stays null, so the record is retried, until send exceeds maxUploadCount.
            // With limit 0 the first failure gives send 1 and marks '!'. With limit 1 the record
            // is marked on its second failure.
            if (maxUploadCount < increase("send")) {
                modify("uploadStatus", "!");
            }
            update();
            next("上送失败\n连接超时");
        }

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
     * Handles one grouped message from batchupMagOnline. Its reply marks every record in the group
     * the same way.
     */
    class DetailUploadTransactionHandler extends SimpleTransactionController.SilenceTransactionHandler {
        private DBRecord[] recordList;
        private NextStepInvoker next;

        public DetailUploadTransactionHandler(DBRecord[] recordList, NextStepInvoker invoker, SimpleTransactionController simpleTransactionController, String transactionName) {
            simpleTransactionController.super(transactionName);
            this.recordList = recordList;
            this.next = invoker;
        }

        @Override
        public void onTransferFinish(int result, String msg) {
            switch (result) {
                case 0:
                    String resp = getContext().getResponseField("39");
                    // Only "00" marks the group sent. Unlike the single-record handlers, "94"
                    // counts here as a rejection.
                    if (resp.equals("00")) {
                        // Each record in the group is updated inside one database transaction.
                        getContext().getDBManager().startDBTransaction(new DatabaseManager.DBTransaction() {
                            @Override
                            public boolean excute() {
                                for (DBRecord record : recordList) {
                                    record.set("batchStatus", "*");
                                    update(record);
                                }
                                return true;
                            }
                        });
                        next();
                    } else {
                        getContext().getDBManager().startDBTransaction(new DatabaseManager.DBTransaction() {
                            @Override
                            public boolean excute() {
                                for (DBRecord record : recordList) {
                                    record.set("batchStatus", "#");
                                    update(record);
                                }
                                return true;
                            }
                        });
                        next();
                    }
                    break;
                case 6:
                case 8:
                case 9:
                case 11:
                    RecordUploader.this.finishOnError(msg);
                    break;
                case 12:
                    RecordUploader.this.finish("quit");
                    break;
                default:
                    // On a failed send each record's batchSend goes up, and records past
                    // maxUploadCount are marked '!'. Those still unmarked make BatchUpProcess
                    // repeat the whole batch.
                    getContext().getDBManager().startDBTransaction(new DatabaseManager.DBTransaction() {
                        @Override
                        public boolean excute() {
                            for (DBRecord record : recordList) {
                                if (maxUploadCount < increase(record, "batchSend")) {
                                    record.set("batchStatus", "!");
                                }
                                update(record);
                            }
                            return true;
                        }
                    });
                    next();
                    break;
            }
        }

        public DatabaseTable getTable() {
            return getContext().getDBManager().getTable("transaction_data");
        }

        public boolean update(DBRecord record) {
            return getTable().modifyRecord(record);
        }

        public int increase(DBRecord record, String field) {
            String v = record.get(field);

            if (v == null) {
                v = "1";
            } else {
                v = "" + (Integer.parseInt(v) + 1);
            }

            record.set(field, v);
            return Integer.parseInt(v);
        }

        public void next() {
            next.invoke();
        }

        public void start() {
            // Batch messages start with the same (false, false, true) arguments as the batch end
            // message.
            start(false, false, true);
        }
    }

    /**
     * Same send-and-mark cycle as its parent, but applied to batchStatus and batchSend, so a batch
     * run leaves uploadStatus and send untouched.
     */
    class BatchUpTransactionHandler extends UploadTransactionHandler {
        public BatchUpTransactionHandler(DBRecord record, NextStepInvoker next, SimpleTransactionController simpleTransactionController, String transactionName) {
            super(record, next, simpleTransactionController, transactionName);

        }

        @Override
        public void onBeforeExecuted(Transaction transaction, TransactionContext context) {
            super.onBeforeExecuted(transaction, context);
            // Every single-record batch message uses msgId "0320" and is marked "noMac".
            context.setValue("msgId", "0320");
            context.setValue("noMac", "true");
        }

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
        public void onUploadReject() {
            modify("batchStatus", "#");
            update();
            next("上送失败\n服务器拒绝");
        }

        public void onUploadFail() {
            // A record is marked '!' once batchSend exceeds maxUploadCount; until then its null
            // batchStatus and non-null batchSend make BatchUpProcess run again.
            if (maxUploadCount < increase("batchSend")) {
                modify("batchStatus", "!");
            }
            update();
            next("上送失败\n连接超时");
        }
    }

    /**
     * Walks one batch category. Each record passing filter is sent through
     * BatchUpTransactionHandler, and subclasses add message values through onPrepareContext.
     */
    private class BatchupProcessHandler {
        private String sql;
        private DatabaseTable table;
        private String transName;
        private DBRecord currentRecord;

        public BatchupProcessHandler(DatabaseTable table, String sql, String transName) {
            this.sql = sql;
            this.table = table;
            this.transName = transName;
        }

        public BatchupProcessHandler(DatabaseTable table, String sql, String transName, boolean batchupUnblance) {
            // Appends the card-type restriction when batchupUnblance is true, so batchMode must
            // already be set when the handler is constructed.
            this.sql = addUploadCardTypeCondition(sql, batchupUnblance);
            this.table = table;
            this.transName = transName;
        }

        public String getProcessName() {
            return "undefined batchup";
        }

        public void start(final TransactionController.UIController ui, final NextStepInvoker nextStep) {
            Log.d("UPLOAD", "####process ========" + getProcessName() + "===================start-------------------");
            boolean result = table.foreachRecord(sql, new EachUploadRecordHandler() {
                @Override
                protected void handleRecord(DBRecord record) {
                    // A record rejected by filter is skipped without any change, so its
                    // batchStatus stays null.
                    if (!filter(record)) {
                        next();
                    } else {
                        ui.showInfo("正在批上送");
                        Log.d("UPLOAD", "process ========" + getProcessName() + "===================" + record.get("name") + "=========" + record.get("trace"));
                        // Stored before the transaction starts so onPrepareContext can read the
                        // record being sent.
                        BatchupProcessHandler.this.currentRecord = record;
                        NextStepInvoker uploadFinishInvoker = new NextStepInvoker() {
                            public void invoke() {
                                next();
                            }
                        };
                        new BatchUpTransactionHandler(record, uploadFinishInvoker, controller, transName) {
                            @Override
                            public void onBeforeExecuted(Transaction transaction, TransactionContext context) {
                                // The base step runs first so the record's fields, cardType, msgId
                                // and noMac are in context before the subclass hook reads or
                                // overrides them.
                                super.onBeforeExecuted(transaction, context);
                                BatchupProcessHandler.this.onPrepareContext(transaction, context);
                            }
                        }.start();
                    }
                }

                @Override
                protected void onDone() {
                    Log.d("UPLOAD", "####process ========" + getProcessName() + "===================done-------------------");
                    // The category is walked only once. Failed records are picked up again when
                    // BatchUpProcess restarts the whole sequence.
                    nextStep.invoke();
                }
            });

            if (!result) {
                Log.d("UPLOAD", "####process ========" + getProcessName() + "===================empty-------------------");
                nextStep.invoke();
            }
        }

        /**
         * Default adds nothing to the context.
         */
        protected void onPrepareContext(Transaction transaction, TransactionContext context) {

        }

        /**
         * Default keeps every record the SQL returned.
         */
        public boolean filter(DBRecord record) {
            return true;
        }

        protected DBRecord getCurrentRecord() {
            return this.currentRecord;
        }
    }

    /**
     * Runs the full batch sequence and restarts it from the top while any record failed without
     * reaching the retry limit.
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

            // Runs in every mode, in a fixed order: IC online approvals, IC declines, IC ARPC
            // errors, then the end check.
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
                                            // Any record with a null batchStatus but a non-null
                                            // batchSend failed without reaching the limit, so the
                                            // whole sequence, unbalanced passes included, runs
                                            // again. Otherwise the end message is sent and
                                            // onSuccess follows.
                                            if (transTable.getRecordCount("batchStatus is null and batchSend is not null") > 0) {
                                                start();
                                            } else {
                                                batchupEnd(transTable, ui, new NextStepInvoker() {
                                                    @Override
                                                    public void invoke() {
                                                        onSuccess();
                                                    }
                                                });
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    });
                }
            };
            // Unbalanced settlement first sends offline magnetic, offline IC, online magnetic and
            // notification records, in that order, then the common IC passes.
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

}
