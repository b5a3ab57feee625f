package com.landicorp.android.eptandapi.pboc;

/**
 * PBOC void of a purchase.
 */
public class PBOCVoid extends UnionPayPBOCTransaction {

	public PBOCVoid() {
		setTransType(SALE_VOID);
		setProcCode("200000");
	}
}
