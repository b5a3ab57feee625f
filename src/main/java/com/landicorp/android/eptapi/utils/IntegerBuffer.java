package com.landicorp.android.eptapi.utils;

/**
 * An int that a callee fills in.
 */
public class IntegerBuffer {
	private int data;

	public IntegerBuffer() {
	}

	public void setData(int data) {
		this.data = data;
	}

	public int getData() {
		return data;
	}
}
