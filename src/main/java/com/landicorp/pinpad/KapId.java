/*
 * Pairs a region id with a key-area number, both zero by default; GSK_ID is the shared zero pair.
 */
package com.landicorp.pinpad;

public class KapId {
	public static final KapId GSK_ID = new KapId(0,0);
	public KapId() {
		mRegionId = 0;
		mKapNum = 0;
	}
	
	public KapId(int regionID, int kapNum) {
		mRegionId = regionID;
		mKapNum = kapNum;
	}
	
	public int mRegionId;
	public int mKapNum;
	
	public String toString() {
		return "{mRegionId : " + mRegionId + ", mKapNum : " + mKapNum + "}";
	}
}
