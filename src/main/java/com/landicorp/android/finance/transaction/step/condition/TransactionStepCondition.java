package com.landicorp.android.finance.transaction.step.condition;

import com.landicorp.android.finance.transaction.TransactionContext;

/**
 * A step runs only when all its conditions hold; otherwise it is skipped.
 */
public interface TransactionStepCondition {
	public boolean execute(TransactionContext context);
}
