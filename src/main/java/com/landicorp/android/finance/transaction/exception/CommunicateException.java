package com.landicorp.android.finance.transaction.exception;

/**
 * A failure while talking to the host.
 */
public class CommunicateException extends Exception {
	private static final long serialVersionUID = 1L;

	public CommunicateException() {
		super();
	}

	public CommunicateException(String msg) {
		super(msg);
	}
}
