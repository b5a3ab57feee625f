package com.landicorp.pinpad;

/**
 * Operation of calculateDes: direction (Utils.ENCRYPT / Utils.DECRYPT) and chaining
 * (Utils.DES_OPERATE_MODE_ECB / Utils.DES_OPERATE_MODE_CBC).
 */
public class DesMode {
	public DesMode(byte encOrDec, byte operateMode) {
		mEncOrDec = encOrDec;
		mOperateMode = operateMode;
	}

	public byte mEncOrDec;
	public byte mOperateMode;
}
