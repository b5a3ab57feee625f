package com.landicorp.android.eptapi.device;

/**
 * A print command was given outside a Printer.Progress, where there is no cache to write it to.
 */
public class OnlySupportProgressException extends Exception {
	private static final long serialVersionUID = 1L;

	public OnlySupportProgressException() {
		super();
	}
}
