package com.landicorp.pinpad;

/**
 * Out-parameter holding one boolean (key existence, MAC verification result). The device layer
 * writes mBooleanValue.
 */
public class BooleanWraper {
	private boolean mBooleanValue;

	public BooleanWraper() {
		mBooleanValue = false;
	}
}
