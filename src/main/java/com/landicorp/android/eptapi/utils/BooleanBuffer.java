package com.landicorp.android.eptapi.utils;

/**
 * A boolean that a callee fills in.
 */
public class BooleanBuffer {
	private boolean data;

	public BooleanBuffer() {
	}

	public void setData(boolean data) {
		this.data = data;
	}

	public boolean getData() {
		return data;
	}
}
