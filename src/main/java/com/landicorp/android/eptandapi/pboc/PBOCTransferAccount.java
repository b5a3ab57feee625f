/*
 * Fixes a transfer's transaction type and processing code at construction.
 */
package com.landicorp.android.eptandapi.pboc;

/**
 * PBOC transfer between accounts.
 */
public class PBOCTransferAccount extends UnionPayPBOCTransaction {

	public PBOCTransferAccount() {
		setTransType(TRANSFER);
		setProcCode("400000");
	}
}
