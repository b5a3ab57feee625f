package com.landicorp.android.eptandapi.pboc;

/**
 * Electronic cash load paid in cash.
 */
public class PBOCECLoadCash extends UnionPayPBOCTransaction {

	public PBOCECLoadCash() {
		setTransType(EC_LOAD_CASH);
		setProcCode("630000");
	}
}
