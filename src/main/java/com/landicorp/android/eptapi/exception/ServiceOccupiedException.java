package com.landicorp.android.eptapi.exception;

/**
 * The device service refuses a login because another application holds it.
 */
public class ServiceOccupiedException extends Exception {
	private static final long serialVersionUID = 1L;

	public ServiceOccupiedException() {
		super();
	}
}
