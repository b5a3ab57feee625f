/*
 * Brings IC parameters, CA public keys and card bins up to date in one step, in that order, then
 * finishes with "success". Each make...Step method wraps the next step in a callback that checks
 * its manager's isNeedUpdate flag. If the flag is set, the shared downloader fetches the data and
 * is handed the next step to continue with. If it is not set, the next step runs at once. A
 * terminal with nothing to update therefore goes straight to "success", and a later stage starts
 * only from the callback of the stage before it.
 */
package com.landicorp.android.unionpay.transaction;

import com.landicorp.android.eptandapi.pboc.AidParameterManager;
import com.landicorp.android.eptandapi.pboc.CardBinManager;
import com.landicorp.android.eptandapi.pboc.PublicKeyParameterManager;
import com.landicorp.android.finance.app.FinanceApplication;
import com.landicorp.android.finance.transaction.SimpleTransactionController;
import com.landicorp.android.finance.transaction.Transaction;
import com.landicorp.android.finance.transaction.TransactionController;

public class UpdateAllParametersController extends SimpleTransactionController {
    /**
     * One downloader, built with this controller, is shared by all three stages of the chain.
     */
    private ParameterDownloader downloader = new ParameterDownloader(this);

    @Override
    protected void doTransaction(final TransactionController.UIController ui, FinanceApplication app, Transaction trans) {
        // The chain is built inside out: IC parameters run first, then CA public keys, then card
        // bins, then the step finishes with "success".
        makeDownloadICParamStep(ui, makeDownloadCAPKeyStep(ui, makeDownloadCardBinStep(ui, new ParameterDownloader.NextStepInvoker() {
            @Override
            public void invoke() {
                ui.finishStep("success");
            }
        }))).invoke();
    }

    /**
     * Returns a step that has not run yet. Invoking it consults AidParameterManager at that
     * moment, so the check reflects state at run time rather than when the chain was built.
     */
    ParameterDownloader.NextStepInvoker makeDownloadICParamStep(final TransactionController.UIController ui, final ParameterDownloader.NextStepInvoker nextStep) {
        return new ParameterDownloader.NextStepInvoker() {
            @Override
            public void invoke() {
                if (AidParameterManager.getInstance().isNeedUpdate()) {
                    downloader.updateICParam(ui, nextStep);
                } else {
                    nextStep.invoke();
                }
            }
        };
    }

    /**
     * Same pattern as the IC stage, keyed on PublicKeyParameterManager; in doTransaction the
     * wrapped nextStep is the card bin stage.
     */
    ParameterDownloader.NextStepInvoker makeDownloadCAPKeyStep(final TransactionController.UIController ui, final ParameterDownloader.NextStepInvoker nextStep) {
        return new ParameterDownloader.NextStepInvoker() {
            @Override
            public void invoke() {
                if (PublicKeyParameterManager.getInstance().isNeedUpdate()) {
                    downloader.updatePublicKey(ui, nextStep);
                } else {
                    nextStep.invoke();
                }
            }
        };
    }

    /**
     * Last stage built in doTransaction. Its nextStep is the callback that finishes with
     * "success", reached whether or not card bins needed an update.
     */
    ParameterDownloader.NextStepInvoker makeDownloadCardBinStep(final TransactionController.UIController ui, final ParameterDownloader.NextStepInvoker nextStep) {
        return new ParameterDownloader.NextStepInvoker() {
            @Override
            public void invoke() {
                if (CardBinManager.getInstance().isNeedUpdate()) {
                    downloader.updateCardBin(ui, nextStep);
                } else {
                    nextStep.invoke();
                }
            }
        };
    }
}
