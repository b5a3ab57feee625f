/*
 * Runs an electronic signature data upload as one transaction step. onPrepareToStart must run
 * first: it saves the context and its "type" value, and startUpload reads both later.
 * onTransfering shows a notice and waits for a key. A cancel key ends the step with "quit", and
 * any other key starts the upload. startUpload picks one or two upload passes from the type and
 * finishes the step with "success" once the last pass calls back.
 */
package com.landicorp.android.unionpay.transaction;

import android.view.KeyEvent;

import com.landicorp.android.finance.app.FinanceApplication;
import com.landicorp.android.finance.transaction.DefaultTransactionController;
import com.landicorp.android.finance.transaction.Transaction;
import com.landicorp.android.finance.transaction.TransactionContext;
import com.landicorp.android.finance.transaction.TransactionController;

public class SignDataUploadController extends CommonTransactionController {
    /**
     * Copied from the context value "type". "1" and "2" each choose a single pass, and anything
     * else, null included, runs pass 3 and then pass 4.
     */
    private String type;
    private TransactionContext transactionContext;

    @Override
    protected void onPrepareToStart(FinanceApplication app, Transaction trans, TransactionContext transContext, TransactionController.UIController ui) {
        transactionContext = transContext;
        type = transContext.getValue("type");
    }

    @Override
    protected void onTransfering(final TransactionController.UIController ui, Transaction trans, DefaultTransactionController.NextStepInvoker nextStep) {
        ui.showInfo("正在准备电子签字上送\n");
        ui.waitKey(1000, new TransactionController.KeyHandler() {
            @Override
            public boolean input(int keyId) {
                // Key 28 and the Android back key both end the step as "quit" without uploading;
                // every other key id starts the upload.
                if (keyId == 28 || keyId == KeyEvent.KEYCODE_BACK) {
                    ui.finishStep("quit");
                } else {
                    startUpload(ui);
                }
                return true;
            }
        });
    }

    private void startUpload(final TransactionController.UIController ui) {
        // The anonymous subclass turns onSuccess into finishing the step with "success", so each
        // branch below ends by calling it from its last callback.
        final RecordUploader uploader = new RecordUploader(this, transactionContext) {
            @Override
            public void onSuccess() {
                ui.finishStep("success");
            }
        };
        if ("1".equals(type)) {
            uploader.upLoadSigndata(ui, 1, "transaction_data", new RecordUploader.NextStepInvoker() {
                @Override
                public void invoke() {
                    uploader.onSuccess();
                }
            });
        } else if ("2".equals(type)) {
            uploader.upLoadSigndata(ui, 2, "transaction_data", new RecordUploader.NextStepInvoker() {
                @Override
                public void invoke() {
                    uploader.onSuccess();
                }
            });
        } else {
            // Any other type uploads with 3 and then, from that pass's callback, with 4. Success
            // is reported only after the second pass calls back.
            uploader.upLoadSigndata(ui, 3, "transaction_data", new RecordUploader.NextStepInvoker() {
                @Override
                public void invoke() {
                    uploader.upLoadSigndata(ui, 4, "transaction_data", new RecordUploader.NextStepInvoker() {
                        @Override
                        public void invoke() {
                            uploader.onSuccess();
                        }
                    });
                }
            });
        }
    }
}
