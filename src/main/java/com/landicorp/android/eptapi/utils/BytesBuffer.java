package com.landicorp.android.eptapi.utils;

/**
 * A byte array that a callee fills in; null until set.
 */
public class BytesBuffer {
	private byte[] data;

	public BytesBuffer() {
	}

	public BytesBuffer(byte[] data) {
		this.data = data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public byte[] getData() {
		return data;
	}

	/**
	 * The bytes from offset on, at most len of them.
	 */
	public BytesBuffer subBytes(int offset, int len) {
		return new BytesBuffer(BytesUtil.subBytes(data, offset, len));
	}

	public String toHexString() {
		return BytesUtil.bytes2HexString(data);
	}

	public boolean contains(byte[] pattern) {
		return data != null && BytesUtil.indexOf(data, pattern) >= 0;
	}
}
