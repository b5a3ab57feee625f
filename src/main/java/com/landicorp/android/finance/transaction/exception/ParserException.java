package com.landicorp.android.finance.transaction.exception;

/**
 * A configuration file that can't be read or doesn't fit its format.
 */
public class ParserException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ParserException(String msg) {
		super(msg);
	}

	public ParserException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
