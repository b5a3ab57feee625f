package com.landicorp.android.finance.transaction.communicate;

import com.landicorp.android.finance.transaction.exception.CommunicateException;

/**
 * A device that carries the message itself, with no socket (the modem).
 */
public interface CommSimpleIODevice
{
	/**
	 * @return 0 when connected, 5 on timeout, anything else on failure
	 */
	int waitForConnectResult(int timeoutMs);
	void write(byte[] b, int off, int len, int timeoutMs) throws CommunicateException;
	/**
	 * @return the count read, 0 or less on timeout
	 */
	int read(byte[] b, int off, int len, int timeoutMs) throws CommunicateException;
	/**
	 * Stops a wait or transfer under way, from another thread.
	 */
	void abortIO();
}
