/*
 * A record trigger that increments the trace number through the DataManager each time it runs and
 * always returns true.
 */
package com.landicorp.android.unionpay.executable;

import com.landicorp.android.finance.transaction.DataManager;
import com.landicorp.android.finance.transaction.RecordTrigger;

/**
 * 触发时增加流水号
 *
 */
public class IncTraceTrigger extends RecordTrigger{

	@Override
	public boolean execute(DataManager dm) {
		dm.increaseTraceNo();
		return true;
	}

}
