package com.landicorp.android.finance.transaction;

import com.landicorp.android.finance.transaction.step.TransactionStep;

/**
 * The steps of a transaction, by id and by position.
 */
public interface TransactionStepContainer {
	/** Null when no step has this id. */
	public TransactionStep getStep(String id);
	/** Null when the index is out of range. */
	public TransactionStep getStep(int index);
	public void addStep(TransactionStep step);
}
