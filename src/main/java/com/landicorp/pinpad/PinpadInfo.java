package com.landicorp.pinpad;

/**
 * Information on a pinpad device.
 */
public class PinpadInfo {
	public PinpadInfo() {
	}
}
