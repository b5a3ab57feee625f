package com.landicorp.android.finance.transaction.exception;

/**
 * The host did not answer in time, either while connecting or while receiving.
 */
public class CommunicateTimeoutException extends CommunicateException {
	private static final long serialVersionUID = 1L;
	private boolean isConnecting;

	public CommunicateTimeoutException(String msg, boolean isConnecting) {
		super(msg);
		this.isConnecting = isConnecting;
	}

	public CommunicateTimeoutException(boolean isConnecting) {
		this(isConnecting ? "连接超时" : "接收超时", isConnecting);
	}

	public boolean isConnecting() {
		return isConnecting;
	}
}
