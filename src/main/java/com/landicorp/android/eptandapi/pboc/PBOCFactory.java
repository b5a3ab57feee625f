package com.landicorp.android.eptandapi.pboc;

import com.landicorp.android.finance.transaction.TransactionContext;

import java.util.Map;

/**
 * Makes the PBOC flow that a transaction's configuration names.
 */
public interface PBOCFactory {
	/**
	 * Returns null when the name is unknown or the flow can't be configured.
	 */
	PBOCTransaction createTransaction(String name, TransactionContext context,
			Map<String, String> attrs);
}
