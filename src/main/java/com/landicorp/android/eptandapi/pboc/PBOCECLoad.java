package com.landicorp.android.eptandapi.pboc;

/**
 * Electronic cash load from the card's own account.
 */
public class PBOCECLoad extends UnionPayPBOCTransaction {

	public PBOCECLoad() {
		setTransType(EC_LOAD);
		setProcCode("600000");
	}
}
