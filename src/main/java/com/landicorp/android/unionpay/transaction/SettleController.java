/*
 * Sends the settlement request and then uploads batch records, saving a batchStatus so that an
 * interrupted run can resume. Stored offline records are uploaded before the settle request. A
 * successful reply yields a two-character batch mode, which is saved along with the status
 * "start"; batchUp then uploads for that mode, and setBatchEndStatus marks the status "end".
 */
package com.landicorp.android.unionpay.transaction;

import com.landicorp.android.finance.app.FinanceApplication;
import com.landicorp.android.finance.transaction.DefaultTransactionController;
import com.landicorp.android.finance.transaction.Transaction;
import com.landicorp.android.finance.transaction.TransactionContext;
import com.landicorp.android.finance.transaction.TransactionController;
import com.landicorp.android.unionpay.util.SettleSumUtil;

public class SettleController extends CommonTransactionController {

	@Override
	protected void onPrepareToStart(final FinanceApplication app,
			final Transaction trans, final TransactionContext transContext,
			final TransactionController.UIController ui) {
		// Kept for batchUp, setBatchEndStatus and the uploaders, which run after this method
		// returns.
		this.transactionContext = transContext;
	}

	@Override
	protected void onBeforeTransfering(FinanceApplication app,
			final TransactionController.UIController ui,
			final DefaultTransactionController.NextStepInvoker invokeListener) {
		String batchState = transactionContext.getPersistenceValue("batchStatus");
		// Null means nothing is pending and the normal path runs; "start" resumes the upload with
		// the saved mode; any other value finishes without a settle request.
		if (batchState != null) {
			if (batchState.equals("start")) {
				ui.showInfo("正在批结算，请稍候...");
				batchUp(ui, new RecordUploader.BatchMode(transactionContext.getPersistenceValue("batchMode")),
						new DefaultTransactionController.NextStepInvoker() {
							@Override
							public void invoke() {
								setBatchEndStatus();
								ui.finishStep("success");
							}
						});
			} else {
				setBatchEndStatus();
				ui.finishStep("success");
			}
		} else {
			super.onBeforeTransfering(app, ui, new DefaultTransactionController.NextStepInvoker() {
				@Override
				public void invoke() {
					RecordUploader uploader = new RecordUploader(
							SettleController.this, transactionContext) {
						@Override
						public void onSuccess() {
							ui.showInfo("正在批结算，请稍候...");
							invokeListener.invoke();
						}
					};
					// Offline records go up first; the settle request proceeds only on their
					// success.
					uploader.uploadOfflineBeforeSettle(ui);
				}
			});
		}
	}

	@Override
	protected void handleNormalTransferResult(final TransactionController.UIController ui,
			int result, String info, Transaction transaction,
			final TransactionContext transContext,
			final DefaultTransactionController.NextStepInvoker invoker) {
		if (result == 0) {
			String field60 = transContext.getResponseField("48");
			// Characters 30 and 61 are joined, so '1' and '2' give "12"; the field must have at
			// least 62 characters.
			String batchMode = field60.substring(30, 31) + field60.substring(61, 62);
			// Synced before uploading, so a restart mid-upload takes the resume branch.
			transContext.setPersistenceValue("batchStatus", "start");
			transContext.setPersistenceValue("batchMode", batchMode);
			transContext.syncPersistenceValues();
			RecordUploader.BatchMode mode = new RecordUploader.BatchMode(batchMode);
			// When hasException is false, the settle info must save or the step ends with "error".
			if (mode.hasException() || SettleSumUtil.saveTerminalSettleInfo(transContext, batchMode)) {
				batchUp(ui, mode, new DefaultTransactionController.NextStepInvoker() {
					@Override
					public void invoke() {
						setBatchEndStatus();
						invoker.invoke();
					}
				});
			} else {
				setLastError("结算信息保存出错");
				ui.finishStep("error");
			}
		} else {
			super.handleNormalTransferResult(ui, result, info, transaction,
					transContext, invoker);
		}
	}

	protected void batchUp(final TransactionController.UIController ui, final RecordUploader.BatchMode batchMode,
			final DefaultTransactionController.NextStepInvoker invoker) {
		final RecordUploader uploader = new RecordUploader(SettleController.this,
				transactionContext) {
			@Override
			public void onSuccess() {
				invoker.invoke();
			}
		};
		// hasError is checked first, so a mode with both flags still uploads after a key.
		if (batchMode.hasError()) {
			ui.showInfo("对账错\n");
			ui.waitKey(500, new TransactionController.KeyHandler() {
				@Override
				public boolean input(int keyid) {
					uploader.batchup(ui, batchMode);
					return true;
				}
			});
		} else if (batchMode.hasException()) {
			setLastError("结算错" + batchMode.toString());
			ui.finishStep("error");
		} else {
			uploader.batchup(ui, batchMode);
		}
	}

	/**
	 * A later start that reads "end" finishes without a new settle request.
	 */
	private void setBatchEndStatus() {
		this.transactionContext.setPersistenceValue("batchStatus", "end");
		this.transactionContext.removePersistenceValue("batchMode");
		this.transactionContext.syncPersistenceValues();
	}

	private TransactionContext transactionContext;
}
