package com.landicorp.android.eptapi.utils;

/**
 * A structure passed to the device service as one byte array.
 */
public interface BinaryData {
	byte[] toBinary();

	void fromBinary(byte[] data);
}
