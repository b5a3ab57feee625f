package com.landicorp.android.eptandapi.pboc;

/**
 * Electronic cash load from another account.
 */
public class PBOCECLoadU extends UnionPayPBOCTransaction {

	public PBOCECLoadU() {
		setTransType(EC_LOAD_U);
		setProcCode("620000");
	}
}
