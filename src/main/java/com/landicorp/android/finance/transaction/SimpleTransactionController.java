/*
 * Base controller that starts an online transaction by storing the application, UI and original
 * context and then passing the current transaction to the subclass's `doTransaction`. Offline
 * start, reversal and record hooks do nothing or return false here. Subclasses run secondary
 * "silence" transactions through `SilenceTransactionHandler.start`: `prepareSilenceTransaction`
 * runs the named transaction in a context derived from the original, and when it finishes with
 * "success" the handler keeps that transaction and context, calls `onPrepared`, and `transfer`
 * sends the request packet through the `Communication` singleton. `TransferHandler` registers
 * listeners on that singleton and relays state changes and the final result onto the UI thread.
 * `startOnlineTransaction` must run before any helper, since all of them use the stored app, UI
 * and context.
 */
package com.landicorp.android.finance.transaction;

import com.landicorp.android.finance.app.FinanceApplication;
import com.landicorp.android.finance.transaction.communicate.Communication;
import com.landicorp.android.finance.transaction.communicate.Packet;

public abstract class SimpleTransactionController implements TransactionController {
    private FinanceApplication app;
    private UIController ui;
    private DefaultTransactionContext context;

    @Override
    public void startOnlineTransaction(FinanceApplication app, UIController ui) {
        this.app=app;
        // The cast requires the application's context to be a `DefaultTransactionContext`, and a
        // ClassCastException is thrown otherwise; the subclass-specific
        // `newContextForSilenceTransaction` is needed later.
        this.context=(DefaultTransactionContext)app.getTransactionContext();
        this.ui=ui;

        doTransaction(ui, app, app.getCurrentTransaction());
    }

    @Override
    public void startOfflineTransaction(FinanceApplication app, UIController ui) {

    }

    protected abstract void doTransaction(UIController ui,final FinanceApplication app,final Transaction mainTransaction);

    @Override
    public void saveReversalData() {

    }

    @Override
    public void clearReversalData() {

    }

    @Override
    public boolean saveRecord() {
        return false;
    }

    @Override
    public boolean saveOfflineRecord() {
        return false;
    }

    @Override
    public boolean saveRecord(String name) {
        return false;
    }

    /**
     * The listener's `onBeforeExecuted` runs before `execute`, so it can adjust the new context
     * first. `onPrepared` fires only when the finish result equals "success"; any other result
     * gives no callback from here.
     */
    protected final void prepareSilenceTransaction(final String transactionName, final OnTransactionPreparedListener listener){
        final Transaction transaction = app.createTransaction(transactionName);
        final DefaultTransactionContext slienceContext=context.newContextForSilenceTransaction();
        transaction.setOnFinishListener(new Transaction.OnTransactionFinishListener() {
            @Override
            public void onTransactionFinish(String result) {
                if(result.equals("success"))
                    listener.onPrepared(transaction, slienceContext);
            }
        });
        listener.onBeforeExecuted(transaction,slienceContext);
        transaction.execute(slienceContext);
    }

    protected TransactionContext getOriginContext() {
        return context;
    }

    /**
     * Steps run in this order: delayed fields are built, reversal data is saved, the trace number
     * is increased, the subclass hook runs, the UI is notified, and then the packet is sent. The
     * packets and trace number come from the passed context, while `saveReversalData` acts on this
     * controller.
     */
    protected final void transfer(Transaction silenceTransaction, TransactionContext context, boolean hasMac, boolean saveReversal, boolean increaseTraceNo) {
        final Packet requestPacket=context.getBasePacket();
        final Packet responsePacket=context.getBaseResponsePacket();

        silenceTransaction.makeDelayedFields();
        if (saveReversal)
            saveReversalData();

        if (increaseTraceNo)
            context.increaseTraceNo();
        onBeforePacketTransfer(context);

        ui.onCommunicationStateChanged(16711681);

        // Nothing is returned here. The outcome reaches whichever listeners are currently
        // registered on the `Communication` singleton, normally a `TransferHandler`'s inner
        // listener.
        Communication.getInstance().transferPacket(silenceTransaction.getConnectionFactory(), requestPacket, responsePacket, hasMac);

    }

    /**
     * Empty hook that subclasses can override. It runs after the trace number increase and before
     * the packet is sent, so it sees the final request fields.
     */
    protected void onBeforePacketTransfer(TransactionContext context) {

    }

    /**
     * Writes under the key "error" in the original context, not in any silence context.
     */
    protected void setLastError(String errorMsg) {
        context.setValue("error", errorMsg);
    }

    /**
     * Handler that prepares a silence transaction and receives its transfer results. Its
     * `TransferHandler` constructor registers it on `Communication` at creation. Flags given to
     * the four-argument constructor are only reused by `restart`, because `start` overwrites them
     * with its own arguments.
     */
    public abstract class SilenceTransactionHandler extends TransferHandler implements OnTransactionPreparedListener{
        private String name;
        private boolean hasMac, saveReversal, increaseTraceNo;

        public SilenceTransactionHandler(String transactionName) {
            this.name=transactionName;
        }

        public SilenceTransactionHandler(String transactionName, boolean hasMac, boolean saveReversal, boolean increaseTraceNo) {
            this.name=transactionName;
            this.hasMac=hasMac;
            this.saveReversal=saveReversal;
            this.increaseTraceNo=increaseTraceNo;
        }

        /**
         * Stays null until the silence transaction finishes with "success"; it is set just before
         * `onPrepared` runs.
         */
        private TransactionContext context;
        protected TransactionContext getContext(){
            return context;
        }

        private Transaction transaction;
        protected Transaction getTransaction(){
            return transaction;
        }

        protected UIController getUI(){
            return ui;
        }

        /**
         * Empty by default; runs after `getContext` and `getTransaction` are filled and before the
         * packet is transferred.
         */
        @Override
        public void onPrepared(Transaction transaction, TransactionContext context) {

        }

        @Override
        public void onBeforeExecuted(Transaction transaction, TransactionContext context) {

        }

        /**
         * Registers again first, because `onTransferFinish` unregisters both listeners from the
         * singleton; without this call the repeated transfer's results would not reach this
         * handler.
         */
        public void restart() {
            registerListener();
            start(hasMac, saveReversal, increaseTraceNo);
        }

        public void start(final boolean hasMac, final boolean saveReversal, final boolean increaseTraceNo) {
            this.hasMac=hasMac;
            this.saveReversal=saveReversal;
            this.increaseTraceNo=increaseTraceNo;

            SimpleTransactionController.this.prepareSilenceTransaction(name, new OnTransactionPreparedListener() {

                @Override
                public void onPrepared(Transaction transaction, TransactionContext context) {
                    // Both fields are stored before the subclass's `onPrepared`, so that method
                    // can already use `getContext` and `getTransaction`.
                    SilenceTransactionHandler.this.context = context;
                    SilenceTransactionHandler.this.transaction = transaction;
                    SilenceTransactionHandler.this.onPrepared(transaction, context);
                    // Uses the flags captured by this call of `start`, not the fields, though both
                    // hold the same values here.
                    transfer(transaction, context, hasMac, saveReversal, increaseTraceNo);
                }

                @Override
                public void onBeforeExecuted(Transaction transaction, TransactionContext context) {
                    SilenceTransactionHandler.this.onBeforeExecuted(transaction, context);
                }
            });
        }
    }

    protected interface OnTransactionPreparedListener {
        void onPrepared(Transaction transaction, TransactionContext context);
        void onBeforeExecuted(Transaction transaction, TransactionContext context);
    }

    /**
     * Combines both `Communication` callback types so one object can be registered for results and
     * for state changes.
     */
    protected interface CommunicateListener extends Communication.OnTransferResultListener, Communication.OnTransferStateChangeListener{

    }

    /**
     * Wraps the subclass's callbacks in an inner listener that moves them to the UI thread. The
     * singleton holds one listener of each kind, so the handler most recently constructed or
     * re-registered receives the callbacks.
     */
    protected abstract class TransferHandler implements CommunicateListener{

        public TransferHandler() {
            registerListener();
        }

        private CommunicateListener innerListener = new CommunicateListener() {
            @Override
            public void onCommunicationStateChange(final int state) {
                ui.runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        TransferHandler.this.onCommunicationStateChange(state);
                        // The subclass hook sees the state before the UI controller is told of it.
                        ui.onCommunicationStateChanged(state);
                    }
                });
            }

            @Override
            public void onTransferFinish(final int result, final String msg) {
                // Both listeners are cleared before the result is dispatched, so later transfers
                // reach this handler only after `registerListener` is called again.
                Communication.getInstance().setOnTransferResultListener(null);
                Communication.getInstance().setOnTransferStateChangeListener(null);

                ui.runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        TransferHandler.this.onTransferFinish(result, msg);
                    }
                });
            }
        };

        protected void registerListener() {
            Communication.getInstance().setOnTransferResultListener(innerListener);
            Communication.getInstance().setOnTransferStateChangeListener(innerListener);
        }

        /**
         * Default does nothing; only `onTransferFinish` must be supplied by subclasses.
         */
        @Override
        public void onCommunicationStateChange(int state) {

        }        
    }
}
