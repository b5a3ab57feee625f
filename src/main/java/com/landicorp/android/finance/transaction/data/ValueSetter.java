package com.landicorp.android.finance.transaction.data;

import com.landicorp.android.finance.transaction.TransactionContext;

/**
 * Writes a value (possibly null) to one place of a context.
 */
public interface ValueSetter {
	public void setValue(TransactionContext context, String value);
}
