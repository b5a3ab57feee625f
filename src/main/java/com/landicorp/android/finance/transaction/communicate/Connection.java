package com.landicorp.android.finance.transaction.communicate;

import com.landicorp.android.finance.transaction.exception.CommunicateInterruptException;
import com.landicorp.android.finance.transaction.exception.CommunicateRejectException;
import com.landicorp.android.finance.transaction.exception.CommunicateTimeoutException;

import java.io.IOException;
import java.net.SocketAddress;

/**
 * A link to the host. A simple-IO connection does the whole exchange in simpleSendAndReceive();
 * the others are used as connect, send, receive, disconnect.
 */
public interface Connection
{
	void connect(SocketAddress localAddress) throws IOException, CommunicateTimeoutException, CommunicateInterruptException;
	void send(byte[] data) throws IOException, CommunicateTimeoutException, CommunicateInterruptException;
	byte[] receive() throws IOException, CommunicateTimeoutException, CommunicateInterruptException;
	void disconnect() throws IOException, CommunicateInterruptException;
	boolean isSimpleIO();
	byte[] simpleSendAndReceive(SocketAddress localAddress, byte[] data) throws IOException, CommunicateTimeoutException, CommunicateRejectException, CommunicateInterruptException;
	/**
	 * Called from another thread to stop a connection that is under way.
	 */
	void abort();
}
