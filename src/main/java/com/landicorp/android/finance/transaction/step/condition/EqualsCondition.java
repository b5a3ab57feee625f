/*
 * Passes when the value equals the test value exactly, or when both are null; exactly one null
 * fails.
 */
package com.landicorp.android.finance.transaction.step.condition;

import com.landicorp.android.finance.transaction.TransactionContext;

public class EqualsCondition extends SimpleTestCondition {
	
	@Override
	public boolean execute(TransactionContext context) {
		String v1 = getTestValue(context);
		String v2 = getValue(context);
		if(v1 == null && v2 == null){
			return true;
		}else if(v1 == null || v2 == null){
			return false;
		}
		return v2.equals(v1);
	}

}
