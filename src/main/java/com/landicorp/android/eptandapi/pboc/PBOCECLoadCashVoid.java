package com.landicorp.android.eptandapi.pboc;

/**
 * Void of an electronic cash load paid in cash.
 */
public class PBOCECLoadCashVoid extends UnionPayPBOCTransaction {

	public PBOCECLoadCashVoid() {
		setTransType(EC_LOAD_CASH_VOID);
		setProcCode("170000");
	}
}
