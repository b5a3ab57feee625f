package com.landicorp.pinpad;

/**
 * Fixed-key system part of a KapCfg.
 */
public class FixedKeyCfg {
	public FixedKeyCfg() {
	}
}
