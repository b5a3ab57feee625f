package com.landicorp.android.eptandapi.pboc;

/**
 * The simple PBOC flow that only reads the card.
 */
public class PBOCSimple extends UnionPayPBOCTransaction {

	public PBOCSimple() {
		setTransType(SIMPLE_PROCESS);
	}
}
