package com.landicorp.pinpad;

/**
 * Information on the running PIN entry, filled by getPinEntryInfo.
 */
public class PinEntryInfo {
	public PinEntryInfo() {
	}
}
