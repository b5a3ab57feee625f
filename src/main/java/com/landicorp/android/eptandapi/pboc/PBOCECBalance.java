/*
 * Fixes an electronic cash balance enquiry's type; its processing code matches PBOCBalance's.
 */
package com.landicorp.android.eptandapi.pboc;

/**
 * Electronic cash balance enquiry.
 */
public class PBOCECBalance extends UnionPayPBOCTransaction {

	public PBOCECBalance() {
		setTransType(EC_BALANCE);
		setProcCode("310000");
	}
}
