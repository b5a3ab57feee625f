package com.landicorp.android.finance.transaction.exception;

/**
 * The communication was aborted by the user.
 */
public class CommunicateInterruptException extends CommunicateException {
	private static final long serialVersionUID = 1L;

	public CommunicateInterruptException() {
		super();
	}
}
