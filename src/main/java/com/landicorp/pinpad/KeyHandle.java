/*
 * Addresses one key by key area, key system (MK/SK, DUKPT or fixed key) and key id, with a
 * readable toString.
 */
package com.landicorp.pinpad;

public class KeyHandle {
	
	public static final int KS_MKSK = 0;
	public static final int KS_DUKPT = 1;
	public static final int KS_FIXED_KEY = 2;

	/**
	 * Largest key id; ids run 0 to 255, but no constructor here checks this.
	 */
	public static final int MAX_KEY_ID = 255; // from 0 to 255
	
	public KeyHandle() {
		mKapId = new KapId();
		mKeySystem = KS_MKSK;
		mKeyId = 0;
	}
	
	/**
	 * Uses the shared GSK_ID object, unlike the no-argument constructor, so writing to mKapId
	 * fields of such a handle changes that constant for all its users.
	 */
	public KeyHandle(int keySystem, int keyId) {
		mKapId = KapId.GSK_ID;
		mKeySystem = keySystem;
		mKeyId = keyId;
	}
	
	public KeyHandle(KapId kapId, int keySystem, int keyId) {
		mKapId = kapId;
		mKeySystem = keySystem;
		mKeyId = keyId;
	}
	
	public KapId mKapId;
	public int mKeySystem;
	public int mKeyId;
	
	public static String convertKeySystemToStr(int keySys) {
		String keySysStr;
		switch(keySys) {
		case KS_FIXED_KEY:
			keySysStr = "fixed key";
			break;
		case KS_DUKPT:
			keySysStr = "DUKPT";
			break;
		case KS_MKSK:
			keySysStr = "MK/SK";
			break;
		default:
			keySysStr = "unknown";
			break;
		}
		return keySysStr;
	}
	
	public String toString() {
		return "{mKapId : " + mKapId + ", mKeySystem : " 
				+ convertKeySystemToStr(mKeySystem) + ", mKeyId : " + mKeyId + "}";
	}
}
