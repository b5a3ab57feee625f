package com.landicorp.android.eptapi.exception;

/**
 * The device service refuses a login from a second process of the same application.
 */
public class UnsupportMultiProcess extends Exception {
	private static final long serialVersionUID = 1L;

	public UnsupportMultiProcess() {
		super();
	}
}
