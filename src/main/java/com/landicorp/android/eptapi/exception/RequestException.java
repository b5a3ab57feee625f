package com.landicorp.android.eptapi.exception;

/**
 * A request to the device service could not be sent or was refused.
 */
public class RequestException extends Exception {
	private static final long serialVersionUID = 1L;

	public RequestException() {
		super();
	}

	public RequestException(String message) {
		super(message);
	}
}
