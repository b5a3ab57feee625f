/*
 * Fixes a card balance enquiry's transaction type and processing code.
 */
package com.landicorp.android.eptandapi.pboc;

/**
 * PBOC balance enquiry.
 */
public class PBOCBalance extends UnionPayPBOCTransaction {

	public PBOCBalance() {
		setTransType(CHECK_BALANCE);
		setProcCode("310000");
	}
}
