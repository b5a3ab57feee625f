/*
 * Step that finishes "success" when the "value" parameter matches the "match" regular expression,
 * and "fail" when it does not or either parameter is missing.
 */
package com.landicorp.android.finance.transaction.step;

import com.landicorp.android.eptapi.utils.Log;
import com.landicorp.android.finance.transaction.TransactionContext;

public class CheckRegExpStep extends AbstractStep {
    private String value;
    private String match;
    
    public CheckRegExpStep(String stepId) {
        super(stepId, null, false);
    }

    @Override
    protected void onExecute(TransactionContext context) {        
        value = context.getParameter("value");
        match = context.getParameter("match");
        
        if (value == null || match == null) {
            Log.w(CheckRegExpStep.class.getSimpleName(), "param is not valid. value : " + value + " match : " + match);
            finish("fail");
            return;
        }
        
        // String.matches requires the whole value to match, so the pattern \d+ accepts "123" but
        // not "a123". An invalid pattern throws PatternSyntaxException out of this method.
        finish(value.matches(match) ? "success" : "fail");        
    }

}
