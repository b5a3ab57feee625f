/*
 * Fixes a pre-authorization's transaction type and processing code at construction.
 */
package com.landicorp.android.eptandapi.pboc;

/**
 * PBOC pre-authorization.
 */
public class PBOCPreAuth extends UnionPayPBOCTransaction {

	public PBOCPreAuth() {
		setTransType(PRE_AUTH);
		setProcCode("030000");
	}
}
