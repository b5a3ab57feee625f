/*
 * Step that compares the "left" and "right" context parameters. It finishes with "success" when
 * both are null or both are equal strings, and with "fail" otherwise.
 */
package com.landicorp.android.finance.transaction.step;

import com.landicorp.android.finance.transaction.TransactionContext;

public class CheckEqualsStep extends AbstractStep {
    
    private String left;
    private String right;

    public CheckEqualsStep(String stepId) {
        super(stepId, null, false);
    }

    @Override
    protected void onExecute(TransactionContext context) {
        left = context.getParameter("left");
        right = context.getParameter("right");
        
        if (left == null && right == null) {
        	finish("success");
        } else if (left == null || right == null) {
            finish("fail");
        } else {
            finish(left.equals(right) ? "success" : "fail");
        }
    }
}
