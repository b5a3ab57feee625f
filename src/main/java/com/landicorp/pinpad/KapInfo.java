package com.landicorp.pinpad;

/**
 * Information on a key area (KAP), filled by getKapInfo.
 */
public class KapInfo {
	public KapInfo() {
	}
}
