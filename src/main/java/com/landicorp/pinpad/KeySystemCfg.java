package com.landicorp.pinpad;

/**
 * Settings common to a key system (the base part of MkSkCfg). It holds no value that the code
 * sets, so dump has nothing to log.
 */
public class KeySystemCfg {
	public KeySystemCfg() {
	}

	public void dump(String tag, int indentNum) {
	}
}
