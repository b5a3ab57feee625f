package com.landicorp.android.finance.transaction.exception;

/**
 * The other side refused the request.
 */
public class CommunicateRejectException extends CommunicateException {
	private static final long serialVersionUID = 1L;

	public CommunicateRejectException(String msg) {
		super(msg);
	}
}
