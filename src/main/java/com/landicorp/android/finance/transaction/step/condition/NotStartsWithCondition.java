/*
 * Holds exactly when the inherited StartsWithCondition test, run with the same settings, returns
 * false.
 */
package com.landicorp.android.finance.transaction.step.condition;

import com.landicorp.android.finance.transaction.TransactionContext;

public class NotStartsWithCondition extends StartsWithCondition {

	@Override
	public boolean execute(TransactionContext context) {
		return !super.execute(context);
	}

}
