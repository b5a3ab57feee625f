/*
 * UI controller that needs no user. waitKey answers at once with -1, confirm accepts immediately,
 * and runOnUi runs the task on the calling thread. showInfo becomes a toast. The communication
 * callbacks and finishStep do nothing, and request returns without calling its handler.
 */
package com.landicorp.android.unionpay.executable;

import com.landicorp.android.finance.transaction.TransactionController;
import com.landicorp.android.unionpay.util.ToastUtil;

class FakeUI implements TransactionController.UIController {
    @Override
    public void waitKey(final int step, final TransactionController.KeyHandler handler) {
        // The -1 key is delivered synchronously, before waitKey returns.
        handler.input(-1);
    }

    @Override
    public void showInfo(final String text) {
        ToastUtil.toast(text);
    }

    @Override
    public void runOnUi(final Runnable run) {
        run.run();
    }

    @Override
    public void onCommunicationStateChanged(final int type) {
    }

    @Override
    public void onCommunicationFinish(final int type, final String msg) {
    }

    @Override
    public void finishStep(final String msg) {
    }

    @Override
    public void confirm(final TransactionController.ConfirmHandler handler) {
        handler.confirm();
    }

    @Override
    public void request(final int step, final TransactionController.RequestHandler handler) {
    }
}
