package com.landicorp.pinpad;

/**
 * Authentication data of a key area (KAP).
 */
public class KapAuthenData {
	public KapAuthenData() {
	}
}
