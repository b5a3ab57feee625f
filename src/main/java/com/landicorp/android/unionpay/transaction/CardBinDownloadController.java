/*
 * Runs the card BIN download as one controller step, delegating to a ParameterDownloader bound to
 * this controller and finishing with "success" once the downloader reports that its end notice was
 * accepted.
 */
package com.landicorp.android.unionpay.transaction;

import com.landicorp.android.finance.app.FinanceApplication;
import com.landicorp.android.finance.transaction.SimpleTransactionController;
import com.landicorp.android.finance.transaction.Transaction;
import com.landicorp.android.finance.transaction.TransactionController;

public class CardBinDownloadController extends SimpleTransactionController {
	protected void doTransaction(final TransactionController.UIController ui, FinanceApplication app,
			Transaction trans) {

        downloader.updateCardBin(ui, new ParameterDownloader.NextStepInvoker() {
			@Override
			public void invoke() {
				ui.finishStep("success");
			}
		});
	}
	/**
	 * Field initialisers run at construction, so this exists before doTransaction is called.
	 */
	private ParameterDownloader downloader = new ParameterDownloader(this);
}
