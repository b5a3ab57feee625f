/*
 * Step that compares a "value" parameter with a "max" parameter as integers. It finishes "success"
 * when value ≤ max, and "fail" when either is missing, is not a valid int, or value is larger.
 */
package com.landicorp.android.finance.transaction.step;

import com.landicorp.android.eptapi.utils.Log;
import com.landicorp.android.finance.transaction.TransactionContext;

public class CheckMaxStep extends AbstractStep {
    private String value;
    private String max;
    
    public CheckMaxStep(String stepId) {
        super(stepId, null, false);
    }

    @Override
    protected void onExecute(TransactionContext context) {        
        value = context.getParameter("value");
        max = context.getParameter("max");
        
        if (value == null || max == null) {
            Log.w(CheckMaxStep.class.getSimpleName(), "param is not valid. value : " + value + " max : " + max);
            finish("fail");
            return;
        }
        
        try {
        	// Example: with max "100", value "99" or "100" succeeds because the bound is
        	// inclusive. "1.5", or any number beyond int range, throws NumberFormatException and
        	// fails.
        	int maxInt = Integer.parseInt(max);
        	int valueInt = Integer.parseInt(value);
        	finish(maxInt >= valueInt ? "success" : "fail");
        } catch (NumberFormatException e) {
        	Log.w(CheckMaxStep.class.getSimpleName(), " number format error ");
        	finish("fail");
        }
    }

}
