package com.landicorp.android.eptapi.exception;

/**
 * The device service refuses a login because this application is logged in already.
 */
public class ReloginException extends Exception {
	private static final long serialVersionUID = 1L;

	public ReloginException() {
		super();
	}
}
