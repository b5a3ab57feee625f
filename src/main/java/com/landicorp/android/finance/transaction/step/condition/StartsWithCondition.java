/*
 * Passes when the value begins with the test value, or when both are null; one null alone fails
 * the test.
 */
package com.landicorp.android.finance.transaction.step.condition;

import com.landicorp.android.finance.transaction.TransactionContext;

public class StartsWithCondition extends SimpleTestCondition {
	
	@Override
	public boolean execute(TransactionContext context) {
		String v1 = getTestValue(context);
		String v2 = getValue(context);
		if(v1 == null && v2 == null){
			return true;
		}else if(v1 == null || v2 == null){
			return false;
		}
		return v2.startsWith(v1);
	}

}
