package com.landicorp.pinpad;

/**
 * Out-parameter holding one int. Java code only reads it; the device layer writes mIntValue.
 * A fresh holder reads 0.
 */
public class IntWraper {
	private int mIntValue;

	public IntWraper() {
		mIntValue = 0;
	}

	public int getIntValue() {
		return mIntValue;
	}
}
