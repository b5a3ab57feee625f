/*
 * Step that runs another transaction, found by name through the application, as a sub-transaction,
 * and finishes with that transaction's final result. A fresh context is created first, and every
 * parameter of the current context is copied into it. The application's current transaction and
 * context are switched to the sub-transaction, then switched back in its finish listener. If no
 * transaction exists under the name, the step finishes with "transactionNotFound".
 */
package com.landicorp.android.finance.transaction.step;

import com.landicorp.android.eptapi.utils.Log;
import com.landicorp.android.finance.app.FinanceApplication;
import com.landicorp.android.finance.transaction.DefaultTransactionContext;
import com.landicorp.android.finance.transaction.Transaction;
import com.landicorp.android.finance.transaction.TransactionContext;
import com.landicorp.android.finance.transaction.data.ValueGetterCreator;
import com.landicorp.android.finance.transaction.data.ValueSetter;
import com.landicorp.android.finance.transaction.data.ValueSetterCreator;

import java.util.Map;

public class ImportStep extends AbstractStep {
    private String transactionName;
    
    public ImportStep(String id) {
        super(id, null, false);
    }

    @Override
    protected void onExecute(final TransactionContext context) {
        final FinanceApplication application = (FinanceApplication) context.getTopActivity().getApplication();
        // Saved before the switch so the finish listener can restore it afterwards.
        final Transaction currentTransaction = application.getCurrentTransaction();
        Transaction transaction = application.createTransaction(getTransactionName());
        if (transaction == null) {     
            finish("transactionNotFound");
            return;
        }
                
        // Installed before execute. It restores the saved outer context and transaction before
        // reporting finalResult, so the outer flow resumes with its own state.
        transaction.setOnFinishListener(new Transaction.OnTransactionFinishListener() {            
            @Override
            public void onTransactionFinish(String finalResult) {
            	Log.d("LastTransactionResult", "result");
                application.setTransactionContext(context);
                application.setCurrentTransaction(currentTransaction);       
                ImportStep.this.finish(finalResult);
            }
        });
        
        DefaultTransactionContext c = application.createTransactionContext(context.getHomeActivity(), context.getTopActivity());
        c.setMainHandler(context.getMainHandler());
        Map<String, String> params = context.getAllParameters();
        // Each key becomes a setter on the new context. Each value becomes a getter evaluated
        // against the outer context, so a parameter can refer to outer data.
        for (Map.Entry<String, String> param : params.entrySet()) {
            ValueSetter setter = ValueSetterCreator.create(param.getKey());
            setter.setValue(c, ValueGetterCreator.create(param.getValue()).getValue(context));
        }

        // The sub-transaction is linked to its parent and made current before execute, so anything
        // it runs finds it as the application's current transaction and context.
        transaction.initAsSubTransaction(currentTransaction);
        application.setTransactionContext(c);
        application.setCurrentTransaction(transaction);

        transaction.execute(c);
    }

    public String getTransactionName() {
        return transactionName;
    }

    public void setTransactionName(String transactionName) {
        this.transactionName = transactionName;
    }
}
