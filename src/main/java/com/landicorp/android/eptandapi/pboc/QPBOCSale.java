/*
 * Fixes a contactless purchase's type; its processing code matches PBOCSale's.
 */
package com.landicorp.android.eptandapi.pboc;

/**
 * Contactless (qPBOC) purchase.
 */
public class QPBOCSale extends UnionPayPBOCTransaction {

	public QPBOCSale() {
		setTransType(Q_PURCHASE);
		setProcCode("000000");
	}
}
