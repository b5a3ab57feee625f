package com.landicorp.android.finance.transaction.data;

import com.landicorp.android.finance.transaction.DataManager;

/**
 * Reads a value; the manager may be null, then only literals have a value.
 */
public interface ValueGetter {
	public String getValue(DataManager manager);
}
