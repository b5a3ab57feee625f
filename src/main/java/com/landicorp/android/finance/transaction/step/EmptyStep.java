/*
 * Step that does nothing but finish with its default result, "success" unless setDefaultResult
 * sets another. It is always final, regardless of anonymity.
 */
package com.landicorp.android.finance.transaction.step;

import com.landicorp.android.finance.transaction.TransactionContext;

public class EmptyStep extends AbstractStep {
    private String defaultResult = RESULT_SUCCESS;

    public EmptyStep() {
        super(null, null, false);
    }
    
    public EmptyStep(String id) {
        super(id, null, false);        
    }

    @Override
    protected void onExecute(TransactionContext context) {        
        finish(defaultResult);
    }

    public String getDefaultResult() {
        return defaultResult;
    }

    public void setDefaultResult(String defaultResult) {
        // A null argument is ignored, so the default result is never null.
        if (defaultResult != null) {   
            this.defaultResult = defaultResult;
        }
    }
    
    @Override
    public boolean isFinal() {
        return true;
    }
}
