/*
 * Pinpad settings: a new PinpadCfg, and so DEFAULT_PINPAD_CFG, has key tones off.
 */
package com.landicorp.pinpad;

/**
 * Pinpad device settings.
 */
public class PinpadCfg {
	public static final PinpadCfg DEFAULT_PINPAD_CFG = new PinpadCfg();

	public PinpadCfg() {
		mEnableKeyTone = false;
	}

	public boolean mEnableKeyTone;
}
