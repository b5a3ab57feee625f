/*
 * Passes when the whole value matches the test value as a regular expression, or when both are
 * null; one null fails.
 */
package com.landicorp.android.finance.transaction.step.condition;

import com.landicorp.android.finance.transaction.TransactionContext;

public class RegexCondition extends SimpleTestCondition {
	
	@Override
	public boolean execute(TransactionContext context) {
		String v1 = getTestValue(context);
		String v2 = getValue(context);
		if(v1 == null && v2 == null){
			return true;
		}else if(v1 == null || v2 == null){
			return false;
		}
		return v2.matches(v1);
	}

}
