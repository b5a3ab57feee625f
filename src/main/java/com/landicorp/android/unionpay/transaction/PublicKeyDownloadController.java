/*
 * Runs the public key download as one controller step: the downloader queries the key list,
 * downloads each key by its 9F06 and 9F22 values, sends the end notice, and this then ends the
 * step with "success".
 */
package com.landicorp.android.unionpay.transaction;

import com.landicorp.android.finance.app.FinanceApplication;
import com.landicorp.android.finance.transaction.SimpleTransactionController;
import com.landicorp.android.finance.transaction.Transaction;
import com.landicorp.android.finance.transaction.TransactionController;

public class PublicKeyDownloadController extends SimpleTransactionController {
	private ParameterDownloader downloader = new ParameterDownloader(this);

	protected void doTransaction(final TransactionController.UIController ui, FinanceApplication app,
			Transaction trans) {
		downloader.updatePublicKey(ui,new ParameterDownloader.NextStepInvoker() {
			public void invoke() {
				ui.finishStep("success");
			}
		});
	}
}
