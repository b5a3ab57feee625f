/*
 * Step that logs a debug message resolved from the transaction context and always finishes with
 * "success".
 */
package com.landicorp.android.finance.transaction.step;

import com.landicorp.android.eptapi.utils.Log;
import com.landicorp.android.finance.transaction.TransactionContext;
import com.landicorp.android.finance.transaction.data.ValueGetter;
import com.landicorp.android.finance.transaction.data.ValueGetterCreator;

public class DebugStep extends AbstractStep {
    private ValueGetter msg;
    
    
    public DebugStep(String stepId) {
        super(stepId, null, false);
    }

    @Override
    protected void onExecute(TransactionContext context) {
        // setMessage must be called before execution because msg has no default getter.
        Log.d(DebugStep.class.getSimpleName(), "[DEBUG]\n" + msg.getValue(context));
        finish("success");
    }
    
    public void setMessage(String msg) {
        this.msg = ValueGetterCreator.create(msg);
    }

}
