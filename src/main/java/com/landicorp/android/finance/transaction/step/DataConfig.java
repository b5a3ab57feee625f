package com.landicorp.android.finance.transaction.step;

import com.landicorp.android.finance.transaction.DataManager;

/**
 * A named piece of data whose value is worked out from a DataManager.
 */
public interface DataConfig {
	public String getId();
	public void setId(String id);
	public String getValue(DataManager manager);
}
