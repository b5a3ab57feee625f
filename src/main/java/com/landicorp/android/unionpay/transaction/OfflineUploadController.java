/*
 * Uploads stored offline records as a standalone step. onPrepareToStart keeps the transaction
 * context, onTransfering shows a prompt and waits for a key, and startUpload hands that context to
 * a RecordUploader whose success callback ends the step with "success".
 */
package com.landicorp.android.unionpay.transaction;

import com.landicorp.android.finance.app.FinanceApplication;
import com.landicorp.android.finance.transaction.DefaultTransactionController;
import com.landicorp.android.finance.transaction.Transaction;
import com.landicorp.android.finance.transaction.TransactionContext;
import com.landicorp.android.finance.transaction.TransactionController;

public class OfflineUploadController extends CommonTransactionController {

	@Override
	protected void onPrepareToStart(final FinanceApplication app,
			final Transaction trans, final TransactionContext transContext,
			final TransactionController.UIController ui) {
		// Kept because startUpload runs later, from a key callback, and needs this context.
		this.transactionContext = transContext;
	}

	@Override
	protected void onTransfering(final TransactionController.UIController ui, Transaction transaction,
			DefaultTransactionController.NextStepInvoker invoker) {
		ui.showInfo("正在准备离线上送\n");
		ui.waitKey(1000, new TransactionController.KeyHandler() {
			@Override
			public boolean input(int keyid) {
				// Key codes 28 and 4 abandon the upload with "quit"; any other key starts it.
				if (keyid == 28 || keyid == 4) {
					ui.finishStep("quit");
				} else {
					startUpload(ui);
				}
				return true;
			}
		});
	}

	private void startUpload(final TransactionController.UIController ui) {
		// Only onSuccess is overridden; other outcomes follow RecordUploader's own handling.
		RecordUploader uploader = new RecordUploader(this, transactionContext) {
			@Override
			public void onSuccess() {
				ui.finishStep("success");
			}
		};
		uploader.uploadOffline(ui);
	}

	private TransactionContext transactionContext;
}
