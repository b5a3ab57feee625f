/*
 * Plain holder for three bytes: an APDU return value and status bytes SW1 and SW2.
 */
package com.landicorp.pinpad;

public class OfflinePinVerifyResult {
	public byte mAPDURet;
	public byte mSW1;
	public byte mSW2;
	public OfflinePinVerifyResult() {}
	public OfflinePinVerifyResult(byte aPDURet, byte sW1, byte sW2) {
		mAPDURet = aPDURet;
		mSW1 = sW1;
		mSW2 = sW2;
	}
}
