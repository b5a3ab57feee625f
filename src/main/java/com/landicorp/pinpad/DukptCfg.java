package com.landicorp.pinpad;

/**
 * DUKPT key system part of a KapCfg.
 */
public class DukptCfg {
	public DukptCfg() {
	}
}
