package com.landicorp.pinpad;

/**
 * Attributes of a key, filled by checkKey.
 */
public class KeyInfo {
	public KeyInfo() {
	}
}
