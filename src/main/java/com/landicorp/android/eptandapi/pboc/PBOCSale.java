/*
 * Fixes a purchase's transaction type and processing code at construction.
 */
package com.landicorp.android.eptandapi.pboc;

/**
 * PBOC purchase.
 */
public class PBOCSale extends UnionPayPBOCTransaction {

	public PBOCSale() {
		setTransType(PURCHASE);
		setProcCode("000000");
	}
}
